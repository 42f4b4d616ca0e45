/*
 * Runs an in-process HTTP or HTTPS server for tests that answers each request from the assertion
 * definitions registered for its path and gathers their errors. Tests register definitions with
 * onPath or onPathAndRequest, start the server, send requests, and finally call assertNoErrors to
 * fail the test on any recorded error. The definition list is shared between the test thread and
 * the request processor. A second start without a stop in between throws.
 */
package org.n52.security.support.net.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.Assert;
import org.n52.security.common.crypto.KeyPair;
import org.n52.security.common.crypto.KeyPairX509KeyManager;
import org.n52.security.common.crypto.KeyPairX509TrustManager;
import org.n52.security.common.crypto.KeystoreKeyPairProvider;

/**
 * the server instance implementation
 *
 */
public class NanoHTTPDTestHttpServer implements TestHttpServer {
	private int m_port;
	private NanoHTTPD m_nanoHTTPD;
	private SSLContext m_sslContext;
	/**
	 * Copy-on-write lets the serving processor iterate a snapshot while the test thread adds,
	 * removes or clears definitions.
	 */
	private List<NanoHTTPDAssertionDefinition> m_assertions = new CopyOnWriteArrayList<NanoHTTPDAssertionDefinition>();
	private KeyPair m_serverKeyPair;
	private KeyPair m_clientKeyPair;
	
	public static KeyPair getDefaultKeyPair() {
		char[] pw = "changeit".toCharArray();
		String keyStoreLocation = "/org/n52/security/support/net/test/.keystore";
		KeystoreKeyPairProvider provider = new KeystoreKeyPairProvider(
				"JKS",
				NanoHTTPDTestHttpServer.class.getResourceAsStream(keyStoreLocation),
				pw);
		// The same password opens both the keystore and the key under the alias.
		return provider.resolveByAlias("localhost", pw);
}

	private static SSLContext createSSLContext(KeyPair trusted, KeyPair credential) {		
		try {
			KeyManager [] kms = (credential == null) ?
					new KeyManager[0] : new KeyManager[] { new KeyPairX509KeyManager(credential) };
			TrustManager [] tms = (trusted == null) ?
					new TrustManager[0] : new TrustManager[] {new KeyPairX509TrustManager(trusted)};						
				
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kms, tms,
					new SecureRandom());
			return sslContext;
		} catch (Exception e) {
			throw new IllegalStateException("can't create ssl socket!", e);
		}
	}
	
	public TestHttpServer start() {
		return start(null, false);
	}
	
	public TestHttpServer start(KeyPair server, KeyPair client) {
		m_serverKeyPair = server;
		m_clientKeyPair = client;
		// The roles are crossed on purpose: the server presents the server pair and trusts the
		// client pair. Client authentication is demanded only when a client pair is given.
		return start(createSSLContext(client, server), client != null);
	}
	
	public KeyPair getSSLServerKeyPair() {
		// Falls back to the keystore pair, for example after the no-argument start, where no
		// server pair was stored.
		return (m_serverKeyPair != null) ? m_serverKeyPair : getDefaultKeyPair();
	}
	
	public KeyPair getSSLClientKeyPair() {
		return m_clientKeyPair;
	}
	
	public SSLSocketFactory getClientSocketFactory() {
		// Mirror image of the server context: the client trusts the server pair (or the default)
		// and presents the client pair, if any.
		return createSSLContext(getSSLServerKeyPair(), getSSLClientKeyPair()).getSocketFactory();
	}
	
	private TestHttpServer start(SSLContext ssl, boolean clientAuthenticationRequired) {
		if (m_nanoHTTPD != null) {
			throw new IllegalStateException("server allready started!");
		}
		try {
			// Stays null for a plain start, which makes getServerURL build an http rather than an
			// https URL.
			m_sslContext = ssl;
			m_nanoHTTPD = new NanoHTTPD(ssl, clientAuthenticationRequired, m_port, null, new NanoHTTPD.ResponseProcessor() {
				// Synchronized, so requests are evaluated one at a time against the definitions.
				public synchronized NanoHTTPD.Response serve(String uri, String method, Properties header, Properties params) {
					Collection<NanoHTTPDAssertionDefinition> assertions = findForPath(uri);
					NanoHTTPDAssertionDefinition responseAssertion = null;
					boolean expectationVerified = false;
					for (NanoHTTPDAssertionDefinition assertion : assertions) {
						// The non-short-circuit OR makes every matching definition check the
						// request. One verified expectation is enough, and the last definition
						// able to respond is the one that answers.
						expectationVerified |= assertion.verifyExpectations(uri, method, header, params);
						if (assertion.canRespond()) {
							responseAssertion = assertion;
						}
					}
					// Example: no definition for the path, or two definitions where neither
					// verifies and neither can respond, both end here with a 404.
					if (assertions.isEmpty() || !(expectationVerified || responseAssertion != null)) {
						// no matching assertion for this request
						((NanoHTTPDAssertionDefinition) onPath(uri)).registerIllegalPathError();
						return new NanoHTTPD.Response(
								"404 Not Found",
								"text/plain;charset=UTF-8",
								"no assertion definiton registered at this path or does not match the request count");
					}
					if (responseAssertion != null) {
						return responseAssertion.createResponse(uri, method, header, params);
					}
					// no response asserter found!
					return new NanoHTTPD.Response("200 OK","text/plain;charset=UTF-8", (InputStream)null);
				}});
			return this;
		} catch (IOException e) {
			throw new IllegalStateException("Server for port <"+m_port+"> could not be started!",e);
		}
	}

	public TestHttpServer stop() {
		if (m_nanoHTTPD != null) {
			m_nanoHTTPD.stop();
			// Clearing the reference lets start be called again later.
			m_nanoHTTPD = null;
		}
		return this;
	}
	
	protected NanoHTTPDTestHttpServer(int port) {
		m_port = port;
	}

	public String getServerURL() {
		return "http" + (m_sslContext != null ? "s" : "")+ "://localhost:"+getServerPort();
	}

	public String getServerURL(String subPath) {
		return getServerURL()+subPath;
	}

	public int getServerPort() {
		return m_port;
	}
	
	public AssertionDefinition onPath(String path) {
		NanoHTTPDAssertionDefinition spec = new NanoHTTPDAssertionDefinition(path, -1);
		m_assertions.add(spec);
		return spec;
	}

	public AssertionDefinition onPathAndRequest(String path, int index) {
		NanoHTTPDAssertionDefinition spec = new NanoHTTPDAssertionDefinition(path, index);
		m_assertions.add(spec);
		return spec;
	}
	
	public TestHttpServer clearPath(String path) {
		m_assertions.removeAll(findForPath(path));
		return this;
	}
	
	public TestHttpServer clear() {
		m_assertions.clear();
		return this;
	}

	private Collection<NanoHTTPDAssertionDefinition> findForPath(String path) {
		Collection<NanoHTTPDAssertionDefinition> matchingAssertions = new ArrayList<NanoHTTPDAssertionDefinition>();
		for (NanoHTTPDAssertionDefinition assertion : m_assertions) {
			if (assertion.matches(path)) {
				matchingAssertions.add(assertion);
			}
		}
		return matchingAssertions;
	}

	public void ok(String failMsg) {
		assertNoErrors(failMsg);
	}
	
	public void assertNoErrors(String failMsg) {
		failMsg = (failMsg == null)? "" : failMsg;
		// The builder starts with failMsg, so its length alone shows whether anything was
		// appended.
		final StringBuilder errorMsg = new StringBuilder(1024);
		errorMsg.append(failMsg);
		int counter = 0;
		for (NanoHTTPDAssertionDefinition assertion : m_assertions) {
			List<Throwable> errors = assertion.getErrors();
			if (errors.isEmpty()) {
				continue;
			}
			for(Throwable e : errors) {
				errorMsg.append("\n>>> SERVER SIDE ASSERTION (")
					.append(++counter)
					.append(")")
					.append("' Path: '")
						.append(assertion.getPath()).append("'\n");
				// The anonymous Writer redirects the stack trace into errorMsg; flush and close
				// need do nothing.
				e.printStackTrace(new PrintWriter(new Writer() {
					
					@Override
					public void write(char[] cbuf, int off, int len) throws IOException {
						errorMsg.append(cbuf, off, len);
					}
					
					@Override
					public void flush() throws IOException {
					}
					
					@Override
					public void close() throws IOException {
					}
				}));
			}			
		}
		// Example: failMsg "x" and no errors leave the length at 1, so nothing fails.
		if (errorMsg.length() > failMsg.length()) {
			Assert.fail(errorMsg.toString());
		}
	}
}
