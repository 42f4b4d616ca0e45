/*
 * Gives JSSE one credential, the wrapped key pair, under the single alias "keypair" for both the
 * client and the server role. A key type is served only when it equals the private key's algorithm
 * name, so an RSA key answers "RSA" but returns null, meaning no credential, for "EC".
 */
package org.n52.security.common.crypto;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * offers one key pair as client and as server credential
 */
public class KeyPairX509KeyManager implements X509KeyManager {
	private static final String ALIAS = "keypair";
	private KeyPair m_keyPair;

	public KeyPairX509KeyManager(KeyPair keyPair) {
		m_keyPair = keyPair;
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return offers(keyType) ? new String[] { ALIAS } : null;
	}

	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		for (String keyType : keyTypes) {
			if (offers(keyType)) {
				return ALIAS;
			}
		}
		return null;
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return getClientAliases(keyType, issuers);
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return offers(keyType) ? ALIAS : null;
	}

	/**
	 * Any alias other than "keypair" gets null, and the chain holds only the pair's own
	 * certificate, with no issuers.
	 */
	public X509Certificate[] getCertificateChain(String alias) {
		return ALIAS.equals(alias) ? new X509Certificate[] { m_keyPair.getCertificate() } : null;
	}

	public PrivateKey getPrivateKey(String alias) {
		return ALIAS.equals(alias) ? m_keyPair.getPrivateKey() : null;
	}

	private boolean offers(String keyType) {
		return m_keyPair.getPrivateKey().getAlgorithm().equals(keyType);
	}
}
