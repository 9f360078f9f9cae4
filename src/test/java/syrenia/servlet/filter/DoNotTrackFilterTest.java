/*
 * Tests that DoNotTrackFilter mirrors the DNT request header into an AO cookie. The cookie is set
 * on the response and added to the request passed down the chain, but only when the header and the
 * existing cookie disagree. A request attribute records whether the filter ran. The chain and
 * response mocks are fields, so verifications in a test count calls from every run in it.
 */
package syrenia.servlet.filter;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static syrenia.servlet.filter.Fakes.config;
import static syrenia.servlet.filter.Fakes.request;

import javax.servlet.FilterChain;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class DoNotTrackFilterTest {
	private final FilterChain chain = mock(FilterChain.class);
	private final HttpServletResponse response = mock(HttpServletResponse.class);

	private HttpServletRequest run(String dnt, String ao, String... config) throws Exception {
		HttpServletRequest request = request("GET", "/dnt/x");
		when(request.getHeader("DNT")).thenReturn(dnt);
		if (ao != null) {
			when(request.getCookies()).thenReturn(new Cookie[] { new Cookie("AO", ao) });
			// The header is stubbed in lower case; the wrapped request is later read as Cookie and
			// as COOKIE, so it answers regardless of case.
			when(request.getHeader("cookie")).thenReturn("AO=" + ao);
		}
		DoNotTrackFilter filter = new DoNotTrackFilter();
		filter.init(config(config));
		filter.doFilter(request, response, chain);
		return request;
	}

	@Test
	public void dntOneSetsTheAoCookieOnResponseAndRequest() throws Exception {
		HttpServletRequest request = run("1", null, "dnt.domain", ".example.test");
		// The cookie has path /, the configured domain and a max age of 31536000 seconds, which is
		// 365 days.
		verify(response).addCookie(argThat(c -> "AO".equals(c.getName()) && "1".equals(c.getValue())
				&& "/".equals(c.getPath()) && ".example.test".equals(c.getDomain()) && c.getMaxAge() == 31536000));
		ArgumentCaptor<HttpServletRequest> passed = ArgumentCaptor.forClass(HttpServletRequest.class);
		verify(chain).doFilter(passed.capture(), any());
		assertEquals("AO", passed.getValue().getCookies()[0].getName());
		// No Cookie header came in, so the expected value is the separator followed by the new
		// pair.
		assertEquals("; AO=1", passed.getValue().getHeader("Cookie"));
		assertEquals(Boolean.TRUE, request.getAttribute(DoNotTrackFilter.RESPONSE_ATTRIBUTE_DNT_RUN));
	}

	@Test
	public void cookieChangesOnlyWhenDntDiffers() throws Exception {
		// DNT 1 with AO=1 already set, and neither header nor cookie, both agree, so neither run
		// adds a cookie.
		run("1", "1");
		run(null, null);
		verify(response, never()).addCookie(any());
	}

	@Test
	public void disabledFilterMarksTheRequestAsNotRun() throws Exception {
		// Setting the long disable parameter to true skips the filter and records FALSE rather
		// than leaving the attribute unset.
		HttpServletRequest request = run("1", null,
				"dnt.donot.disable.this.without.a.good.reason.and.privacy.team.and.paranoid.approval.disabled", "true");
		verify(response, never()).addCookie(any());
		assertEquals(Boolean.FALSE, request.getAttribute(DoNotTrackFilter.RESPONSE_ATTRIBUTE_DNT_RUN));
	}

	@Test
	public void semiTreatedCookieHeaderIsUsed() throws Exception {
		HttpServletRequest request = request("GET", "/dnt/x");
		when(request.getHeader("DNT")).thenReturn("1");
		// The semi-treated header in this attribute is used as the base instead of the Cookie
		// header, giving B=2; AO=1.
		request.setAttribute("syrenia_yiv_servlet.semi_treated_cookie_header", "B=2");
		DoNotTrackFilter filter = new DoNotTrackFilter();
		filter.init(config());
		filter.doFilter(request, response, chain);
		ArgumentCaptor<HttpServletRequest> passed = ArgumentCaptor.forClass(HttpServletRequest.class);
		verify(chain).doFilter(passed.capture(), any());
		assertEquals("B=2; AO=1", passed.getValue().getHeader("COOKIE"));
	}
}
