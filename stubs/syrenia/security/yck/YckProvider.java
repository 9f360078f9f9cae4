// Stand-in for the outside browser cookie library, which no registry serves: its cookie jar factory.
package syrenia.security.yck;

import java.util.HashMap;
import java.util.Map;

/** Makes cookie jars from a raw Cookie header ({@code name=value} pairs separated by {@code ;}). */
public class YckProvider {

	public static CookieJarInterface newCookieJar(String cookieHeader) throws YCKException {
		if (cookieHeader == null) {
			throw new YCKException("No Cookie header");
		}
		final Map<String, String> cookies = new HashMap<>();
		for (String pair : cookieHeader.split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				cookies.putIfAbsent(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
		return new CookieJarInterface() {
			public TCookie createTCookie() throws YCKException {
				String t = cookies.get("T");
				if (t == null) {
					throw new YCKException("No T cookie");
				}
				return new TCookie(t);
			}

			public void close() {
				cookies.clear();
			}
		};
	}
}
