/*
 * Wraps a request so that filters can add cookies and set or remove headers, and reads see these
 * changes before the wrapped request. Added cookies come after the originals in getCookies. Header
 * changes live in a case-insensitive map whose entries hide the wrapped request's header of the
 * same name. wrap() returns an existing wrapper as is, so changes made by an earlier filter stay
 * visible to later ones.
 */
package syrenia.servlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import syrenia.filter.RequestInterface;

/**
 * A request wrapper whose cookies and headers the filters can change; the changes show in
 * getCookies and the header getters. Header names are case-insensitive.
 */
public class SyreNiaHttpServletRequestWrapper extends HttpServletRequestWrapper implements RequestInterface {
	/**
	 * Kept in the order they were added; nothing removes them.
	 */
	private final List<Cookie> addedCookies = new ArrayList<Cookie>();
	/** Changed headers; an empty list stands for a removed header. */
	private final Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

	private SyreNiaHttpServletRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	public static SyreNiaHttpServletRequestWrapper wrap(HttpServletRequest request) {
		if (request instanceof SyreNiaHttpServletRequestWrapper) {
			return (SyreNiaHttpServletRequestWrapper) request;
		}
		return new SyreNiaHttpServletRequestWrapper(request);
	}

	public void addCookie(Cookie cookie) {
		addedCookies.add(cookie);
	}

	@Override
	public Cookie[] getCookies() {
		Cookie[] cookies = super.getCookies();
		// With nothing added, the wrapped array is returned unchanged, null included.
		if (addedCookies.isEmpty()) {
			return cookies;
		}
		List<Cookie> all = new ArrayList<Cookie>();
		if (cookies != null) {
			all.addAll(Arrays.asList(cookies));
		}
		all.addAll(addedCookies);
		return all.toArray(new Cookie[all.size()]);
	}

	public void setHeaders(String name, String value) {
		// Replaces any earlier set or remove of the name; getHeaders then gives only this one
		// value.
		headers.put(name, Collections.singletonList(value));
	}

	public void removeHeaders(String name) {
		// An empty list rather than removal from the map, so the wrapped request's header stays
		// hidden.
		headers.put(name, Collections.<String>emptyList());
	}

	@Override
	public String getHeader(String name) {
		List<String> values = headers.get(name);
		if (values == null) {
			return super.getHeader(name);
		}
		return values.isEmpty() ? null : values.get(0);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Enumeration getHeaders(String name) {
		List<String> values = headers.get(name);
		return values == null ? super.getHeaders(name) : Collections.enumeration(values);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Enumeration getHeaderNames() {
		Set<String> names = new LinkedHashSet<String>();
		Enumeration original = super.getHeaderNames();
		while (original != null && original.hasMoreElements()) {
			String name = (String) original.nextElement();
			// containsKey ignores case, so an original name is skipped when it was set or removed
			// under any casing.
			if (!headers.containsKey(name)) {
				names.add(name);
			}
		}
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			// Removed headers are left out. A changed name keeps the casing of its first put,
			// since TreeMap keeps an existing key.
			if (!header.getValue().isEmpty()) {
				names.add(header.getKey());
			}
		}
		return Collections.enumeration(names);
	}
}
