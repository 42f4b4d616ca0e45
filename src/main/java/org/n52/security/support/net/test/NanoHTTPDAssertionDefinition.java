/*
 * Holds the expectations and the canned response for one path, filled through fluent calls that
 * each return this. verifyExpectations is called once per request on the path. It advances a
 * request counter, compares method, parameters and headers, and collects each failure in a list
 * instead of throwing, so the answering thread keeps going and the errors are read later through
 * getErrors. canRespond compares against the counter just advanced, so it must follow
 * verifyExpectations.
 */
package org.n52.security.support.net.test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Assert;

/**
 * the assertion definition of one path, for any request on it or for the one at its index
 */
public class NanoHTTPDAssertionDefinition implements AssertionDefinition {
	private String m_path;
	private int m_index;
	/**
	 * Starts at -1 so that the first request verified becomes request 0.
	 */
	private int m_currentRequest = -1;
	private String m_method;
	private Map<String, String> m_parameters = new LinkedHashMap<String, String>();
	private Map<String, String> m_headers = new LinkedHashMap<String, String>();
	private String m_status;
	private String m_mimeType;
	private String m_content;
	private List<Throwable> m_errors = new ArrayList<Throwable>();

	/**
	 * @param index the request index to match, -1 for any request
	 */
	public NanoHTTPDAssertionDefinition(String path, int index) {
		m_path = path;
		m_index = index;
	}

	public AssertionDefinition expectMethod(String method) {
		m_method = method;
		return this;
	}

	public AssertionDefinition expectParameter(String name, String value) {
		m_parameters.put(name, value);
		return this;
	}

	public AssertionDefinition expectHeader(String name, String value) {
		// The name is lowercased, so it is looked up as a lowercase key in the request's header
		// Properties.
		m_headers.put(name.toLowerCase(), value);
		return this;
	}

	public AssertionDefinition respond(String status, String mimeType, String content) {
		m_status = status;
		m_mimeType = mimeType;
		m_content = content;
		return this;
	}

	public boolean matches(String path) {
		return m_path.equals(path);
	}

	/**
	 * counts the request and records each expectation it breaks
	 * @return false for another index's request, else whether all expectations held
	 */
	public boolean verifyExpectations(String uri, String method, Properties header, Properties params) {
		m_currentRequest++;
		// With index 1, the first request (counter 0) returns false without any check, and the
		// second request (counter 1) is verified.
		if (m_index >= 0 && m_index != m_currentRequest) {
			return false;
		}
		// Only errors added after this snapshot count toward this request's result.
		int errors = m_errors.size();
		if (m_method != null) {
			check("method", m_method, method);
		}
		for (Map.Entry<String, String> parameter : m_parameters.entrySet()) {
			check("parameter '" + parameter.getKey() + "'", parameter.getValue(), params.getProperty(parameter.getKey()));
		}
		for (Map.Entry<String, String> h : m_headers.entrySet()) {
			check("header '" + h.getKey() + "'", h.getValue(), header.getProperty(h.getKey()));
		}
		return m_errors.size() == errors;
	}

	private void check(String what, String expected, String actual) {
		try {
			Assert.assertEquals("request " + m_currentRequest + " on '" + m_path + "': " + what, expected, actual);
		} catch (AssertionError e) {
			m_errors.add(e);
		}
	}

	/**
	 * whether a response was set for the request just verified
	 */
	public boolean canRespond() {
		// Whether the expectations held does not matter here: a definition with a status answers
		// even a request that broke them.
		return m_status != null && (m_index < 0 || m_index == m_currentRequest);
	}

	public NanoHTTPD.Response createResponse(String uri, String method, Properties header, Properties params) {
		return new NanoHTTPD.Response(m_status, m_mimeType, m_content);
	}

	public void registerIllegalPathError() {
		m_errors.add(new AssertionError("unexpected request on path '" + m_path + "'"));
	}

	public List<Throwable> getErrors() {
		return m_errors;
	}

	public String getPath() {
		return m_path;
	}
}
