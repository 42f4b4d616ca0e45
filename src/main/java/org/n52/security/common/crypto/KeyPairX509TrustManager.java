/*
 * Pins trust to the certificate of one key pair: a chain passes only when its first certificate
 * equals that certificate. The issuer certificates and authType are never examined, and client and
 * server checks follow the same rule.
 */
package org.n52.security.common.crypto;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * trusts a peer, client or server, only when it shows the certificate of one key pair
 */
public class KeyPairX509TrustManager implements X509TrustManager {
	private KeyPair m_keyPair;

	public KeyPairX509TrustManager(KeyPair keyPair) {
		m_keyPair = keyPair;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		checkServerTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// A null or empty chain also fails, and the message reports it as "none".
		if (chain == null || chain.length == 0 || !m_keyPair.getCertificate().equals(chain[0])) {
			throw new CertificateException("certificate is not trusted: "
					+ ((chain == null || chain.length == 0) ? "none" : chain[0].getSubjectX500Principal()));
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[] { m_keyPair.getCertificate() };
	}
}
