// Stand-in for the outside sign-on library, which no registry serves: its cookie crumb validator.
package com.yahoo.bouncer.sso;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import syrenia.security.ysecure.YCRException;

/**
 * Issues and checks crumbs for a cookie value: base64url HMAC-SHA256 of {@code <cookie>:<crumbName>}
 * under the secret key.
 */
public class ByCrumbValidator {
	private static final ByCrumbValidator INSTANCE = new ByCrumbValidator();

	public static ByCrumbValidator getInstance() {
		return INSTANCE;
	}

	public String issueByCrumb(String cookie, String crumbName, String secretKey) {
		if (secretKey == null) {
			throw new BouncerRuntimeException("No secret key");
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] sum = mac.doFinal((cookie + ":" + crumbName).getBytes(StandardCharsets.UTF_8));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(sum);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The crumb under the old name {@code crumb}; an empty cookie: YCRException. */
	public String issueByCrumb(String cookie, String secretKey) throws YCRException {
		if (cookie == null || cookie.isEmpty()) {
			throw new YCRException("No cookie");
		}
		return issueByCrumb(cookie, "crumb", secretKey);
	}

	public boolean isByCrumbValid(String cookie, String crumbName, String crumb, String secretKey) {
		return issueByCrumb(cookie, crumbName, secretKey).equals(crumb);
	}
}
