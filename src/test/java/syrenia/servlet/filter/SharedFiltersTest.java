/*
 * Covers several small filters driven by init parameters: CacheControlFilter, MimetypeFilter,
 * SecureRedirectFilter, and the includedMethods and excludedMethods lists they accept. The
 * response and chain mocks are fields, so verifications count calls from every run in a test. A
 * verify without times expects exactly one call in total.
 */
package syrenia.servlet.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;
import static syrenia.servlet.filter.Fakes.config;
import static syrenia.servlet.filter.Fakes.request;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class SharedFiltersTest {
	private final FilterChain chain = mock(FilterChain.class);
	private final HttpServletResponse response = mock(HttpServletResponse.class);

	private void run(Filter filter, FilterConfig config, HttpServletRequest request) throws Exception {
		filter.init(config);
		filter.doFilter(request, response, chain);
	}

	@Test
	public void cacheControlSetsTheHeaderOnlyWithAValue() throws Exception {
		run(new CacheControlFilter(), config("cachecontrol.value", "public", "cachecontrol.maxAge", "60",
				"cachecontrol.s-maxAge", "300"), request("GET", "/cache/x"));
		verify(response).setHeader("Cache-Control", "public, max-age=60, s-maxage=300");
		run(new CacheControlFilter(), config("cachecontrol.maxAge", "60"), request("GET", "/cache/x"));
		// Still exactly one setHeader call after both runs, so without cachecontrol.value no
		// header is set.
		verify(response).setHeader(anyString(), any());
	}

	@Test
	public void environmentParameterWins() throws Exception {
		// The system property selects the environment prod, which is listed in environments, so
		// prod.cachecontrol.value replaces the plain value. finally clears the property so other
		// tests are not affected.
		System.setProperty("syrenia.environment", "prod");
		try {
			run(new CacheControlFilter(), config("environments", "qa, prod", "cachecontrol.value", "public",
					"prod.cachecontrol.value", "private"), request("GET", "/cache/x"));
		} finally {
			System.clearProperty("syrenia.environment");
		}
		verify(response).setHeader("Cache-Control", "private");
	}

	@Test
	public void mimetypeMarksPdfsAsAttachments() throws Exception {
		HttpServletRequest pdf = request("GET", "/pdf/report.pdf");
		run(new MimetypeFilter(), config(), pdf);
		// A .pdf path is marked as an attachment, is still passed down the chain, and the request
		// is marked as treated.
		verify(response).setHeader("Content-Disposition", "Attachment");
		verify(chain).doFilter(any(), any());
		assertEquals(Boolean.TRUE, pdf.getAttribute(MimetypeFilter.RESPONSE_ATTRIBUTE_MIMETYPES_RUN));
		run(new MimetypeFilter(), config(), request("GET", "/pdf/report.txt"));
		// The .txt request adds no header; the total stays at one.
		verify(response).setHeader(anyString(), any());
	}

	@Test
	public void secureRedirectRefusesOrRedirectsPlainRequests() throws Exception {
		// A plain request without redirectAddress is refused with 403 and the message HTTPS
		// required.
		run(new SecureRedirectFilter(), config(), request("GET", "/secure/x"));
		verify(response).sendError(403, "HTTPS required");
		// This response is a bare mock whose encodeRedirectURL would return null, so the stub
		// makes it return the URL.
		when(response.encodeRedirectURL("https://localhost/")).thenReturn("https://localhost/");
		run(new SecureRedirectFilter(), config("redirectAddress", "https://localhost/"), request("GET", "/secure/x"));
		verify(response).sendRedirect("https://localhost/");
		verify(chain, never()).doFilter(any(), any());

		HttpServletRequest secure = request("GET", "/secure/x");
		when(secure.isSecure()).thenReturn(true);
		run(new SecureRedirectFilter(), config(), secure);
		verify(chain).doFilter(secure, response);
		try {
			// A blank redirectAddress fails init with ServletException.
			new SecureRedirectFilter().init(config("redirectAddress", " "));
			fail();
		} catch (ServletException expected) {
		}
	}

	@Test
	public void methodLimiterRejectsBothListsAndSkipsMethodsOffTheList() throws Exception {
		try {
			// Giving both method lists is rejected at init.
			new MimetypeFilter().init(config("includedMethods", "GET", "excludedMethods", "POST"));
			fail();
		} catch (ServletException expected) {
		}
		HttpServletRequest post = request("POST", "/secure/x");
		// POST is excluded and GET is not in the included list, so both requests skip the filter
		// and go straight down the chain.
		run(new SecureRedirectFilter(), config("excludedMethods", "HEAD, POST"), post);
		HttpServletRequest get = request("GET", "/secure/x");
		run(new SecureRedirectFilter(), config("includedMethods", "POST"), get);
		verify(chain).doFilter(post, response);
		verify(chain).doFilter(get, response);
		// Neither skipped request touched the response: no 403 and no redirect.
		verifyNoInteractions(response);
	}
}
