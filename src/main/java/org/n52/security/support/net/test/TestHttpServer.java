package org.n52.security.support.net.test;

import javax.net.ssl.SSLSocketFactory;

import org.n52.security.common.crypto.KeyPair;

/**
 * This interface represents a server instance.
 * Use the <code>AssertionDefinition</code> returned by
 * <code>onPath(String)</code> or <code>onPathAndRequest(String,int)</code>
 * to setup the expected behaviour and response of the server.
 *
 */
public interface TestHttpServer { 
	
	/**
	 * starts the server
	 */
	TestHttpServer start();
	
	/**
	 * stops the server
	 */
	TestHttpServer stop();
	
	/**
	 * returns the Server certificate
	 * @return the Server certificate
	 */
	KeyPair getSSLServerKeyPair();

	/**
	 * returns the Client certificate
	 * @return the Client certificate
	 */
	KeyPair getSSLClientKeyPair();

	/**
	 * starts the server with the given client and server
	 * certificates.
	 * @param server the server key pair
	 * @param client the client key pair
	 */
	TestHttpServer start(KeyPair server, KeyPair client);
	
	/**
	 * the client socket factory
	 * @return the client socket factory
	 */
	SSLSocketFactory getClientSocketFactory();

	/**
	 * returns the server port URL with prefix http or https
	 * in relation to the server configuration.
	 * @return the server port URL with prefix http or https
	 */
	String getServerURL();

	/**
	 * returns the server port URL with prefix http or https
	 * in relation to the given subPath
	 * (e.g. 'getServerURL("/foo")' will return 'http://localhost:8080/foo'
	 *  or 'https://localhost:8080/foo')
	 * @param subPath the sub path to build the url for
	 * @return the server port URL with prefix http or https
	 * 		in combination with the given sub path
	 */
	String getServerURL(String subPath);

	/**
	 * the port this server will listen on
	 * @return the port this server will listen on
	 */
	int getServerPort();

	/**
	 * registers a new path listener / matcher returning the assertion interface.
	 * @param path the request path to respond / assert for
	 * @return assertion definition used to describe the requests to match
	 * and the responses to send.
	 */
	AssertionDefinition onPath(String path);

	/**
	 * registers a new path listener / matcher for the given path
	 * and the given request index on this path.
	 * @param path the request path to respond / assert for
	 * @param index the request index for which the matcher will match
	 * @return assertion definition used to describe the requests to match
	 * and the responses to send.
	 */
	AssertionDefinition onPathAndRequest(String path, int index);

	/**
	 * removes / resets the given path
	 * @param path the path to remove / reset
	 */
	TestHttpServer clearPath(String path);

	/**
	 * clears / resets all paths
	 */
	TestHttpServer clear();
 
	/**
	 * the asserter to check for errors
	 * @param failMsg the fail message to use
	 */
	void ok(String failMsg);

	/**
	 * the asserter to check for errors
	 * @param failMsg the fail message to use
	 */
	void assertNoErrors(String failMsg);
}
