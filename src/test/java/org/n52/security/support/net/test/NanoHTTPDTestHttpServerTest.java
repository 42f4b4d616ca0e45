/*
 * Drives the test server with real HttpURLConnection clients. It checks plain and HTTPS serving,
 * the errors recorded for broken expectations and unknown paths, answers chosen by request index,
 * clearing of paths, restart rules, and refusal of client certificates. Each test gets a fresh
 * server on a free port from setUp, and tearDown stops it.
 */
package org.n52.security.support.net.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.n52.security.common.crypto.KeyPair;
import org.n52.security.common.crypto.KeyPairX509KeyManager;
import org.n52.security.common.crypto.KeyPairX509TrustManager;
import org.n52.security.common.crypto.KeystoreKeyPairProvider;

public class NanoHTTPDTestHttpServerTest {
	private TestHttpServer m_server;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port; the socket is closed so that the server can
		// bind that port itself.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		m_server = new NanoHTTPDTestHttpServer(socket.getLocalPort());
	}

	@After
	public void tearDown() {
		// servesPlainHttp has already stopped its server, so stop must accept a second call.
		m_server.stop();
	}

	private static String get(String url, SSLSocketFactory factory) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// A factory may only be passed for https URLs, because the cast needs an
		// HttpsURLConnection.
		if (factory != null) {
			((HttpsURLConnection) connection).setSSLSocketFactory(factory);
		}
		int status = connection.getResponseCode();
		InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
		Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A");
		// Joins status and body with a space, such as "201 hello". The "\\A" delimiter makes the
		// whole stream one token, and an empty body leaves just "404 ".
		return status + " " + (body.hasNext() ? body.next() : "");
	}

	/**
	 * Passes only if assertNoErrors throws and its message contains every given text; the return
	 * inside the catch skips the final fail.
	 */
	private void assertErrorsReported(String... texts) {
		try {
			m_server.assertNoErrors("fail message");
		} catch (AssertionError e) {
			for (String text : texts) {
				assertTrue(e.getMessage(), e.getMessage().contains(text));
			}
			return;
		}
		fail("no errors reported");
	}

	@Test
	public void servesPlainHttp() throws IOException {
		m_server.onPath("/a").respond("201 Created", "text/plain", "hello");
		m_server.start();
		assertEquals("http://localhost:" + m_server.getServerPort() + "/a", m_server.getServerURL("/a"));
		assertEquals("201 hello", get(m_server.getServerURL("/a"), null));
		m_server.stop();
		try {
			get(m_server.getServerURL("/a"), null);
			fail("server still listening");
		} catch (IOException expected) {
		}
	}

	@Test
	public void reportsBrokenExpectations() throws IOException {
		m_server.onPath("/a").expectMethod("GET").expectParameter("p", "1").expectHeader("X-Test", "yes")
				.respond("200 OK", "text/plain", "a");
		m_server.start();
		HttpURLConnection connection = (HttpURLConnection) new URL(m_server.getServerURL("/a?p=1")).openConnection();
		// The header is sent in lowercase while the expectation used "X-Test", so the header match
		// must ignore case.
		connection.setRequestProperty("x-test", "yes");
		assertEquals(200, connection.getResponseCode());
		// The first request met every expectation, so ok must not throw here.
		m_server.ok("fail message");
		// This request breaks the parameter and lacks the header, yet it still gets the canned
		// answer; the breaks are only recorded.
		assertEquals("200 a", get(m_server.getServerURL("/a?p=2"), null));
		assertErrorsReported("fail message", "Path: '/a'", "parameter 'p'", "expected:<[1]> but was:<[2]>", "header 'x-test'");
	}

	@Test
	public void refusesUnknownPath() throws Exception {
		m_server.start();
		assertTrue(get(m_server.getServerURL("/unknown"), null).startsWith("404 "));
		// Sixteen threads send 40 requests each to distinct unknown paths, so every refusal must
		// be recorded even under concurrent access; join waits for all of them before the count is
		// checked.
		Thread[] clients = new Thread[16];
		for (int i = 0; i < clients.length; i++) {
			final String path = "/unknown" + i + "/";
			clients[i] = new Thread() {
				public void run() {
					try {
						for (int j = 0; j < 40; j++) {
							get(m_server.getServerURL(path + j), null);
						}
					} catch (IOException e) {
					}
				}
			};
			clients[i].start();
		}
		for (Thread client : clients) {
			client.join();
		}
		// one error for each of the 1 + 16 * 40 requests
		assertErrorsReported("fail message", "Path: '/unknown'", "(641)");
	}

	@Test
	public void answersEachRequestByIndex() throws IOException {
		m_server.onPathAndRequest("/a", 0).respond("200 OK", "text/plain", "first");
		m_server.onPathAndRequest("/a", 1).expectParameter("p", "1").respond("200 OK", "text/plain", "second");
		m_server.start();
		assertEquals("200 first", get(m_server.getServerURL("/a"), null));
		assertEquals("200 second", get(m_server.getServerURL("/a?p=1"), null));
		m_server.ok(null);
		// Neither definition covers index 2, so the third request gets a 404 and an
		// unexpected-request error.
		assertTrue(get(m_server.getServerURL("/a"), null).startsWith("404 "));
		assertErrorsReported("unexpected request on path '/a'");
	}

	@Test
	public void clearsPaths() throws IOException {
		m_server.onPath("/a").respond("200 OK", "text/plain", "a");
		m_server.onPathAndRequest("/a", 0).respond("200 OK", "text/plain", "a0");
		m_server.onPath("/b").respond("200 OK", "text/plain", "b");
		m_server.start();
		// Removes both the any-request and the index-0 definitions of /a, while /b keeps answering
		// until clear removes everything.
		m_server.clearPath("/a");
		assertTrue(get(m_server.getServerURL("/a"), null).startsWith("404 "));
		assertEquals("200 b", get(m_server.getServerURL("/b"), null));
		m_server.clear();
		assertTrue(get(m_server.getServerURL("/b"), null).startsWith("404 "));
	}

	@Test
	public void startsOneRunAtATime() throws IOException {
		m_server.onPath("/a").respond("200 OK", "text/plain", "a");
		m_server.start();
		try {
			m_server.start();
			fail("started twice");
		} catch (IllegalStateException expected) {
		}
		m_server.stop();
		m_server.start();
		assertEquals("200 a", get(m_server.getServerURL("/a"), null));
	}

	@Test
	public void servesHttps() throws IOException {
		m_server.onPath("/a").respond("200 OK", "text/plain", "secure");
		// A null second key pair serves HTTPS without asking for a client certificate, and the
		// server's client factory is enough for the client to accept the server.
		m_server.start(NanoHTTPDTestHttpServer.getDefaultKeyPair(), null);
		assertTrue(m_server.getServerURL().startsWith("https://localhost:"));
		assertEquals("200 secure", get(m_server.getServerURL("/a"), m_server.getClientSocketFactory()));
	}

	@Test
	public void requiresTheClientCertificate() throws Exception {
		KeyPair localhost = NanoHTTPDTestHttpServer.getDefaultKeyPair();
		// The CN=localhost subject matches the host in the server URL, which HttpsURLConnection's
		// host name check compares against.
		assertEquals("CN=localhost", localhost.getCertificate().getSubjectX500Principal().getName());
		KeystoreKeyPairProvider provider = new KeystoreKeyPairProvider("JKS",
				getClass().getResourceAsStream("/other.jks"), "changeit".toCharArray());
		assertNull(provider.resolveByAlias("missing", "changeit".toCharArray()));
		KeyPair other = provider.resolveByAlias("other", "changeit".toCharArray());
		SSLContext otherClient = SSLContext.getInstance("TLS");
		// This client presents the other key pair but trusts localhost, so it accepts the server,
		// and only its own certificate differs from the working client's.
		otherClient.init(new KeyManager[] { new KeyPairX509KeyManager(other) },
				new TrustManager[] { new KeyPairX509TrustManager(localhost) }, new SecureRandom());

		m_server.onPath("/a").respond("200 OK", "text/plain", "secure");
		m_server.start(localhost, localhost);
		String url = m_server.getServerURL("/a");
		assertEquals("200 secure", get(url, m_server.getClientSocketFactory()));
		// Both factories must fail: one comes from a server that was never started, and the other
		// presents the other certificate. SSL failures arrive as IOExceptions.
		SSLSocketFactory[] refused = { new NanoHTTPDTestHttpServer(0).getClientSocketFactory(), otherClient.getSocketFactory() };
		for (SSLSocketFactory factory : refused) {
			try {
				get(url, factory);
				fail("client accepted");
			} catch (IOException expected) {
			}
		}
	}
}
