package syrenia.servlet.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import syrenia.filter.address.RemoteAddressFilterLogic;
import syrenia.servlet.EnvCheckingFilterConfig;

/**
 * A {@link Filter} to allow or deny requests from the specified address.
 *
 * <p>If given an {@code allow} parameter, only the listed addresses, CIDR
 * blocks and wildcards defined by the {@code allow} parameter will be allowed.
 * All other addresses will receive an HTTP 403 response.
 *
 * <p>If given a {@code deny} parameter, all addresses will be allowed except
 * for the those listed, CIDR blocks or wildcards defined by the {@code deny}
 * parameter. Requests from those addresses which match a {@code deny}
 * specification will receive an HTTP 403 response.
 *
 * <p>Configuration options:
 * <dl>
 * <dt>{@code deny}</dt>
 *     <dd>All addresses will be allowed except those specified here.</dd>
 * <dt>{@code allow}</dt>
 *     <dd>Only those addresses specified here will be allowed.</dd>
 * <dt>{@code environments}</dt>
 *     <dd>(Optional) See {@link EnvCheckingFilterConfig}.</dd>
 * </dl>
 */
public class RemoteAddrFilter extends RemoteAddressFilterLogic implements Filter {
	private static final Logger logger = Logger.getLogger(RemoteAddrFilter.class);

	private MethodBasedLimiter methodBasedLimiter = new MethodBasedLimiter();

	/**
	 * Initialize the filter.
	 *
	 * @param filterConfig The filter's configuration, as per the servlet API.
	 *
	 * @throws ServletException
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		filterConfig = EnvCheckingFilterConfig.wrap(filterConfig);
		id(filterConfig.getServletContext().getServletContextName());
		allow(filterConfig.getInitParameter("allow"));
		deny(filterConfig.getInitParameter("deny"));
		// complete() is called only after id, allow and deny are given; an absent allow or deny
		// arrives as null.
		complete();
		methodBasedLimiter.init(filterConfig);
	}

	/**
	 * Invoke the filter.
	 *
	 * @param request The request to be filtered, as per the servlet API
	 * @param response The server's response, as per the servlet API
	 * @param chain The filter chain
	 *
	 * @throws IOException
	 * @throws ServletException
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// getRemoteAddr is the address of the direct peer, so behind a proxy it is the proxy's
		// address.
		String remoteAddr = request.getRemoteAddr();
		// Casts without a check, so this filter handles HTTP only.
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		// Methods the limiter excludes pass without the address check, because allowRequest is not
		// called for them. Denied addresses get 403 and the chain stops.
		if (!methodBasedLimiter.shouldRunFor(httpRequest.getMethod()) || allowRequest(remoteAddr)) {
			chain.doFilter(request, response);
		} else {
			httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}

}
