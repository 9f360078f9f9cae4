package syrenia.servlet.filter;

import static org.mockito.Mockito.*;
import static syrenia.servlet.filter.Fakes.*;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class RemoteAddrFilterTest {
	private final FilterChain chain = mock(FilterChain.class);
	private final HttpServletResponse response = mock(HttpServletResponse.class);

	private HttpServletRequest run(String method, String address, String... config) throws Exception {
		HttpServletRequest request = request(method, "/remote/x");
		when(request.getRemoteAddr()).thenReturn(address);
		RemoteAddrFilter filter = new RemoteAddrFilter();
		filter.init(config(config));
		filter.doFilter(request, response, chain);
		return request;
	}

	@Test
	public void allowsLoopbackIpv4AndForbidsIpv6() throws Exception {
		HttpServletRequest ok = run("GET", "127.0.0.1", "allow", "127.0.0.0/8");
		verify(chain).doFilter(ok, response);
		HttpServletRequest no = run("GET", "::1", "allow", "127.0.0.0/8");
		verify(chain, never()).doFilter(no, response);
		verify(response).sendError(403);
	}

	@Test
	public void excludedMethodPassesAndBadEntryFailsInit() throws Exception {
		HttpServletRequest ok = run("OPTIONS", "::1", "allow", "127.0.0.1", "excludedMethods", "OPTIONS");
		verify(chain).doFilter(ok, response);
		try {
			run("GET", "127.0.0.1", "allow", "localhost");
			org.junit.Assert.fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
