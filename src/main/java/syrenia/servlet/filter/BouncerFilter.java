package syrenia.servlet.filter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;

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
import syrenia.filter.bouncer.BouncerException;
import syrenia.filter.bouncer.BouncerFilterLogic;
import syrenia.servlet.EnvCheckingFilterConfig;
import syrenia.servlet.FilterChainInvoker;
import syrenia.servlet.SyreNiaHttpServletRequestWrapper;

/**
 * Authentication filter based on the YBY cookie issued by Bouncer.
 * Requests without a valid cookie are redirected to the Bouncer login URL,
 * answered with a JSON 401 or denied, unless passthru mode or a
 * localhost / IP exemption lets them through. In those cases the outcome is
 * stored in the "bouncer.bypassthru" request attribute.
 */
public class BouncerFilter extends BouncerFilterLogic implements Filter  {
    private static final Logger logger = Logger.getLogger(BouncerFilter.class);

    private MethodBasedLimiter methodBasedLimiter = new MethodBasedLimiter();

    public void init (final FilterConfig filterConfig1) throws ServletException {
        final FilterConfig filterConfig =
            EnvCheckingFilterConfig.wrap(filterConfig1);
        // The IP-checking helper is set up from the same wrapped config before the bouncer
        // settings are read.
        IPCheckingFilterHelper.init(this, filterConfig, "bouncer");
        setBouncerUrl(filterConfig.getInitParameter("bouncer.url"));
        setAllowedRoles(filterConfig.getInitParameter("bouncer.allowed.roles"));
        setAllowProxyIPs(filterConfig.getInitParameter("bouncer.allow.proxy.ips"));
        setScriptUsersFromInitParam(filterConfig.getInitParameter("bouncer.script.users"));
        setCookieTimeout(filterConfig.getInitParameter("bouncer.cookie.timeout"));
        setCookieDomain(filterConfig.getInitParameter("bouncer.cookie.domain"));
        try {
            // A BouncerException here becomes a ServletException, so the container fails this
            // filter's init.
            setCookieAllowOnly(filterConfig.getInitParameter("bouncer.cookie.allow.only"));
        } catch (BouncerException e) {
            throw new ServletException(e);
        }
        setPublicKeyFile(filterConfig.getInitParameter("bouncer.public.key.file"));
        setAppId(filterConfig.getInitParameter("bouncer.appId"));
        setUserNotAuthorizedString(filterConfig.getInitParameter("bouncer.user.not.authorized.message"));
        setRemoteIPCheck(filterConfig.getInitParameter("bouncer.remote.ip.check"));
        setAddUrlToRedirect(filterConfig.getInitParameter("bouncer.add.url.to.redirect"));
        setCheckDomain(filterConfig.getInitParameter("bouncer.cookie.domain.check"));
        setBouncerScriptUserFile(filterConfig.getInitParameter("bouncer.script.users.file"));
        setBouncerScriptUserFileReload(filterConfig.getInitParameter("bouncer.script.users.file.reload"));
        setBouncerExemptIpsFile(filterConfig.getInitParameter("bouncer.exempt.ips.file"));
        setExcludePattern(filterConfig.getInitParameter("bouncer.exclude.pattern"));
        setSendJsonResponse(filterConfig.getInitParameter("bouncer.send.json.response"));
        setByauthPassThru(filterConfig.getInitParameter("bouncer.enable.passthru"));
        setByCookieExemptLocalhost(filterConfig.getInitParameter("bouncer.enable.exemptLocalhost"));
        // The user and IP files are loaded only after their paths and the reload setting are set
        // above.
        updateUsersFromFile();
        updateIpsFromFile();
        methodBasedLimiter.init(filterConfig);
    }

    public void destroy () {
    }

    public void doFilter (final ServletRequest servletRequest,
                          final ServletResponse servletResponse,
                          final FilterChain filterChain) throws IOException, ServletException {
        // Both casts require HTTP requests and responses; any other type fails with
        // ClassCastException.
        doFilter(new FilterChainInvoker.ServletFilterChainInvoker(filterChain),
                (HttpServletRequest) servletRequest,
            (HttpServletResponse) servletResponse);
    }

    /**
    * Runs the filter logic, handing the request on through the given invoker.
    * 
    * @param filterChainInvoker
    * @param servletRequest
    * @param response
    * @throws IOException
    * @throws ServletException 
    */
    protected void doFilter (final FilterChainInvoker filterChainInvoker,
                          final HttpServletRequest servletRequest,
                          final HttpServletResponse response) throws IOException, ServletException {
        final SyreNiaHttpServletRequestWrapper requestWrapper = SyreNiaHttpServletRequestWrapper.wrap(servletRequest);

        // skip authentication for excluded methods and URIs
        if (!methodBasedLimiter.shouldRunFor(requestWrapper.getMethod()) ||
            (excludePattern != null) && excludePattern.matcher(requestWrapper.getRequestURI()).matches()) {
            // Excluded methods and URIs skip the cookie check entirely, and no
            // "bouncer.bypassthru" attribute is set.
            filterChainInvoker.invoke(requestWrapper, response);  // NO redirect
            return;
        }

        final Cookie ybyCookie = getYBYCookie(requestWrapper);
        if (logger.isDebugEnabled()) {
            logger.debug("ybyCookie = " + ybyCookie);
        }

        boolean continueAuth = true;

        // Without a YBY cookie, redirect unless passthru,
        // localhost or IP exemption is enabled.
        if (ybyCookie == null) {
            // With no cookie and no mode enabled, the client gets a JSON 401 or a redirect,
            // and the chain is never invoked.
            if (!isByauthPassThru() && !isByCookieExemptLocalhost() && !isByCoookieIpExemptionSet()) {
                if (logger.isInfoEnabled()) {
                    logger.info("ybyCookie is null, redirecting");
                }
                if (isSendJsonResponse()) {
                    sendContent(
                        response,
                        requestWrapper,
                        "application/json",
                        HttpServletResponse.SC_UNAUTHORIZED,
                        jsonResponseFromAuthResult(null));
                } else {
                    bouncerRedirect(requestWrapper, response, getCookieDomain());
                }
                return;
            } else {
                // passthru and no cookie - okay
                if (isByauthPassThru()) {
                    // Passthru is checked before the localhost and IP exemptions, so with passthru
                    // on, those attributes are never set.
                    requestWrapper.setAttribute("bouncer.bypassthru", BY_PASSTHRU_NULL_YBY_COOKIE);
                    continueAuth = false;
                } else if (isByCookieExemptLocalhost() || isByCoookieIpExemptionSet()) {
                    // localhost or exempt IP okay
                    final String addressString = requestWrapper.getRemoteAddr();
                    // Unless the address is an exempted loopback or exempt, continueAuth stays true and
                    // the request is authenticated below with a null cookie value.
                    final InetAddress ad = InetAddress.getByName(addressString);
                    if (isByCookieExemptLocalhost() && ad.isLoopbackAddress()) {
                        requestWrapper.setAttribute("bouncer.localhostExempt", BY_PASSTHRU_YBY_OK);
                        requestWrapper.setAttribute("bouncer.bypassthru", BY_PASSTHRU_YBY_OK);
                        continueAuth = false;
                    } else if (isIpExempt(requestWrapper)) {
                        requestWrapper.setAttribute("bouncer.ipExempt", BY_PASSTHRU_YBY_OK);
                        requestWrapper.setAttribute("bouncer.bypassthru", BY_PASSTHRU_YBY_OK);
                        continueAuth = false;
                    }
                }
            }
        }

        if (continueAuth) {
            AuthResult result = null;
            try {
                // The cookie value is null when an exemption was enabled but did not match.
                result = filter(requestWrapper, ybyCookie == null ? null : ybyCookie.getValue());
            } catch (BouncerException e) {
                throw new ServletException(e);
            }
            // Only OK and REDIRECT are handled here. Every other state falls through to the access
            // check below; REDIRECT with passthru enabled keeps its own marker.
            switch (result.state) {
            case OK:
                requestWrapper.setAttribute("bouncer.bypassthru", BY_PASSTHRU_YBY_OK);
                // NO redirect / passthru we just go process filters after bouncer
                filterChainInvoker.invoke(requestWrapper, response);
                return;
            case REDIRECT:
                if (!isByauthPassThru()) {
                    if (isSendJsonResponse()) {
                        sendContent(
                            response,
                            requestWrapper,
                            "application/json",
                            HttpServletResponse.SC_UNAUTHORIZED,
                            jsonResponseFromAuthResult(result));
                    } else {
                        bouncerRedirect(requestWrapper, response, cookieDomain);
                    }
                    return;
                } else {
                    requestWrapper.setAttribute("bouncer.bypassthru", BY_PASSTHRU_YBC_MISSING);
                }
            }

            // any other result is denied unless passthru is enabled
            if (!isByauthPassThru()) {
                if (isSendJsonResponse()) {
                    sendContent(
                        response,
                        requestWrapper,
                        "application/json",
                        HttpServletResponse.SC_UNAUTHORIZED,
                        jsonResponseFromAuthResult(result));
                } else {
                    // A 403 with result.error as the message is sent only when JSON responses are
                    // off.
                    response.sendError(HttpServletResponse.SC_FORBIDDEN,result.error);
                }
                return;
            } else if (result.state != AuthResult.State.REDIRECT) {
                requestWrapper.setAttribute("bouncer.bypassthru", BY_PASSTHRU_YBY_ACCESS_DENIED);
            }
        }

        // NO redirect / passthru we just go process filters after bouncer
        filterChainInvoker.invoke(requestWrapper, response);
    }

    private void bouncerRedirect (final RequestInterface request, final HttpServletResponse response, String domain) throws IOException {
        String redirectUrl = response.encodeRedirectURL(bouncerUrl +
            "?done=" + URLEncoder.encode(getRequestURL(request, domain), "UTF-8"));
        // without addUrlToRedirect the done parameter is left out
        if (!addUrlToRedirect) {
            // With addUrlToRedirect off, the URL built above is replaced by the bare bouncer URL.
            redirectUrl = response.encodeRedirectURL(bouncerUrl);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("redirecting to url: " + redirectUrl);
        }
        response.sendRedirect(redirectUrl);
    }

    public Cookie getYBYCookie (final HttpServletRequest request) {
        // getCookies returns null when the request carries no cookies.
        final Cookie cookies[] = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (final Cookie cookie : cookies) {
            // The name match is case-sensitive, and the first cookie named YBY wins.
            if ("YBY".equals(cookie.getName())) {
                return cookie;
            }
        }
        return null;
    }

    /**
     * Send content back to the client; the body is left out for HEAD requests.
     * 
     * @param response
     * @param request used to check the request method
     * @param contentType
     * @param status
     * @param content
     * @throws IOException
     */
    private void sendContent (final HttpServletResponse response,
                              final HttpServletRequest request,
                              final String contentType,
                              final int status,
                              final String content) throws IOException {
        response.setContentType(contentType);
        response.setStatus(status);
        // For HEAD, only the content type and status are sent. For other methods, the length is
        // set before writing so the header goes out ahead of the body.
        if (!"HEAD".equalsIgnoreCase(request.getMethod())) {
            response.setContentLength(content.getBytes().length);
            response.getWriter().print(content);
            response.getWriter().flush();
        }
    }
}
