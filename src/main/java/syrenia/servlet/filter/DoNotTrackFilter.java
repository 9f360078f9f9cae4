package syrenia.servlet.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import syrenia.filter.RequestInterface;
import syrenia.filter.dnt.DoNotTrackFilterBase;
import syrenia.servlet.EnvCheckingFilterConfig;
import syrenia.servlet.FilterChainInvoker;
import syrenia.servlet.SyreNiaHttpServletRequestWrapper;

/**
 * A Servlet Filter that validates the Do Not Track state of a request and,
 * when an AO value results, sets the AO cookie on both the response and the
 * request.
 */
public class DoNotTrackFilter extends DoNotTrackFilterBase implements Filter {
	private static final Logger logger = Logger.getLogger(DoNotTrackFilter.class);

	// Initialization parameter to disable this filter.
	private boolean disabled = false;
	
    /**
     * Cookie domain for AO when the dnt.domain parameter is absent; init applies the same default
     * again.
     */
    private String domain = ".portal.example";

	private MethodBasedLimiter methodBasedLimiter = new MethodBasedLimiter();

    /**
     * Request attribute to indicate the Do Not Track filter has run
     */
    public static final String RESPONSE_ATTRIBUTE_DNT_RUN = "syrenia.servlet.filter.DoNotTrackFilter.applied";

	/**
	 * Initialize filter, as per the Servlet API.
	 * 
	 * @param filterConfig the filter configuration
	 * @throws ServletException configuration failure; the server will abort loading the webapp
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		filterConfig = EnvCheckingFilterConfig.wrap(filterConfig);
		// parseBoolean: only "true", in any case, disables the filter; absence or any other value
		// leaves it on.
		disabled = Boolean.parseBoolean(filterConfig.getInitParameter("dnt.donot.disable.this.without.a.good.reason.and.privacy.team.and.paranoid.approval.disabled"));
        domain = filterConfig.getInitParameter("dnt.domain");
        if (domain == null) {
            domain = ".portal.example";
        }

		if (logger.isDebugEnabled()) {
		    logger.debug("DoNotTrackFilter is " + (disabled ? "disabled" : "enabled"));
		}
		methodBasedLimiter.init(filterConfig);
	}

	/**
	 * Invodke the filter, as per the Servlet API.
	 * 
	 * @param servletRequest the request
	 * @param servletResponse the response
	 * @param filterChain the chain of filters
	 * 
	 * @throws IOException any I/O failure
	 * @throws ServletException any servlet failure
	 */
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		// Request and response are cast to their HTTP types without a check, so this filter
		// handles HTTP only.
		doFilter(new FilterChainInvoker.ServletFilterChainInvoker(filterChain), (HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
	}

    protected void doFilter(FilterChainInvoker filterChainInvoker, HttpServletRequest servletRequest, HttpServletResponse response) throws IOException, ServletException {
		if (!disabled && methodBasedLimiter.shouldRunFor(servletRequest.getMethod())) {
			// Wrap the request so that we can add the value of the AO cookie to the cookie jar.
			SyreNiaHttpServletRequestWrapper requestWrapper = SyreNiaHttpServletRequestWrapper.wrap(servletRequest);

			String ao = validateDNT(requestWrapper);
			if (logger.isDebugEnabled()) {
				logger.debug("DoNotTrackFilter got ao: " + ao);
			}
            // A null or empty AO result leaves cookies untouched; the request is still wrapped and
            // marked as run.
            if (null != ao && !ao.isEmpty()) {
                Cookie cookie = new Cookie("AO", ao);
                cookie.setMaxAge(getMaxAge());
                cookie.setPath("/");
                cookie.setDomain(domain);
                response.addCookie(cookie);
                // The cookie goes on the response for the client, and on the wrapper so code
                // further down the chain sees it in getCookies.
                requestWrapper.addCookie(cookie);

                StringBuffer cookieHeaderValue = null;
                // The value under this request attribute, when present, is used in place of the
                // raw cookie header.
                String cookieHeader = (String) requestWrapper
                        .getAttribute("syrenia_yiv_servlet.semi_treated_cookie_header");

                if (cookieHeader == null) {
                    cookieHeader = requestWrapper.getHeader("cookie");
                }
                if (cookieHeader == null) {
                    cookieHeader = "";
                }
                cookieHeaderValue = new StringBuffer(cookieHeader);

                if (logger.isTraceEnabled()) {
                    logger.trace("Got cookie: '" + cookieHeaderValue.toString()
                            + "'");
                }
                // Appended so code reading the raw Cookie header also sees AO. For example, "B=1"
                // with ao "x" becomes "B=1; AO=x".
                cookieHeaderValue.append("; " + "AO" + "=" + ao);

                // Add the value of the AO cookie, to the Cookie header.
                if (cookieHeaderValue != null
                        && cookieHeaderValue.toString().trim().length() > 0) {
                    requestWrapper.setHeaders("Cookie", cookieHeaderValue.toString());
                } else {
                    requestWrapper.removeHeaders("COOKIE");
                }
            }

            // TRUE tells later code the filter ran on this request. The skip branch sets FALSE, so
            // the attribute is set either way.
            requestWrapper.setAttribute(RESPONSE_ATTRIBUTE_DNT_RUN, Boolean.TRUE);

			filterChainInvoker.invoke(requestWrapper, response);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("DoNotTrackFilter is disabled");
			}
			// Indicate that the filter has not run.
            servletRequest.setAttribute(RESPONSE_ATTRIBUTE_DNT_RUN, Boolean.FALSE);
            
			filterChainInvoker.invoke(servletRequest, response);
		}
	}

	/**
	 * Return the AO value from the AO cookie. This implementation depends on the request being translated to
	 * a httpRequest; if this is not the case, a ClassCastException will be raised.
	 * 
	 * If the request is translated to an HttpServletRequest, we could just call getCookies. 
	 * 
	 * @param request The request.
	 */
	@Override
	protected String getAOValue(RequestInterface request) {
		// The cast assumes the request given is an HttpServletRequest; otherwise a
		// ClassCastException is raised. The first cookie named AO wins.
		HttpServletRequest servletRequest = (HttpServletRequest) request;

		Cookie[] cookies = servletRequest.getCookies();
		if(null == cookies || cookies.length == 0) {
			return null;
		}

		for (Cookie c : cookies) {
			if ("AO".equals(c.getName()))
				return c.getValue();
		}
		return null;
	}

	/**
	 * Destroy the filter, as per the Servlet API.
	 */
	public void destroy() {
		this.methodBasedLimiter = null;
	}

}
