/*
 * Checks how IPCheckingFilter picks the client address from the peer address and the
 * X-Forwarded-For header. One test gives the SNAT check flag directly; the other lets
 * IPCheckingFilterHelper set it from init parameters. The address helper mocks a request, calls
 * the matching overload and returns the address as text, or null when none is found.
 */
package syrenia.filter.address;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;

import syrenia.filter.RequestInterface;
import syrenia.servlet.filter.Fakes;
import syrenia.servlet.filter.IPCheckingFilterHelper;

public class IPCheckingFilterTest {
	/**
	 * An empty anonymous subclass gives a usable instance. Helper init calls change its flag for
	 * every later lookup in the same test.
	 */
	private final IPCheckingFilter filter = new IPCheckingFilter() {
	};
	private final Set<String> proxies = Collections.singleton("192.0.2.10");

	private String address(String peer, String forwarded, Boolean snat) throws Exception {
		RequestInterface request = mock(RequestInterface.class);
		when(request.getRemoteAddr()).thenReturn(peer);
		when(request.getHeader("X-Forwarded-For")).thenReturn(forwarded);
		// A null snat selects the two-argument overload, which relies on the flag the filter
		// currently holds.
		InetAddress a = snat == null ? filter.getRemoteAddress(request, proxies) : filter.getRemoteAddress(request, proxies, snat);
		return a == null ? null : a.getHostAddress();
	}

	@Test
	public void snatCheckTakesLastForwardedEntryOnlyFromListedProxy() throws Exception {
		String xff = "198.51.100.1, 203.0.113.5";
		assertEquals("192.0.2.10", address("192.0.2.10", xff, false));
		assertEquals("203.0.113.5", address("192.0.2.10", xff, true));
		assertEquals("192.0.2.11", address("192.0.2.11", xff, true));
		assertNull(address("192.0.2.10", "localhost", true));
	}

	@Test
	public void helperInitParameterTurnsTheCheckOn() throws Exception {
		IPCheckingFilterHelper.init(filter, Fakes.config(), "ip");
		assertEquals("192.0.2.10", address("192.0.2.10", "203.0.113.5", null));
		IPCheckingFilterHelper.init(filter, Fakes.config("ip.enable.remote.snatip.check", "true"), "ip");
		assertEquals("203.0.113.5", address("192.0.2.10", "203.0.113.5", null));
		// the surefire configuration sets the environment variable for BouncerFilter's prefix
		IPCheckingFilterHelper.init(filter, Fakes.config("bouncer.enable.remote.snatip.check", "false"), "bouncer");
		// The result is true even though the init parameter says false.
		assertTrue(filter.isEnableRemoteSNATIPCheck());
	}
}
