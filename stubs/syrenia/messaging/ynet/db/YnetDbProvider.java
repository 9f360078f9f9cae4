// Stand-in for the outside network database library, which no registry serves: its database factory
package syrenia.messaging.ynet.db;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a {@link YnetDb} from the file named by the system property {@code ynetdb.file}: lines
 * {@code internal <CIDR>} or {@code production <CIDR>} (IPv4 or IPv6); blank lines and lines
 * starting with {@code #} are skipped. Without the property the database is empty.
 */
public class YnetDbProvider {

	private static final Pattern LINE = Pattern.compile("(internal|production)\\s+([0-9a-fA-F:.]+)/(\\d{1,3})");
	// Only these literals are handed to InetAddress, which then never asks DNS.
	private static final Pattern IPV4 = Pattern.compile("(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}");
	private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F]*:[0-9a-fA-F:.]*");

	public static YnetDb getYnetDb() {
		YnetDb db = new YnetDb();
		String file = System.getProperty("ynetdb.file");
		if (file == null) {
			return db;
		}
		try {
			for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				Matcher m = LINE.matcher(line);
				if (!m.matches() || !(IPV4.matcher(m.group(2)).matches() || IPV6.matcher(m.group(2)).matches())) {
					throw new IllegalArgumentException(file + ": bad line: " + line);
				}
				byte[] net = InetAddress.getByName(m.group(2)).getAddress();
				int bits = Integer.parseInt(m.group(3));
				if (bits > net.length * 8) {
					throw new IllegalArgumentException(file + ": bad prefix length: " + line);
				}
				db.add("production".equals(m.group(1)), net, bits);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return db;
	}
}
