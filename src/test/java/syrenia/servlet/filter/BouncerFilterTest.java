/*
 * Drives BouncerFilter through whole requests for /b, with a signed YBY cookie or none. run
 * returns a compact trace of the outcome: "chain" when the filter chain was called, followed by
 * each send* or setStatus call on the response with its arguments. A fresh RSA key pair is made
 * once per class; its public half is written as a PEM temp file the filter loads, and yby signs
 * cookie values with the private half. The fields req, body, method and addr are shared between
 * run and the tests: a test sets method or addr before a run and reads req or body after it.
 */
package syrenia.servlet.filter;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.invocation.Invocation;

public class BouncerFilterTest {
	static KeyPair keys;
	static String pem;
	/**
	 * REDIRECT is the sign-in URL with the requested URL, percent-encoded, in the done parameter.
	 */
	static final String CHAIN = "chain", REDIRECT = "sendRedirect[http://localhost:8080/signin?done=http%3A%2F%2Flocalhost%3A8080%2Fb]";
	HttpServletRequest req;
	StringWriter body;
	String method = "GET", addr = "127.0.0.1";

	@BeforeClass
	public static void keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		keys = g.generateKeyPair();
		// The MIME encoder splits the base64 key into lines between the PEM armour lines.
		pem = file("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
	}

	static String file(String text) throws Exception {
		File f = File.createTempFile("bouncer", ".txt");
		f.deleteOnExit();
		// Returns the file's path; the file is deleted when the JVM exits.
		return Files.write(f.toPath(), text.getBytes()).toString();
	}

	/** A YBY cookie signed with the test key, issued age seconds ago. */
	static String yby(String u, String r, long age, String ip, String d, String a) throws Exception {
		// The field order is u, r, t, ip, d, a; t is the current time in seconds minus age.
		String v = "u=" + u + "&r=" + r + "&t=" + (System.currentTimeMillis() / 1000 - age) + "&ip=" + ip + "&d=" + d + "&a=" + a;
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(keys.getPrivate());
		s.update(v.getBytes());
		// The signature covers exactly the bytes of v and is appended as unpadded URL-safe base64.
		// Changing any character before &sig therefore breaks verification, which the
		// forged-cookie case relies on.
		return v + "&sig=" + Base64.getUrlEncoder().withoutPadding().encodeToString(s.sign());
	}

	static String yby(String u, String r) throws Exception {
		return yby(u, r, 0, "127.0.0.1", ".example.com", "app");
	}

	/** Runs a request for /b with the cookie (null: none): "chain" or the response's send/setStatus calls. */
	String run(String cookie, String... params) throws Exception {
		// copyOf pads the defaults with nulls up to 4 plus the extra count, and arraycopy fills
		// them. A later pair naming the same parameter wins, because the last Mockito stubbing
		// wins; this is how the missing-key case replaces the key file.
		String[] all = Arrays.copyOf(new String[] {"bouncer.url", "http://localhost:8080/signin", "bouncer.public.key.file", pem}, 4 + params.length);
		System.arraycopy(params, 0, all, 4, params.length);
		// A new filter per run keeps one run's configuration from reaching the next.
		BouncerFilter f = new BouncerFilter();
		f.init(Fakes.config(all));
		req = Fakes.request(method, "/b");
		when(req.getRemoteAddr()).thenReturn(addr);
		// Without a cookie, getCookies keeps the mock default of null.
		if (cookie != null) {
			when(req.getCookies()).thenReturn(new Cookie[] {new Cookie("YBY", cookie)});
		}
		FilterChain chain = mock(FilterChain.class);
		HttpServletResponse res = Fakes.response(body = new StringWriter());
		f.doFilter(req, res, chain);
		// The chain is reported once, however often it was called.
		String out = mockingDetails(chain).getInvocations().isEmpty() ? "" : CHAIN;
		for (Invocation i : mockingDetails(res).getInvocations()) {
			// Only sendRedirect, sendError and setStatus enter the trace; calls such as getWriter
			// are ignored.
			if (i.getMethod().getName().matches("send.*|setStatus")) {
				out += i.getMethod().getName() + Arrays.toString(i.getArguments());
			}
		}
		return out;
	}

	@Test
	public void allowedRoleForgedCookieAndExcludePattern() throws Exception {
		String[] roles = {"bouncer.allowed.roles", "admin"};
		assertEquals(REDIRECT, run(null, roles));
		// The role list guest|admin contains the allowed role admin, so the request passes and is
		// marked YBY_OK.
		assertEquals(CHAIN, run(yby("alice", "guest|admin"), roles));
		assertEquals("YBY_OK", req.getAttribute("bouncer.bypassthru"));
		assertEquals("sendError[403, User not authorized]", run(yby("bob", "guest"), roles));
		// Altering the user name after signing makes the signature fail, and the request is
		// redirected just like one without a cookie.
		assertEquals(REDIRECT, run(yby("alice", "admin").replace("alice", "alicf"), roles));
		assertEquals(CHAIN, run(null, "bouncer.exclude.pattern", "/b"));
	}

	@Test
	public void domainCheckRedirectsThroughTheCookieDomain() throws Exception {
		String[] d = {"bouncer.cookie.domain.check", "true", "bouncer.cookie.domain", ".example.com"};
		// A cookie issued for another domain is redirected. The done URL's host gets the
		// configured cookie domain appended, so localhost becomes localhost.example.com, while the
		// sign-in URL itself is unchanged.
		assertEquals(REDIRECT.replace("localhost%3A", "localhost.example.com%3A"), run(yby("a", "r", 0, "", ".other.com", ""), d));
	}

	@Test
	public void exemptions() throws Exception {
		assertEquals(CHAIN, run(null, "bouncer.enable.passthru", "true"));
		assertEquals("NULL_YBY_COOKIE", req.getAttribute("bouncer.bypassthru"));
		assertEquals(CHAIN, run(null, "bouncer.enable.exemptLocalhost", "true"));
		assertEquals("YBY_OK", req.getAttribute("bouncer.localhostExempt"));
		String[] ips = {"bouncer.exempt.ips.file", file("2001:db8::1\n")};
		// The expanded form of the listed address still matches the short form in the file, so the
		// comparison is by address, not by text.
		addr = "2001:db8:0:0:0:0:0:1";
		assertEquals(CHAIN, run(null, ips));
		assertEquals("YBY_OK", req.getAttribute("bouncer.ipExempt"));
		addr = "192.0.2.8";
		assertEquals(REDIRECT, run(null, ips));
		addr = "127.0.0.1";
		// Loopback is not exempt by the file alone; that needs the exemptLocalhost flag.
		assertEquals(REDIRECT, run(null, ips));
	}

	@Test
	public void jsonAndErrors() throws Exception {
		// In JSON mode, a missing cookie gets status 401 and a JSON body instead of a redirect.
		assertEquals("setStatus[401]", run(null, "bouncer.send.json.response", "true"));
		assertEquals("{\"state\":\"REDIRECT\",\"error\":\"missing YBY cookie\",\"bouncerUrl\":\"http://localhost:8080/signin\"}", body.toString());
		method = "HEAD";
		run(null, "bouncer.send.json.response", "true");
		// A HEAD request gets no body; each run gives body a fresh StringWriter.
		assertEquals("", body.toString());
		try {
			// The later key-file pair replaces the generated key with a path that cannot be read,
			// and the run must throw ServletException.
			run(yby("a", "r"), "bouncer.public.key.file", "/nonexistent/key.pem");
			fail();
		} catch (ServletException e) {
		}
		try {
			run(null, "bouncer.cookie.allow.only", "both");
			fail();
		} catch (ServletException e) {
		}
	}
}
