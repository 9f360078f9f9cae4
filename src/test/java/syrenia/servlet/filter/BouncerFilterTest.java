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
	static final String GO = "chain", TO = "sendRedirect[http://localhost:8080/signin?done=http%3A%2F%2Flocalhost%3A8080%2Fb]";
	HttpServletRequest req;
	StringWriter body;
	String method = "GET", addr = "127.0.0.1";

	@BeforeClass
	public static void keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		keys = g.generateKeyPair();
		pem = file("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
	}

	static String file(String text) throws Exception {
		File f = File.createTempFile("bouncer", ".txt");
		f.deleteOnExit();
		return Files.write(f.toPath(), text.getBytes()).toString();
	}

	/** A YBY cookie signed with the test key, issued age seconds ago. */
	static String yby(String u, String r, long age, String ip, String d, String a) throws Exception {
		String v = "u=" + u + "&r=" + r + "&t=" + (System.currentTimeMillis() / 1000 - age) + "&ip=" + ip + "&d=" + d + "&a=" + a;
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(keys.getPrivate());
		s.update(v.getBytes());
		return v + "&sig=" + Base64.getUrlEncoder().withoutPadding().encodeToString(s.sign());
	}

	static String yby(String u, String r) throws Exception {
		return yby(u, r, 0, "127.0.0.1", ".example.com", "app");
	}

	/** Runs a request for /b with the cookie (null: none): "chain" or the response's send/setStatus calls. */
	String run(String cookie, String... params) throws Exception {
		String[] all = Arrays.copyOf(new String[] {"bouncer.url", "http://localhost:8080/signin", "bouncer.public.key.file", pem}, 4 + params.length);
		System.arraycopy(params, 0, all, 4, params.length);
		BouncerFilter f = new BouncerFilter();
		f.init(Fakes.config(all));
		req = Fakes.request(method, "/b");
		when(req.getRemoteAddr()).thenReturn(addr);
		if (cookie != null) {
			when(req.getCookies()).thenReturn(new Cookie[] {new Cookie("YBY", cookie)});
		}
		FilterChain chain = mock(FilterChain.class);
		HttpServletResponse res = Fakes.response(body = new StringWriter());
		f.doFilter(req, res, chain);
		String out = mockingDetails(chain).getInvocations().isEmpty() ? "" : GO;
		for (Invocation i : mockingDetails(res).getInvocations()) {
			if (i.getMethod().getName().matches("send.*|setStatus")) {
				out += i.getMethod().getName() + Arrays.toString(i.getArguments());
			}
		}
		return out;
	}

	@Test
	public void job() throws Exception {
		String[] roles = {"bouncer.allowed.roles", "admin"};
		assertEquals(TO, run(null, roles));
		assertEquals(GO, run(yby("alice", "guest|admin"), roles));
		assertEquals("YBY_OK", req.getAttribute("bouncer.bypassthru"));
		assertEquals("sendError[403, User not authorized]", run(yby("bob", "guest"), roles));
		assertEquals(TO, run(yby("alice", "admin").replace("alice", "alicf"), roles));
		assertEquals(GO, run(null, "bouncer.exclude.pattern", "/b"));
	}

	@Test
	public void redirects() throws Exception {
		String[] t = {"bouncer.cookie.timeout", "60"};
		assertEquals(TO, run(yby("a", "r", 100, "127.0.0.1", "", ""), t));
		assertEquals(GO, run(yby("a", "r", 10, "127.0.0.1", "", ""), t));
		String[] ip = {"bouncer.remote.ip.check", "true"};
		assertEquals(TO, run(yby("a", "r", 0, "192.0.2.1", "", ""), ip));
		assertEquals(GO, run(yby("a", "r"), ip));
		String[] d = {"bouncer.cookie.domain.check", "true", "bouncer.cookie.domain", ".example.com"};
		assertEquals(TO.replace("localhost%3A", "localhost.example.com%3A"), run(yby("a", "r", 0, "", ".other.com", ""), d));
		assertEquals(GO, run(yby("a", "r"), d));
		assertEquals(TO, run(yby("a", "r"), "bouncer.appId", "other"));
		assertEquals(GO, run(yby("a", "r"), "bouncer.appId", "app"));
	}

	@Test
	public void rolesAndScriptUsers() throws Exception {
		String[] p = {"bouncer.allowed.roles", "admin", "bouncer.script.users", "bot", "bouncer.script.users.file", file("# bots\nbot2\n")};
		assertEquals(GO, run(yby("bot", "none"), p));
		assertEquals(GO, run(yby("bot2", "none"), p));
		assertEquals("sendError[403, no]", run(yby("bot", "admin"), "bouncer.script.users", "bot", "bouncer.cookie.allow.only", "user", "bouncer.user.not.authorized.message", "no"));
		assertEquals(GO, run(yby("bot", "x"), "bouncer.script.users", "bot", "bouncer.cookie.allow.only", "script"));
		assertTrue(run(yby("eve", "x"), "bouncer.cookie.allow.only", "script").startsWith("sendError[403"));
		try {
			run(null, "bouncer.cookie.allow.only", "both");
			fail();
		} catch (ServletException e) {
		}
	}

	@Test
	public void exemptions() throws Exception {
		assertEquals(GO, run(null, "bouncer.enable.passthru", "true"));
		assertEquals("NULL_YBY_COOKIE", req.getAttribute("bouncer.bypassthru"));
		assertEquals(GO, run(null, "bouncer.enable.exemptLocalhost", "true"));
		assertEquals("YBY_OK", req.getAttribute("bouncer.localhostExempt"));
		String[] ips = {"bouncer.enable.exemptLocalhost", "true", "bouncer.exempt.ips.file", file("192.0.2.7\n")};
		addr = "192.0.2.7";
		assertEquals(GO, run(null, ips));
		assertEquals("YBY_OK", req.getAttribute("bouncer.ipExempt"));
		addr = "192.0.2.8";
		assertEquals(TO, run(null, ips));
	}

	@Test
	public void jsonAndErrors() throws Exception {
		assertEquals("setStatus[401]", run(null, "bouncer.send.json.response", "true"));
		assertEquals("{\"state\":\"REDIRECT\",\"error\":\"missing YBY cookie\",\"bouncerUrl\":\"http://localhost:8080/signin\"}", body.toString());
		method = "HEAD";
		run(null, "bouncer.send.json.response", "true");
		assertEquals("", body.toString());
		try {
			run(yby("a", "r"), "bouncer.public.key.file", "/nonexistent/key.pem");
			fail();
		} catch (ServletException e) {
		}
	}
}
