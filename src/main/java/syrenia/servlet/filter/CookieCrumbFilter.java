package syrenia.servlet.filter;

import com.yahoo.bouncer.sso.BouncerRuntimeException;
import com.yahoo.bouncer.sso.ByCrumbValidator;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import syrenia.security.ysecure.YCRException;
import syrenia.servlet.EnvCheckingFilterConfig;

/**
 * A filter to validate a crumb sent as a request parameter on {@code POST}
 * methods.  Crumbs are values that must occur in every {@code POST} method,
 * inserted out of the view of the user so they can't easily be tampered with.
 *
 * <p>This filter takes an authentication cookie value (by default, the
 * {@code YBY} cookie) and encrypts it with a secret key to verify its role in
 * using the service.  If the crumb is valid for that cookie value, the request
 * continues; if not, a {@code 403 Forbidden} response is returned.
 *
 * <p>Configuration options:
 * <dl>
 * <dt>{@code cookieName}</dt>
 *      <dd>(Optional) Use this cookie as the source of the crumb hash.
 *          Defaults to {@code YBY}.</dd>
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
 * <dt>{@code secretKey}</dt>
 *      <dd>(Optional) The key used to encrypt the crumb.  Defaults to
 *          {@code yby.crumbs.secret}.  For this filter to block malicious
 *          posting without a form, the <strong>client</strong> must not know
 *          this key!  In other words, something like "myModule.secret" is a
 *          desirable key.</dd>
 * <dt>{@code environments}</dt>
 *      <dd>(Optional) See {@link EnvCheckingFilterConfig}.</dd>
 * </dl>
 */
public class CookieCrumbFilter extends CrumbFilter {

  private static final Logger LOG = Logger.getLogger(CookieCrumbFilter.class);
  
  private static final String DEFAULT_COOKIE_NAME = "YBY";
  private static final String DEFAULT_SECRET_KEY = "yby.crumbs.secret";

  private String _cookieName;
  private String _secretKey;
  private ByCrumbValidator _validator;
  
  /**{@inheritDoc}*/
  @Override
  public void init(FilterConfig config) throws ServletException {
    // Wrapping lets the environments option apply. super.init must run first because it sets
    // _crumbName, which both crumb methods pass to the validator.
    config = EnvCheckingFilterConfig.wrap(config);
    super.init(config);
    _cookieName = config.getInitParameter("cookieName");
    if (_cookieName == null) {
      _cookieName = DEFAULT_COOKIE_NAME;
    }

    _secretKey = config.getInitParameter("secretKey");
    if (_secretKey == null) {
      _secretKey = DEFAULT_SECRET_KEY;
    }
    
    _validator = ByCrumbValidator.getInstance();
  }
  
  /**{@inheritDoc}*/
  @Override
  protected boolean isCrumbValid(HttpServletRequest request, String crumb)
      throws CrumbValidationException
  {
    try {
      // A request with no cookie named _cookieName fails validation instead of throwing, so the
      // caller goes on to the remaining crumb fields and then answers 403.
      String cookie = getCookieValue(request, _cookieName);
      if (cookie == null) {
        return false;
      }
      if (_validator.isByCrumbValid(cookie, _crumbName, crumb, _secretKey)) {
        return true;
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Failed to validate crumb.  Trying to validate it using " +
              "old crumb name \"crumb\"...");
        }
        // Second try under the fixed name "crumb", with the same cookie and key, so crumbs issued
        // under that name are accepted as well as those issued under _crumbName.
        return _validator.isByCrumbValid(cookie, "crumb", crumb, _secretKey);
      }
    } catch (BouncerRuntimeException e) {
      // Wrapped so the caller treats a validator failure as a validation error.
      throw new CrumbValidationException(e);
    }
  }

  /**{@inheritDoc}*/
  @Override
  protected String issueCrumb(HttpServletRequest request)
      throws CrumbValidationException {
    try {
      String cookie = getCookieValue(request, _cookieName);
      // Stays null when the cookie is absent. The caller stores it as a request attribute, and the
      // servlet API treats a null attribute value as removal.
      String crumb = null;
      if (cookie != null) {
        crumb = _validator.issueByCrumb(cookie, _crumbName, _secretKey);
      }
      return crumb;
    } catch (BouncerRuntimeException e) {
      throw new CrumbValidationException(e);
    }
  }
  
  /**
   * Returns the value of the first cookie whose name matches exactly, or null when none does or
   * the request has no cookies.
   */
  private String getCookieValue(HttpServletRequest request, String name) {
    Cookie[] cookies = request.getCookies();
    if (cookies != null) {
      for (Cookie cookie : cookies) {
        if (name.equals(cookie.getName()))
          return cookie.getValue();
      }
    }
    return null;
  }
  
  /**
   * @deprecated Use {@link ByCrumbValidator#issueByCrumb(String, String)}
   */
  @Deprecated
  public static String issueCrumb(String cookieValue) throws YCRException {
    // Issues with DEFAULT_SECRET_KEY and, unlike issueCrumb(HttpServletRequest), without a crumb
    // name.
    return issueCrumb(cookieValue, DEFAULT_SECRET_KEY);
  }
  
  /**
   * @deprecated Use {@link ByCrumbValidator#issueByCrumb(String, String)}
   */
  @Deprecated
  public static String issueCrumb(String cookieValue, String secretKey) throws YCRException {
    return ByCrumbValidator.getInstance().issueByCrumb(cookieValue, secretKey);
  }
}
