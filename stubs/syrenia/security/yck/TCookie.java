// Stand-in for the outside browser cookie library, which no registry serves: its T cookie.
package syrenia.security.yck;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A T cookie value that issues and checks crumbs: base64url HMAC-SHA256 of {@code <value>:<name>}
 * under a random key made once per process.
 */
public class TCookie {
	private static final byte[] KEY = new byte[32];
	static {
		new SecureRandom().nextBytes(KEY);
	}

	private final String _value;

	TCookie(String value) {
		_value = value;
	}

	public String issueCrumb(String name) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
			byte[] sum = mac.doFinal((_value + ":" + name).getBytes(StandardCharsets.UTF_8));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(sum);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean checkCrumb(String name, String crumb) {
		return issueCrumb(name).equals(crumb);
	}
}
