/*
 * Builds Mockito mocks of the container objects the filter tests need. config answers init
 * parameters from name/value pairs. request gives a request with fixed server and client values
 * whose attributes behave like a real map. response gives a response whose writer collects output
 * in a StringWriter. Each call makes fresh mocks, so no state is shared between calls.
 */
package syrenia.servlet.filter;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Container objects for the filter tests, built with Mockito. */
public final class Fakes {

	/** A filter configuration from name/value pairs, in the context "example". */
	public static FilterConfig config(String... nameValues) {
		FilterConfig config = mock(FilterConfig.class);
		// Arguments come in pairs; an odd count throws at the last name. A duplicated name takes
		// its later value, and parameters that were not given return null.
		for (int i = 0; i < nameValues.length; i += 2) {
			when(config.getInitParameter(nameValues[i])).thenReturn(nameValues[i + 1]);
		}
		ServletContext context = mock(ServletContext.class);
		when(context.getServletContextName()).thenReturn("example");
		when(config.getServletContext()).thenReturn(context);
		return config;
	}

	/** A request from 127.0.0.1 for http://localhost:8080 + uri, keeping its attributes. */
	public static HttpServletRequest request(String method, String uri) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getMethod()).thenReturn(method);
		when(request.getRequestURI()).thenReturn(uri);
		// A new StringBuffer on each call means a caller appending to the URL does not change
		// later results.
		when(request.getRequestURL()).thenAnswer(i -> new StringBuffer("http://localhost:8080" + uri));
		when(request.getServerName()).thenReturn("localhost");
		when(request.getRemoteAddr()).thenReturn("127.0.0.1");
		// One map backs get, set and remove, so attributes the filter sets can be read by the test
		// and survive across filters on the same request.
		Map<String, Object> attributes = new HashMap<>();
		when(request.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
		// any() also matches null, so setting a null value stores null.
		doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(request).setAttribute(anyString(), org.mockito.ArgumentMatchers.any());
		doAnswer(i -> attributes.remove(i.getArgument(0))).when(request).removeAttribute(anyString());
		return request;
	}

	/** A response whose writer goes to body. */
	public static HttpServletResponse response(StringWriter body) throws java.io.IOException {
		HttpServletResponse response = mock(HttpServletResponse.class);
		// Every getWriter call returns the same PrintWriter, which writes straight into body
		// without buffering.
		when(response.getWriter()).thenReturn(new PrintWriter(body));
		// The URL is returned unchanged, so redirect targets can be compared as written.
		when(response.encodeRedirectURL(anyString())).thenAnswer(i -> i.getArgument(0));
		return response;
	}
}
