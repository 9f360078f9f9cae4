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

import syrenia.servlet.EnvCheckingFilterConfig;
import syrenia.servlet.FilterChainInvoker;
import syrenia.servlet.SyreNiaHttpServletRequestWrapper;

/**
 * A Servlet Filter that marks all PDF files as Attachments.
 * 
 */
public class MimetypeFilter implements Filter {
	private static final Logger logger = Logger.getLogger(MimetypeFilter.class);

    /**
     * Request attribute to indicate the mimetype filter has run
     */
    public static final String RESPONSE_ATTRIBUTE_MIMETYPES_RUN = "syrenia.servlet.filter.MimetypeFilter.applied";

	// Initialization parameter to disable this filter.
	private boolean disabled = false;

	private MethodBasedLimiter methodBasedLimiter = new MethodBasedLimiter();

	public MimetypeFilter() {
		disabled = false;
	}

	/**
	 * Initialize filter, as per the Servlet API.
	 * 
	 * @param filterConfig the filter configuration
	 * @throws ServletException configuration failure; the server will abort loading the webapp
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		filterConfig = EnvCheckingFilterConfig.wrap(filterConfig);
		// Only "true", in any case, disables the filter; absence leaves it on.
		disabled = Boolean.parseBoolean(filterConfig.getInitParameter("mimetypes.disabled"));
		if (logger.isDebugEnabled()) {
		    logger.debug("Mimetypes is " + (disabled ? "disabled" : "enabled"));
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
		// Casts without a check, so this filter handles HTTP only.
		doFilter(new FilterChainInvoker.ServletFilterChainInvoker(filterChain), (HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
	}

	protected void doFilter(FilterChainInvoker filterChainInvoker, HttpServletRequest servletRequest, HttpServletResponse response) throws IOException,
			ServletException {
		if (!disabled && methodBasedLimiter.shouldRunFor(servletRequest.getMethod())) {
			// Wrap the request.
			SyreNiaHttpServletRequestWrapper requestWrapper = SyreNiaHttpServletRequestWrapper.wrap(servletRequest);

			// Treat
			treat(requestWrapper, response);

		    // Indicate that the filter has run.
            requestWrapper.setAttribute(RESPONSE_ATTRIBUTE_MIMETYPES_RUN, Boolean.TRUE);

			filterChainInvoker.invoke(requestWrapper, response);
		} else {
			// FALSE marks a skipped request, so the attribute is set either way.
			servletRequest.setAttribute(RESPONSE_ATTRIBUTE_MIMETYPES_RUN, Boolean.FALSE);
			filterChainInvoker.invoke(servletRequest, response);
		}

	}

	/**
	 * Destroy the filter, as per the Servlet API.
	 */
	public void destroy() {
		this.methodBasedLimiter = null;
	}

	/**
	 * 
	 * Mark files ending with .pdf extension as download 
	 * 
	 * @param request HTTP Servlet Request
	 * @param response HTTP Servelet Response
	 * @return true on success
	 */
	public static boolean treat(HttpServletRequest request, HttpServletResponse response) {
		// Case-sensitive suffix check on the request URI, which excludes the query string:
		// "/a.pdf?x=1" is treated, "/a.PDF" is not.
		if (!request.getRequestURI().endsWith(".pdf")) {
			if (logger.isDebugEnabled()) {
				logger.debug("Not treating non-pdf" + request.getRequestURI());
			}
			return false;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Treating pdf" + request.getRequestURI());
		}
		// setHeader replaces any Content-Disposition value already set.
		response.setHeader("Content-Disposition", "Attachment");
		return true;
	}	
	
	

}
