/*
 * Adds an SSL CRIME defense header and cookie to the response whenever the configured
 * SSLCrimeLogic accepts the request, then always continues down the filter chain unless that logic
 * throws. init builds the logic once from three init parameters, and doFilter relies on it being
 * set. The public doFilter only casts to HTTP types and hands a chain invoker to the protected
 * overload, which does the work.
 */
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

import syrenia.filter.ssl.SSLCrimeException;
import syrenia.filter.ssl.SSLCrimeLogic;
import syrenia.servlet.FilterChainInvoker;
import syrenia.servlet.SyreNiaHttpServletRequestWrapper;

/***
 * Filter to enable SSL CRIME defense.
 * 
 */
public class SSLCrimeFilter implements Filter {
    private static final Logger logger = Logger.getLogger(SSLCrimeFilter.class);

    /**
     * Set once by init; doFilter dereferences it on every request, so init must run first.
     */
    private SSLCrimeLogic crimeLogic;

    public void init(final FilterConfig config) throws ServletException {
        // Each init parameter is passed to the builder exactly as read, so an absent one arrives
        // as null.
        final SSLCrimeLogic.Builder builder = new SSLCrimeLogic.Builder();
        builder.setEnabled(config.getInitParameter("ssl.crime.enabled"));
        builder.setHeaderName(config.getInitParameter("ssl.crime.header.name"));
        builder.setCookieName(config.getInitParameter("ssl.crime.cookie.name"));

        crimeLogic = builder.build();
    }

    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
            final FilterChain filterChain) throws IOException, ServletException {
        // Non-HTTP requests or responses fail here with a ClassCastException.
        this.doFilter(new FilterChainInvoker.ServletFilterChainInvoker(filterChain),
            (HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
    }

    protected void doFilter(final FilterChainInvoker filterChainInvoker,
            final HttpServletRequest servletRequest, final HttpServletResponse servletResponse)
            throws IOException, ServletException {
        // The wrapper is only used for the decision below; the original request goes down the
        // chain.
        final SyreNiaHttpServletRequestWrapper requestWrapper = SyreNiaHttpServletRequestWrapper
            .wrap(servletRequest);

        try {
            // Header and cookie are both added only when filter returns true, and before the chain
            // runs, so downstream code cannot have committed the response yet.
            if (crimeLogic.filter(requestWrapper)) {
                servletResponse.setHeader(crimeLogic.getHeaderName(), crimeLogic.getHeaderValue());

                if (logger.isDebugEnabled())
                    logger.debug("Set Header " + crimeLogic.getHeaderName() + ":"
                            + crimeLogic.getHeaderValue());

                servletResponse.addCookie(new Cookie(crimeLogic.getCookieName(), crimeLogic
                    .getCookieValue()));

                if (logger.isDebugEnabled())
                    logger.debug("Add cookie " + crimeLogic.getCookieName() + ":"
                            + crimeLogic.getCookieValue());
            }
        } catch (final SSLCrimeException e) {
            // On failure the chain is never invoked; the request ends with a ServletException.
            throw new ServletException("Adding SSL CRIME defense failed.", e);
        }
        filterChainInvoker.invoke(servletRequest, servletResponse);
    }

    public void destroy() {
    }

}
