package sri;

import alritro.Modulo11;

import ec.gob.sri.comprobantes.ws.Comprobante;
import ec.gob.sri.comprobantes.ws.Mensaje;
import ec.gob.sri.comprobantes.ws.RecepcionComprobantesOffline;
import ec.gob.sri.comprobantes.ws.RespuestaSolicitud;
import ec.gob.sri.comprobantes.ws.aut.Autorizacion;
import ec.gob.sri.comprobantes.ws.aut.AutorizacionComprobantesOffline;
import ec.gob.sri.comprobantes.ws.aut.RespuestaComprobante;

import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the SRI's reception and authorization web services, which can't be had here: two
 * JAX-WS endpoints at <sri.host>/comprobantes-electronicos-ws/RecepcionComprobantesOffline and
 * .../AutorizacionComprobantesOffline. Reception checks the XML, its access key and its signature
 * against the certificate in its KeyInfo, and keeps each document received; authorization
 * authorizes a received key. Keys are kept while the process runs.
 */
public class SriStandIn {

	private static final Map<String, String> recibidos = new ConcurrentHashMap<>();

	/** Publishes both services at the sri.host setting and stays up. */
	public static void main(String[] args) throws InterruptedException {
		String host = System.getProperty("sri.host", "http://127.0.0.1:8089");
		publicar(host);
		System.out.println("SRI stand-in at " + host);
		Thread.currentThread().join();
	}

	public static void publicar(String host) {
		Endpoint.publish(host + "/comprobantes-electronicos-ws/RecepcionComprobantesOffline", new Recepcion());
		Endpoint.publish(host + "/comprobantes-electronicos-ws/AutorizacionComprobantesOffline", new Autorizaciones());
	}

	@WebService(endpointInterface = "ec.gob.sri.comprobantes.ws.RecepcionComprobantesOffline", targetNamespace = "http://ec.gob.sri.ws.recepcion",
			serviceName = "RecepcionComprobantesOfflineService", portName = "RecepcionComprobantesOfflinePort", wsdlLocation = "wsdl/RecepcionComprobantesOffline.wsdl")
	public static class Recepcion implements RecepcionComprobantesOffline {
		@Override
		public RespuestaSolicitud validarComprobante(byte[] xml) {
			Comprobante comprobante = new Comprobante();
			comprobante.setMensajes(new Comprobante.Mensajes());
			Mensaje error = null;
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
				NodeList claves = doc.getElementsByTagName("claveAcceso");
				String clave = claves.getLength() == 1 ? claves.item(0).getTextContent() : "";
				comprobante.setClaveAcceso(clave);
				Modulo11 modulo11 = new Modulo11();
				if (!clave.matches("\\d{49}") || modulo11.obtenerSumaPorDigitos(modulo11.invertirCadena(clave.substring(0, 48))) != clave.charAt(48) - '0') {
					error = mensaje("35", "CLAVE DE ACCESO NO VALIDA", clave);
				} else if (!firmaValida(doc)) {
					error = mensaje("39", "FIRMA INVALIDA", "La firma del comprobante no es valida");
				} else if (recibidos.putIfAbsent(clave, new String(xml, StandardCharsets.UTF_8)) != null) {
					error = mensaje("43", "CLAVE ACCESO REGISTRADA", clave);
				}
			} catch (Exception e) {
				// Only a document that fails to parse gets this message here. The SRI's reception
				// also checks the document against the comprobante schema, which this stub does
				// not do.
				error = mensaje("35", "ARCHIVO NO CUMPLE ESTRUCTURA XML", e.getMessage());
			}
			RespuestaSolicitud respuesta = new RespuestaSolicitud();
			respuesta.setEstado(error == null ? "RECIBIDA" : "DEVUELTA");
			if (error != null) {
				comprobante.getMensajes().getMensaje().add(error);
			}
			respuesta.setComprobantes(new RespuestaSolicitud.Comprobantes());
			respuesta.getComprobantes().getComprobante().add(comprobante);
			return respuesta;
		}
	}

	@WebService(endpointInterface = "ec.gob.sri.comprobantes.ws.aut.AutorizacionComprobantesOffline", targetNamespace = "http://ec.gob.sri.ws.autorizacion",
			serviceName = "AutorizacionComprobantesOfflineService", portName = "AutorizacionComprobantesOfflinePort", wsdlLocation = "wsdl/AutorizacionComprobantesOffline.wsdl")
	public static class Autorizaciones implements AutorizacionComprobantesOffline {
		@Override
		public RespuestaComprobante autorizacionComprobante(String claveAccesoComprobante) {
			RespuestaComprobante respuesta = new RespuestaComprobante();
			respuesta.setClaveAccesoConsultada(claveAccesoComprobante);
			respuesta.setAutorizaciones(new RespuestaComprobante.Autorizaciones());
			String comprobante = recibidos.get(claveAccesoComprobante);
			if (comprobante != null) {
				Autorizacion autorizacion = new Autorizacion();
				autorizacion.setEstado("AUTORIZADO");
				autorizacion.setNumeroAutorizacion(claveAccesoComprobante);
				try {
					autorizacion.setFechaAutorizacion(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				autorizacion.setComprobante(comprobante);
				respuesta.getAutorizaciones().getAutorizacion().add(autorizacion);
			}
			return respuesta;
		}
	}

	private static Mensaje mensaje(String identificador, String texto, String informacionAdicional) {
		Mensaje mensaje = new Mensaje();
		mensaje.setIdentificador(identificador);
		mensaje.setMensaje(texto);
		mensaje.setInformacionAdicional(informacionAdicional);
		mensaje.setTipo("ERROR");
		return mensaje;
	}

	/** Validates the first ds:Signature with the public key of the certificate in its KeyInfo. */
	static boolean firmaValida(Document doc) throws Exception {
		NodeList firmas = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (firmas.getLength() == 0) {
			return false;
		}
		NodeList elementos = doc.getElementsByTagName("*");
		for (int i = 0; i < elementos.getLength(); i++) {
			Element e = (Element) elementos.item(i);
			for (String id : new String[] {"id", "Id"}) {
				if (e.hasAttribute(id)) {
					e.setIdAttribute(id, true);
				}
			}
		}
		XMLSignature firma = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(new DOMStructure(firmas.item(0)));
		PublicKey clave = null;
		for (Object dato : firma.getKeyInfo().getContent()) {
			if (dato instanceof X509Data) {
				for (Object certificado : ((X509Data) dato).getContent()) {
					if (certificado instanceof X509Certificate) {
						clave = ((X509Certificate) certificado).getPublicKey();
					}
				}
			}
		}
		return clave != null && firma.validate(new DOMValidateContext(clave, firmas.item(0)));
	}
}
