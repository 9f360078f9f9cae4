package syrenia.filter.address;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Set;

import syrenia.filter.FilterPatterns;
import syrenia.filter.RequestInterface;

/**
 * Base of the filters that check the client address. Behind a listed proxy with source NAT, the
 * client address is the last entry of the X-Forwarded-For header when the SNAT check is on.
 */
public abstract class IPCheckingFilter {
	protected boolean enableRemoteSNATIPCheck = false;

	public void setEnableRemoteSNATIPCheck(boolean enableRemoteSNATIPCheck) {
		this.enableRemoteSNATIPCheck = enableRemoteSNATIPCheck;
	}

	public boolean isEnableRemoteSNATIPCheck() {
		return enableRemoteSNATIPCheck;
	}

	public InetAddress getRemoteAddress(RequestInterface request, Set<String> proxyIps) throws IOException {
		return getRemoteAddress(request, proxyIps, enableRemoteSNATIPCheck);
	}

	/**
	 * The peer address, or with snatCheck on and the peer in proxyIps, the last X-Forwarded-For
	 * entry when present; null when there is no address or it does not parse.
	 */
	public InetAddress getRemoteAddress(RequestInterface request, Set<String> proxyIps, boolean snatCheck) throws IOException {
		String address = request.getRemoteAddr();
		if (snatCheck && address != null && proxyIps != null && proxyIps.contains(address)) {
			String forwarded = request.getHeader("X-Forwarded-For");
			if (forwarded != null && forwarded.trim().length() > 0) {
				String[] entries = FilterPatterns.PAT_COMMA_WS.split(forwarded.trim());
				address = entries[entries.length - 1];
			}
		}
		if (address == null || address.length() == 0) {
			return null;
		}
		return RemoteAddressFilterLogic.parseAddress(address);
	}
}
