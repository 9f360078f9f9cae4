package syrenia.filter.address;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import syrenia.filter.CommonLogic;

/**
 * Allows or denies a client address by allow and deny lists of addresses, CIDR blocks
 * ({@code 10.0.0.0/8}, {@code ::1/128}) and IPv4 wildcards ({@code 192.168.*.*}, {@code 10.1.*}).
 * Call {@link #id}, {@link #allow} and {@link #deny}, then {@link #complete}.
 */
public class RemoteAddressFilterLogic {
	private static final Logger logger = Logger.getLogger(RemoteAddressFilterLogic.class);
	private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
	private static final Pattern WILDCARD = Pattern.compile("(\\d{1,3}\\.){0,3}\\*(\\.\\*){0,3}");
	private static final Pattern BITS = Pattern.compile("\\d{1,3}");

	private String id;
	private String allowValue;
	private String denyValue;
	private List<byte[][]> allowRules = new ArrayList<>();
	private List<byte[][]> denyRules = new ArrayList<>();

	/** Names this filter in log lines. */
	public void id(String id) {
		this.id = id;
	}

	/** The allow list; null = none. */
	public void allow(String value) {
		allowValue = value;
	}

	/** The deny list; null = none. */
	public void deny(String value) {
		denyValue = value;
	}

	/**
	 * Parses the allow and deny lists.
	 *
	 * @throws IllegalArgumentException on an entry that is no address, CIDR block or wildcard
	 */
	public void complete() {
		allowRules = rules(allowValue, "allow");
		denyRules = rules(denyValue, "deny");
	}

	/** True when the allow list is empty or matches the address, and the deny list does not. */
	public boolean allowRequest(String address) {
		InetAddress parsed = parseAddress(address);
		byte[] bytes = parsed == null ? null : parsed.getAddress();
		boolean allowed = (allowRules.isEmpty() || matches(allowRules, bytes)) && !matches(denyRules, bytes);
		if (!allowed && logger.isDebugEnabled()) {
			logger.debug(id + ": denied " + address);
		}
		return allowed;
	}

	/** Nothing to release; serves as the servlet Filter's destroy() of subclasses. */
	public void destroy() {
	}

	private List<byte[][]> rules(String value, String name) {
		List<String> entries = new ArrayList<>();
		CommonLogic.initializeCollection(logger, value, entries, id + " " + name);
		List<byte[][]> rules = new ArrayList<>();
		for (String entry : entries) {
			byte[][] rule = rule(entry);
			if (rule == null) {
				throw new IllegalArgumentException(id + ": bad " + name + " entry \"" + entry + "\"");
			}
			rules.add(rule);
		}
		return rules;
	}

	/** {address, mask} of an entry, or null when it does not parse. */
	private static byte[][] rule(String entry) {
		String address = entry;
		int bits = -1;
		int slash = entry.indexOf('/');
		if (slash >= 0) {
			address = entry.substring(0, slash);
			if (!BITS.matcher(entry.substring(slash + 1)).matches()) {
				return null;
			}
			bits = Integer.parseInt(entry.substring(slash + 1));
		} else if (WILDCARD.matcher(entry).matches()) {
			// "10.1.*" is 10.1.0.0/16
			String[] parts = entry.split("\\.");
			if (parts.length > 4) {
				return null;
			}
			StringBuilder full = new StringBuilder();
			for (int i = 0; i < 4; i++) {
				full.append(i == 0 ? "" : ".").append(i < parts.length && !parts[i].equals("*") ? parts[i] : "0");
				if (bits < 0 && (i >= parts.length || parts[i].equals("*"))) {
					bits = 8 * i;
				}
			}
			address = full.toString();
		}
		InetAddress parsed = address.indexOf('%') >= 0 || address.startsWith("[") ? null : parseAddress(address);
		if (parsed == null) {
			return null;
		}
		byte[] bytes = parsed.getAddress();
		if (bits < 0) {
			bits = 8 * bytes.length;
		} else if (bits > 8 * bytes.length) {
			return null;
		}
		byte[] mask = new byte[bytes.length];
		for (int i = 0; i < mask.length; i++) {
			mask[i] = (byte) (0xff00 >> Math.min(8, Math.max(0, bits - 8 * i)));
		}
		return new byte[][] {bytes, mask};
	}

	private static boolean matches(List<byte[][]> rules, byte[] address) {
		if (address == null) {
			return false;
		}
		for (byte[][] rule : rules) {
			boolean match = rule[0].length == address.length;
			for (int i = 0; match && i < address.length; i++) {
				match = ((rule[0][i] ^ address[i]) & rule[1][i]) == 0;
			}
			if (match) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An IPv4 or IPv6 literal (brackets and zone allowed) as an InetAddress, without a name lookup;
	 * null when there is none or it does not parse.
	 */
	public static InetAddress parseAddress(String address) {
		if (address == null) {
			return null;
		}
		address = address.trim();
		if (address.startsWith("[") && address.endsWith("]")) {
			address = address.substring(1, address.length() - 1);
		}
		if (address.indexOf('%') >= 0) {
			address = address.substring(0, address.indexOf('%'));
		}
		try {
			if (address.indexOf(':') >= 0) {
				// a bracketed name is parsed as an IPv6 literal and never looked up
				return InetAddress.getByName("[" + address + "]");
			}
			if (IPV4.matcher(address).matches()) {
				String[] parts = address.split("\\.");
				byte[] bytes = new byte[4];
				for (int i = 0; i < 4; i++) {
					int part = Integer.parseInt(parts[i]);
					if (part > 255) {
						return null;
					}
					bytes[i] = (byte) part;
				}
				return InetAddress.getByAddress(bytes);
			}
		} catch (UnknownHostException e) {
			// not a literal
		}
		return null;
	}
}
