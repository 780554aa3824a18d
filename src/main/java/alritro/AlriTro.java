/*
 * Runs one batch pass of an electronic-invoice pipeline over the factura_cabecera table for a
 * single company RUC. It opens a MySQL connection and moves each invoice row (DOCUMENTO '01')
 * through its states in order: '0', GENERADO, FIRMADO, the state returned by reception,
 * AUTORIZADO, ENVIAR and FINALIZADO. Each stage does one job and then writes the next state back
 * to the row: it builds or signs an XML file, calls the SRI reception or authorization web
 * service, fills a Jasper RIDE PDF, or mails both files. The stages run one after another in a
 * single call, and each one re-queries the table, so a row can advance through several stages in
 * one run. All context for the current row lives in static fields set by seleccionarEmpresa,
 * seleccionarAmbiente and tipoDocumento, and these must be called before any path, URL or document
 * ID is read.
 */
package alritro;

import ec.gob.sri.comprobantes.ws.Comprobante;
import ec.gob.sri.comprobantes.ws.RecepcionComprobantesOffline;
import ec.gob.sri.comprobantes.ws.RecepcionComprobantesOfflineService;
import ec.gob.sri.comprobantes.ws.RespuestaSolicitud;
import ec.gob.sri.comprobantes.ws.aut.Autorizacion;
import ec.gob.sri.comprobantes.ws.aut.AutorizacionComprobantesOffline;
import ec.gob.sri.comprobantes.ws.aut.AutorizacionComprobantesOfflineService;
import ec.gob.sri.comprobantes.ws.aut.Mensaje;
import ec.gob.sri.comprobantes.ws.aut.RespuestaComprobante;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.util.JRLoader;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sri.XAdESBESSignature;

/**
 * All state is static: the connection, the company settings, the environment URLs and folders, and
 * the current document ID are fields overwritten for each row. Each stage method therefore resets
 * the ones it reads (seleccionarAmbiente, tipoDocumento) before building paths or names.
 */
public class AlriTro {

    private static SimpleDateFormat sdf;
    /**
     * Set by seleccionarAmbiente from a row's AMBIENTE. The text form (PRUEBAS or PRODUCCION) goes
     * into the PDF and the archived authorization XML, while the digit ("1" or "2") goes into the
     * access key built in genXMLFact.
     */
    private static String TXT_AMBIENTE = "";
    private static String VAL_AMBIENTE = "";
    /**
     * Full WSDL locations for the reception and authorization services, rebuilt on every
     * seleccionarAmbiente call. Each service method calls seleccionarAmbiente first, so the empty
     * initial values are replaced before any service is created.
     */
    private static String wsdlRecepcionComprobantes = "";
    private static String wsdlAutorizacionComprobantes = "";
    /**
     * Four-digit year and two-digit month of the run, both taken from the clock in
     * seleccionarEmpresa. They name the approved-files folders, so files are grouped by processing
     * month rather than by issue date.
     */
    private static String anio = "";
    private static String mes = "";
    /**
     * doc_ID starts as the two-letter prefix set by tipoDocumento, and callers append
     * establishment, emission point and sequential; for example FA + 001 + 002 + 000004567 gives
     * FA001002000004567. doc_VAL is the readable document type used in the mail body.
     */
    private static String doc_ID = "";
    private static String doc_VAL = "";
    /**
     * Company settings filled by seleccionarEmpresa: the legal name used in the mail subject and
     * body, the signing-key password, the SMTP host, port, login and sender, the blind-copy
     * address, and the base folder for all files.
     */
    private static String txtRazonSocialEmpresa;
    private static String txtPATH;
    private static String txtRUC_EMPRESA;
    private static String txtPASS_SIGN;
    private static String txtSMTP;
    private static String txtPORT;
    private static String txtCCO;
    private static String txtUSR;
    private static String txtPASS;
    private static String txtFROM;
    /**
     * Counts runs within this JVM; main prints it and then increments it, so a single call prints
     * 0.
     */
    private static int counter = 0;
    /**
     * Database host and password can be set with the db.host and db.password system properties;
     * port, user and schema name are fixed. abrirConexion combines them into the JDBC URL.
     */
    private static String ip = System.getProperty("db.host", "mysql");
    private static String port = "3306";
    private static String dbUser = "root";
    private static String dbPassword = System.getProperty("db.password", "<DB_PASSWORD>");
    private static String dbName = "la_taberna";
    /**
     * Single connection opened in main and used by every query through prepararConsulta. It stays
     * null until abrirConexion succeeds, which is why main checks it before closing.
     */
    private static Connection Conexion;
    /**
     * DirEspecificado is the base folder copied from txtPATH. The other four folders are derived
     * from it by seleccionarAmbiente, split by environment and, for approved files, by the run's
     * year and month.
     */
    private static String DirEspecificado;
    private static String DirGenerados;
    private static String DirFirmados;
    private static String DirAprobadosXML;
    private static String DirAprobadosPDF;
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        // The company RUC is fixed here; inicioFacturas loads that company's settings and
        // processes only rows whose RUC_EMPRESA equals it.
        txtRUC_EMPRESA = "0190007510001";
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         // One connection is opened here and shared by every stage; any exception from a stage
         // ends the run, and the connection is closed in finally either way.
         try{
            abrirConexion(dbUser,dbPassword,dbName);
            System.out.println("Buscar documentos pendientes");
            inicioFacturas(txtRUC_EMPRESA);
         }catch(SQLException ex){
           Logger.getLogger(AlriTro.class.getName()).log(Level.SEVERE, null, ex);
         }catch(JRException ex){
           Logger.getLogger(AlriTro.class.getName()).log(Level.SEVERE, null, ex);
         }catch(ClassNotFoundException ex){
           Logger.getLogger(AlriTro.class.getName()).log(Level.SEVERE, null, ex);
         }catch(ParserConfigurationException ex){
           Logger.getLogger(AlriTro.class.getName()).log(Level.SEVERE, null, ex);
         }catch(TransformerException ex){
           Logger.getLogger(AlriTro.class.getName()).log(Level.SEVERE, null, ex);
         }catch(CertificateException ex){
           Logger.getLogger(AlriTro.class.getName()).log(Level.SEVERE, null, ex);
         }catch(IOException ex){
           Logger.getLogger(AlriTro.class.getName()).log(Level.SEVERE, null, ex);
         }catch(MessagingException ex){
           Logger.getLogger(AlriTro.class.getName()).log(Level.SEVERE, null, ex);
         }catch(ParseException ex){
           Logger.getLogger(AlriTro.class.getName()).log(Level.SEVERE, null, ex);
         }finally{
            if(Conexion != null){
              cerrarConexion();
            }
         }
            // Runs after the finally block, so it prints whether or not a stage failed with one of
            // the exceptions caught above.
            System.out.println("TimerTask executing counter is: " + counter);
            counter++;
    }
    
    /**
     * Derives the service URLs and working folders from a row's AMBIENTE. Only "1" selects the
     * test environment; every other value, "2" or any unexpected text, selects production. The
     * approved-file folders embed anio and mes, so seleccionarEmpresa must have run first or those
     * path parts are empty.
     */
    private static void seleccionarAmbiente(String VAL_AMB){
       
            // A null AMBIENTE makes equals throw a NullPointerException, which main does not
            // catch, so the column must always hold a value.
            if(VAL_AMB.equals("1"))       
            {
              System.out.println("PRUEBAS");
              TXT_AMBIENTE = "PRUEBAS";
              VAL_AMBIENTE = "1";
              // Setting the sri.host system property replaces the scheme and host of both WSDL
              // URLs. Production below reads the same property, so one setting redirects whichever
              // environment the row selects.
              wsdlRecepcionComprobantes = System.getProperty("sri.host", "https://celcer.sri.gob.ec") + "/comprobantes-electronicos-ws/RecepcionComprobantesOffline?wsdl";
              wsdlAutorizacionComprobantes = System.getProperty("sri.host", "https://celcer.sri.gob.ec") + "/comprobantes-electronicos-ws/AutorizacionComprobantesOffline?wsdl";
              DirGenerados = DirEspecificado + "/pruebas/generados";
              DirFirmados = DirEspecificado+ "/pruebas/firmados";
              // XML archives go directly into the year/month folder and PDFs into its ride
              // subfolder, matching the folders seleccionarEmpresa creates.
              DirAprobadosXML = DirEspecificado + "/pruebas/aprobados/"+anio+"/"+mes;
              DirAprobadosPDF = DirEspecificado + "/pruebas/aprobados/"+anio+"/"+mes+"/ride";
            }else{
              System.out.println("PRODUCCION");
              TXT_AMBIENTE = "PRODUCCION";
              VAL_AMBIENTE = "2";
              wsdlRecepcionComprobantes = System.getProperty("sri.host", "https://cel.sri.gob.ec") + "/comprobantes-electronicos-ws/RecepcionComprobantesOffline?wsdl";
              wsdlAutorizacionComprobantes = System.getProperty("sri.host", "https://cel.sri.gob.ec") + "/comprobantes-electronicos-ws/AutorizacionComprobantesOffline?wsdl";
              DirGenerados = DirEspecificado+"/produccion/generados";
              DirFirmados = DirEspecificado+ "/produccion/firmados";
              DirAprobadosXML = DirEspecificado+"/produccion/aprobados/"+anio+"/"+mes;
              DirAprobadosPDF = DirEspecificado+"/produccion/aprobados/"+anio+"/"+mes+"/ride";
            }
                
    }
    
    /**
     * Loads the settings for one known RUC, then fixes the year and month and creates the folder
     * tree under the base path for both environments.
     */
    private static void seleccionarEmpresa(String RUC){
            // Only this RUC is recognised. For any other value the company fields keep whatever
            // they already held, and DirEspecificado is still copied from that txtPATH below.
            if(RUC.equals("0190007510001"))
            {
                txtRazonSocialEmpresa = "Empresa Ejemplo";
                txtPASS_SIGN = "<SIGNATURE_PASSWORD>";
                txtCCO = "copia@empresa.example";
                txtSMTP = System.getProperty("smtp.host", "mail.empresa.example");
                txtPORT = "465";
                txtUSR = "electronicos@empresa.example";
                txtPASS = "<SMTP_PASSWORD>";
                txtFROM = "electronicos@empresa.example";
                txtPATH = "/home";
           
            }
        
        // Copied after the company branch so every later path starts from the chosen company's
        // base folder.
        DirEspecificado = txtPATH;
		// Year and month come from the current clock, not from any document, so every row handled
		// in one run shares the same archive folder; for month three, MM gives "03".
		SimpleDateFormat sdfANIO = new SimpleDateFormat("yyyy");
		anio = sdfANIO.format(new Date()); 
		SimpleDateFormat sdfMES = new SimpleDateFormat("MM");
		mes = sdfMES.format(new Date()); 
                // File.mkdir creates only the last level of a path, so each level is created
                // before the next deeper one: the environment folder, then generados, aprobados
                // and firmados, then year, month and ride. Reordering these blocks would leave
                // deeper folders missing under a fresh base folder.
                File folderPRD = new File(DirEspecificado+ "/produccion");
		File folderQAS = new File(DirEspecificado + "/pruebas");
                if (!folderPRD.exists()) 
		{
                    folderPRD.mkdir();
		}
		if (!folderQAS.exists()) 
		{
                    folderQAS.mkdir();
		}
                folderPRD = new File(DirEspecificado + "/produccion/generados");
                folderQAS = new File(DirEspecificado + "/pruebas/generados");
                if (!folderPRD.exists()) 
		{
                    folderPRD.mkdir();
		}
		if (!folderQAS.exists()) 
		{
                    folderQAS.mkdir();
		}
                folderPRD = new File(DirEspecificado +"/produccion/aprobados");
                folderQAS = new File(DirEspecificado+"/pruebas/aprobados");
                if (!folderPRD.exists()) 
		{
                    folderPRD.mkdir();
		}
		if (!folderQAS.exists()) 
		{
                    folderQAS.mkdir();
		}
                folderPRD = new File(DirEspecificado+ "/produccion/firmados" );
                folderQAS = new File(DirEspecificado + "/pruebas/firmados");
                if (!folderPRD.exists()) 
		{
                    folderPRD.mkdir();
		}
		if (!folderQAS.exists()) 
		{
                    folderQAS.mkdir();
		}
                // The year folder must exist before the month folder below it, and the month
                // folder before ride.
                folderPRD = new File(DirEspecificado + "/produccion/aprobados/"+anio);
                folderQAS = new File(DirEspecificado + "/pruebas/aprobados/"+anio);
                if (!folderPRD.exists()) 
		{
                    folderPRD.mkdir();
		}
		if (!folderQAS.exists()) 
		{
                    folderQAS.mkdir();
		}
                folderPRD = new File(DirEspecificado + "/produccion/aprobados/"+anio+"/"+mes);
                folderQAS = new File(DirEspecificado + "/pruebas/aprobados/"+anio+"/"+mes);
                if (!folderPRD.exists()) 
		{
                    folderPRD.mkdir();
		}
		if (!folderQAS.exists()) 
		{
                    folderQAS.mkdir();
		}
                folderPRD = new File(DirEspecificado + "/produccion/aprobados/"+anio+"/"+mes+"/ride");
                folderQAS = new File(DirEspecificado + "/pruebas/aprobados/"+anio+"/"+mes+"/ride");
                if (!folderPRD.exists()) 
		{
                    folderPRD.mkdir();
		}
		if (!folderQAS.exists()) 
		{
                    folderQAS.mkdir();
		}
    }
    
    /**
     * Maps the two-digit document code to the doc_ID prefix and the doc_VAL text. The five codes
     * are independent checks, and at most one matches. Any other code leaves both fields as the
     * previous call set them. The pipeline passes only "01", which gives FA and Factura.
     */
    private static void tipoDocumento(String DOCUMENTO){
        if (DOCUMENTO.equals("01"))
    	{
            doc_ID = "FA";
            doc_VAL = "Factura";
    	}
    	if (DOCUMENTO.equals("04"))
    	{
            doc_ID = "NC";
            doc_VAL = "Nota de Credito";
    	}
    	if (DOCUMENTO.equals("05"))
    	{
            doc_ID = "ND";
            doc_VAL = "Nota de Debito";
    	}
    	if (DOCUMENTO.equals("06"))
    	{
            doc_ID = "GR";
            doc_VAL = "Guía de Remision";
    	}
    	if (DOCUMENTO.equals("07"))
    	{
            doc_ID = "RE";
            doc_VAL = "Comprobante de retencion";
    	}
    }

    /**
     * Opens the shared connection from the host and port fields plus the given user, password and
     * schema. Any driver or connection failure is thrown to main, which then skips all stages.
     */
    private static void abrirConexion(String user,String pass,String db_name)throws ClassNotFoundException, SQLException {
        // Loads the MySQL driver class so DriverManager can find it; a ClassNotFoundException here
        // means the driver is not on the classpath.
        Class.forName("com.mysql.jdbc.Driver");
        // Conexión con la BD
        Conexion=DriverManager.getConnection("jdbc:mysql://"+ip+":"+port+"/"+db_name,user, pass);
        System.out.println("Se ha iniciado la conexión con el servidor de forma exitosa");
    }
    
    /**
     * Closes the shared connection. Close failures are caught here so main's finally block cannot
     * throw.
     */
    private static void cerrarConexion(){
        try{
            Conexion.close();
            System.out.println("Se ha finalizado la conexión con el servidor");
        }catch (SQLException ex){
            Logger.getLogger(ex.toString());
        }
    }

    /**
     * Prepares a statement on the shared connection and binds each value, in order, as a string to
     * its placeholder. The number of values must match the number of question marks; with no
     * values nothing is bound.
     */
    private static PreparedStatement prepararConsulta(String sql, String... valores) throws SQLException {
        PreparedStatement ps = Conexion.prepareStatement(sql);
        // JDBC parameters are numbered from 1, so the value at array index 0 fills the first
        // placeholder.
        for (int i = 0; i < valores.length; i++) {
            ps.setString(i + 1, valores[i]);
        }
        return ps;
    }
    
    /**
     * Runs the six stages in a fixed order, each as its own query for this RUC's invoices in one
     * state. Each query runs after the previous loop has written its updates. A row moved to
     * GENERADO by the first loop is therefore picked up by the second in the same call, and so on
     * down to FINALIZADO. A checked exception from any stage leaves the remaining rows and stages
     * for the next run.
     */
    private static void inicioFacturas(String RUC) throws SQLException,ParserConfigurationException,TransformerException,CertificateException,IOException,JRException,UnsupportedEncodingException,MessagingException,ParseException {
		
            // Must run before any stage: it sets the base folder, year and month that
            // seleccionarAmbiente builds its paths from.
            seleccionarEmpresa(RUC);
            String queryFacturasPendientes = "SELECT * FROM factura_cabecera WHERE DOCUMENTO='01' AND estado='0' AND RUC_EMPRESA=?";
            PreparedStatement stFacturas = prepararConsulta(queryFacturasPendientes, RUC);
            ResultSet rFacturas = stFacturas.executeQuery();
            // The columns identifying the row are read once and passed down; each stage re-queries
            // its own row with these six values.
            while(rFacturas.next()){
                String RUC_EMPRESA = rFacturas.getString("RUC_EMPRESA");
                String AMBIENTE = rFacturas.getString("AMBIENTE");
                String DOCUMENTO = rFacturas.getString("DOCUMENTO");
                String ESTABLECIMIENTO = rFacturas.getString("ESTABLECIMIENTO");
                String PUNTO_EMISION = rFacturas.getString("PUNTO_EMISION");
                String SECUENCIAL = rFacturas.getString("SECUENCIAL");
                tipoDocumento(DOCUMENTO);
                // Builds doc_ID for this row, for example FA plus 001, 002 and 000004567. For code
                // 01, tipoDocumento resets the prefix first, so IDs from earlier rows do not
                // accumulate.
                doc_ID = doc_ID + ESTABLECIMIENTO + PUNTO_EMISION + SECUENCIAL;
                genXMLFact(RUC_EMPRESA,AMBIENTE,DOCUMENTO,ESTABLECIMIENTO,PUNTO_EMISION,SECUENCIAL);
            }
            // Signing pass: picks up rows the previous loop just set to GENERADO and uses the
            // CLAVE_ACCESO stored there to find the generated file.
            String queryFacturasGenerados = "SELECT * FROM factura_cabecera WHERE DOCUMENTO='01' AND estado='GENERADO' AND RUC_EMPRESA=?";
            stFacturas = prepararConsulta(queryFacturasGenerados, RUC);
            rFacturas = stFacturas.executeQuery();
            while(rFacturas.next()){
                String RUC_EMPRESA = rFacturas.getString("RUC_EMPRESA");
                String AMBIENTE = rFacturas.getString("AMBIENTE");
                String DOCUMENTO = rFacturas.getString("DOCUMENTO");
                String ESTABLECIMIENTO = rFacturas.getString("ESTABLECIMIENTO");
                String PUNTO_EMISION = rFacturas.getString("PUNTO_EMISION");
                String SECUENCIAL = rFacturas.getString("SECUENCIAL");
                String CLAVE_ACCESO = rFacturas.getString("CLAVE_ACCESO");
                tipoDocumento(DOCUMENTO);
                doc_ID = doc_ID + ESTABLECIMIENTO + PUNTO_EMISION + SECUENCIAL;
                firmarXMLCabeceran(RUC_EMPRESA,AMBIENTE,DOCUMENTO,ESTABLECIMIENTO,PUNTO_EMISION,SECUENCIAL,CLAVE_ACCESO);
            }
            // Reception pass: sends each signed file and stores the state the service returns.
            String queryFacturasFirmados = "SELECT * FROM factura_cabecera WHERE DOCUMENTO='01' AND estado='FIRMADO' AND RUC_EMPRESA=?";
            stFacturas = prepararConsulta(queryFacturasFirmados, RUC);
            rFacturas = stFacturas.executeQuery();
            while(rFacturas.next()){
                String RUC_EMPRESA = rFacturas.getString("RUC_EMPRESA");
                String AMBIENTE = rFacturas.getString("AMBIENTE");
                String DOCUMENTO = rFacturas.getString("DOCUMENTO");
                String ESTABLECIMIENTO = rFacturas.getString("ESTABLECIMIENTO");
                String PUNTO_EMISION = rFacturas.getString("PUNTO_EMISION");
                String SECUENCIAL = rFacturas.getString("SECUENCIAL");
                String CLAVE_ACCESO = rFacturas.getString("CLAVE_ACCESO");
                tipoDocumento(DOCUMENTO);
                doc_ID = doc_ID + ESTABLECIMIENTO + PUNTO_EMISION + SECUENCIAL;
                enviarXMLCabeceran(RUC_EMPRESA,AMBIENTE,DOCUMENTO,ESTABLECIMIENTO,PUNTO_EMISION,SECUENCIAL,CLAVE_ACCESO);
            }
            // Authorization pass: both reception states are queried, so a row still in process is
            // asked about again on a later run.
            String queryFacturasRecibido = "SELECT * FROM factura_cabecera WHERE DOCUMENTO='01' AND estado IN ('RECIBIDA','EN PROCESO') AND RUC_EMPRESA=?";
            stFacturas = prepararConsulta(queryFacturasRecibido, RUC);
            rFacturas = stFacturas.executeQuery();
            while(rFacturas.next()){
                String RUC_EMPRESA = rFacturas.getString("RUC_EMPRESA");
                String AMBIENTE = rFacturas.getString("AMBIENTE");
                String DOCUMENTO = rFacturas.getString("DOCUMENTO");
                String ESTABLECIMIENTO = rFacturas.getString("ESTABLECIMIENTO");
                String PUNTO_EMISION = rFacturas.getString("PUNTO_EMISION");
                String SECUENCIAL = rFacturas.getString("SECUENCIAL");
                String CLAVE_ACCESO = rFacturas.getString("CLAVE_ACCESO");
                tipoDocumento(DOCUMENTO);
                doc_ID = doc_ID + ESTABLECIMIENTO + PUNTO_EMISION + SECUENCIAL;
                consultarXMLCabeceran(RUC_EMPRESA,AMBIENTE,DOCUMENTO,ESTABLECIMIENTO,PUNTO_EMISION,SECUENCIAL,CLAVE_ACCESO);
            }
            // RIDE pass: only rows the authorization service returned as AUTORIZADO get a PDF.
            String queryFacturasAutorizado = "SELECT * FROM factura_cabecera WHERE DOCUMENTO='01' AND estado='AUTORIZADO' AND RUC_EMPRESA=?";
            stFacturas = prepararConsulta(queryFacturasAutorizado, RUC);
            rFacturas = stFacturas.executeQuery();
            while(rFacturas.next()){
                String RUC_EMPRESA = rFacturas.getString("RUC_EMPRESA");
                String AMBIENTE = rFacturas.getString("AMBIENTE");
                String DOCUMENTO = rFacturas.getString("DOCUMENTO");
                String ESTABLECIMIENTO = rFacturas.getString("ESTABLECIMIENTO");
                String PUNTO_EMISION = rFacturas.getString("PUNTO_EMISION");
                String SECUENCIAL = rFacturas.getString("SECUENCIAL");
                String CLAVE_ACCESO = rFacturas.getString("CLAVE_ACCESO");
                tipoDocumento(DOCUMENTO);
                doc_ID = doc_ID + ESTABLECIMIENTO + PUNTO_EMISION + SECUENCIAL;
                genPDFFact(RUC_EMPRESA,AMBIENTE,DOCUMENTO,ESTABLECIMIENTO,PUNTO_EMISION,SECUENCIAL,CLAVE_ACCESO);
            }
            // Mail pass: handles rows whose PDF was produced. If sending fails, the row stays in
            // ENVIAR and is retried on the next run.
            String queryFacturasCorreo = "SELECT * FROM factura_cabecera WHERE DOCUMENTO='01' AND estado='ENVIAR' AND RUC_EMPRESA=?";
            stFacturas = prepararConsulta(queryFacturasCorreo, RUC);
            rFacturas = stFacturas.executeQuery();
            while(rFacturas.next()){
                String RUC_EMPRESA = rFacturas.getString("RUC_EMPRESA");
                String AMBIENTE = rFacturas.getString("AMBIENTE");
                String DOCUMENTO = rFacturas.getString("DOCUMENTO");
                String ESTABLECIMIENTO = rFacturas.getString("ESTABLECIMIENTO");
                String PUNTO_EMISION = rFacturas.getString("PUNTO_EMISION");
                String SECUENCIAL = rFacturas.getString("SECUENCIAL");
                String CLAVE_ACCESO = rFacturas.getString("CLAVE_ACCESO");
                tipoDocumento(DOCUMENTO);
                doc_ID = doc_ID + ESTABLECIMIENTO + PUNTO_EMISION + SECUENCIAL;
                enviarMailCabecera(RUC_EMPRESA,AMBIENTE,DOCUMENTO,ESTABLECIMIENTO,PUNTO_EMISION,SECUENCIAL,CLAVE_ACCESO);
            }
        }
    
    /**
     * Builds the unsigned invoice XML for one row still in state '0'. It derives the access key,
     * totals the detail lines by tax rate and takes the payment data. It then writes
     * DirGenerados/<key>.xml and sets the row to GENERADO with its key. If the header query finds
     * no row, no file is written and the state is not changed.
     */
    private static void genXMLFact(String RUC_EMPRESA,String AMBIENTE,String DOCUMENTO,String ESTABLECIMIENTO,String PUNTO_EMISION,String SECUENCIAL) throws SQLException, ParserConfigurationException,TransformerException,ParseException
	{
		seleccionarAmbiente(AMBIENTE);
                // The header query repeats the estado='0' filter; detail and payment rows are
                // selected by the six key columns only.
                String qryCabecera = "SELECT * FROM factura_cabecera WHERE RUC_EMPRESA=? AND AMBIENTE=? AND DOCUMENTO=? AND ESTABLECIMIENTO=? AND PUNTO_EMISION=? AND SECUENCIAL=? AND estado='0'";
		String qryDetalle = "SELECT * FROM factura_detalle WHERE RUC_EMPRESA=? AND AMBIENTE=? AND DOCUMENTO=? AND ESTABLECIMIENTO=? AND PUNTO_EMISION=? AND SECUENCIAL=?";
                String qryPagos = "SELECT * FROM factura_detalle_pago WHERE RUC_EMPRESA=? AND AMBIENTE=? AND DOCUMENTO=? AND ESTABLECIMIENTO=? AND PUNTO_EMISION=? AND SECUENCIAL=?";
                String CLAVE_ACCESO = "";
                Double VALOR_IVA = 0.00;
                Double BASEIMPONIBLE_IVA = 0.00;
                String CODIGO_IMPUESTO_IVA = "";
                String CODIGO_PORCENTAJE_IVA = "";
                Double BASEIMPONIBLE_IVACERO = 0.00;
                String CODIGO_IMPUESTO_IVACERO = "";
                Double VALOR_ICE = 0.00;
                Double BASEIMPONIBLE_ICE = 0.00;
                String CODIMPUESTOICE = "";
                String CODIGOPORCENTAJEICE = "";
                String FORMA_PAGO = "";
                String DESCRIPCION_FORMA_PAGO = "";
                String VALOR_PAGO = "";
                String PLAZO = "";
                String TIEMPO = "";
                
		// ddMMyyyy is the date form used inside the access key; dd/MM/yyyy is the form written in
		// fechaEmision.
		SimpleDateFormat sdfCA = new SimpleDateFormat("ddMMyyyy");
		SimpleDateFormat sdfFE = new SimpleDateFormat("dd/MM/yyyy");
                PreparedStatement stCabecera = prepararConsulta(qryCabecera, RUC_EMPRESA, AMBIENTE, DOCUMENTO, ESTABLECIMIENTO, PUNTO_EMISION, SECUENCIAL);
                PreparedStatement stDetalle = prepararConsulta(qryDetalle, RUC_EMPRESA, AMBIENTE, DOCUMENTO, ESTABLECIMIENTO, PUNTO_EMISION, SECUENCIAL);
                PreparedStatement stPago = prepararConsulta(qryPagos, RUC_EMPRESA, AMBIENTE, DOCUMENTO, ESTABLECIMIENTO, PUNTO_EMISION, SECUENCIAL);
                // Three result sets stay open together on the one shared connection. Each is read
                // forward only, which is why two of them are re-executed below.
                ResultSet rsCabecera= stCabecera.executeQuery();
                ResultSet rsDetalle= stDetalle.executeQuery();
                ResultSet rsPago= stPago.executeQuery();
                String FECHA_EMISION = "";
		// Reads the issue date stored as yyyy-MM-dd and turns it into ddMMyyyy for the key. A
		// value in any other form throws ParseException, which ends the run.
		while(rsCabecera.next()){
                  FECHA_EMISION = rsCabecera.getString("FECHA_EMISION");
                  Date dFECHA_EMISION = new SimpleDateFormat("yyyy-MM-dd").parse(FECHA_EMISION);
                  FECHA_EMISION = sdfCA.format(dFECHA_EMISION);
                }
                // The first loop consumed the header result set, so the query runs again to read
                // the same row while building the XML.
                rsCabecera= stCabecera.executeQuery();
                // Takes characters 1 through 8 of the sequential; for example "000004567" gives
                // "00004567". SECUENCIAL must have at least nine characters, or substring throws
                // StringIndexOutOfBoundsException, which main does not catch.
                String NUMERO_INTERNO = SECUENCIAL.substring(1,9);
                // The key is date (8) + document code + RUC + environment digit + establishment +
                // emission point + sequential + the eight characters above + "1". With a 2-digit
                // code, a 13-digit RUC, 3-digit establishment and emission point and a 9-digit
                // sequential, that is 48 characters before the final part. VAL_AMBIENTE is used
                // rather than the raw AMBIENTE column, so any value other than "1" contributes
                // "2".
                CLAVE_ACCESO = FECHA_EMISION+DOCUMENTO+RUC_EMPRESA+VAL_AMBIENTE+ESTABLECIMIENTO+PUNTO_EMISION+SECUENCIAL+NUMERO_INTERNO+"1"; 

                //Se prerapara Digito verificador
                Modulo11 modulo11 = new Modulo11();
                // The value Modulo11 derives from invertirCadena's result is appended as the key's
                // final part, so every part above must already be in place.
                CLAVE_ACCESO = CLAVE_ACCESO+modulo11.obtenerSumaPorDigitos(modulo11.invertirCadena(CLAVE_ACCESO)); 
                //Se prepara documento xml
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                // The totals restart at zero for this row before the detail lines are summed.
                VALOR_IVA = 0.00;
                BASEIMPONIBLE_IVA = 0.00;
                VALOR_ICE = 0.00;
                BASEIMPONIBLE_ICE = 0.00;
                // Totals are written with at most two decimals, rounded half up and without
                // trailing zeros. For example, 12.346 becomes "12.35", 12.5 stays "12.5", and 12.0
                // becomes "12".
                DecimalFormat df2 = new DecimalFormat("#.##");
                df2.setRoundingMode(RoundingMode.HALF_UP);

                // Sums every detail line into either the taxed or the zero-rated totals. The sums
                // use double arithmetic, and rounding to two decimals happens only when they are
                // formatted below.
                while(rsDetalle.next()){
                    // Lines whose percentage code is not "0" count toward the single taxed
                    // totalImpuesto. The tax code and percentage are taken from the last such
                    // line, so all taxed lines are treated as sharing one rate. If there is no
                    // such line, both codes stay empty strings. Lines with code "0" count toward
                    // a second, zero-rated totalImpuesto.
                    if(!rsDetalle.getString("CODIGO_PORCENTAJE_IVA").equals("0")){
                        BASEIMPONIBLE_IVA += rsDetalle.getDouble("BASE_IMPONIBLE_IVA");
                        VALOR_IVA += rsDetalle.getDouble("VALOR_IVA");
                        CODIGO_IMPUESTO_IVA = rsDetalle.getString("CODIGO_IMPUESTO_IVA");
                        CODIGO_PORCENTAJE_IVA = rsDetalle.getString("CODIGO_PORCENTAJE_IVA");
                        
                    }else{
                        // Only the base is summed for zero-rated lines; their totalImpuesto writes
                        // a fixed value of "0" below.
                        BASEIMPONIBLE_IVACERO += rsDetalle.getDouble("BASE_IMPONIBLE_IVA");
                        CODIGO_IMPUESTO_IVACERO = rsDetalle.getString("CODIGO_IMPUESTO_IVA");
                    }
                }
                // Re-executed because the summing loop consumed it; the detalle loop below reads
                // the lines again.
                rsDetalle= stDetalle.executeQuery();
                // Each payment row overwrites the previous values, so only the last row returned
                // is written, as the single pago element. With no payment rows, all five fields
                // stay empty strings.
                while(rsPago.next()){
                      FORMA_PAGO = rsPago.getString("FORMA_PAGO");
                      DESCRIPCION_FORMA_PAGO = rsPago.getString("DESCRIPCION");
                      VALOR_PAGO = rsPago.getString("VALOR");
                      PLAZO = rsPago.getString("PLAZO");
                      TIEMPO = rsPago.getString("TIEMPO");
                }                
                // Normally one header row matches; the XML is built and saved, and the row
                // updated, for each row returned.
                while(rsCabecera.next()){
                    // Elemento raiz es factura
                    Document doc = docBuilder.newDocument();
                    Element factura = doc.createElement("factura");
                    doc.appendChild(factura);

                    // The id attribute value comprobante and the version 1.1.0 are the same for
                    // every invoice.
                    Attr attr0 = doc.createAttribute("id");
                    attr0.setValue("comprobante");

                    factura.setAttributeNode(attr0);

                    Attr attr1 = doc.createAttribute("version");
                    attr1.setValue("1.1.0");

                    factura.setAttributeNode(attr1);

                    // Agregar infoTributaria en factura
                    Element infoTributaria = doc.createElement("infoTributaria");
                    factura.appendChild(infoTributaria);

                    // The raw AMBIENTE column goes here, while the access key uses the normalised
                    // VAL_AMBIENTE digit.
                    Element ambiente = doc.createElement("ambiente");
                    ambiente.appendChild(doc.createTextNode(AMBIENTE));
                    infoTributaria.appendChild(ambiente);

                    Element tipoEmision = doc.createElement("tipoEmision");
                    tipoEmision.appendChild(doc.createTextNode("1"));
                    infoTributaria.appendChild(tipoEmision);

                    Element razonSocial = doc.createElement("razonSocial");
                    razonSocial.appendChild(doc.createTextNode(rsCabecera.getString("RAZONSOCIAL")));
                    infoTributaria.appendChild(razonSocial);

                    Element nombreComercial = doc.createElement("nombreComercial");
                    nombreComercial.appendChild(doc.createTextNode(rsCabecera.getString("NOMBRE_COMERCIAL")));
                    infoTributaria.appendChild(nombreComercial);
                    
                    Element ruc = doc.createElement("ruc");
                    ruc.appendChild(doc.createTextNode(RUC_EMPRESA));
                    infoTributaria.appendChild(ruc);

                    Element claveAcceso = doc.createElement("claveAcceso");
                    claveAcceso.appendChild(doc.createTextNode(CLAVE_ACCESO));
                    infoTributaria.appendChild(claveAcceso);

                    Element codDoc = doc.createElement("codDoc");
                    codDoc.appendChild(doc.createTextNode(DOCUMENTO));
                    infoTributaria.appendChild(codDoc);

                    Element estab = doc.createElement("estab");
                    estab.appendChild(doc.createTextNode(ESTABLECIMIENTO));
                    infoTributaria.appendChild(estab);

                    Element ptoEmi = doc.createElement("ptoEmi");
                    ptoEmi.appendChild(doc.createTextNode(PUNTO_EMISION));
                    infoTributaria.appendChild(ptoEmi);

                    Element secuencial = doc.createElement("secuencial");
                    secuencial.appendChild(doc.createTextNode(SECUENCIAL));
                    infoTributaria.appendChild(secuencial);

                    Element dirMatriz = doc.createElement("dirMatriz");
                    dirMatriz.appendChild(doc.createTextNode(rsCabecera.getString("DIRECCION_MATRIZ")));
                    infoTributaria.appendChild(dirMatriz);

                    // Agregar Informacion de la factura en factura
                    Element infoFactura = doc.createElement("infoFactura");
                    factura.appendChild(infoFactura);

                    // The issue date is parsed again from the header and written as dd/MM/yyyy,
                    // unlike the ddMMyyyy form inside the key.
                    FECHA_EMISION = rsCabecera.getString("FECHA_EMISION");
                    Date dFECHA_EMISION = new SimpleDateFormat("yyyy-MM-dd").parse(FECHA_EMISION);
                    FECHA_EMISION = sdfFE.format(dFECHA_EMISION);
                    
                    Element fechaEmision = doc.createElement("fechaEmision");
                    fechaEmision.appendChild(doc.createTextNode(FECHA_EMISION));
                    infoFactura.appendChild(fechaEmision);

                    Element dirEstablecimiento = doc.createElement("dirEstablecimiento");
                    dirEstablecimiento.appendChild(doc.createTextNode(rsCabecera.getString("DIRECCION_ESTABLECIMIENTO")));
                    infoFactura.appendChild(dirEstablecimiento);
                    

                    // A null value makes equals throw, which is swallowed. contribuyenteEspecial is
                    // therefore written only for a present value other than "0".
                    try{
                         String CE = rsCabecera.getString("CONTRIBUYENTE_ESPECIAL");
                         if(!CE.equals("0")){
                                Element contribuyenteEspecial = doc.createElement("contribuyenteEspecial");
                                contribuyenteEspecial.appendChild(doc.createTextNode(CE));
                                infoFactura.appendChild(contribuyenteEspecial);
                                }
                    }catch(Exception e){
                    }
                    

                    Element obligadoContabilidad = doc.createElement("obligadoContabilidad");
                    obligadoContabilidad.appendChild(doc.createTextNode(rsCabecera.getString("OBLIGADO_CONTABILIDAD")));
                    infoFactura.appendChild(obligadoContabilidad);

                    Element tipoIdentificacionComprador = doc.createElement("tipoIdentificacionComprador");
                    tipoIdentificacionComprador.appendChild(doc.createTextNode(rsCabecera.getString("TIPO_ID_COMPRADOR")));
                    infoFactura.appendChild(tipoIdentificacionComprador);
                    
                    Element razonSocialComprador = doc.createElement("razonSocialComprador");
                    razonSocialComprador.appendChild(doc.createTextNode(rsCabecera.getString("RAZONSOCIAL_COMPRADOR")));
                    infoFactura.appendChild(razonSocialComprador);
                    
                    Element identificacionComprador = doc.createElement("identificacionComprador");
                    identificacionComprador.appendChild(doc.createTextNode(rsCabecera.getString("IDENTIFICACION_COMPRADOR")));
                    infoFactura.appendChild(identificacionComprador);

                    Element direccionComprador = doc.createElement("direccionComprador");
                    direccionComprador.appendChild(doc.createTextNode(rsCabecera.getString("DIRECCION")));
                    infoFactura.appendChild(direccionComprador);

                    Element totalSinImpuestos = doc.createElement("totalSinImpuestos");
                    totalSinImpuestos.appendChild(doc.createTextNode(rsCabecera.getString("TOTAL_SIN_IMPUESTOS")));
                    infoFactura.appendChild(totalSinImpuestos);

                    Element totalDescuento = doc.createElement("totalDescuento");
                    totalDescuento.appendChild(doc.createTextNode(rsCabecera.getString("TOTAL_DESCUENTOS")));
                    infoFactura.appendChild(totalDescuento);
                    
                    Element totalConImpuestos = doc.createElement("totalConImpuestos");
                    infoFactura.appendChild(totalConImpuestos);
                    
                    // The taxed totalImpuesto is written only when a taxed line gave its codes.
                    Element totalImpuesto = doc.createElement("totalImpuesto");
                    if(!CODIGO_PORCENTAJE_IVA.equals("")){
                      totalConImpuestos.appendChild(totalImpuesto);
                    }
                    
                    // These children are added to totalImpuesto whether or not it was attached
                    // above. When it was not attached, they stay in a detached node that is never
                    // serialised.
                    Element codigo = doc.createElement("codigo");
                    codigo.appendChild(doc.createTextNode(CODIGO_IMPUESTO_IVA));
                    totalImpuesto.appendChild(codigo);
                    
                    Element codigoPorcentaje = doc.createElement("codigoPorcentaje");
                    codigoPorcentaje.appendChild(doc.createTextNode(CODIGO_PORCENTAJE_IVA));
                    totalImpuesto.appendChild(codigoPorcentaje);
                    
                    // The header's additional discount is written only inside the taxed
                    // totalImpuesto, so it is left out whenever that element is not attached.
                    Element descuentoAdicional = doc.createElement("descuentoAdicional");
                    descuentoAdicional.appendChild(doc.createTextNode(rsCabecera.getString("DESCUENTO_ADICIONAL")));
                    totalImpuesto.appendChild(descuentoAdicional);
                    
                    Element baseImponible = doc.createElement("baseImponible");
                    // Formatted with df2, and any comma is turned into a dot, so a locale whose
                    // decimal separator is a comma still writes 12.35 rather than 12,35.
                    baseImponible.appendChild(doc.createTextNode(df2.format(BASEIMPONIBLE_IVA).replace(",", ".")));
                    totalImpuesto.appendChild(baseImponible);

                    Element valor = doc.createElement("valor");
                    valor.appendChild(doc.createTextNode(df2.format(VALOR_IVA).replace(",", ".")));
                    totalImpuesto.appendChild(valor);
                    
                    // Written only when a line with percentage code "0" set
                    // CODIGO_IMPUESTO_IVACERO to a non-empty code. Its percentage code and value
                    // are fixed at "0".
                    if(!CODIGO_IMPUESTO_IVACERO.equals(""))
                    {
                          Element totalImpuestoCERO = doc.createElement("totalImpuesto");
                          totalConImpuestos.appendChild(totalImpuestoCERO);

                          Element codigoCERO = doc.createElement("codigo");
                          codigoCERO.appendChild(doc.createTextNode(CODIGO_IMPUESTO_IVACERO));
                          totalImpuestoCERO.appendChild(codigoCERO);

                          Element codigoPorcentajeCERO = doc.createElement("codigoPorcentaje");
                          codigoPorcentajeCERO.appendChild(doc.createTextNode("0"));
                          totalImpuestoCERO.appendChild(codigoPorcentajeCERO);

                          Element baseImponibleCERO = doc.createElement("baseImponible");
                          baseImponibleCERO.appendChild(doc.createTextNode(df2.format(BASEIMPONIBLE_IVACERO).replace(",", ".")));
                          totalImpuestoCERO.appendChild(baseImponibleCERO);

                          Element valorCERO = doc.createElement("valor");
                          valorCERO.appendChild(doc.createTextNode("0"));
                          totalImpuestoCERO.appendChild(valorCERO);
                    }
                    
                    if(VALOR_ICE > 0)
                    {
                          Element totalImpuestoICE = doc.createElement("totalImpuesto");
                          totalConImpuestos.appendChild(totalImpuestoICE);

                          Element codigoICE = doc.createElement("codigo");
                          codigoICE.appendChild(doc.createTextNode(CODIMPUESTOICE));
                          totalImpuestoICE.appendChild(codigoICE);

                          Element codigoPorcentajeICE = doc.createElement("codigoPorcentaje");
                          codigoPorcentajeICE.appendChild(doc.createTextNode(CODIGOPORCENTAJEICE));
                          totalImpuestoICE.appendChild(codigoPorcentajeICE);

                          Element baseImponibleICE = doc.createElement("baseImponible");
                          baseImponibleICE.appendChild(doc.createTextNode(BASEIMPONIBLE_ICE.toString().replace(",", ".")));
                          totalImpuestoICE.appendChild(baseImponibleICE);

                          Element valorICE = doc.createElement("valor");
                          valorICE.appendChild(doc.createTextNode(VALOR_ICE.toString().replace(",", ".")));
                          totalImpuestoICE.appendChild(valorICE);
                     }
                    
                    
                    
                    // DOM elements serialise in append order, so propina, importeTotal and pagos
                    // follow totalConImpuestos inside infoFactura.
                    Element propina = doc.createElement("propina");
                    propina.appendChild(doc.createTextNode(rsCabecera.getString("PROPINA")));
                    infoFactura.appendChild(propina);
                    
                    Element importeTotal = doc.createElement("importeTotal");
                    importeTotal.appendChild(doc.createTextNode(rsCabecera.getString("IMPORTE_TOTAL")));
                    infoFactura.appendChild(importeTotal);
                    
                    // Exactly one pago is written, holding the values read earlier from the last
                    // payment row.
                    Element pagos = doc.createElement("pagos");
                    infoFactura.appendChild(pagos);
                    
                    Element pago = doc.createElement("pago");
                    pagos.appendChild(pago);
                    
                    Element formaPago = doc.createElement("formaPago");
                    formaPago.appendChild(doc.createTextNode(FORMA_PAGO));
                    pago.appendChild(formaPago);
                    
                    Element total = doc.createElement("total");
                    total.appendChild(doc.createTextNode(VALOR_PAGO));
                    pago.appendChild(total);
                    
                    Element plazo = doc.createElement("plazo");
                    plazo.appendChild(doc.createTextNode(PLAZO));
                    pago.appendChild(plazo);
                    
                    Element unidadTiempo = doc.createElement("unidadTiempo");
                    unidadTiempo.appendChild(doc.createTextNode(TIEMPO));
                    pago.appendChild(unidadTiempo);
                    

                    
                            
                    // Agregar detalle de la factura en factura
                    Element detalles = doc.createElement("detalles");
                    factura.appendChild(detalles);
                    
                    // Uses the re-executed detail result set. The first header row consumes it, so
                    // any further header row would get an empty detalles element.
                    while(rsDetalle.next()){  
                        Element detalle = doc.createElement("detalle");
                        detalles.appendChild(detalle);

                        Element codigoPrincipal = doc.createElement("codigoPrincipal");
                        codigoPrincipal.appendChild(doc.createTextNode(rsDetalle.getString("CODIGO_PRINCIPAL")));
                        detalle.appendChild(codigoPrincipal);
                        
                        Element descripcion = doc.createElement("descripcion");
                        descripcion.appendChild(doc.createTextNode(rsDetalle.getString("DESCRIPCION")));
                        detalle.appendChild(descripcion);

                        Element cantidad = doc.createElement("cantidad");
                        cantidad.appendChild(doc.createTextNode(rsDetalle.getString("CANTIDAD")));
                        detalle.appendChild(cantidad);
                        
                        Element precioUnitario = doc.createElement("precioUnitario");
                        precioUnitario.appendChild(doc.createTextNode(rsDetalle.getString("PRECIO")));
                        detalle.appendChild(precioUnitario);
                        
                        Element descuento = doc.createElement("descuento");
                        descuento.appendChild(doc.createTextNode(rsDetalle.getString("DESCUENTO")));
                        detalle.appendChild(descuento);
                        
                        Element precioTotalSinImpuesto  = doc.createElement("precioTotalSinImpuesto");
                        precioTotalSinImpuesto.appendChild(doc.createTextNode(rsDetalle.getString("TOTAL_SIN_IMPUESTO")));
                        detalle.appendChild(precioTotalSinImpuesto);
                        
                        Element impuestos  = doc.createElement("impuestos");
                        detalle.appendChild(impuestos);
                        
                        // Each line gets one impuesto built directly from its own columns,
                        // unrounded and independent of the totals computed earlier.
                        Element impuestoIVA = doc.createElement("impuesto");
                        impuestos.appendChild(impuestoIVA);
                        
                        Element codigoItem = doc.createElement("codigo");
                        codigoItem.appendChild(doc.createTextNode(rsDetalle.getString("CODIGO_IMPUESTO_IVA")));
                        impuestoIVA.appendChild(codigoItem);
                        
                        Element codigoPorcentajeItem = doc.createElement("codigoPorcentaje");
                        codigoPorcentajeItem.appendChild(doc.createTextNode(rsDetalle.getString("CODIGO_PORCENTAJE_IVA")));
                        impuestoIVA.appendChild(codigoPorcentajeItem);
                        
                        Element tarifa = doc.createElement("tarifa");
                        tarifa.appendChild(doc.createTextNode(rsDetalle.getString("TARIFA_IVA")));
                        impuestoIVA.appendChild(tarifa);
                        
                        Element baseImponibleItem = doc.createElement("baseImponible");
                        baseImponibleItem.appendChild(doc.createTextNode(rsDetalle.getString("BASE_IMPONIBLE_IVA")));
                        impuestoIVA.appendChild(baseImponibleItem);
                        
                        Element valorItem = doc.createElement("valor");
                        valorItem.appendChild(doc.createTextNode(rsDetalle.getString("VALOR_IVA")));
                        impuestoIVA.appendChild(valorItem);                     


                    }
                    
                    // A first scan over up to twenty optional name/value column pairs decides
                    // whether infoAdicional is needed at all, so an empty element is never
                    // written.
                    boolean existeinfoAdicional = false;
                    for(int i=1;i<21;i++)
                    {
                      try{
                         String NOMBRE_C = rsCabecera.getString("NOMBRE_CAMPOADD" + i);
                         rsCabecera.getString("VALOR_CAMPOADD" + i);
                         // equals(null) is false for any string, so this holds whenever the name
                         // is non-null. A null name throws NullPointerException and a missing
                         // column throws SQLException; either is swallowed, and that pair is
                         // skipped.
                         if (!(NOMBRE_C.equals(null))) {
                             existeinfoAdicional = true;
                         }
                      }catch(Exception e){

                      }                      
                    }

                    if (existeinfoAdicional)
                    {
                      // Agregar info adicional en factura 
                        Element infoAdicional = doc.createElement("infoAdicional");
                        factura.appendChild(infoAdicional);
                        // The second scan writes one campoAdicional for each pair that passes the
                        // same test, with the name as the nombre attribute and the value as text.
                        for(int i=1;i<21;i++)
                        {
                          try{
                             String NOMBRE_CAMPOADD = rsCabecera.getString("NOMBRE_CAMPOADD" + i);
                             String VALOR_CAMPOADD = rsCabecera.getString("VALOR_CAMPOADD" + i);
                             if (!(NOMBRE_CAMPOADD.equals(null)))
                             {
                               Element eIA = doc.createElement("campoAdicional");
                               Attr attrIA = doc.createAttribute("nombre");
                               attrIA.setValue(NOMBRE_CAMPOADD);
                               eIA.setAttributeNode(attrIA);
                               eIA.appendChild(doc.createTextNode(VALOR_CAMPOADD));
                               infoAdicional.appendChild(eIA);
                             }
                          }catch(Exception e)
                          {

                          }             
                        }
                    }
                    
                    
                    
                    
                    // write the content into xml file
                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                    Transformer transformer = transformerFactory.newTransformer();
                    DOMSource source = new DOMSource(doc);
                    // The file is named by the access key; firmarXMLCabeceran reads it back from
                    // DirGenerados using the key stored below.
                    StreamResult result = new StreamResult(new File(DirGenerados+"/"+CLAVE_ACCESO+".xml"));

                    transformer.transform(source, result);

                    System.out.println("File saved!");

                    // The key is saved with the new state so later stages can find the generated
                    // and signed files by it. This update does not test estado; it matches the row
                    // by its six key columns alone.
                    String qryActualizarEstado = "UPDATE factura_cabecera SET estado='GENERADO', CLAVE_ACCESO=? WHERE RUC_EMPRESA=? AND AMBIENTE=? AND DOCUMENTO=? AND ESTABLECIMIENTO=? AND PUNTO_EMISION=? AND SECUENCIAL=? "; 
                    PreparedStatement stActualizarEstado = prepararConsulta(qryActualizarEstado, CLAVE_ACCESO, RUC_EMPRESA, AMBIENTE, DOCUMENTO, ESTABLECIMIENTO, PUNTO_EMISION, SECUENCIAL);
                    stActualizarEstado.executeUpdate();


                }
    }
    
    /**
     * Fills the factura.jasper RIDE for one authorized row and exports it as a PDF, then stores
     * the PDF path and sets the row to ENVIAR. The detail lines become the report's data source.
     * Header values, tax sums, subreports and images go in as parameters.
     */
    private static void genPDFFact(String RUC_EMPRESA,String AMBIENTE,String DOCUMENTO,String ESTABLECIMIENTO,String PUNTO_EMISION,String SECUENCIAL, String CLAVE_ACCESO) throws SQLException,JRException,IOException
	{
		seleccionarAmbiente(AMBIENTE);
                // doc_ID is rebuilt here from a fresh prefix, so it matches the value
                // inicioFacturas already set for this row.
                tipoDocumento(DOCUMENTO);
                doc_ID = doc_ID + ESTABLECIMIENTO + PUNTO_EMISION + SECUENCIAL;
                String qryCabecera = "SELECT * FROM factura_cabecera WHERE RUC_EMPRESA=? AND AMBIENTE=? AND DOCUMENTO=? AND ESTABLECIMIENTO=? AND PUNTO_EMISION=? AND SECUENCIAL=? AND estado='AUTORIZADO'";
		String qryDetalle = "SELECT * FROM factura_detalle WHERE RUC_EMPRESA=? AND AMBIENTE=? AND DOCUMENTO=? AND ESTABLECIMIENTO=? AND PUNTO_EMISION=? AND SECUENCIAL=?";
                String qryPagos = "SELECT * FROM factura_detalle_pago WHERE RUC_EMPRESA=? AND AMBIENTE=? AND DOCUMENTO=? AND ESTABLECIMIENTO=? AND PUNTO_EMISION=? AND SECUENCIAL=?";
                Double VALOR_IVA = 0.00;
                Double BASEIMPONIBLE_IVA = 0.00;
                Double BASEIMPONIBLE_IVACERO = 0.00;
                Double VALOR_ICE = 0.00;  
                PreparedStatement stCabecera = prepararConsulta(qryCabecera, RUC_EMPRESA, AMBIENTE, DOCUMENTO, ESTABLECIMIENTO, PUNTO_EMISION, SECUENCIAL);
                PreparedStatement stDetalle = prepararConsulta(qryDetalle, RUC_EMPRESA, AMBIENTE, DOCUMENTO, ESTABLECIMIENTO, PUNTO_EMISION, SECUENCIAL);
                PreparedStatement stPago = prepararConsulta(qryPagos, RUC_EMPRESA, AMBIENTE, DOCUMENTO, ESTABLECIMIENTO, PUNTO_EMISION, SECUENCIAL);
                ResultSet rsCabecera= stCabecera.executeQuery();
                ResultSet rsDetalle= stDetalle.executeQuery();  
                ResultSet rsPago= stPago.executeQuery();
                
                // A leading slash makes the resource path absolute on the classpath; AlriTro only
                // supplies the class used to resolve it.
                JasperReport jpObj = (JasperReport) JRLoader.loadObject(AlriTro.class.getResource("/alritro/RIDE/factura.jasper"));
                // Keys must match the parameter names declared in the compiled report for it to
                // see them. The values are a mix of Strings, Doubles and InputStreams.
                Map parametros = new HashMap();
               
                // Only percentage code "0" counts toward IVA_0, and only code "2" toward IVA_12
                // and IVA. Lines with any other code add to neither sum, whereas genXMLFact treats
                // every non-"0" line as taxed.
                while(rsDetalle.next()){
                    if(rsDetalle.getString("CODIGO_PORCENTAJE_IVA").equals("0")){
                        BASEIMPONIBLE_IVACERO += rsDetalle.getDouble("BASE_IMPONIBLE_IVA");
                    }
                    if(rsDetalle.getString("CODIGO_PORCENTAJE_IVA").equals("2")){
                        BASEIMPONIBLE_IVA += rsDetalle.getDouble("BASE_IMPONIBLE_IVA");
                        VALOR_IVA += rsDetalle.getDouble("VALOR_IVA");
                        
                    }
                }
                // Re-executed because the summing loop consumed it; the item list below reads the
                // lines again.
                rsDetalle= stDetalle.executeQuery();
                // Builds one FormaPago bean per payment row, in query order. The same list is
                // attached to every item bean below.
                List<FormaPago> listFormaPago = new ArrayList<FormaPago>();
                while(rsPago.next()){
                    FormaPago objItem = new FormaPago();
                    objItem.setformapago(rsPago.getString("DESCRIPCION"));
                    objItem.setplazo(rsPago.getString("PLAZO"));
                    objItem.settiempo(rsPago.getString("TIEMPO"));
                    objItem.setvalor(rsPago.getString("VALOR"));
                    listFormaPago.add(objItem);
                }
                DecimalFormat df2 = new DecimalFormat("#.##");
                df2.setRoundingMode(RoundingMode.HALF_UP);
                // One report is filled for each matching header row; normally the query returns
                // only this authorized row.
                while(rsCabecera.next()){                
                    parametros.put("NUM_AUT", rsCabecera.getString("NUMERO_AUTORIZACION"));
                    parametros.put("CLAVE_ACC", CLAVE_ACCESO);
                    parametros.put("AMBIENTE",TXT_AMBIENTE);
                    parametros.put("RAZON_SOCIAL",rsCabecera.getString("RAZONSOCIAL"));
                    parametros.put("NOM_COMERCIAL",rsCabecera.getString("NOMBRE_COMERCIAL"));
                    parametros.put("DIR_MATRIZ",rsCabecera.getString("DIRECCION_MATRIZ"));
                    parametros.put("DIR_SUCURSAL",rsCabecera.getString("DIRECCION_ESTABLECIMIENTO"));
                    parametros.put("CONT_ESPECIAL", rsCabecera.getString("CONTRIBUYENTE_ESPECIAL"));
                    parametros.put("LLEVA_CONTABILIDAD",rsCabecera.getString("OBLIGADO_CONTABILIDAD"));
                    parametros.put("RUC",RUC_EMPRESA);
                    parametros.put("TIPO_EMISION","1");
                    parametros.put("NUM_FACT",ESTABLECIMIENTO+"-"+PUNTO_EMISION+"-"+SECUENCIAL);
                    parametros.put("SECUENCIAL", SECUENCIAL);
                    parametros.put("RS_COMPRADOR",rsCabecera.getString("RAZONSOCIAL_COMPRADOR"));
                    parametros.put("RUC_COMPRADOR",rsCabecera.getString("IDENTIFICACION_COMPRADOR"));
                    parametros.put("FECHA_EMISION",rsCabecera.getString("FECHA_EMISION"));
                    parametros.put("FECHA_AUT",rsCabecera.getString("FECHA_AUTORIZACION"));
                    parametros.put("IVA_12",BASEIMPONIBLE_IVA);
                    parametros.put("IVA_0",BASEIMPONIBLE_IVACERO);
                    parametros.put("NO_OBJETO_IVA","0.00");
                    parametros.put("EXENTO_IVA",0.00);
                    parametros.put("SUBTOTAL",rsCabecera.getString("TOTAL_SIN_IMPUESTOS"));
                    parametros.put("DESCUENTO","0.00");
                    parametros.put("TOTAL_DESCUENTO",rsCabecera.getString("TOTAL_DESCUENTOS"));
                    // IVA goes in as a string rounded half-up to two decimals, while IVA_12 and
                    // IVA_0 go in as the raw Double sums.
                    parametros.put("IVA",df2.format(VALOR_IVA));
                    parametros.put("ICE",VALOR_ICE);
                    parametros.put("IRBPNR",0.00);
                    parametros.put("PROPINA",rsCabecera.getString("PROPINA"));
                    parametros.put("VALOR_TOTAL",rsCabecera.getString("IMPORTE_TOTAL"));                    
                    // The subreport folder sits under the base folder's firma directory, the same
                    // place the signing key and the logo are read from.
                    parametros.put("SUBREPORT_DIR",DirEspecificado+"//firma//");
                    // The compiled subreports and the watermark image are read from the classpath
                    // into byte arrays and passed in as in-memory streams.
                    byte[] ContentFileSubReport = JRLoader.loadBytes(AlriTro.class.getResource("/alritro/RIDE/facturaInfoAdicional.jasper"));
                    InputStream isSubReport = new ByteArrayInputStream(ContentFileSubReport);
                    parametros.put("SUBREPORT_IS", isSubReport);
                    byte[] ContentFileSubReportFPAGO = JRLoader.loadBytes(AlriTro.class.getResource("/alritro/RIDE/facturaFormaPago.jasper"));
                    InputStream isSubReportFPAGO = new ByteArrayInputStream(ContentFileSubReportFPAGO);
                    parametros.put("SUBREPORT_FPAGO", isSubReportFPAGO);
                    byte[] ContentImgFile = JRLoader.loadBytes(AlriTro.class.getResource("/alritro/RIDE/LOGO-MARCAAGUA.png"));
                    InputStream is = new ByteArrayInputStream(ContentImgFile);
                    parametros.put("MARCA_AGUA", is);
                    // The company logo is read from <base>/firma/<RUC>.png. A missing file throws
                    // FileNotFoundException, which main catches as an IOException, ending the run
                    // with this row still AUTORIZADO.
                    File logoEmpresaFile = new File(DirEspecificado+"/firma/"+RUC_EMPRESA+".png");
                    InputStream logoEmpresaStream = new FileInputStream(logoEmpresaFile);
                    parametros.put("LOGO_EMPRESA",logoEmpresaStream);
                    
// The same scan over up to twenty optional name/value pairs as in genXMLFact: pairs with a null
// name or a missing column are skipped, and one list is shared by every item.
List<InfoAdicional> listInfoAdicional = new ArrayList<InfoAdicional>();
for (int i = 1 ; i < 21 ; i++)
{
    try{
         String NOMBRE_CAMPOADD = rsCabecera.getString("NOMBRE_CAMPOADD" + i);
         String VALOR_CAMPOADD = rsCabecera.getString("VALOR_CAMPOADD" + i);
         if (!(NOMBRE_CAMPOADD.equals(null)))
         {
           InfoAdicional objIA = new InfoAdicional();
           objIA.setnombre(NOMBRE_CAMPOADD);	
           objIA.setvalor(VALOR_CAMPOADD);	
           listInfoAdicional.add(objIA);
         }
    }catch(Exception e)
    {

    }
}

                    
                    // One bean per detail line forms the report's rows; codigoAuxiliar is also
                    // filled from CODIGO_PRINCIPAL.
                    List<ItemFactura> listFacturas = new ArrayList<ItemFactura>();
                    while(rsDetalle.next()){
                            ItemFactura objItem = new ItemFactura();
                            objItem.setcodigoPrincipal(rsDetalle.getString("CODIGO_PRINCIPAL"));
                            objItem.setcodigoAuxiliar(rsDetalle.getString("CODIGO_PRINCIPAL"));
                            objItem.setformaPago(listFormaPago);
                            objItem.setinfoAdicional(listInfoAdicional);
                            objItem.setcantidad(rsDetalle.getString("CANTIDAD"));
                            objItem.setprecioTotalSinImpuesto(rsDetalle.getString("TOTAL_SIN_IMPUESTO"));
                            objItem.setprecioUnitario(rsDetalle.getString("PRECIO"));
                            objItem.setdescripcion(rsDetalle.getString("DESCRIPCION"));
                            objItem.setdescuento(rsDetalle.getString("DESCUENTO"));
                            listFacturas.add(objItem);
                    }
                    
  
                    // With false as the second argument, report fields are matched to bean
                    // properties by field name rather than by field description.
                    JRBeanCollectionDataSource dsFacturas = new JRBeanCollectionDataSource(listFacturas, false);

                    // Filling reads the parameter streams, so the logo file stream can be closed
                    // right after it.
                    JasperPrint objJP = JasperFillManager.fillReport(jpObj, parametros,dsFacturas);
                    logoEmpresaStream.close();

                    JRPdfExporter exporterPdf= new JRPdfExporter();
                    exporterPdf.setParameter(JRXlsExporterParameter.JASPER_PRINT, objJP);
                    exporterPdf.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS,Boolean.TRUE);
                    exporterPdf.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS,Boolean.TRUE);
                    // The PDF is named from doc_ID, for example RIDE_FA001002000004567.pdf.
                    // enviarMailCabecera attaches it from nombre_arch_pdf.
                    exporterPdf.setParameter(JRXlsExporterParameter.OUTPUT_FILE_NAME,DirAprobadosPDF+"/RIDE_"+doc_ID+".pdf");
                    // Writes the PDF to the path set above. A failure throws JRException before
                    // the update below, which leaves the row AUTORIZADO for the next run.
                    exporterPdf.exportReport();

                    String FILE_PATH_PDF = DirAprobadosPDF+"/RIDE_"+doc_ID+".pdf";
                    // The full path is stored in nombre_arch_pdf, where the mail stage reads it.
                    String qryActualizarEstado = "UPDATE factura_cabecera SET estado='ENVIAR', nombre_arch_pdf=? WHERE RUC_EMPRESA=? AND AMBIENTE=? AND DOCUMENTO=? AND ESTABLECIMIENTO=? AND PUNTO_EMISION=? AND SECUENCIAL=? "; 
                    PreparedStatement stActualizarEstado = prepararConsulta(qryActualizarEstado, FILE_PATH_PDF, RUC_EMPRESA, AMBIENTE, DOCUMENTO, ESTABLECIMIENTO, PUNTO_EMISION, SECUENCIAL);
                    stActualizarEstado.executeUpdate();
                    
                }
    }

    /**
     * Asks the authorization service about one access key and copies the first authorization's
     * state onto the row. When that authorization carries a date, it also stores the number and
     * date and archives an authorization XML wrapping the returned comprobante. A first message,
     * if present, is stored in error_autorizacion.
     */
    private static void consultarXMLCabeceran(String RUC_EMPRESA,String AMBIENTE,String DOCUMENTO,String ESTABLECIMIENTO,String PUNTO_EMISION,String SECUENCIAL, String CLAVE_ACCESO) throws MalformedURLException,SQLException{
		seleccionarAmbiente(AMBIENTE);

                URL url = new URL(wsdlAutorizacionComprobantes);

                //1. Creamos el servicio
                AutorizacionComprobantesOfflineService servicio = new AutorizacionComprobantesOfflineService(url);

                //2. Creamos el puerto
                AutorizacionComprobantesOffline port = servicio.getAutorizacionComprobantesOfflinePort();

                //Enviamos los parametros
                RespuestaComprobante resAut = port.autorizacionComprobante(CLAVE_ACCESO);
                // The response must hold at least one authorization. An empty list makes get(0)
                // throw IndexOutOfBoundsException, which main does not catch.
                RespuestaComprobante.Autorizaciones aut = resAut.getAutorizaciones();
                List<Autorizacion> lp= aut.getAutorizacion();
                tipoDocumento(DOCUMENTO);
                doc_ID = doc_ID + ESTABLECIMIENTO + PUNTO_EMISION + SECUENCIAL;
                System.out.println("Comprobante: "+resAut.getClaveAccesoConsultada());
                System.out.println("Estado: "+lp.get(0).getEstado());
                String estado = lp.get(0).getEstado();
                // The returned state is written before anything else, so the row leaves the
                // authorization pass even if the archiving below fails. Only AUTORIZADO is picked
                // up by the RIDE pass.
                String qryActualizarEstado = "UPDATE factura_cabecera SET estado=? WHERE RUC_EMPRESA=? AND AMBIENTE=? AND DOCUMENTO=? AND ESTABLECIMIENTO=? AND PUNTO_EMISION=? AND SECUENCIAL=? "; 
                PreparedStatement stActualizarEstado = prepararConsulta(qryActualizarEstado, estado, RUC_EMPRESA, AMBIENTE, DOCUMENTO, ESTABLECIMIENTO, PUNTO_EMISION, SECUENCIAL);
                stActualizarEstado.executeUpdate();
                
                // Any failure in this block, such as a missing date on a response without
                // authorization, is caught and printed. Steps already done stay written, and the
                // rest are skipped.
                try{
                        XMLGregorianCalendar objGC = lp.get(0).getFechaAutorizacion();
                        Date date = objGC.toGregorianCalendar().getTime();
                        // The Java pattern yyyy/MM/dd HH:mm:ss matches MySQL's '%Y/%c/%e %T': %c
                        // and %e accept the zero-padded month and day, and %T the 24-hour time.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        String formattedDate = formatter.format(date);
                        String NumeroAut = resAut.getAutorizaciones().getAutorizacion().get(0).getNumeroAutorizacion();
                        qryActualizarEstado = "UPDATE factura_cabecera SET NUMERO_AUTORIZACION=?, FECHA_AUTORIZACION=STR_TO_DATE(?, '%Y/%c/%e %T') WHERE RUC_EMPRESA=? AND AMBIENTE=? AND DOCUMENTO=? AND ESTABLECIMIENTO=? AND PUNTO_EMISION=? AND SECUENCIAL=? "; 
                        stActualizarEstado = prepararConsulta(qryActualizarEstado, NumeroAut, formattedDate, RUC_EMPRESA, AMBIENTE, DOCUMENTO, ESTABLECIMIENTO, PUNTO_EMISION, SECUENCIAL);
                        stActualizarEstado.executeUpdate();

                        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

                        Document doc = docBuilder.newDocument();
                        // The archived document has an autorizacion root holding estado,
                        // numeroAutorizacion, fechaAutorizacion, ambiente and comprobante, in that
                        // order.
                        Element autorizacion = doc.createElement("autorizacion");
                        doc.appendChild(autorizacion);

                        Element estadoAutorizacion = doc.createElement("estado");
                        estadoAutorizacion.appendChild(doc.createTextNode(resAut.getAutorizaciones().getAutorizacion().get(0).getEstado()));

                        autorizacion.appendChild(estadoAutorizacion);

                        Element numeroAutorizacion = doc.createElement("numeroAutorizacion");
                        numeroAutorizacion.appendChild(doc.createTextNode(resAut.getAutorizaciones().getAutorizacion().get(0).getNumeroAutorizacion()));

                        autorizacion.appendChild(numeroAutorizacion);

                        Element fechaAutorizacion = doc.createElement("fechaAutorizacion");
                        // XMLGregorianCalendar.toString gives the XML lexical form of the date,
                        // not the yyyy/MM/dd form stored in the table.
                        fechaAutorizacion.appendChild(doc.createTextNode(resAut.getAutorizaciones().getAutorizacion().get(0).getFechaAutorizacion().toString()));

                        autorizacion.appendChild(fechaAutorizacion);

                        Element ambiente = doc.createElement("ambiente");
                        ambiente.appendChild(doc.createTextNode(TXT_AMBIENTE));

                        autorizacion.appendChild(ambiente);

                        // The signed invoice comes back as a string and is added as a text node,
                        // so the transformer escapes its markup instead of nesting it as elements.
                        Element comprobante = doc.createElement("comprobante");
                        comprobante.appendChild(doc.createTextNode(resAut.getAutorizaciones().getAutorizacion().get(0).getComprobante()));

                        autorizacion.appendChild(comprobante);

                        // write the content into xml file
                        TransformerFactory transformerFactory = TransformerFactory.newInstance();
                        Transformer transformer = transformerFactory.newTransformer();
                        DOMSource source = new DOMSource(doc);
                        // The archived XML is named by doc_ID, not by access key, under the folder
                        // for the run's year and month. The mail stage attaches it from the path
                        // stored in nombre_arch_xml.
                        StreamResult result = new StreamResult(new File(DirAprobadosXML+"/"+doc_ID+".xml"));
                        transformer.transform(source, result);
                        String FILE_PATH_XML = DirAprobadosXML+"/"+doc_ID+".xml";
                        qryActualizarEstado = "UPDATE factura_cabecera SET nombre_arch_xml=? WHERE RUC_EMPRESA=? AND AMBIENTE=? AND DOCUMENTO=? AND ESTABLECIMIENTO=? AND PUNTO_EMISION=? AND SECUENCIAL=? "; 
                        stActualizarEstado = prepararConsulta(qryActualizarEstado, FILE_PATH_XML, RUC_EMPRESA, AMBIENTE, DOCUMENTO, ESTABLECIMIENTO, PUNTO_EMISION, SECUENCIAL);
                        stActualizarEstado.executeUpdate();

                }catch (Exception e) {
                          // The prefix Estado2 marks failures of the archive block in the console
                          // output.
                          System.out.println("Estado2: "+e.toString());
                }
                
                // Stores the first message of the first authorization. A response without messages
                // throws inside this block and is ignored, apart from the console line.
                try{
                    String mensaje = "Identificador: "+resAut.getAutorizaciones().getAutorizacion().get(0).getMensajes().getMensaje().get(0).getIdentificador()+" - Mensaje: ";
                    mensaje += resAut.getAutorizaciones().getAutorizacion().get(0).getMensajes().getMensaje().get(0).getMensaje()+" - Info Adicional: ";
                    mensaje += resAut.getAutorizaciones().getAutorizacion().get(0).getMensajes().getMensaje().get(0).getInformacionAdicional()+" - Tipo: ";
                    mensaje += resAut.getAutorizaciones().getAutorizacion().get(0).getMensajes().getMensaje().get(0).getTipo();
                    mensaje = mensaje.replaceAll("'", "");
                    String qryActualizarEstado0 = "UPDATE factura_cabecera SET error_autorizacion=? WHERE RUC_EMPRESA=? AND AMBIENTE=? AND DOCUMENTO=? AND ESTABLECIMIENTO=? AND PUNTO_EMISION=? AND SECUENCIAL=? ";
                    stActualizarEstado = prepararConsulta(qryActualizarEstado0, mensaje, RUC_EMPRESA, AMBIENTE, DOCUMENTO, ESTABLECIMIENTO, PUNTO_EMISION, SECUENCIAL);
                    stActualizarEstado.executeUpdate();
                        
                }catch (Exception e) {
                          System.out.println("Estado1: "+e.toString());
                } 
                

    }
    
    /**
     * Sends the signed XML for one row to the reception service and stores the returned state on
     * the row. The first returned message, if any, goes into MENSAJE_ERROR.
     */
    private static void enviarXMLCabeceran(String RUC_EMPRESA,String AMBIENTE,String DOCUMENTO,String ESTABLECIMIENTO,String PUNTO_EMISION,String SECUENCIAL, String CLAVE_ACCESO) throws MalformedURLException, IOException,SQLException{

		seleccionarAmbiente(AMBIENTE);

                // The reception WSDL URL was just set by seleccionarAmbiente from this row's
                // AMBIENTE.
                URL url = new URL(wsdlRecepcionComprobantes);

                //1. Creamos el servicio
                RecepcionComprobantesOfflineService servicio = new RecepcionComprobantesOfflineService(url);

                //2. Creamos el puerto
                RecepcionComprobantesOffline port = servicio.getRecepcionComprobantesOfflinePort();

                //3. Creamos los parametros
                Path path = Paths.get(DirFirmados+"/"+CLAVE_ACCESO+"_sign.xml");
                // Reads the file firmarXMLCabeceran wrote, named <key>_sign.xml. If it is missing,
                // readAllBytes throws an IOException that ends the run.
                byte[] data = Files.readAllBytes(path);

                //Enviamos los parametros
                RespuestaSolicitud resSol = port.validarComprobante(data);

                // The state comes straight from the response. The passes in inicioFacturas query
                // only their fixed set of states, so a row given a state outside that set is no
                // longer picked up.
                String qryActualizarEstado = "UPDATE factura_cabecera SET estado=? WHERE RUC_EMPRESA=? AND AMBIENTE=? AND DOCUMENTO=? AND ESTABLECIMIENTO=? AND PUNTO_EMISION=? AND SECUENCIAL=? "; 
                PreparedStatement stActualizarEstado = prepararConsulta(qryActualizarEstado, resSol.getEstado(), RUC_EMPRESA, AMBIENTE, DOCUMENTO, ESTABLECIMIENTO, PUNTO_EMISION, SECUENCIAL);
                stActualizarEstado.executeUpdate();
                tipoDocumento(DOCUMENTO);
                doc_ID = doc_ID + ESTABLECIMIENTO + PUNTO_EMISION + SECUENCIAL;
                // A response with no comprobante or message throws inside this block and is
                // ignored, leaving MENSAJE_ERROR unchanged.
                try{
                    String mensaje = "Identificador: "+resSol.getComprobantes().getComprobante().get(0).getMensajes().getMensaje().get(0).getIdentificador()+" - Mensaje: ";
                    mensaje += resSol.getComprobantes().getComprobante().get(0).getMensajes().getMensaje().get(0).getMensaje()+" - Info Adicional: ";
                    mensaje += resSol.getComprobantes().getComprobante().get(0).getMensajes().getMensaje().get(0).getInformacionAdicional()+" - Tipo: ";
                    mensaje += resSol.getComprobantes().getComprobante().get(0).getMensajes().getMensaje().get(0).getTipo();
                    mensaje = mensaje.replaceAll("'", "");

                    String qryActualizarEstado0 = "UPDATE factura_cabecera SET MENSAJE_ERROR=? WHERE RUC_EMPRESA=? AND AMBIENTE=? AND DOCUMENTO=? AND ESTABLECIMIENTO=? AND PUNTO_EMISION=? AND SECUENCIAL=? ";
                    stActualizarEstado = prepararConsulta(qryActualizarEstado0, mensaje, RUC_EMPRESA, AMBIENTE, DOCUMENTO, ESTABLECIMIENTO, PUNTO_EMISION, SECUENCIAL);
                    stActualizarEstado.executeUpdate();
                }catch (Exception e) {
                }

    }
    
    /**
     * Signs the generated XML with the company's .p12 key, writes <key>_sign.xml to DirFirmados
     * and then sets the row to FIRMADO. If firmar throws, the state is not changed and the row is
     * signed again on a later run.
     */
    private static void firmarXMLCabeceran(String RUC_EMPRESA,String AMBIENTE,String DOCUMENTO,String ESTABLECIMIENTO,String PUNTO_EMISION,String SECUENCIAL, String CLAVE_ACCESO) throws CertificateException,IOException,SQLException
	{
                seleccionarAmbiente(AMBIENTE);
		String xmlPath = DirGenerados+"/"+CLAVE_ACCESO+".xml";
                // The key file is <base>/firma/<RUC>.p12, and doubled slashes resolve as single
                // separators on POSIX file systems. Its password is the company's txtPASS_SIGN.
                String pathSignature = DirEspecificado+"//firma//"+RUC_EMPRESA+".p12";
                String passSignature = txtPASS_SIGN;
                String pathOut = DirFirmados+"/";
                String nameFileOut = CLAVE_ACCESO+"_sign.xml";
                // The output name must match what enviarXMLCabeceran reads back: DirFirmados plus
                // the access key and _sign.xml.
                XAdESBESSignature.firmar(xmlPath, pathSignature, passSignature, pathOut, nameFileOut);
                
                
                String qryActualizarEstado = "UPDATE factura_cabecera SET estado='FIRMADO' WHERE RUC_EMPRESA=? AND AMBIENTE=? AND DOCUMENTO=? AND ESTABLECIMIENTO=? AND PUNTO_EMISION=? AND SECUENCIAL=? "; 
                PreparedStatement stActualizarEstado = prepararConsulta(qryActualizarEstado, RUC_EMPRESA, AMBIENTE, DOCUMENTO, ESTABLECIMIENTO, PUNTO_EMISION, SECUENCIAL);
                stActualizarEstado.executeUpdate();
    }

 
    /**
     * Mails the RIDE PDF and the archived XML to the buyer, and marks the row FINALIZADO on
     * success. Both attachments are read from the paths stored in nombre_arch_pdf and
     * nombre_arch_xml.
     */
    private static void enviarMailCabecera(String RUC_EMPRESA,String AMBIENTE,String DOCUMENTO,String ESTABLECIMIENTO,String PUNTO_EMISION,String SECUENCIAL, String CLAVE_ACCESO) throws SQLException,UnsupportedEncodingException,MessagingException
	{
		// The environment and doc_ID are set first, because the mail body and the attachment names
		// use doc_ID and doc_VAL.
		seleccionarAmbiente(AMBIENTE);
                tipoDocumento(DOCUMENTO);
                doc_ID = doc_ID + ESTABLECIMIENTO + PUNTO_EMISION + SECUENCIAL;
                String qryCabecera = "SELECT * FROM factura_cabecera WHERE RUC_EMPRESA=? AND AMBIENTE=? AND DOCUMENTO=? AND ESTABLECIMIENTO=? AND PUNTO_EMISION=? AND SECUENCIAL=? AND estado='ENVIAR'";
		PreparedStatement stCabecera = prepararConsulta(qryCabecera, RUC_EMPRESA, AMBIENTE, DOCUMENTO, ESTABLECIMIENTO, PUNTO_EMISION, SECUENCIAL);
                ResultSet rsCabecera= stCabecera.executeQuery();
                // Sender, credentials and host come from the company fields set by
                // seleccionarEmpresa at the start of the run.
                String FROM = txtFROM;
                String FROMNAME = txtRazonSocialEmpresa+" | Comprobante emitido";
                String TO = "";
                String SMTP_USERNAME = txtUSR;
                String SMTP_PASSWORD = txtPASS;
                String CONFIGSET = "ConfigSet";
                String HOST = txtSMTP;
                String SUBJECT = txtRazonSocialEmpresa+" | Comprobante emitido";
		while(rsCabecera.next()){
                    TO = rsCabecera.getString("EMAIL");
                    // The HTML body names the buyer, the document type from doc_VAL and the number
                    // from doc_ID, for example FA001002000004567, and closes with the company name
                    // and RUC.
                    String BODY = String.join(System.getProperty("line.separator"),"<p>Estimado Cliente "+rsCabecera.getString("RAZONSOCIAL_COMPRADOR")+",<br/><br/>","Reciba un cordial saludo de quienes hacemos "+txtRazonSocialEmpresa+". Nos complace informale que su documento electronico ha sido generado con el siguiente detalle:<br/><br/>Tipo de Documento: "+doc_VAL+"<br/>Documento electronico No: "+doc_ID+"<br/><br/>El documento pdf y xml de su factura se encuentra adjunto a este correo.<br/><br/>Atentamente:<br/>"+txtRazonSocialEmpresa+"<br/>RUC: "+txtRUC_EMPRESA+"</p>");
                    
                    // These are the JVM's system properties, so the SMTP settings are written into
                    // the process-wide object each time a message is built.
                    Properties props = System.getProperties();
                    props.put("mail.smtp.host", txtSMTP);  
                    props.put("mail.smtp.socketFactory.port", txtPORT);  
                    // The connection uses implicit SSL on the configured port through the SSL
                    // socket factory, with fallback to plain sockets turned off. ssl.trust names
                    // the SMTP host as a trusted server.
                    props.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");  
                    props.put("mail.smtp.auth", "true");  
                    props.put("mail.smtp.port", txtPORT);
                    props.put("mail.smtp.starttls.enable", "true");
                    props.put("mail.smtp.ssl.enable","true");
                    props.put("mail.smtp.socketFactory.fallback", "false"); 
                    props.put("mail.smtp.ssl.trust",txtSMTP);
                    
                    // getDefaultInstance returns the JVM-wide default session. Once that session
                    // exists, later calls get the same session rather than one built from the
                    // properties passed at that point.
                    Session session = Session.getDefaultInstance(props,  
                    new Authenticator() {
                         @Override
                         protected PasswordAuthentication getPasswordAuthentication() {  
                              return new PasswordAuthentication(SMTP_USERNAME,SMTP_PASSWORD); 
                        }  
                    });
                    
                    MimeMessage msg = new MimeMessage(session);
                    msg.setFrom(new InternetAddress(FROM,FROMNAME));
                    // EMAIL may hold several addresses separated by commas, and each one is
                    // trimmed, so two entries with a space after the comma become two recipients.
                    // A malformed entry throws AddressException, a MessagingException that ends
                    // the run.
                    String[] recipientList = TO.split(",");
                    InternetAddress[] recipientAddress = new InternetAddress[recipientList.length];
                    int counter = 0;
                    for (String recipient : recipientList) {
                      recipientAddress[counter] = new InternetAddress(recipient.trim());
                      counter++;
                    }
                    msg.setRecipients(Message.RecipientType.TO, recipientAddress);
                    // txtCCO is a blind copy, so the buyer does not see it in the message headers.
                    if(!txtCCO.equals("")){
                      msg.addRecipients(Message.RecipientType.BCC, txtCCO);
                    }
                    msg.setSubject(SUBJECT);
                    // The message has three parts in order: the HTML body, the PDF and the XML.
                    // The two files are named after doc_ID, not after their stored paths.
                    BodyPart messageBodyPart = new MimeBodyPart();
                    messageBodyPart.setContent(BODY, "text/html");
                    Multipart multipart = new MimeMultipart();
                    multipart.addBodyPart(messageBodyPart);
                    messageBodyPart = new MimeBodyPart();
                    // The PDF path was stored by genPDFFact and the XML path by
                    // consultarXMLCabeceran. FileDataSource reads each file only when the message
                    // content is written.
                    String filename = rsCabecera.getString("nombre_arch_pdf");
                    DataSource source = new FileDataSource(filename);
                    messageBodyPart.setDataHandler(new DataHandler(source));
                    messageBodyPart.setFileName(doc_ID+".pdf");
                    multipart.addBodyPart(messageBodyPart);
                    messageBodyPart = new MimeBodyPart();
                    filename = rsCabecera.getString("nombre_arch_xml");
                    source = new FileDataSource(filename);
                    messageBodyPart.setDataHandler(new DataHandler(source));
                    messageBodyPart.setFileName(doc_ID+".xml");
                    multipart.addBodyPart(messageBodyPart);
                    msg.setContent(multipart);
                    msg.setHeader("X-SES-CONFIGURATION-SET", CONFIGSET);
                    Transport transport = session.getTransport();
                    try
                    {
                      System.out.println("Enviando...");
                      // Connects with the host and credentials given explicitly, then sends to
                      // every TO and BCC address returned by getAllRecipients.
                      transport.connect(HOST, SMTP_USERNAME, SMTP_PASSWORD);
                      transport.sendMessage(msg, msg.getAllRecipients());
                      System.out.println("Email enviado!");
                      // Only a successful send moves the row to FINALIZADO. This update runs
                      // inside the try, so a database failure here is also reported as a failed
                      // email.
                      String qryActualizarEstado = "UPDATE factura_cabecera SET estado='FINALIZADO' WHERE RUC_EMPRESA=? AND AMBIENTE=? AND DOCUMENTO=? AND ESTABLECIMIENTO=? AND PUNTO_EMISION=? AND SECUENCIAL=? "; 
                      PreparedStatement stActualizarEstado = prepararConsulta(qryActualizarEstado, RUC_EMPRESA, AMBIENTE, DOCUMENTO, ESTABLECIMIENTO, PUNTO_EMISION, SECUENCIAL);
                      stActualizarEstado.executeUpdate();
                    }
                    catch (Exception ex) {
                        System.out.println("The email was not sent.");
                        System.out.println("Error message: " + ex.getMessage());
                    }finally
                    {
                      transport.close();
                    }

                }
    }

}
