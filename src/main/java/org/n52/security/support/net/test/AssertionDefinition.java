package org.n52.security.support.net.test;

/**
 * describes the requests expected on a path and the response sent to them
 */
public interface AssertionDefinition {

	/**
	 * each call returns the definition so calls chain, as in
	 * onPath("/a").expectMethod("GET").respond(...)
	 */
	AssertionDefinition expectMethod(String method);

	/**
	 * a later value for the same name replaces the earlier one
	 */
	AssertionDefinition expectParameter(String name, String value);

	/**
	 * @param name the header name, matched without regard to case
	 */
	AssertionDefinition expectHeader(String name, String value);

	/**
	 * @param status the status line, such as "200 OK"
	 */
	AssertionDefinition respond(String status, String mimeType, String content);
}
