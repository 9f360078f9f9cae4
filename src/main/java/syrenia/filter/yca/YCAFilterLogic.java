package syrenia.filter.yca;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import syrenia.filter.FilterPatterns;
import syrenia.filter.address.IPCheckingFilter;

/**
 * Helpers of the YCA filter: the authorization file lists, the error texts, and the SAX handler
 * that takes the certificate out of a SOAP header.
 */
public abstract class YCAFilterLogic extends IPCheckingFilter {

	private static final Map<String, String> MESSAGES = new HashMap<String, String>();
	static {
		MESSAGES.put("80", "Authentication failed");
		MESSAGES.put("81", "Header and SOAP certificates differ");
		MESSAGES.put("82", "Invalid signature");
		MESSAGES.put("83", "Address mismatch");
		MESSAGES.put("84", "Unsupported version");
		MESSAGES.put("85", "Malformed certificate");
		MESSAGES.put("86", "Certificate expired");
		MESSAGES.put("87", "Not authorized");
	}

	/**
	 * Adds the files named in a comma or space separated list; relative names are taken inside
	 * dir, absolute ones as they are. null adds nothing.
	 */
	public static void initFileList(File dir, String list, List<File> into) {
		if (list == null) {
			return;
		}
		for (String name : FilterPatterns.PAT_COMMA_WS.split(list.trim())) {
			if (name.length() > 0) {
				File file = new File(name);
				into.add(file.isAbsolute() ? file : new File(dir, name));
			}
		}
	}

	/** The Yahoo-Error-Class header value: {@code <code> <message>}. */
	public static String generateErrorHeader(String code) {
		return code + " " + MESSAGES.get(code);
	}

	/** The JSON error body: {@code {"error":{"code":<code>,"message":"<message>"}}}. */
	public static String formatJsonResponse(String code) {
		return "{\"error\":{\"code\":" + code + ",\"message\":\"" + MESSAGES.get(code) + "\"}}";
	}

	/**
	 * Collects the text of the Yahoo-App-Auth element inside the SOAP Header, whatever the
	 * envelope namespace; getKey() is null when there is none.
	 */
	public static class SoapHeaderContentHandler extends DefaultHandler {
		private boolean inHeader;
		private StringBuilder key;
		private boolean inKey;

		private static String name(String localName, String qName) {
			return localName != null && localName.length() > 0 ? localName : qName.substring(qName.indexOf(':') + 1);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			String name = name(localName, qName);
			if ("Header".equals(name)) {
				inHeader = true;
			} else if (inHeader && "Yahoo-App-Auth".equals(name)) {
				inKey = true;
				key = new StringBuilder();
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			String name = name(localName, qName);
			if ("Header".equals(name)) {
				inHeader = false;
			} else if ("Yahoo-App-Auth".equals(name)) {
				inKey = false;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (inKey) {
				key.append(ch, start, length);
			}
		}

		public String getKey() {
			return key == null ? null : key.toString();
		}
	}
}
