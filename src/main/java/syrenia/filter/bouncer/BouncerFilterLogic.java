/*
 * Checks a signed sign-in cookie against a PEM public key and the filter's settings, and answers
 * OK, REDIRECT or DENIED with a reason. The setters take raw init parameter strings and fill the
 * fields that filter() reads: list setters add to their sets, and flag setters keep the current
 * value when given null. The public key is read on the first filter() call that has a cookie, and
 * then kept. Script users and exempt addresses are replaced whole from their files through
 * volatile fields, so filter() and isIpExempt() see either the old set or the new one. Client
 * addresses come from the inherited getRemoteAddress, with allowProxyIps as the proxy list.
 */
package syrenia.filter.bouncer;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import syrenia.filter.CommonLogic;
import syrenia.filter.RequestInterface;
import syrenia.filter.address.IPCheckingFilter;
import syrenia.filter.address.RemoteAddressFilterLogic;

/**
 * Sign-in check by the YBY cookie
 * ({@code u=<user>&r=<role>|<role>&t=<issued>&ip=<client>&d=<domain>&a=<app id>&sig=<signature>}),
 * whose signature is a base64url SHA256withRSA signature of all before {@code &sig=}, checked with
 * a PEM public key file. Settings are taken as init parameter strings; null leaves one unset.
 */
public class BouncerFilterLogic extends IPCheckingFilter {
	private static final Logger logger = Logger.getLogger(BouncerFilterLogic.class);

	public static final String BY_PASSTHRU_NULL_YBY_COOKIE = "NULL_YBY_COOKIE";
	public static final String BY_PASSTHRU_YBY_OK = "YBY_OK";
	public static final String BY_PASSTHRU_YBC_MISSING = "YBC_MISSING";
	public static final String BY_PASSTHRU_YBY_ACCESS_DENIED = "YBY_ACCESS_DENIED";

	/** The outcome of a cookie check; error says why when it is not OK. */
	public static class AuthResult {
		/**
		 * REDIRECT marks a cookie that is missing or cannot be trusted; DENIED marks a valid
		 * cookie whose user may not come in.
		 */
		public enum State { OK, REDIRECT, DENIED }

		public final State state;
		public final String error;

		public AuthResult(State state, String error) {
			this.state = state;
			this.error = error;
		}
	}

	protected String bouncerUrl;
	protected String cookieDomain;
	protected boolean addUrlToRedirect = true;
	protected Pattern excludePattern;

	/**
	 * Empty means any role passes. setAllowedRoles adds to this set, so repeated calls accumulate.
	 */
	private final Set<String> allowedRoles = new HashSet<String>();
	private final Set<String> allowProxyIps = new HashSet<String>();
	/**
	 * Every new scriptUsers set starts as a copy of these init parameter users.
	 */
	private final Set<String> initScriptUsers = new HashSet<String>();
	/**
	 * Replaced whole and never changed in place, so a reader in filter() always sees a complete
	 * set. It is empty until updateUsersFromFile runs.
	 */
	private volatile Set<String> scriptUsers = Collections.emptySet();
	private volatile Set<InetAddress> exemptIps = Collections.emptySet();
	/**
	 * 0, the default, turns the age check off. It is compared in seconds against the cookie's t
	 * field.
	 */
	private long cookieTimeout;
	private String cookieAllowOnly;
	private String publicKeyFile;
	private PublicKey publicKey;
	private String appId;
	private String userNotAuthorizedString = "User not authorized";
	private boolean remoteIPCheck;
	private boolean checkDomain;
	private String scriptUserFile;
	private long scriptUserFileReload;
	/**
	 * Set before the file is read, so a failed read also counts as a load and is retried only
	 * after the next reload interval.
	 */
	private volatile long usersLoadedAt;
	private String exemptIpsFile;
	private boolean sendJsonResponse;
	private boolean byauthPassThru;
	private boolean byCookieExemptLocalhost;

	public void setBouncerUrl(String value) {
		bouncerUrl = value;
	}

	public void setAllowedRoles(String value) {
		CommonLogic.initializeCollection(logger, value, allowedRoles, "bouncer.allowed.roles");
	}

	public void setAllowProxyIPs(String value) {
		CommonLogic.initializeCollection(logger, value, allowProxyIps, "bouncer.allow.proxy.ips");
	}

	public void setScriptUsersFromInitParam(String value) {
		CommonLogic.initializeCollection(logger, value, initScriptUsers, "bouncer.script.users");
	}

	/** Seconds a cookie stays valid after it was issued; unset: no limit. */
	public void setCookieTimeout(String value) {
		if (value != null) {
			// Text that is not a whole number throws NumberFormatException; left unset, the value
			// stays 0.
			cookieTimeout = Long.parseLong(value.trim());
		}
	}

	public void setCookieDomain(String value) {
		cookieDomain = value;
	}

	public String getCookieDomain() {
		return cookieDomain;
	}

	/** "user" lets only users who are not script users in, "script" only script users. */
	public void setCookieAllowOnly(String value) throws BouncerException {
		if (value == null || value.trim().length() == 0) {
			return;
		}
		cookieAllowOnly = value.trim();
		// With the field unset, filter() applies neither restriction.
		if (!"user".equals(cookieAllowOnly) && !"script".equals(cookieAllowOnly)) {
			throw new BouncerException("bouncer.cookie.allow.only must be user or script: " + value);
		}
	}

	public void setPublicKeyFile(String value) {
		publicKeyFile = value;
	}

	public void setAppId(String value) {
		appId = value;
	}

	public void setUserNotAuthorizedString(String value) {
		if (value != null) {
			userNotAuthorizedString = value;
		}
	}

	public void setRemoteIPCheck(String value) {
		remoteIPCheck = flag(value, remoteIPCheck);
	}

	public void setAddUrlToRedirect(String value) {
		addUrlToRedirect = flag(value, addUrlToRedirect);
	}

	public void setCheckDomain(String value) {
		checkDomain = flag(value, checkDomain);
	}

	public void setBouncerScriptUserFile(String value) {
		scriptUserFile = value;
	}

	/** Seconds after which filter() reads the script user file again; unset or 0: never. */
	public void setBouncerScriptUserFileReload(String value) {
		if (value != null) {
			scriptUserFileReload = Long.parseLong(value.trim());
		}
	}

	public void setBouncerExemptIpsFile(String value) {
		exemptIpsFile = value;
	}

	public void setExcludePattern(String value) {
		if (value != null) {
			excludePattern = Pattern.compile(value);
		}
	}

	public void setSendJsonResponse(String value) {
		sendJsonResponse = flag(value, sendJsonResponse);
	}

	public boolean isSendJsonResponse() {
		return sendJsonResponse;
	}

	public void setByauthPassThru(String value) {
		byauthPassThru = flag(value, byauthPassThru);
	}

	public boolean isByauthPassThru() {
		return byauthPassThru;
	}

	public void setByCookieExemptLocalhost(String value) {
		byCookieExemptLocalhost = flag(value, byCookieExemptLocalhost);
	}

	public boolean isByCookieExemptLocalhost() {
		return byCookieExemptLocalhost;
	}

	public boolean isByCoookieIpExemptionSet() {
		return !exemptIps.isEmpty();
	}

	/** Whether the client address is listed in the exempt IP file. */
	public boolean isIpExempt(RequestInterface request) throws IOException {
		// Goes through the proxy list, so behind a listed proxy with the SNAT check on, the
		// forwarded address is the one that must be listed.
		InetAddress address = getRemoteAddress(request, allowProxyIps);
		// Compared as parsed addresses, not strings, so for example ::1 and 0:0:0:0:0:0:0:1 match.
		return address != null && exemptIps.contains(address);
	}

	/** Script users = the init parameter's plus the script user file's. */
	public void updateUsersFromFile() {
		usersLoadedAt = System.currentTimeMillis();
		Set<String> users = new HashSet<String>(initScriptUsers);
		// With no file set, the init parameter users alone replace the set. A failed read keeps
		// the old set and drops the partly filled copy.
		if (scriptUserFile == null || readLines(scriptUserFile, users)) {
			scriptUsers = users;
		}
	}

	public void updateIpsFromFile() {
		Set<String> ips = new HashSet<String>();
		// With no file set or a failed read, the current set is kept; it starts empty.
		if (exemptIpsFile != null && readLines(exemptIpsFile, ips)) {
			Set<InetAddress> addresses = new HashSet<InetAddress>();
			for (String ip : ips) {
				// Each line goes through the same literal parser as request addresses, so no host
				// name is looked up.
				addresses.add(RemoteAddressFilterLogic.parseAddress(ip));
			}
			exemptIps = addresses;
		}
	}

	/**
	 * Checks a YBY cookie value (null: none): REDIRECT when it is missing, does not parse, is badly
	 * signed, too old, or made for another client, domain or app; DENIED when the user may not in;
	 * else OK.
	 *
	 * @throws BouncerException when the public key cannot be read
	 */
	public AuthResult filter(RequestInterface request, String cookieValue) throws BouncerException, IOException {
		// Runs on every call, before the cookie is looked at. For example, with a reload setting
		// of 300, the file is read again on the first call at least 300000 ms after the last load.
		if (scriptUserFileReload > 0
				&& System.currentTimeMillis() - usersLoadedAt >= scriptUserFileReload * 1000) {
			updateUsersFromFile();
		}
		if (cookieValue == null) {
			return redirect("missing YBY cookie");
		}
		// Loaded before the signature is looked for, so an unreadable key throws BouncerException
		// even for a cookie with no &sig=.
		PublicKey key = getPublicKey();
		// lastIndexOf, so any earlier &sig= stays in the signed text. For u=a&t=5&sig=XYZ, the
		// signed text is u=a&t=5 and the signature is XYZ.
		int sigAt = cookieValue.lastIndexOf("&sig=");
		if (sigAt < 0) {
			return redirect("YBY cookie has no signature");
		}
		String signed = cookieValue.substring(0, sigAt);
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(key);
			signature.update(signed.getBytes(StandardCharsets.UTF_8));
			// +5 skips the five characters of &sig=. The URL-safe decoder throws
			// IllegalArgumentException on other characters, which the catch below treats as a bad
			// signature.
			if (!signature.verify(Base64.getUrlDecoder().decode(cookieValue.substring(sigAt + 5)))) {
				return redirect("invalid YBY cookie signature");
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return redirect("invalid YBY cookie signature");
		}
		Map<String, String> fields = new HashMap<String, String>();
		// Fields are read only after the signature holds. A part with no = or an empty name is
		// skipped, and a repeated name keeps its last value.
		for (String part : signed.split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				fields.put(part.substring(0, eq), part.substring(eq + 1));
			}
		}
		String user = fields.get("u");
		long issued;
		try {
			// A missing t makes parseLong(null) throw NumberFormatException, so it also redirects.
			issued = Long.parseLong(fields.get("t"));
		} catch (NumberFormatException e) {
			return redirect("YBY cookie does not parse");
		}
		if (user == null) {
			return redirect("YBY cookie does not parse");
		}
		// t is in seconds since the epoch. For example, with a timeout of 3600, t of 1000 and now
		// at 4601 s, the age is 3601 > 3600, so the cookie has expired. A t in the future never
		// expires.
		if (cookieTimeout > 0 && System.currentTimeMillis() / 1000 - issued > cookieTimeout) {
			return redirect("YBY cookie expired");
		}
		// A null client address or a missing ip field counts as a mismatch.
		if (remoteIPCheck && !sameAddress(getRemoteAddress(request, allowProxyIps), fields.get("ip"))) {
			return redirect("YBY cookie made for another address");
		}
		// Objects.equals lets an unset cookieDomain match only a cookie without d.
		if (checkDomain && !Objects.equals(cookieDomain, fields.get("d"))) {
			return redirect("YBY cookie made for another domain");
		}
		if (appId != null && !appId.equals(fields.get("a"))) {
			return redirect("YBY cookie made for another app");
		}
		boolean script = scriptUsers.contains(user);
		// Script users pass whatever their roles. Other users need at least one r entry, split on
		// |, in allowedRoles. For example, with allowed {admin} and r=dev|admin, the user passes.
		boolean roleAllowed = allowedRoles.isEmpty() || script;
		for (String role : String.valueOf(fields.get("r")).split("\\|")) {
			roleAllowed |= allowedRoles.contains(role);
		}
		// && binds tighter than ||, so the user is denied when the role check fails, when a script
		// user meets allow-only user, or when another user meets allow-only script.
		if (!roleAllowed || "user".equals(cookieAllowOnly) && script || "script".equals(cookieAllowOnly) && !script) {
			logger.info("user not authorized: " + user);
			return new AuthResult(AuthResult.State.DENIED, userNotAuthorizedString);
		}
		return new AuthResult(AuthResult.State.OK, null);
	}

	/** {@code {"state":..,"error":..,"bouncerUrl":..}}; null stands for a missing cookie. */
	public String jsonResponseFromAuthResult(AuthResult result) {
		if (result == null) {
			result = redirect("missing YBY cookie");
		}
		// Only backslash and quote are escaped; the state is written as its enum name.
		return "{\"state\":\"" + result.state + "\",\"error\":\"" + json(result.error)
			+ "\",\"bouncerUrl\":\"" + json(bouncerUrl) + "\"}";
	}

	/**
	 * The request URL with its query string; when domain is set and the host has no dot, the
	 * domain is appended to the host (with a dot between when the domain has none in front).
	 */
	public String getRequestURL(RequestInterface request, String domain) {
		StringBuffer url = request.getRequestURL();
		String host = request.getServerName();
		int at = url.indexOf("://") + 3;
		if (domain != null && domain.length() > 0 && host != null && host.indexOf('.') < 0
				&& url.indexOf(host, at) == at) {
			url.insert(at + host.length(), domain.startsWith(".") ? domain : "." + domain);
		}
		if (request.getQueryString() != null) {
			url.append('?').append(request.getQueryString());
		}
		return url.toString();
	}

	/**
	 * synchronized, so concurrent first calls read the file only once. A failed read leaves
	 * publicKey null, so the next call tries again.
	 */
	private synchronized PublicKey getPublicKey() throws BouncerException {
		if (publicKey == null) {
			if (publicKeyFile == null) {
				throw new BouncerException("bouncer.public.key.file is not set");
			}
			try {
				String pem = new String(Files.readAllBytes(Paths.get(publicKeyFile)), StandardCharsets.US_ASCII);
				// Drops the BEGIN and END lines and all whitespace, leaving the base64 body. The
				// body must be an X.509 SubjectPublicKeyInfo key.
				byte[] der = Base64.getDecoder().decode(pem.replaceAll("-----[A-Z ]+-----|\\s", ""));
				publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
			} catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
				throw new BouncerException("cannot read public key file " + publicKeyFile, e);
			}
		}
		return publicKey;
	}

	private static boolean sameAddress(InetAddress client, String cookieIp) {
		try {
			// getByName parses a literal directly and resolves any other text as a host name. A
			// failure to resolve counts as a mismatch.
			return client != null && cookieIp != null && client.equals(InetAddress.getByName(cookieIp));
		} catch (IOException e) {
			return false;
		}
	}

	/** Adds the file's lines, less blanks and # comments; false (logged) when it can't be read. */
	private static boolean readLines(String file, Set<String> into) {
		try {
			for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
				line = line.replaceFirst("#.*", "").trim();
				if (line.length() > 0) {
					into.add(line);
				}
			}
			return true;
		} catch (IOException e) {
			logger.error("cannot read " + file, e);
			return false;
		}
	}

	private static boolean flag(String value, boolean unset) {
		// Only the text true, in any letter case, gives true; any other text gives false.
		return value == null ? unset : Boolean.parseBoolean(value.trim());
	}

	private static AuthResult redirect(String error) {
		return new AuthResult(AuthResult.State.REDIRECT, error);
	}

	private static String json(String s) {
		return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
