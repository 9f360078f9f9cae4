/*
 * Exercises CrumbFilter and CookieCrumbFilter. A GET issues a crumb into a request attribute, and
 * a later POST passes only when it carries that crumb with the same cookies. req builds a mocked
 * request whose Cookie header, cookie array and parameters all come from its arguments. run
 * reports 200 when the chain ran, the code given to sendError(int) when the filter refused, and 0
 * when neither happened.
 */
package syrenia.servlet.filter;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.StringWriter;
import java.util.*;

import javax.servlet.Filter;
import javax.servlet.http.*;

import org.junit.Test;

public class CrumbFilterTest {
	static final String CRUMB_ATTRIBUTE = CrumbFilter.DEFAULT_CRUMB_REQUEST_ATTRIBUTE;

	static HttpServletRequest req(String method, String cookie, String... params) {
		HttpServletRequest r = Fakes.request(method, "/crumb/");
		when(r.getHeader("Cookie")).thenReturn(cookie);
		if (cookie != null) {
			when(r.getCookies()).thenReturn(Arrays.stream(cookie.split("; "))
					.map(c -> new Cookie(c.split("=")[0], c.split("=")[1])).toArray(Cookie[]::new));
		}
		Map<String, String> p = new LinkedHashMap<>();
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		when(r.getParameterNames()).thenReturn(Collections.enumeration(p.keySet()));
		// A parameter that was not given answers null.
		when(r.getParameter(anyString())).thenAnswer(i -> p.get(i.getArgument(0)));
		return r;
	}

	/** 200 when the chain was called, else the error sent. */
	static int run(Filter f, HttpServletRequest r) throws Exception {
		int[] code = {0};
		HttpServletResponse res = Fakes.response(new StringWriter());
		// Only the one-argument sendError is recorded; sendError with a message would leave 0.
		doAnswer(i -> code[0] = i.getArgument(0)).when(res).sendError(anyInt());
		f.doFilter(r, res, (q, s) -> code[0] = 200);
		return code[0];
	}

	static Filter filter(Filter f, String... config) throws Exception {
		f.init(Fakes.config(config));
		return f;
	}

	@Test
	public void crumb() throws Exception {
		Filter f = filter(new CrumbFilter(), "multipart-passthrough-enable", "true");
		HttpServletRequest get = req("GET", "B=1; T=abc");
		assertEquals(200, run(f, get));
		String crumb = (String) get.getAttribute(CRUMB_ATTRIBUTE);
		assertEquals(200, run(f, req("POST", "B=1; T=abc", ".crumb", crumb)));
		// Dropping the B cookie and altering the crumb is refused with 403.
		assertEquals(403, run(f, req("POST", "T=abc", ".crumb", crumb + "x")));
		HttpServletRequest multi = req("POST", "T=abc");
		when(multi.getContentType()).thenReturn("multipart/form-data; boundary=x");
		// A multipart POST without a crumb passes because multipart passthrough is enabled.
		assertEquals(200, run(f, multi));
	}

	@Test
	public void cookieCrumb() throws Exception {
		Filter f = filter(new CookieCrumbFilter(), "secretKey", "k");
		HttpServletRequest get = req("GET", "YBY=u");
		assertEquals(200, run(f, get));
		String crumb = (String) get.getAttribute(CRUMB_ATTRIBUTE);
		assertEquals(200, run(f, req("POST", "YBY=u", ".crumb", crumb)));
		// The crumb is tied to the YBY value: a crumb issued for u is refused when the cookie is
		// v.
		assertEquals(403, run(f, req("POST", "YBY=v", ".crumb", crumb)));
		// A crumb issued without a key fails against a filter configured with secretKey k. One
		// issued with k passes, and a filter without a key accepts the keyless crumb.
		assertEquals(403, run(f, req("POST", "YBY=u", ".crumb", CookieCrumbFilter.issueCrumb("u"))));
		assertEquals(200, run(f, req("POST", "YBY=u", ".crumb", CookieCrumbFilter.issueCrumb("u", "k"))));
		assertEquals(200, run(filter(new CookieCrumbFilter()), req("POST", "YBY=u", ".crumb", CookieCrumbFilter.issueCrumb("u"))));
	}

	@Test
	public void failedIssuePassesButValidationErrorRefusesAtOnce() throws Exception {
		Filter f = filter(new CrumbFilter(), "multipart-passthrough-enable", "true");
		// A GET without any cookies still reaches the chain, so failing to issue a crumb does not
		// block the request.
		assertEquals(200, run(f, req("GET", null)));
		// no T cookie: the check fails with an error, and the multipart passthrough is not reached
		HttpServletRequest multi = req("POST", "B=1", ".crumb", "x");
		when(multi.getContentType()).thenReturn("multipart/form-data; boundary=x");
		assertEquals(403, run(f, multi));
	}

	@Test
	public void fieldAndName() throws Exception {
		// field is a regular expression over parameter names, replacing .crumb, and name is the
		// crumb's name.
		Filter f = filter(new CrumbFilter(), "field", "c\\d", "name", "n");
		HttpServletRequest get = req("GET", "T=abc");
		run(f, get);
		String crumb = (String) get.getAttribute(CRUMB_ATTRIBUTE);
		// A matching field holding the crumb passes even when another matching field, c1, holds a
		// wrong value.
		assertEquals(200, run(f, req("POST", "T=abc", "c1", "bad", "c2", crumb)));
		// Once field is set, .crumb is not read, and xc2 does not match c\d, so the regex must
		// match the whole name.
		assertEquals(403, run(f, req("POST", "T=abc", ".crumb", crumb, "xc2", crumb)));
		// A crumb issued under the name n fails under the default name.
		assertEquals(403, run(filter(new CrumbFilter(), "field", "c\\d"), req("POST", "T=abc", "c1", crumb)));
	}

	@Test
	public void nestedKeepsOuterCrumb() throws Exception {
		HttpServletRequest get = req("GET", "T=abc");
		// A crumb attribute already set by an outer filter must survive the inner filter's run.
		get.setAttribute(CRUMB_ATTRIBUTE, "outer");
		assertEquals(200, run(filter(new CrumbFilter(), "name", "n"), get));
		assertEquals("outer", get.getAttribute(CRUMB_ATTRIBUTE));
	}
}
