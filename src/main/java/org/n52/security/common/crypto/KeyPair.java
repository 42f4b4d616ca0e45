/*
 * Pairs a private key with its X.509 certificate, both set once in the constructor and never
 * changed; the key manager and trust manager read both through the getters.
 */
package org.n52.security.common.crypto;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * a private key and its X.509 certificate
 */
public class KeyPair {
	private PrivateKey m_privateKey;
	private X509Certificate m_certificate;

	public KeyPair(PrivateKey privateKey, X509Certificate certificate) {
		m_privateKey = privateKey;
		m_certificate = certificate;
	}

	public PrivateKey getPrivateKey() {
		return m_privateKey;
	}

	public X509Certificate getCertificate() {
		return m_certificate;
	}
}
