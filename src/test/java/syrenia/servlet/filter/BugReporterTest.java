/*
 * Checks that BugReporter appends a bug-report snippet to HTML pages, and only for clients in the
 * internal network. A static block writes a small network database to a temp file and points the
 * ynetdb.file system property at it before any test runs. run lets the page set its content type
 * through the chain, then returns the writer output followed by any bytes written to the output
 * stream.
 */
package syrenia.servlet.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class BugReporterTest {
	static {
		try {
			Path f = Files.createTempFile("ynetdb", ".txt");
			Files.write(f, "# nets\n\ninternal 127.0.0.0/8\ninternal 2001:db8::/32\nproduction 2001:db8::/32\n".getBytes());
			System.setProperty("ynetdb.file", f.toString());
		} catch (IOException e) {
			// A static initialiser cannot throw a checked exception, so the IOException is
			// rethrown as an Error.
			throw new Error(e);
		}
	}

	/** The page's output after BugReporter; the stream throws (the page used the writer) unless stream. */
	private static String run(String client, String type, boolean stream, String... config) throws Exception {
		BugReporter filter = new BugReporter();
		filter.init(Fakes.config(config));
		HttpServletRequest request = Fakes.request("GET", "/bug/x");
		when(request.getRemoteAddr()).thenReturn(client);
		StringWriter body = new StringWriter();
		HttpServletResponse response = Fakes.response(body);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (stream) {
			when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
				public void write(int b) {
					bytes.write(b);
				}
			});
		} else {
			// Throwing IllegalStateException mimics a container after getWriter was used, so the
			// filter has to fall back to the writer.
			when(response.getOutputStream()).thenThrow(new IllegalStateException());
		}
		// The chain only stubs the content type, so the filter decides after the chain returns.
		filter.doFilter(request, response, (q, s) -> when(response.getContentType()).thenReturn(type));
		return body + bytes.toString("UTF-8");
	}

	@Test
	public void internalClientsGetTheSnippet() throws Exception {
		String out = run("127.0.0.1", "text/html", true, "product", "My product", "component", "UI",
				"tickettype", "Defect", "obsversion", "2.0");
		// Configuration maps into the link: product, component, tickettype as bugtype and
		// obsversion as version, with the space in the product name encoded as +.
		assertEquals("<div class=\"bugreporter\"><a href=\"http://tracker.internal.example/enter_bug.cgi?"
				+ "action=edit&keywords=ybugreporter&bug_file_loc=http%3A%2F%2Flocalhost%3A8080%2Fbug%2Fx"
				+ "&product=My+product&component=UI&bugtype=Defect&version=2.0\">Report a bug</a>\n"
				+ "in My product / UI (Defect, version 2.0, package syrenia_servlet_filters),\npage served by "
				+ InetAddress.getLocalHost().getHostName() + " at D</div>\n\r\n",
				out.replaceFirst("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d<", "D<"));
	}

	@Test
	public void othersGetNone() throws Exception {
		// ::1 is not in the file, JSON is not HTML, and 2001:db8::5 is listed as production as
		// well as internal; none of these gets the snippet.
		assertEquals("", run("::1", "text/html", true));
		assertEquals("", run("127.0.0.1", "application/json", true));
		assertEquals("", run("2001:db8::5", "text/html", true));
	}

	@Test
	public void emptyParametersAndWriterFallback() throws Exception {
		// An empty product is left out of the link, and application/xhtml+xml still counts as
		// HTML.
		String out = run("127.0.0.1", "application/xhtml+xml", false, "product", "");
		assertTrue(out, out.startsWith("<div class=\"bugreporter\"><a href=\"http://tracker.internal.example/"
				+ "enter_bug.cgi?action=edit&keywords=ybugreporter&bug_file_loc=http%3A%2F%2Flocalhost%3A8080%2Fbug%2Fx\">"));
		// On the writer fallback, the snippet ends with the platform line separator instead of the
		// \r\n seen on the stream.
		assertTrue(out.endsWith("</div>\n" + System.lineSeparator()));
	}
}
