/*
 * Checks RemoteAddrFilter's allow and deny lists against client addresses. passes runs one request
 * through a freshly initialised filter and reports whether the chain was called. It also verifies
 * that a refused request got exactly one sendError(403) and a passing one got none.
 */
package syrenia.servlet.filter;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static syrenia.servlet.filter.Fakes.*;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class RemoteAddrFilterTest {

	/** Whether the request goes down the chain; one that does not must get a 403. */
	private boolean passes(String method, String address, String... config) throws Exception {
		HttpServletRequest request = request(method, "/remote/x");
		when(request.getRemoteAddr()).thenReturn(address);
		FilterChain chain = mock(FilterChain.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		RemoteAddrFilter filter = new RemoteAddrFilter();
		filter.init(config(config));
		filter.doFilter(request, response, chain);
		boolean passed = !mockingDetails(chain).getInvocations().isEmpty();
		// times(0) when passed, so a passing request must not also be refused.
		verify(response, times(passed ? 0 : 1)).sendError(403);
		return passed;
	}

	@Test
	public void allowsLoopbackIpv4AndForbidsIpv6() throws Exception {
		assertTrue(passes("GET", "127.0.0.1", "allow", "127.0.0.0/8"));
		// ::1 lies outside the IPv4 block, so it is forbidden.
		assertFalse(passes("GET", "::1", "allow", "127.0.0.0/8"));
	}

	@Test
	public void denyListAloneAndOverAllowList() throws Exception {
		// A deny list on its own lets every other address through.
		assertTrue(passes("GET", "198.51.100.1", "deny", "192.0.2.1"));
		assertFalse(passes("GET", "192.0.2.1", "deny", "192.0.2.1"));
		// The deny entry wins over the allow block that contains it.
		assertFalse(passes("GET", "192.0.2.1", "allow", "192.0.2.0/24", "deny", "192.0.2.1"));
	}

	@Test
	public void cidrBlocksWildcardsAndBracketedIpv6() throws Exception {
		String allow = "192.0.2.0/25, ::1/128 198.51.*";
		assertTrue(passes("GET", "192.0.2.127", "allow", allow));
		assertFalse(passes("GET", "192.0.2.128", "allow", allow));
		assertTrue(passes("GET", "[0:0:0:0:0:0:0:1]", "allow", allow));
		assertTrue(passes("GET", "198.51.100.7", "allow", allow));
		assertFalse(passes("GET", "198.52.0.1", "allow", allow));
	}

	@Test
	public void excludedMethodPassesAndBadEntryFailsInit() throws Exception {
		// An excluded method passes even from ::1, which the allow list would refuse.
		assertTrue(passes("OPTIONS", "::1", "allow", "127.0.0.1", "excludedMethods", "OPTIONS"));
		try {
			// A host name is not a valid entry; init throws IllegalArgumentException.
			passes("GET", "127.0.0.1", "allow", "localhost");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
