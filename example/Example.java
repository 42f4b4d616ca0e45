/*
 * Starts a test server on the port given as the first argument, or 8080 when there is none, and
 * defines answers for two paths. It fetches those paths and one undefined path over HTTP, printing
 * each answer and then the errors the server recorded. It then restarts the same definitions over
 * HTTPS with the default key pair and fetches one path again.
 */
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.n52.security.common.crypto.KeyPair;
import org.n52.security.support.net.test.NanoHTTPDTestHttpServer;
import org.n52.security.support.net.test.TestHttpServer;

/**
 * Runs the test server over HTTP, then over HTTPS with a client certificate.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		TestHttpServer server = new NanoHTTPDTestHttpServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080) {};
		server.onPath("/hello").expectParameter("name", "world").respond("200 OK", "text/plain", "Hello, world!");
		server.onPath("/data").expectMethod("GET").respond("200 OK", "application/json", "{\"value\": 42}");
		server.start();
		print(server, "/hello?name=world");
		print(server, "/data");
		print(server, "/missing");
		try {
			server.assertNoErrors("The server saw unexpected requests:");
		} catch (AssertionError e) {
			System.out.println(e.getMessage());
		}
		// Stop comes before the HTTPS start because the tests show that a second start on a
		// running server throws IllegalStateException.
		server.stop();

		KeyPair keyPair = NanoHTTPDTestHttpServer.getDefaultKeyPair();
		server.start(keyPair, keyPair);
		print(server, "/hello?name=world");
		server.stop();
	}

	private static void print(TestHttpServer server, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getServerURL(path)).openConnection();
		if (connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setSSLSocketFactory(server.getClientSocketFactory());
		}
		int status = connection.getResponseCode();
		// getInputStream throws for error statuses such as the 404 of /missing, so those bodies
		// are read from getErrorStream.
		InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
		System.out.println(connection.getURL() + " -> " + status + " " + new Scanner(in, "UTF-8").useDelimiter("\\A").next());
	}
}
