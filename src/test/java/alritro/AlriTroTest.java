package alritro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import sri.SriStandIn;

/**
 * Runs AlriTro.main against MariaDB on 127.0.0.1, the SRI stand-in and the files under /home/firma
 * that it makes itself. Each test inserts its own invoice, with its own SECUENCIAL.
 */
class AlriTroTest {

	static final String RUC = "0190007510001";
	static final String FIRMA = "/home/firma/" + RUC;
	/**
	 * Folder for the month in which the tests run. Tests that authorize a row now look for its XML
	 * and RIDE here.
	 */
	static final String APROBADOS = "/home/pruebas/aprobados/" + new SimpleDateFormat("yyyy/MM").format(new Date());
	static Connection db;

	@BeforeAll
	static void preparar() throws Exception {
		// SriStandIn gets a port chosen by puertoLibre, and the same URL is passed to
		// SriStandIn.publicar below.
		System.setProperty("sri.host", "http://127.0.0.1:" + puertoLibre());
		System.setProperty("db.host", "127.0.0.1");
		System.setProperty("db.password", "");
		System.setProperty("smtp.host", "127.0.0.1");
		// The connection opens with no catalog so that la_taberna can be dropped and created.
		// setCatalog then makes it the default for every later statement on db.
		db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
		db.createStatement().execute("DROP DATABASE IF EXISTS la_taberna");
		db.createStatement().execute("CREATE DATABASE la_taberna");
		db.setCatalog("la_taberna");
		// Splitting on every ';' works only while schema.sql has no semicolon inside a literal or
		// comment. Blank pieces, such as the one after the last ';', are skipped.
		for (String sql : Files.readString(Path.of("src/main/resources/schema.sql")).split(";")) {
			if (!sql.isBlank()) {
				db.createStatement().execute(sql);
			}
		}
		// The endpoints live in this JVM for the whole class, so a key received in one test stays
		// registered for all later ones.
		SriStandIn.publicar(System.getProperty("sri.host"));
		firmar("<SIGNATURE_PASSWORD>");
		// The logo sits next to the key as <RUC>.png. generaElRideYSinLogoLoDejaAutorizado moves
		// it aside and back.
		Files.copy(Path.of("src/main/resources/alritro/RIDE/LOGO-MARCAAGUA.png"), Path.of(FIRMA + ".png"), StandardCopyOption.REPLACE_EXISTING);
	}

	/** A new self-signed PKCS#12 signature for the company, with the given password. */
	static void firmar(String password) throws Exception {
		new File(FIRMA).getParentFile().mkdirs();
		// keytool -genkeypair fails if the alias firma already exists in the keystore, so the file
		// is deleted first.
		Files.deleteIfExists(Path.of(FIRMA + ".p12"));
		// Uses keytool from the running JDK. -dname and -storepass keep it from prompting. For a
		// PKCS12 store the key password is the store password.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", FIRMA + ".p12",
				"-storetype", "PKCS12", "-storepass", password, "-alias", "firma", "-keyalg", "RSA", "-dname", "CN=Empresa Ejemplo, C=EC")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
	}

	/**
	 * An invoice at estado '0': two lines taxed at code 2 whose IVA is 1.10 and 2.20, a zero-rated
	 * line, one payment and the additional fields Telefono and Email in slots 1 and 2.
	 */
	static void insertarFactura(String secuencial) throws Exception {
		// EMAIL holds two addresses separated by ", ", and the mail test expects each to receive
		// the message. TOTAL_SIN_IMPUESTOS 32.50 is 9.17 + 18.33 + 5.00, and IMPORTE_TOTAL 35.80
		// adds the IVA 1.10 + 2.20.
		actualizar("INSERT INTO factura_cabecera (RUC_EMPRESA, AMBIENTE, DOCUMENTO, ESTABLECIMIENTO, PUNTO_EMISION, SECUENCIAL, FECHA_EMISION,"
				+ " RAZONSOCIAL, NOMBRE_COMERCIAL, DIRECCION_MATRIZ, DIRECCION_ESTABLECIMIENTO, CONTRIBUYENTE_ESPECIAL, OBLIGADO_CONTABILIDAD,"
				+ " TIPO_ID_COMPRADOR, RAZONSOCIAL_COMPRADOR, IDENTIFICACION_COMPRADOR, DIRECCION, EMAIL,"
				+ " TOTAL_SIN_IMPUESTOS, TOTAL_DESCUENTOS, DESCUENTO_ADICIONAL, PROPINA, IMPORTE_TOTAL,"
				+ " NOMBRE_CAMPOADD1, VALOR_CAMPOADD1, NOMBRE_CAMPOADD2, VALOR_CAMPOADD2)"
				+ " VALUES (?, '1', '01', '001', '002', ?, '2026-03-05', 'Empresa Ejemplo S.A.', 'Empresa Ejemplo', 'Av. Principal 1-23',"
				+ " 'Calle Larga 4-56', '0', 'SI', '05', 'Juan Perez', '0102030405', 'Av. Solano 7-89',"
				+ " 'juan@cliente.example, compras@cliente.example', '32.50', '0.00', '0.00', '0.00', '35.80',"
				+ " 'Telefono', '072800000', 'Email', 'juan@cliente.example')", RUC, secuencial);
		// The insert is positional, so the values must follow the column order that schema.sql
		// gives factura_detalle. Eleven markers are bound, with the last two being the line's base
		// and IVA.
		String linea = "INSERT INTO factura_detalle VALUES (?, '1', '01', '001', '002', ?, ?, ?, ?, ?, '0.00', ?, '2', ?, ?, ?, ?)";
		actualizar(linea, RUC, secuencial, "P001", "Cuaderno", "1", "9.17", "9.17", "2", "12", "9.17", "1.10");
		actualizar(linea, RUC, secuencial, "P002", "Esferos", "2", "9.17", "18.33", "2", "12", "18.33", "2.20");
		actualizar(linea, RUC, secuencial, "P003", "Pan", "1", "5.00", "5.00", "0", "0", "5.00", "0.00");
		actualizar("INSERT INTO factura_detalle_pago VALUES (?, '1', '01', '001', '002', ?, '01', 'SIN UTILIZACION DEL SISTEMA FINANCIERO', '35.80', '30', 'dias')",
				RUC, secuencial);
	}

	/**
	 * Each value is bound as a string, in order, from parameter 1.
	 */
	static void actualizar(String sql, String... valores) throws Exception {
		PreparedStatement st = db.prepareStatement(sql);
		for (int i = 0; i < valores.length; i++) {
			st.setString(i + 1, valores[i]);
		}
		st.executeUpdate();
	}

	static String columna(String secuencial, String columna) throws Exception {
		// The column name is concatenated into the SQL. Only the SECUENCIAL is bound.
		PreparedStatement st = db.prepareStatement("SELECT " + columna + " FROM factura_cabecera WHERE SECUENCIAL=?");
		st.setString(1, secuencial);
		ResultSet rs = st.executeQuery();
		// Fails the test if no header row has that SECUENCIAL.
		assertTrue(rs.next());
		return rs.getString(1);
	}

	static Document xml(String ruta) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new File(ruta));
	}

	static String texto(Document doc, String etiqueta) {
		// Takes the first element with that tag anywhere in the document. It throws
		// NullPointerException if there is none.
		return doc.getElementsByTagName(etiqueta).item(0).getTextContent();
	}

	static Document generado(String secuencial) throws Exception {
		// The generated XML is named after the row's CLAVE_ACCESO, so main must have run and
		// stored the key first.
		return xml("/home/pruebas/generados/" + columna(secuencial, "CLAVE_ACCESO") + ".xml");
	}

	@Test
	void generaElXmlConSuClaveYElIvaDeLasLineasGravadas() throws Exception {
		insertarFactura("000000101");
		insertarFactura("000000102");
		// Moves every line of the second invoice to the 0% code, so none of its lines is taxed.
		actualizar("UPDATE factura_detalle SET CODIGO_PORCENTAJE_IVA='0', TARIFA_IVA='0', VALOR_IVA='0.00' WHERE SECUENCIAL=?", "000000102");
		AlriTro.main(new String[0]);

		// Date, type, RUC, environment, establishment, point, SECUENCIAL, its last 8 digits, 1, check digit.
		String clave = "05032026" + "01" + RUC + "1" + "001" + "002" + "000000101" + "00000101" + "1" + "1";
		assertEquals(clave, columna("000000101", "CLAVE_ACCESO"));
		Document doc = generado("000000101");
		assertEquals(clave, texto(doc, "claveAcceso"));
		assertEquals("05/03/2026", texto(doc, "fechaEmision"));
		assertEquals(3, doc.getElementsByTagName("detalle").getLength());
		// 1.10 + 2.20 is 3.3000000000000003 as doubles; the 0% line has a totalImpuesto of its own.
		assertEquals("27.5", texto(doc, "baseImponible"));
		assertEquals("3.3", texto(doc, "valor"));
		assertEquals("2", texto(doc, "codigoPorcentaje"));
		assertEquals("30", texto(doc, "plazo"));
		// The last totalImpuesto is the zero-rated one, code 2 and percentage code 0, with base
		// 5.00 and IVA 0.
		assertEquals("2|0|5|0", totalesCero(doc));

		// With only 0% lines, that is the one totalImpuesto, and no empty codes are written.
		Document cero = generado("000000102");
		assertEquals(1, cero.getElementsByTagName("totalImpuesto").getLength());
		// All three lines at 0%: base 9.17 + 18.33 + 5.00 = 32.5.
		assertEquals("2|0|32.5|0", totalesCero(cero));
	}

	/** codigo, codigoPorcentaje, baseImponible and valor of the last totalImpuesto. */
	static String totalesCero(Document doc) {
		NodeList totales = doc.getElementsByTagName("totalImpuesto");
		// Reads every child node in turn. The expected strings hold only if the generated XML has
		// no whitespace text nodes between these elements.
		NodeList campos = totales.item(totales.getLength() - 1).getChildNodes();
		String texto = "";
		for (int i = 0; i < campos.getLength(); i++) {
			texto += (i == 0 ? "" : "|") + campos.item(i).getTextContent();
		}
		return texto;
	}

	@Test
	void firmaElXmlGeneradoYUnaClaveErradaLoDejaGenerado() throws Exception {
		insertarFactura("000000201");
		// Recreates the keystore with another password, so signing fails in this run and the row
		// must stay at GENERADO. The finally block restores the usual keystore even if main
		// throws, so that later runs can sign.
		firmar("otra-clave");
		try {
			AlriTro.main(new String[0]);
		} finally {
			firmar("<SIGNATURE_PASSWORD>");
		}
		assertEquals("GENERADO", columna("000000201", "estado"));

		// With the keystore restored, the same row is signed and carried on to ENVIAR.
		AlriTro.main(new String[0]);
		String clave = columna("000000201", "CLAVE_ACCESO");
		Document firmado = xml("/home/pruebas/firmados/" + clave + "_sign.xml");
		NodeList referencias = firmado.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference");
		// XAdESBESSignature signs the element with id comprobante, so the first ds:Reference
		// points at it.
		assertEquals("#comprobante", referencias.item(0).getAttributes().getNamedItem("URI").getNodeValue());
		// A single xades:SignedProperties shows that a XAdES signature, not a bare XML signature,
		// was written.
		assertEquals(1, firmado.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties").getLength());
		assertEquals("ENVIAR", columna("000000201", "estado"));
	}

	@Test
	void enviaElFirmadoYUnaClaveReenviadaVuelveDevuelta() throws Exception {
		insertarFactura("000000301");
		AlriTro.main(new String[0]);
		assertNull(columna("000000301", "MENSAJE_ERROR"));
		assertEquals("ENVIAR", columna("000000301", "estado"));

		// Setting the row back to FIRMADO makes the next run send the same signed document again.
		// SriStandIn already holds its key, so it answers DEVUELTA with message 43.
		actualizar("UPDATE factura_cabecera SET estado='FIRMADO' WHERE SECUENCIAL=?", "000000301");
		AlriTro.main(new String[0]);
		assertEquals("DEVUELTA", columna("000000301", "estado"));
		// MENSAJE_ERROR joins the identifier, message, additional info and type of the SRI
		// message, in that order.
		assertEquals("Identificador: 43 - Mensaje: CLAVE ACCESO REGISTRADA - Info Adicional: " + columna("000000301", "CLAVE_ACCESO") + " - Tipo: ERROR",
				columna("000000301", "MENSAJE_ERROR"));
	}

	@Test
	void autorizaYArchivaElComprobante() throws Exception {
		insertarFactura("000000401");
		AlriTro.main(new String[0]);

		String clave = columna("000000401", "CLAVE_ACCESO");
		// SriStandIn uses the access key itself as the authorization number.
		assertEquals(clave, columna("000000401", "NUMERO_AUTORIZACION"));
		assertNotNull(columna("000000401", "FECHA_AUTORIZACION"));
		assertNull(columna("000000401", "error_autorizacion"));
		// Archive name: FA, establishment 001, emission point 002 and the SECUENCIAL.
		String archivo = APROBADOS + "/FA001002000000401.xml";
		assertEquals(archivo, columna("000000401", "nombre_arch_xml"));
		Document aprobado = xml(archivo);
		assertEquals("AUTORIZADO", texto(aprobado, "estado"));
		assertEquals("PRUEBAS", texto(aprobado, "ambiente"));
		// The authorization's comprobante must be the signed file exactly as it was sent.
		assertEquals(Files.readString(Path.of("/home/pruebas/firmados/" + clave + "_sign.xml")), texto(aprobado, "comprobante"));
	}

	@Test
	void generaElRideYSinLogoLoDejaAutorizado() throws Exception {
		insertarFactura("000000501");
		Path logo = Path.of(FIRMA + ".png");
		Path aparte = Path.of(FIRMA + ".png.aparte");
		// Without the logo the RIDE can't be made in this run, and the row stops at AUTORIZADO.
		// The finally block moves the logo back for every later test.
		Files.move(logo, aparte);
		try {
			AlriTro.main(new String[0]);
		} finally {
			Files.move(aparte, logo);
		}
		assertEquals("AUTORIZADO", columna("000000501", "estado"));

		// With the logo back, the next run makes the RIDE and reaches ENVIAR, since no mail server
		// is listening.
		AlriTro.main(new String[0]);
		assertEquals("ENVIAR", columna("000000501", "estado"));
		String pdf = APROBADOS + "/ride/RIDE_FA001002000000501.pdf";
		assertEquals(pdf, columna("000000501", "nombre_arch_pdf"));
		PdfReader reader = new PdfReader(pdf);
		String ride = new PdfTextExtractor(reader).getTextFromPage(1);
		for (String esperado : new String[] {"R.U.C.: " + RUC, "001-002-000000501", columna("000000501", "CLAVE_ACCESO"), "Empresa Ejemplo S.A.",
				"Juan Perez", "Cuaderno", "Esferos", "18.33", "Telefono", "072800000", "SIN UTILIZACION", "27.50", "3.3", "35.80"}) {
			assertTrue(ride.contains(esperado), esperado + " in " + ride);
		}
	}

	@Test
	void escribeContribuyenteEspecialSalvoElCero() throws Exception {
		insertarFactura("000000601");
		insertarFactura("000000602");
		// Only the second invoice gets a non-zero value. The first keeps '0' from insertarFactura.
		actualizar("UPDATE factura_cabecera SET CONTRIBUYENTE_ESPECIAL='5368' WHERE SECUENCIAL=?", "000000602");
		AlriTro.main(new String[0]);

		// A CONTRIBUYENTE_ESPECIAL of '0' leaves the element out entirely.
		assertEquals(0, generado("000000601").getElementsByTagName("contribuyenteEspecial").getLength());
		assertEquals("5368", texto(generado("000000602"), "contribuyenteEspecial"));
	}

	@Test
	void escribeLosCamposAdicionalesConNombreEnOrdenDeRanura() throws Exception {
		insertarFactura("000000701");
		insertarFactura("000000702");
		// Slot 1 keeps its value but loses its name, so it is skipped. Slot 20 is filled, which
		// shows the slots are read at least that far.
		actualizar("UPDATE factura_cabecera SET NOMBRE_CAMPOADD1=NULL, NOMBRE_CAMPOADD20='Vendedor', VALOR_CAMPOADD20='Ana' WHERE SECUENCIAL=?", "000000701");
		actualizar("UPDATE factura_cabecera SET NOMBRE_CAMPOADD1=NULL, NOMBRE_CAMPOADD2=NULL WHERE SECUENCIAL=?", "000000702");
		AlriTro.main(new String[0]);

		NodeList campos = generado("000000701").getElementsByTagName("campoAdicional");
		assertEquals(2, campos.getLength());
		assertEquals("Email", campos.item(0).getAttributes().getNamedItem("nombre").getNodeValue());
		// Slot 2 (Email) comes before slot 20 (Vendedor), in slot order.
		assertEquals("Vendedor", campos.item(1).getAttributes().getNamedItem("nombre").getNodeValue());
		assertEquals("Ana", campos.item(1).getTextContent());
		// With no named slot, no infoAdicional element is written at all.
		assertEquals(0, generado("000000702").getElementsByTagName("infoAdicional").getLength());
	}

	@Test
	void calculaElDigitoVerificadorModulo11() {
		Modulo11 modulo11 = new Modulo11();
		assertEquals("4321", modulo11.invertirCadena("1234"));
		// Weights 2..7 then 2 again: 1*2 + 1*3 + 1*4 + 1*5 + 1*6 + 1*7 + 1*2 = 29; 29 % 11 = 7; 11 - 7 = 4.
		assertEquals(4, modulo11.obtenerSumaPorDigitos("1111111"));
		// 0 % 11 = 0 gives 11, written 0.
		assertEquals(0, modulo11.obtenerSumaPorDigitos("000"));
		// 6*2 = 12 % 11 = 1 gives 10, written 1.
		assertEquals(1, modulo11.obtenerSumaPorDigitos("6"));
	}

	/**
	 * GreenMail as its own program: SMTPS on 465 for the company's user, IMAP on the given port. In
	 * this JVM it would ask for the default mail session, which AlriTro holds with its Authenticator.
	 */
	static Process iniciarCorreo(int imap) throws Exception {
		// Needs target/greenmail/greenmail-standalone.jar to exist. greenmail.users.login=email
		// makes GreenMail log its users in by full address. Port 465 is fixed, so only one server
		// can run at a time, and each test destroys its own in a finally block.
		Process correo = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dgreenmail.smtps.hostname=127.0.0.1", "-Dgreenmail.smtps.port=465",
				"-Dgreenmail.imap.hostname=127.0.0.1", "-Dgreenmail.imap.port=" + imap, "-Dgreenmail.users=electronicos:<SMTP_PASSWORD>@empresa.example",
				"-Dgreenmail.users.login=email", "-jar", "target/greenmail/greenmail-standalone.jar")
				.redirectErrorStream(true).redirectOutput(new File("target/greenmail/greenmail.log")).start();
		// Polls each port up to 101 times, 100 ms apart, and rethrows the last connect failure if
		// the server never answers.
		for (int puerto : new int[] {465, imap}) {
			for (int i = 0; ; i++) {
				try (Socket socket = new Socket("127.0.0.1", puerto)) {
					break;
				} catch (IOException e) {
					if (i == 100) {
						throw e;
					}
					Thread.sleep(100);
				}
			}
		}
		return correo;
	}

	/** The message in the inbox of usuario whose body names docId, read over IMAP. */
	static MimeMessage correo(int imap, String usuario, String docId) throws Exception {
		// A new session, not the default one, for the reason given above.
		Store store = Session.getInstance(new Properties()).getStore("imap");
		// Recipients other than the configured user are created by GreenMail on delivery, with the
		// address as both login and password.
		store.connect("127.0.0.1", imap, usuario, usuario);
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		for (Message mensaje : inbox.getMessages()) {
			// The copy lets the content be read after the store is closed.
			MimeMessage copia = new MimeMessage((MimeMessage) mensaje);
			// Assumes every message is multipart with the text body first.
			if (((String) ((Multipart) copia.getContent()).getBodyPart(0).getContent()).contains(docId)) {
				store.close();
				return copia;
			}
		}
		throw new AssertionError("No message for " + docId + " to " + usuario);
	}

	/** A text attachment, with the line ends that mail gives it turned back into the file's. */
	static String texto(BodyPart parte) throws Exception {
		return new String(parte.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n");
	}

	static int puertoLibre() throws IOException {
		// Port 0 lets the system choose a free port. The socket is closed before returning, so the
		// port is free again but not reserved.
		try (ServerSocket libre = new ServerSocket(0)) {
			return libre.getLocalPort();
		}
	}

	@Test
	void enviaElRideYElXmlAlCompradorConCopiaOculta() throws Exception {
		insertarFactura("000000801");
		int imap = puertoLibre();
		Process servidor = iniciarCorreo(imap);
		try {
			AlriTro.main(new String[0]);
			assertEquals("FINALIZADO", columna("000000801", "estado"));
			// Each address in EMAIL gets its own copy, and both list both addresses in To.
			for (String comprador : new String[] {"juan@cliente.example", "compras@cliente.example"}) {
				MimeMessage mensaje = correo(imap, comprador, "FA001002000000801");
				assertEquals("Empresa Ejemplo | Comprobante emitido", mensaje.getSubject());
				assertEquals(new InternetAddress("electronicos@empresa.example", "Empresa Ejemplo | Comprobante emitido"), mensaje.getFrom()[0]);
				assertEquals("juan@cliente.example, compras@cliente.example", mensaje.getHeader("To", ", "));
				assertNull(mensaje.getHeader("Cc"));
				assertNull(mensaje.getHeader("Bcc"));
				Multipart partes = (Multipart) mensaje.getContent();
				String cuerpo = (String) partes.getBodyPart(0).getContent();
				assertTrue(cuerpo.contains("Estimado Cliente Juan Perez") && cuerpo.contains("Tipo de Documento: Factura"), cuerpo);
				assertEquals("FA001002000000801.pdf", partes.getBodyPart(1).getFileName());
				// The attachments must match the files named in nombre_arch_pdf and
				// nombre_arch_xml byte for byte.
				assertArrayEquals(Files.readAllBytes(Path.of(columna("000000801", "nombre_arch_pdf"))), partes.getBodyPart(1).getInputStream().readAllBytes());
				assertEquals("FA001002000000801.xml", partes.getBodyPart(2).getFileName());
				assertEquals(Files.readString(Path.of(columna("000000801", "nombre_arch_xml"))), texto(partes.getBodyPart(2)));
			}
			correo(imap, "copia@empresa.example", "FA001002000000801");
		} finally {
			servidor.destroy();
			servidor.waitFor();
		}
	}

	@Test
	void sinServidorQuedaEnviarYLuegoAdjuntaLosArchivosDeLaFila() throws Exception {
		insertarFactura("000000901");
		PrintStream salida = System.out;
		ByteArrayOutputStream capturada = new ByteArrayOutputStream();
		// Captures System.out to see the mail failure. The finally block restores it even if main
		// throws.
		System.setOut(new PrintStream(capturada, true));
		try {
			AlriTro.main(new String[0]);
		} finally {
			System.setOut(salida);
		}
		// No server listens at 465 yet, so sending fails and the row stays at ENVIAR.
		assertTrue(capturada.toString().contains("The email was not sent."), capturada.toString());
		assertEquals("ENVIAR", columna("000000901", "estado"));

		// Authorized and rendered in an earlier month: the files lie where the row says.
		Path anterior = Files.createDirectories(Path.of("/home/pruebas/aprobados/2020/01/ride"));
		Path pdf = Files.move(Path.of(columna("000000901", "nombre_arch_pdf")), anterior.resolve("RIDE_FA001002000000901.pdf"), StandardCopyOption.REPLACE_EXISTING);
		// resolveSibling puts the XML in the older month's folder, beside its ride folder.
		Path xml = Files.move(Path.of(columna("000000901", "nombre_arch_xml")), anterior.resolveSibling("FA001002000000901.xml"), StandardCopyOption.REPLACE_EXISTING);
		// The row now points at the moved files, so the next run must attach from these paths, not
		// from the current month's folder.
		actualizar("UPDATE factura_cabecera SET nombre_arch_pdf=?, nombre_arch_xml=? WHERE SECUENCIAL=?", pdf.toString(), xml.toString(), "000000901");
		int imap = puertoLibre();
		Process servidor = iniciarCorreo(imap);
		try {
			AlriTro.main(new String[0]);
			assertEquals("FINALIZADO", columna("000000901", "estado"));
			Multipart partes = (Multipart) correo(imap, "juan@cliente.example", "FA001002000000901").getContent();
			assertArrayEquals(Files.readAllBytes(pdf), partes.getBodyPart(1).getInputStream().readAllBytes());
			assertEquals(Files.readString(xml), texto(partes.getBodyPart(2)));
		} finally {
			servidor.destroy();
			servidor.waitFor();
		}
	}
}
