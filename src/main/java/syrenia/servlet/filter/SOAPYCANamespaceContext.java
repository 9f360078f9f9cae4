/*
 * Resolves the single prefix soap to the namespace URI given at construction, for lookups that
 * take a NamespaceContext, such as XPath; every other prefix resolves to the no-namespace URI.
 */
package syrenia.servlet.filter;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Maps the prefix {@code soap} to the SOAP envelope namespace it is built with.
 */
public class SOAPYCANamespaceContext implements NamespaceContext {
	private static final String PREFIX = "soap";
	private final String namespaceURI;

	/**
	 * The URI must be non-null, because getPrefix and getPrefixes call equals on it.
	 */
	public SOAPYCANamespaceContext(String namespaceURI) {
		this.namespaceURI = namespaceURI;
	}

	public String getNamespaceURI(String prefix) {
		// An unknown prefix yields the empty no-namespace URI rather than null.
		return PREFIX.equals(prefix) ? namespaceURI : XMLConstants.NULL_NS_URI;
	}

	public String getPrefix(String uri) {
		return namespaceURI.equals(uri) ? PREFIX : null;
	}

	@SuppressWarnings("rawtypes")
	public Iterator getPrefixes(String uri) {
		// The iterator holds at most one prefix: soap for the configured URI, and nothing for any
		// other.
		return namespaceURI.equals(uri) ? Collections.singleton(PREFIX).iterator() : Collections.emptyIterator();
	}
}
