/*
 * Builds an SSLSocketFactory from PEM data for a TLS connection. Both public methods turn their
 * sources into Readers, from file paths or from text, and share createSocketFactory. The CA goes
 * into a fresh in-memory trust store. The client certificate and key go into a key store only when
 * both are given. BouncyCastle parses the PEM and decrypts encrypted keys with the given password.
 */
package vn.briveren.technology.mqtt.client.mqttv3.util;

import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Builds the socket factory of a TLS connection from PEM data: the CA that the broker's
 * certificate must chain to and, when both are given, the client certificate and key presented
 * to the broker.
 */
public class SslUtil {

	// Decrypts the key formats that openssl writes, which the JDK's own providers do not all cover
	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	/**
	 * Reads the PEM files at these paths. pass decrypts an encrypted client key.
	 */
	public static SSLSocketFactory getSSLSocketFactory(String cafile, String clientcert, String clientkey, String pass)
			throws Exception {
		// Each non-null path is opened at once, so a missing file throws before any parsing.
		// cafile has no null check and must always be given.
		return createSocketFactory(new FileReader(cafile), clientcert == null ? null : new FileReader(clientcert),
				clientkey == null ? null : new FileReader(clientkey), pass);
	}

	/**
	 * Takes the same things as PEM text.
	 */
	public static SSLSocketFactory getSSLSocketFactoryFromPEM(String ca, String clientcert, String clientkey,
			String pass) throws Exception {
		return createSocketFactory(new StringReader(ca), clientcert == null ? null : new StringReader(clientcert),
				clientkey == null ? null : new StringReader(clientkey), pass);
	}

	private static SSLSocketFactory createSocketFactory(Reader ca, Reader clientcert, Reader clientkey, String pass)
			throws Exception {
		// The trust store is created empty and holds only this one CA, under alias "ca". The trust
		// managers built from it therefore accept only a server chain ending at that CA, not the
		// JDK's default CAs.
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, null);
		trustStore.setCertificateEntry("ca", readCertificate(ca));
		TrustManagerFactory trustManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(trustStore);

		KeyManager[] keyManagers = null;
		// If either the certificate or the key is null, keyManagers stays null, and the context
		// offers no client certificate. A broker that requires one then refuses the handshake.
		if (clientcert != null && clientkey != null) {
			// A null pass becomes an empty password. The same password decrypts the key, protects
			// the key store entry and unlocks the key manager factory, and the last two must
			// match.
			char[] password = pass == null ? new char[0] : pass.toCharArray();
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			keyStore.setKeyEntry("client", readPrivateKey(clientkey, password), password,
					new Certificate[] { readCertificate(clientcert) });
			KeyManagerFactory keyManagerFactory = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, password);
			keyManagers = keyManagerFactory.getKeyManagers();
		}

		// "TLS" lets the JDK choose the protocol version. The null third argument makes the
		// context use its default source of randomness.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, trustManagerFactory.getTrustManagers(), null);
		return context.getSocketFactory();
	}

	/**
	 * Only the first PEM object is read, so a file with a certificate chain yields only its first
	 * certificate. Closing the parser also closes the reader, which releases the file.
	 */
	private static Object readPem(Reader reader) throws Exception {
		PEMParser parser = new PEMParser(reader);
		try {
			return parser.readObject();
		} finally {
			parser.close();
		}
	}

	private static X509Certificate readCertificate(Reader reader) throws Exception {
		// If the first object is not a certificate, the cast throws ClassCastException.
		return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) readPem(reader));
	}

	private static PrivateKey readPrivateKey(Reader reader, char[] password) throws Exception {
		Object pem = readPem(reader);
		// Two encrypted forms are decrypted: PKCS#8 encrypted key info and openssl's encrypted key
		// pair. An unencrypted key passes through unchanged. The test's client-encrypted.key,
		// written by openssl pkcs8 -topk8, takes the first branch.
		if (pem instanceof PKCS8EncryptedPrivateKeyInfo) {
			pem = ((PKCS8EncryptedPrivateKeyInfo) pem)
					.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(PROVIDER).build(password));
		} else if (pem instanceof PEMEncryptedKeyPair) {
			pem = ((PEMEncryptedKeyPair) pem).decryptKeyPair(new JcePEMDecryptorProviderBuilder().setProvider(PROVIDER).build(password));
		}
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
		// A key pair yields its private half; any other object is expected to be PKCS#8 key info,
		// or the cast fails.
		if (pem instanceof PEMKeyPair) {
			return converter.getKeyPair((PEMKeyPair) pem).getPrivate();
		}
		return converter.getPrivateKey((PrivateKeyInfo) pem);
	}
}
