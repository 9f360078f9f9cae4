package syrenia.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands a request on to whatever follows a filter.
 */
public interface FilterChainInvoker {
	void invoke(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

	/**
	 * Hands the request on to the servlet filter chain.
	 */
	static class ServletFilterChainInvoker implements FilterChainInvoker {
		private final FilterChain chain;

		public ServletFilterChainInvoker(FilterChain chain) {
			this.chain = chain;
		}

		public void invoke(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			chain.doFilter(request, response);
		}
	}
}
