/*
 * Tests the YCA servlet filter end to end against certificates it signs itself: each test builds a
 * filter from key/value init parameters and runs one request through doFilter. The chain lambda
 * records the request that got through, so a null result means the filter stopped the request, and
 * the reply is then checked by its status, Yahoo-Error-Class header and body. The run helpers
 * replace res and body on every call, so later verify and body checks only see the latest request.
 */
package syrenia.servlet.filter;

import static java.lang.Boolean.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.*;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Collections;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.*;
import javax.servlet.http.*;

import org.junit.Test;

public class YCAFilterTest {
	static final String AUTH = YCAFilter.REQUEST_ATTRIBUTE_AUTHENTICATED, APP = YCAFilter.REQUEST_ATTRIBUTE_CLIENT_APP_ID;
	/**
	 * The expiry is taken once, when the class loads, at 60 seconds past that moment, so every
	 * certificate built from OK is only valid within that minute.
	 */
	static final String OK = "v=1;a=example.app;h=127.0.0.1;t=" + (System.currentTimeMillis() / 1000 + 60);
	HttpServletRequest passed;
	HttpServletResponse res;
	StringWriter body;

	static String c(String text) throws Exception {
		// The key is set before signing because Context.validateAll reads yca.key from the system
		// properties on each check.
		System.setProperty("yca.key", "k");
		Mac m = Mac.getInstance("HmacSHA256");
		m.init(new SecretKeySpec("k".getBytes(), "HmacSHA256"));
		// BigInteger(1, …) reads the MAC as unsigned, and %064x pads it to 64 lower-case hex
		// digits, the form Context compares against.
		return text + ";s=" + String.format("%064x", new BigInteger(1, m.doFinal(text.getBytes())));
	}

	static YCAFilter f(String... kv) throws Exception {
		YCAFilter f = new YCAFilter();
		f.init(Fakes.config(kv));
		return f;
	}

	HttpServletRequest run(YCAFilter f, String cert) throws Exception {
		return run(f, Fakes.request("GET", "/yca/"), cert);
	}

	HttpServletRequest run(YCAFilter f, HttpServletRequest r, String cert) throws Exception {
		// Mocks the header only when a certificate is given, so a null cert tests a request
		// without that header.
		if (cert != null) when(r.getHeaders("Yahoo-App-Auth")).thenReturn(Collections.enumeration(Collections.singleton(cert)));
		passed = null;
		f.doFilter(r, res = Fakes.response(body = new StringWriter()), (q, s) -> passed = (HttpServletRequest) q);
		return passed;
	}

	void err(YCAFilter f, String cert, int status, String error) throws Exception {
		assertNull(run(f, cert));
		verify(res).setStatus(status);
		verify(res).setHeader("Yahoo-Error-Class", error);
	}

	@Test
	public void validCertPasses() throws Exception {
		HttpServletRequest r = run(f("yca.appid.allow", "example.app"), c(OK + ";u=joe"));
		assertEquals(TRUE, r.getAttribute(AUTH));
		assertEquals("example.app", r.getAttribute(APP));
		assertEquals("joe", r.getAttribute(YCAFilter.REQUEST_ATTRIBUTE_CLIENT_USER_ID));
	}

	@Test
	public void errorsHaveTheirCodeAndStatus() throws Exception {
		YCAFilter f = f("yca.appid.allow", "example.app", "yca.userids.deny", "eve");
		// Turning t into a negative number keeps it parseable and the signature valid, so only the
		// expiry check fails.
		err(f, c(OK.replace("t=", "t=-")), 401, "86 Certificate expired");
		err(f, OK + ";s=00", 401, "82 Invalid signature");
		err(f, c(OK.replace("127.0.0.1", "192.0.2.1")), 401, "83 Address mismatch");
		err(f, c(OK.replace("v=1", "v=2")), 401, "84 Unsupported version");
		// Renaming h leaves a required part missing, which the test expects to be reported with
		// the same code 85 as an unparseable expiry.
		err(f, c(OK.replace("h=", "x=")), 401, "85 Malformed certificate");
		err(f, c(OK.replace("t=", "t=x")), 401, "85 Malformed certificate");
		err(f, c(OK + ";u=eve"), 403, "87 Not authorized");
		err(f, c(OK.replace("example", "other")), 403, "87 Not authorized");
		assertTrue(body.toString().endsWith("<Message>User Is Not Authorized</Message>"));
		err(f, null, 401, "80 Authentication failed");
		// Text with no key=value part cannot even be parsed into a certificate; the expected reply
		// is sendError(500).
		run(f, "junk");
		verify(res).sendError(500);
		f.destroy();
		// Once destroy has run, even a valid certificate is expected to end in sendError(500).
		run(f, c(OK));
		verify(res).sendError(500);
	}

	@Test
	public void outputFormats() throws Exception {
		// A missing certificate with SOAP output is expected to get status 200 with a SOAP fault
		// in the body.
		run(f("yca.default.output.format", " soap "), null);
		verify(res).setStatus(200);
		assertTrue(body.toString().contains("<faultstring>Service Requires Authentication</faultstring>"));
		YCAFilter f = f("yca.default.output.format", "REST/JSON");
		err(f, null, 401, "80 Authentication failed");
		assertEquals("{\"error\":{\"code\":80,\"message\":\"Authentication failed\"}}", body.toString());
		err(f, c(OK), 403, "87 Not authorized");
		assertEquals("{\"error\":{\"code\":87,\"message\":\"Not authorized\"}}", body.toString());
		try {
			f("yca.default.output.format", "HTML");
			fail();
		} catch (ServletException e) {
		}
	}

	HttpServletRequest soap(YCAFilter f, String xml, String cert) throws Exception {
		HttpServletRequest r = Fakes.request("POST", "/yca/");
		when(r.getContentType()).thenReturn("text/xml");
		InputStream in = new ByteArrayInputStream(xml.getBytes());
		when(r.getInputStream()).thenReturn(new ServletInputStream() {
			public int read() throws IOException {
				return in.read();
			}
		});
		return run(f, r, cert);
	}

	@Test
	public void soapHeaderCert() throws Exception {
		YCAFilter f = f("yca.appid.allow", "example.app", "yca.soap.processing", "true");
		String xml = "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\"><e:Header><Yahoo-App-Auth>" + c(OK)
				+ "</Yahoo-App-Auth></e:Header><e:Body>x</e:Body></e:Envelope>";
		// The downstream request must still be able to read the whole envelope after the filter
		// has read the SOAP header.
		assertEquals(xml, soap(f, xml, null).getReader().readLine());
		assertEquals(TRUE, passed.getAttribute(AUTH));
		soap(f, xml, c(OK + ";u=joe"));
		verify(res).setHeader("Yahoo-Error-Class", "81 Header and SOAP certificates differ");
		assertEquals("<a/>", soap(f("yca.soap.processing", "true", "yca.optional", "true"), "<a/>", null).getReader().readLine());
	}

	@Test
	public void proxyOptionalAndLocalhost() throws Exception {
		// proxy.app is in the proxy set, so Context swaps in the originator example.app, which is
		// allowed.
		run(f("yca.appid.allow", "example.app", "yca.proxy.appid", "proxy.app"), c(OK.replace("example", "proxy") + ";o=example.app"));
		assertEquals("example.app", passed.getAttribute(APP));
		assertEquals(FALSE, run(f("yca.optional", "true"), null).getAttribute(AUTH));
		// With whitelistLocalhost a bad signature still lets the request through, but it is marked
		// as not authenticated.
		assertEquals(FALSE, run(f("yca.whitelistLocalhost", "true"), OK + ";s=00").getAttribute(AUTH));
	}

	@Test
	public void trustedIpAndAuthzFilesFromTheDirectory() throws Exception {
		File d = Files.createTempDirectory("yca").toFile(), apps = new File(d, "apps");
		Files.write(apps.toPath(), "# ids\nexample.app\n".getBytes());
		Files.write(new File(d, "ips").toPath(), "127.0.0.1".getBytes());
		YCAFilter f = new YCAFilter() {
			protected File getAuthzFilesDirectory() {
				return d;
			}
		};
		f.init(Fakes.config("yca.authz.list", "apps", "yca.trustedips.authz.list", "ips", "yca.trustedAppId", "example.app",
				"yca.authz.list.check.interval", "0"));
		assertEquals(TRUE, run(f, c(OK)).getAttribute(AUTH));
		assertEquals(TRUE, run(f, null).getAttribute(YCAFilter.REQUEST_ATTRIBUTE_TRUSTED_IP));
		assertEquals("example.app", passed.getAttribute(APP));
		// After the rewrite the trusted app id is no longer listed, so an uncertified request from
		// the trusted address is expected to fail with 80.
		Files.write(apps.toPath(), "other.app".getBytes());
		err(f, null, 401, "80 Authentication failed");
	}
}
