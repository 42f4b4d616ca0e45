package org.n52.security.support.net.test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Adapts the served NanoHTTPD: it listens once constructed and hands each request
 * to a <code>ResponseProcessor</code>.
 */
public class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {
	private ResponseProcessor m_processor;

	/**
	 * serves plain HTTP where ssl is null, else HTTPS from that context
	 * @param hostname the host name to bind, null for every interface
	 */
	public NanoHTTPD(final SSLContext ssl, final boolean clientAuthenticationRequired, int port, String hostname, ResponseProcessor processor) throws IOException {
		// hostname null binds every interface
		super(hostname, port);
		m_processor = processor;
		if (ssl != null) {
			// installed before start() so that the listening socket itself is created by the SSL
			// context
			setServerSocketFactory(new ServerSocketFactory() {
				public ServerSocket create() throws IOException {
					SSLServerSocket socket = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket();
					// with client authentication required, the handshake fails unless the client
					// shows a certificate the context's trust managers accept
					socket.setNeedClientAuth(clientAuthenticationRequired);
					return socket;
				}
			});
		}
		// listening starts here; a constructed instance is already serving
		start();
	}

	@Override
	public Response serve(IHTTPSession session) {
		try {
			// reading the body also adds form-encoded POST parameters to getParms(); the map gets
			// any uploaded files and is discarded
			session.parseBody(new HashMap<String, String>());
		} catch (Exception e) {
			throw new IllegalStateException("can't read the request body!", e);
		}
		// copied into Properties for the processor; a missing key reads as null through
		// getProperty
		Properties header = new Properties();
		header.putAll(session.getHeaders());
		Properties params = new Properties();
		params.putAll(session.getParms());
		return m_processor.serve(session.getUri(), session.getMethod().name(), header, params);
	}

	/**
	 * answers one request
	 */
	public interface ResponseProcessor {
		Response serve(String uri, String method, Properties header, Properties params);
	}

	/**
	 * a response whose status line, such as "404 Not Found", is sent as given
	 */
	public static class Response extends fi.iki.elonen.NanoHTTPD.Response {
		public Response(String status, String mimeType, String txt) {
			// the text is sent as UTF-8 with its exact byte length
			this(status, mimeType, txt.getBytes(StandardCharsets.UTF_8));
		}

		/**
		 * null data sends an empty body
		 */
		public Response(String status, String mimeType, InputStream data) {
			// a length of -1 leaves the size unknown, so the body is sent until the stream ends
			super(status(status), mimeType, data, -1);
		}

		private Response(String status, String mimeType, byte[] data) {
			super(status(status), mimeType, new ByteArrayInputStream(data), data.length);
		}

		private static IStatus status(final String status) {
			return new IStatus() {
				public String getDescription() {
					return status;
				}

				public int getRequestStatus() {
					// the code is the first three characters: "404 Not Found" gives 404; a shorter
					// or non-numeric status throws here
					return Integer.parseInt(status.substring(0, 3));
				}
			};
		}
	}
}
