// Stand-in for the outside YCA certificate library, which no registry serves: the validation context.
package syrenia.security.yca;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks certificates against the key in system property yca.key and the allowed and denied app
 * and user ids (sets plus files, one entry a line, # comments). The files are read at complete()
 * and again once authzFilesCheckInterval seconds have passed (never when it is null).
 */
public class Context {
	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");

	private Set<String> allowedAppIds, deniedAppIds, allowedUserIds, deniedUserIds;
	private List<File> appIdFiles, userIdFiles, trustedIpFiles;
	private Long authzFilesCheckInterval;
	private boolean allowAnyAppId;
	private String trustedAppId;
	private Set<String> fileAppIds, fileUserIds;
	private Set<InetAddress> fileTrustedIps;
	private long readAt;

	public void allowedAppIds(Set<String> ids) { allowedAppIds = ids; }
	public void deniedAppIds(Set<String> ids) { deniedAppIds = ids; }
	public void allowedUserIds(Set<String> ids) { allowedUserIds = ids; }
	public void deniedUserIds(Set<String> ids) { deniedUserIds = ids; }
	public void appIdFiles(List<File> files) { appIdFiles = files; }
	public void userIdFiles(List<File> files) { userIdFiles = files; }
	public void trustedIpFiles(List<File> files) { trustedIpFiles = files; }
	public void authzFilesCheckInterval(Long seconds) { authzFilesCheckInterval = seconds; }
	public void allowAnyAppId(boolean allow) { allowAnyAppId = allow; }
	public void trustedAppId(String appId) { trustedAppId = appId; }

	/** Reads the files; one that cannot be read, or a trusted IP that does not parse, fails. */
	public void complete() throws YCAException {
		readFiles();
	}

	private synchronized void readFiles() throws YCAException {
		Set<InetAddress> ips = new HashSet<InetAddress>();
		for (String ip : read(trustedIpFiles)) {
			InetAddress address = parseAddress(ip);
			if (address == null) {
				throw new YCAException("not an IP address: " + ip);
			}
			ips.add(address);
		}
		fileAppIds = read(appIdFiles);
		fileUserIds = read(userIdFiles);
		fileTrustedIps = ips;
		readAt = System.currentTimeMillis();
	}

	private static Set<String> read(List<File> files) throws YCAException {
		Set<String> entries = new HashSet<String>();
		for (File file : files) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				try {
					for (String line; (line = in.readLine()) != null;) {
						line = line.replaceFirst("#.*", "").trim();
						if (line.length() > 0) {
							entries.add(line);
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new YCAException("cannot read " + file + ": " + e);
			}
		}
		return entries;
	}

	private void refresh() throws YCAException {
		if (authzFilesCheckInterval != null && System.currentTimeMillis() - readAt >= authzFilesCheckInterval * 1000) {
			readFiles();
		}
	}

	/** An IP literal, or null; never a name lookup. */
	private static InetAddress parseAddress(String ip) {
		if (ip.indexOf(':') < 0 && !IPV4.matcher(ip).matches()) {
			return null;
		}
		try {
			return InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * Checks the certificate in turn for completeness, version, format, signature, expiry and
	 * client address, then the client app id (the originator when the app id is a proxy's) and
	 * the user id; returns the client app id.
	 */
	public String validateAll(Cert cert, InetAddress[] addresses, Set<String> proxyAppIds) throws YCAException {
		for (String k : new String[] {"v", "a", "h", "t", "s"}) {
			if (cert.get(k) == null) {
				throw new YCAIncompleteCertException("certificate part missing: " + k);
			}
		}
		if (!"1".equals(cert.get("v"))) {
			throw new YCAUnsupportedVersionException("certificate version: " + cert.get("v"));
		}
		long expiry;
		try {
			expiry = Long.parseLong(cert.get("t"));
		} catch (NumberFormatException e) {
			throw new YCACertFormatErrorException("expiry: " + cert.get("t"));
		}
		InetAddress client = parseAddress(cert.get("h"));
		if (client == null) {
			throw new YCACertFormatErrorException("client address: " + cert.get("h"));
		}
		String key = System.getProperty("yca.key");
		if (key == null || cert.signedText() == null || !MessageDigest.isEqual(hmac(key, cert.signedText()).getBytes(), cert.signature().toLowerCase().getBytes())) {
			throw new YCAInvalidSignatureException("signature does not match");
		}
		if (expiry * 1000 < System.currentTimeMillis()) {
			throw new YCAExpiredCertException("expired at " + expiry);
		}
		if (!Arrays.asList(addresses).contains(client)) {
			throw new YCAInvalidAddressException("certificate is for " + cert.get("h"));
		}
		String appId = cert.get("a");
		if (proxyAppIds.contains(appId) && cert.getOriginatorAppid() != null) {
			appId = cert.getOriginatorAppid();
		}
		validateClientAppId(appId);
		String userId = cert.getUserId();
		if (deniedUserIds.contains(userId)
				|| (!allowedUserIds.isEmpty() || !fileUserIds.isEmpty()) && !allowedUserIds.contains(userId) && !fileUserIds.contains(userId)) {
			throw new YCAUnauthorizedUserIdException(appId, userId);
		}
		return appId;
	}

	private static String hmac(String key, String text) throws YCAException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new YCAException("cannot compute signature: " + e);
		}
	}

	/** Denied app ids fail; others pass when any is allowed or they are listed (set or files). */
	public void validateClientAppId(String appId) throws YCAException {
		refresh();
		if (deniedAppIds.contains(appId) || !allowAnyAppId && !allowedAppIds.contains(appId) && !fileAppIds.contains(appId)) {
			throw new YCAUnauthorizedAppIdException(appId);
		}
	}

	/** The trusted app id when one of the addresses is in the trusted-IP files, else null. */
	public String isTrustedIp(InetAddress[] addresses) throws YCAException {
		refresh();
		for (InetAddress address : addresses) {
			if (fileTrustedIps.contains(address)) {
				return trustedAppId;
			}
		}
		return null;
	}

	/** Drops what was read from the files. */
	public void release() {
		fileAppIds = fileUserIds = null;
		fileTrustedIps = null;
	}
}
