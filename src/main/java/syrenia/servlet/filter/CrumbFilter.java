package syrenia.servlet.filter;

import java.io.IOException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import syrenia.security.yck.CookieJarInterface;
import syrenia.security.yck.YCKException;
import syrenia.security.yck.YckProvider;
import syrenia.servlet.EnvCheckingFilterConfig;

/**
 * A filter to validate a crumb sent as a request parameter on {@code POST}
 * methods.  Crumbs are values that must occur in every {@code POST} method,
 * inserted out of the view of the user so they can't easily be tampered with.
 *
 * <p>This filter uses the T cookie and CSRF crumbs to determine if
 * a user-agent is legitimately submitting a form, or whether an attacker
 * (cross-site scripter) is trying to post data by tricking someone's
 * user agent.  If the crumb is valid for the T cookie, the form post
 * request continues; if not, a {@code 403 Forbidden} response is
 * returned.
 *
 * <p>Configuration options:
 * <dl>
 * <dt>{@code name}</dt>
 *      <dd>(Optional) If this filter is being called twice (two layers of
 *          nested error pages are possible), set the {@code name}
 *          parameter on the second filter element to the configured value of
 *          the original {@code name} init parameter.  This will cause
 *          this second filter to recognize the crumb issued by the first
 *          filter, and allow subsequent post requests to work.
 * <dt>{@code field}</dt>
 *      <dd>(Optional) The name for the hidden parameter containing the crumb.
 *          This is a regex.  Defaults to {@code \.crumb}.</dd>
 * <dt>{@code environments}</dt>
 *      <dd>(Optional) See {@link EnvCheckingFilterConfig}.</dd>
 * </dl>
 */
public class CrumbFilter implements Filter {
  private static final Logger LOG = Logger.getLogger(CrumbFilter.class);
  
  public static final String DEFAULT_CRUMB_REQUEST_ATTRIBUTE =
      "syrenia.servlet.filter.CrumbFilter.crumb";

  private static final String DEFAULT_CRUMB_FIELD = "\\.crumb";
  private Pattern _crumbField;
  protected String _crumbName;
  private String _crumbRequestAttribute;
  private boolean _multipartPassthrough;
  private MethodBasedLimiter _methodBasedLimiter = new MethodBasedLimiter();
  
  public void init(FilterConfig config) throws ServletException {
    config = EnvCheckingFilterConfig.wrap(config);
    String crumbField = config.getInitParameter("field");
    if (crumbField == null) {
      crumbField = DEFAULT_CRUMB_FIELD;
    }
    // The pattern must match the whole parameter name (Matcher.matches), so the default \.crumb
    // accepts ".crumb" but not "x.crumb".
    _crumbField = Pattern.compile(crumbField);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Crumb field = " + crumbField);
    }
    
    // Fallback order: the name parameter, then the context's display name, then its context path.
    // Issue and check both use this name, which is why a nested instance must set name to the
    // first instance's value.
    _crumbName = config.getInitParameter("name");
    if (_crumbName == null) {
      _crumbName = config.getServletContext().getServletContextName();
      if (_crumbName == null) {
        _crumbName = config.getServletContext().getContextPath();
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Crumb name = " + _crumbName);
    }
    
    _crumbRequestAttribute = config.getInitParameter("issued-crumb");
    if (_crumbRequestAttribute == null) {
      _crumbRequestAttribute = DEFAULT_CRUMB_REQUEST_ATTRIBUTE;
    }
    
    String passthroughField = config.getInitParameter("multipart-passthrough-enable");
    // Any value other than "true" in any case, including absence, leaves passthrough off.
    _multipartPassthrough = ((passthroughField != null)
       && passthroughField.equalsIgnoreCase("true"));
    
    _methodBasedLimiter.init(config);
  }
  
  public void doFilter(ServletRequest request, ServletResponse response,
      FilterChain chain) throws IOException, ServletException
  {
    if (request instanceof HttpServletRequest) {
      HttpServletRequest httpRequest = (HttpServletRequest)request;
      
      // Methods the limiter excludes get neither a crumb issued nor a check.
      if (_methodBasedLimiter.shouldRunFor(httpRequest.getMethod())) {
        String crumbAttribute = (String)
            httpRequest.getAttribute(_crumbRequestAttribute);
        // An existing attribute means an outer instance already issued a crumb for this request;
        // it is kept so both layers agree.
        if (crumbAttribute == null) {
          try {
            httpRequest.setAttribute(_crumbRequestAttribute,
                issueCrumb(httpRequest));
          } catch (CrumbValidationException e) {
            LOG.warn("Couldn't issue crumb " + _crumbName, e);
            // A failed issue is only logged; the request goes on without a crumb attribute.
            httpRequest.removeAttribute(_crumbRequestAttribute);
          }
        }
        
        if ("POST".equals(httpRequest.getMethod())) {
          Enumeration<String> paramNames = request.getParameterNames();
          boolean valid = false;
          // Every parameter whose name matches is tried. The first valid crumb wins and an invalid
          // one only logs, so a stale crumb next to a good one still passes.
          while (paramNames.hasMoreElements()) {
            String paramName = paramNames.nextElement();
            Matcher matcher = _crumbField.matcher(paramName);
            if (matcher.matches()) {
              try {
                if (isCrumbValid(httpRequest, request.getParameter(paramName))) {
                  valid = true;
                  break;
                } else {
                  LOG.warn("Found invalid crumb " + paramName + ".  Will check " +
                      "remaining parameters for a valid one...");
                }
              } catch (CrumbValidationException e) {
                // A validation error ends the request with 403 at once, without trying the
                // remaining parameters.
                LOG.error("Couldn't validate crumb " + paramName, e);
                ((HttpServletResponse)response).sendError(
                    HttpServletResponse.SC_FORBIDDEN);
                return;
              }
            }
          }
          if (valid) {
            chain.doFilter(request, response);
            return;
          } 
          else if (_multipartPassthrough && isMultipart(httpRequest)) {
            LOG.warn("Crumb check NOT performed on multipart/form-data");
            chain.doFilter(request, response);
            return;
          } 
          else {
            LOG.warn("No valid crumb was included in request for " +
                httpRequest.getRequestURI() + ".  Returning " +
                HttpServletResponse.SC_FORBIDDEN + ".");
         
            ((HttpServletResponse)response).sendError(
                HttpServletResponse.SC_FORBIDDEN);
            return;
          }
        }
        // Non-POST methods pass once a crumb is issued; they are never checked.
        chain.doFilter(request, response);
        
      } else {
        /* this request does not pass this filter */
        chain.doFilter(request, response);
      }

    } else {
      /* non-http request */
      chain.doFilter(request, response);
    }
  }

  /**
   * True only when a semicolon-separated part of Content-Type equals "multipart/form-data" exactly
   * and case-sensitively, as in "multipart/form-data; boundary=x".
   */
  protected static boolean isMultipart(HttpServletRequest req) {
    if (req == null) {
      return false;
    }
    String contentType = req.getContentType();
    if (contentType == null) {
      return false;
    }
    
    // check whether any part of the content type is multipart/form-data
    String [] parts = syrenia.filter.FilterPatterns.PAT_SEMI.split(contentType);
        
    if (parts.length == 0) {
      return false;  
    }
      
    for (int i = 0; i < parts.length; i++) {
      if ("multipart/form-data".equals(parts[i])) {
        return true;
      }
    }
    return false;
  }

  
  /**
   * The jar is built from the raw Cookie header and closed in finally whether or not the check
   * succeeds. A YCKException becomes a CrumbValidationException, which doFilter answers with 403.
   */
  protected boolean isCrumbValid(HttpServletRequest request, String crumb)
      throws CrumbValidationException
  {
    CookieJarInterface cj = null;
    try {
      cj = YckProvider.newCookieJar(request.getHeader("Cookie"));
      return cj.createTCookie().checkCrumb(_crumbName, crumb);
    } catch (YCKException e) {
      throw new CrumbValidationException("Invalid T cookie found", e);
    } finally {
      if (null != cj) {
        cj.close();
      }
    }
  }

  protected String issueCrumb(HttpServletRequest request)
      throws CrumbValidationException
  {
    CookieJarInterface cj = null;
    try {
      cj = YckProvider.newCookieJar(request.getHeader("Cookie"));
      return cj.createTCookie().issueCrumb(_crumbName);
    } catch (YCKException e) {
      throw new CrumbValidationException("Invalid T cookie found", e);
    } finally {
      if (null != cj) {
        cj.close();
      }
    }
  }
  
  public void destroy() {}

  protected static class CrumbValidationException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public CrumbValidationException(String msg, Throwable cause) {
      super(msg, cause);
    }
    
    public CrumbValidationException(Throwable cause) {
      super(cause);
    }
  }
  
}
