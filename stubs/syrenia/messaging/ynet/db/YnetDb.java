// Stand-in for the outside network database library, which no registry serves: its address database
package syrenia.messaging.ynet.db;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** Internal and production networks (CIDR blocks), asked whether an address lies in them. */
public class YnetDb {

	/** A network: its address bytes and prefix length. */
	private static final class Net {
		final byte[] address;
		final int bits;

		Net(byte[] address, int bits) {
			this.address = address;
			this.bits = bits;
		}

		boolean contains(byte[] a) {
			if (a.length != address.length) {
				return false;
			}
			for (int i = 0; i < bits; i++) {
				if (((address[i / 8] ^ a[i / 8]) & (0x80 >> (i % 8))) != 0) {
					return false;
				}
			}
			return true;
		}
	}

	private final List<Net> internal = new ArrayList<>(), production = new ArrayList<>();

	/** Adds the network {@code address/bits} to the production or the internal networks. */
	void add(boolean isProduction, byte[] address, int bits) {
		(isProduction ? production : internal).add(new Net(address, bits));
	}

	/** 1 when the address is in an internal network, 0 else. */
	public int isYahooInternalAddress(InetAddress address) {
		return in(internal, address);
	}

	/** 1 when the address is in a production network, 0 else. */
	public int isYahooProductionAddress(InetAddress address) {
		return in(production, address);
	}

	/** 1 when the address is in an internal or a production network, 0 else. */
	public int isAnyYahooAddress(InetAddress address) {
		return isYahooInternalAddress(address) | isYahooProductionAddress(address);
	}

	private static int in(List<Net> nets, InetAddress address) {
		for (Net net : nets) {
			if (net.contains(address.getAddress())) {
				return 1;
			}
		}
		return 0;
	}
}
