package org.n52.security.common.crypto;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * reads key pairs from a keystore
 */
public class KeystoreKeyPairProvider {
	private KeyStore m_keyStore;

	/**
	 * loads the keystore of the given type from the stream
	 */
	public KeystoreKeyPairProvider(String storeType, InputStream store, char[] storePassword) {
		try {
			// an unknown type, an unreadable stream or a wrong password all end up as an
			// IllegalStateException carrying the cause
			m_keyStore = KeyStore.getInstance(storeType);
			m_keyStore.load(store, storePassword);
		} catch (Exception e) {
			throw new IllegalStateException("can't load keystore!", e);
		}
	}

	/**
	 * returns the key pair stored under the alias, or null where the keystore has none
	 */
	public KeyPair resolveByAlias(String alias, char[] keyPassword) {
		try {
			// getKey gives null for an unknown alias, hence the null result; an entry that is not
			// a private key fails the cast and is rethrown as IllegalStateException
			PrivateKey key = (PrivateKey) m_keyStore.getKey(alias, keyPassword);
			return (key == null) ? null : new KeyPair(key, (X509Certificate) m_keyStore.getCertificate(alias));
		} catch (Exception e) {
			throw new IllegalStateException("can't read key pair <"+alias+">!", e);
		}
	}
}
