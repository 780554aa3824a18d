package sri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.production.DataObjectReference;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesBesSigningProfile;
import xades4j.providers.impl.DirectKeyingDataProvider;

/**
 * Enveloped XAdES-BES signature of a comprobante, over the root element whose id is
 * "comprobante", with the key and certificate of a PKCS#12 file.
 */
public class XAdESBESSignature {

	/**
	 * Signs xmlPath with the first key of the PKCS#12 file pathSignature and writes the result to
	 * pathOut + nameFileOut. A missing file or a wrong password throws IOException.
	 */
	public static void firmar(String xmlPath, String pathSignature, String passSignature, String pathOut, String nameFileOut) throws IOException {
		try (InputStream p12 = new FileInputStream(pathSignature)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(p12, passSignature.toCharArray());
			// Only the first alias is used; an empty store throws NoSuchElementException, which
			// reaches the caller wrapped in IOException.
			String alias = ks.aliases().nextElement();
			// The key is read with the store password, so the key entry must share it.
			PrivateKey key = (PrivateKey) ks.getKey(alias, passSignature.toCharArray());
			X509Certificate cert = (X509Certificate) ks.getCertificate(alias);

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(new File(xmlPath));
			Element comprobante = doc.getDocumentElement();
			// Marks id as an ID attribute so "#comprobante" can resolve to the root; a root
			// without an id attribute throws here.
			comprobante.setIdAttribute("id", true);

			new XadesBesSigningProfile(new DirectKeyingDataProvider(cert, key)).newSigner().sign(
					new SignedDataObjects(new DataObjectReference("#comprobante").withTransform(new EnvelopedSignatureTransform())),
					comprobante);

			// The file name is appended to pathOut as is, so pathOut must end with a separator.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(pathOut + nameFileOut)));
		} catch (IOException e) {
			// IOException passes through unchanged; every other failure, parsing and signing
			// included, comes out wrapped.
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
