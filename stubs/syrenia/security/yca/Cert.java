// Stand-in for the outside YCA certificate library, which no registry serves: the certificate.
package syrenia.security.yca;

import java.util.HashMap;
import java.util.Map;

/**
 * An app certificate, text {@code v=1;a=<appid>;u=<userid>;o=<originator>;h=<client ip>;t=<expiry,
 * epoch seconds>;s=<hex HMAC-SHA256 of all before ";s=">}; u and o are optional. Parsing only splits
 * the parts; Context.validateAll checks them.
 */
public class Cert {
	private final String text;
	private final Map<String, String> parts = new HashMap<String, String>();

	/** Splits the text into its {@code k=v} parts; a part without a key fails. */
	public Cert(String text) throws YCAException {
		this.text = text;
		for (String part : text.split(";")) {
			int eq = part.indexOf('=');
			if (eq <= 0) {
				throw new YCAException("not a certificate part: " + part);
			}
			parts.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
		}
	}

	/** The value of part k, null when absent or empty. */
	String get(String k) {
		String v = parts.get(k);
		return v == null || v.length() == 0 ? null : v;
	}

	/** The text the signature covers: all before the last ";s=". */
	String signedText() {
		int i = text.lastIndexOf(";s=");
		return i < 0 ? null : text.substring(0, i);
	}

	/** The signature: all after the last ";s=". */
	String signature() {
		return text.substring(text.lastIndexOf(";s=") + 3);
	}

	public String getUserId() {
		return get("u");
	}

	public String getOriginatorAppid() {
		return get("o");
	}

	/** Drops the parsed parts. */
	public void close() {
		parts.clear();
	}
}
