/*
 * Verifies that GlobalHttpServletResponseWrapper runs header and cookie treatments in the order
 * they were added. Wrapping a response that is already such a wrapper returns that same wrapper
 * with the new treatments appended, instead of nesting a second one. The mocked response shows
 * what finally reaches the container.
 */
package syrenia.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import syrenia.filter.CookieWrapper;
import syrenia.filter.HeaderResponseTreatment;
import syrenia.filter.yhdrs.CookieResponseTreatment;

public class GlobalHttpServletResponseWrapperTest {

	/**
	 * Each treatment appends its suffix to the value, so the order shows in the result: "v"
	 * through "-a" and then "-b" becomes "v-a-b".
	 */
	private static HeaderResponseTreatment header(final String suffix) {
		return new HeaderResponseTreatment() {
			public String getName() {
				return suffix;
			}

			public String treatHeader(String name, String value) {
				return value + suffix;
			}
		};
	}

	private static final CookieResponseTreatment SECURE = new CookieResponseTreatment() {
		public String getName() {
			return "secure";
		}

		// Sets the secure flag and returns the same object, so the cookie reaching the response
		// must carry the flag and keep its path.
		public CookieWrapper treatCookie(CookieWrapper cookie) {
			((Cookie) cookie).setSecure(true);
			return cookie;
		}
	};

	@Test
	public void treatmentsRunInOrderAndWrappingAppends() {
		HttpServletResponse response = mock(HttpServletResponse.class);
		HttpServletRequest request = mock(HttpServletRequest.class);
		// The list is a mutable ArrayList because the wrapper appends later treatments into this
		// very list, as the final size of 2 shows. A fixed-size Arrays.asList would throw on add.
		List<HeaderResponseTreatment> headers = new ArrayList<HeaderResponseTreatment>(Arrays.asList(header("-a")));
		GlobalHttpServletResponseWrapper wrapper = GlobalHttpServletResponseWrapper.wrap(request, response, headers, null);
		assertSame(wrapper, GlobalHttpServletResponseWrapper.wrap(request, wrapper, Arrays.asList(header("-b")),
				Arrays.asList(SECURE)));
		// Null treatment lists add nothing and still return the same wrapper.
		assertSame(wrapper, GlobalHttpServletResponseWrapper.wrap(request, wrapper, null, null));

		wrapper.setHeader("X", "v");
		wrapper.addHeader("Y", "w");
		Cookie cookie = new Cookie("C", "1");
		cookie.setPath("/p");
		wrapper.addCookie(cookie);

		verify(response).setHeader("X", "v-a-b");
		verify(response).addHeader("Y", "w-a-b");
		verify(response).addCookie(argThat(c -> "C".equals(c.getName()) && c.getSecure() && "/p".equals(c.getPath())));
		assertEquals(2, headers.size());
	}
}
