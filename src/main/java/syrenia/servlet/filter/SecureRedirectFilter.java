/*
 * Requires a secure connection for the HTTP methods chosen by MethodBasedLimiter, passing every
 * other request straight to the chain. An insecure request in scope gets either a 302 redirect to
 * a configured address or a 403 with a message, and init fixes which one from whether
 * redirectAddress is configured. All settings are read once in init through an
 * EnvCheckingFilterConfig wrapper.
 */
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

/***
 * Filter to require SSL or throw a 403. or optionally Perform an automatic redirect to the
 * configured redirectAddress
 * 
 */
public class SecureRedirectFilter implements Filter {
    private static final Logger logger = Logger.getLogger(SecureRedirectFilter.class);

    /**
     * Used only as a prefix in debug log lines.
     */
    private String id = null;
    /**
     * True only when redirectAddress was configured; otherwise insecure requests get a 403.
     */
    private boolean redirect = false;
    private String forbiddenResponseMessage = "HTTPS required";
    private String redirectAddress = null;
    private boolean disableEncoding = false;

    /**
     * Decides which request methods are checked, configured at the end of init from the same
     * wrapped config.
     */
    private MethodBasedLimiter methodBasedLimiter = new MethodBasedLimiter();

    public void init(FilterConfig filterConfig) throws ServletException {
        // Every parameter below, including those read by the limiter, goes through this wrapper.
        filterConfig = EnvCheckingFilterConfig.wrap(filterConfig);

        id = filterConfig.getServletContext().getServletContextName();

        // use toString as id
        if (null == id)
            id = this.toString();

        redirectAddress = filterConfig.getInitParameter("redirectAddress");
        if (redirectAddress == null) {
            redirect = false;
            // This local shadows the field, so the default message survives when the parameter is
            // absent.
            String forbiddenResponseMessage = filterConfig
                .getInitParameter("forbiddenResponseMessage");
            if (forbiddenResponseMessage != null)
                this.forbiddenResponseMessage = forbiddenResponseMessage;
        } else {
            // A blank value such as "  " is rejected, but a non-blank one is stored untrimmed.
            if ("".equals(redirectAddress.trim()))
                throw new ServletException("redirectAddress cannot be empty");
            redirect = true;
            // Only the exact string "true" turns encoding off; "TRUE" or "yes" leave it on.
            if ("true".equals(filterConfig.getInitParameter("disableEncoding")))
                disableEncoding = true;
        }

        methodBasedLimiter.init(filterConfig);
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // Both conditions must hold: if the limiter excludes GET, an insecure GET still passes
        // through to the chain.
        if (methodBasedLimiter.shouldRunFor(httpRequest.getMethod()) && !request.isSecure()) {
            if (logger.isDebugEnabled())
                logger.debug(id + " - request is not secure");
            if (redirect) {
                if (!disableEncoding) {
                    // encodeRedirectURL may add the session id to the address when the container
                    // needs it.
                    String encodeRedirectAddress = httpResponse.encodeRedirectURL(redirectAddress);
                    if (logger.isDebugEnabled())
                        logger.debug(id
                                + " - 302 REDIRECT - request is not secure redirecting to "
                                + encodeRedirectAddress);
                    httpResponse.sendRedirect(encodeRedirectAddress);
                } else {
                    if (logger.isDebugEnabled())
                        logger.debug(id
                                + " - 302 REDIRECT - request is not secure redirecting to "
                                + redirectAddress);
                    httpResponse.sendRedirect(redirectAddress);
                }
                // Returning here keeps the chain from running after the redirect has been sent.
                return;
            }
            if (logger.isDebugEnabled())
                logger.debug(id + " - 403 FORBIDDEN - request is not secure");
            // The chain is not called, so the insecure request stops with this error.
            httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN, forbiddenResponseMessage);
        } else
            chain.doFilter(request, response);
    }

    public void destroy() {
    }
}
