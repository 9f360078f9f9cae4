/*
 * Checks that SSLCrimeFilter adds random padding to secure responses, as an X-Crime-Defense header
 * and a CRIME cookie, and leaves plain responses alone. run passes one new request through a new
 * filter and verifies that the chain got that request and the response unchanged. The response and
 * chain are fields shared by the runs in one test, so header and cookie counts add up across runs.
 */
package syrenia.servlet.filter;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static syrenia.servlet.filter.Fakes.config;
import static syrenia.servlet.filter.Fakes.request;

import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class SSLCrimeFilterTest {
	private final FilterChain chain = mock(FilterChain.class);
	private final HttpServletResponse response = mock(HttpServletResponse.class);

	private void run(boolean secure, String... config) throws Exception {
		HttpServletRequest request = request("GET", "/crime/x");
		when(request.isSecure()).thenReturn(secure);
		SSLCrimeFilter filter = new SSLCrimeFilter();
		filter.init(config(config));
		filter.doFilter(request, response, chain);
		verify(chain).doFilter(request, response);
	}

	@Test
	public void secureRequestsGetFreshPadding() throws Exception {
		run(true);
		run(true);
		ArgumentCaptor<String> values = ArgumentCaptor.forClass(String.class);
		// Two secure runs give exactly two header values, captured in order.
		verify(response, times(2)).setHeader(org.mockito.ArgumentMatchers.eq("X-Crime-Defense"), values.capture());
		verify(response, times(2)).addCookie(argThat(c -> "CRIME".equals(c.getName())));
		List<String> padding = values.getAllValues();
		// The padding differs between requests and consists of 1 to 64 letters or digits.
		assertNotEquals(padding.get(0), padding.get(1));
		assertTrue(padding.get(0).matches("[A-Za-z0-9]{1,64}"));
	}

	@Test
	public void plainRequestsGetNothing() throws Exception {
		run(false);
		verify(response, never()).setHeader(anyString(), anyString());
		verify(response, never()).addCookie(any());
	}
}
