package syrenia.servlet;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import syrenia.filter.CookieWrapper;
import syrenia.filter.HeaderResponseTreatment;
import syrenia.filter.ResponseInterface;
import syrenia.filter.yhdrs.CookieResponseTreatment;

/**
 * Response wrapper that passes added cookies and headers through
 * the registered cookie and header treatments.
 *
 */
public class GlobalHttpServletResponseWrapper extends SyreniaHttpServletResponseWrapper implements
                                                             ResponseInterface
{

    private static final Logger logger =
        Logger.getLogger(GlobalHttpServletResponseWrapper.class);

    protected Collection<HeaderResponseTreatment>
        headerTreatmentList;

    protected Collection<CookieResponseTreatment>
        cookieTreatmentList;

    protected HttpServletRequest request;

    public static GlobalHttpServletResponseWrapper wrap(
        final HttpServletRequest request,
        final HttpServletResponse response,
        final Collection<HeaderResponseTreatment>  headerTreatmentList,
        final Collection<CookieResponseTreatment> cookieTreatmentList)
    {
        // If the response is already this wrapper, the new treatments are appended to its lists
        // instead of nesting a second wrapper, so each header and cookie passes through every
        // treatment once. The constructor keeps the caller's collections as they are, so appending
        // here also changes the collections passed to the first wrap. A null list adds nothing.
        if(response instanceof GlobalHttpServletResponseWrapper)
        {
            if(headerTreatmentList != null)
            {
                ((GlobalHttpServletResponseWrapper)response).headerTreatmentList
                    .addAll(headerTreatmentList);
            }
            if(cookieTreatmentList != null)
            {
                ((GlobalHttpServletResponseWrapper)response).cookieTreatmentList
                    .addAll(cookieTreatmentList);
            }
            return (GlobalHttpServletResponseWrapper) response;
        }
        else
        {
            return new GlobalHttpServletResponseWrapper(
                    request,
                    response,
                    headerTreatmentList,
                    cookieTreatmentList );
        }
    }

    private GlobalHttpServletResponseWrapper(
        final HttpServletRequest request,
        final HttpServletResponse response,
        Collection<HeaderResponseTreatment>  headerTreatmentList,
        Collection<CookieResponseTreatment> cookieTreatmentList)
    {
        super(response);
        this.request = request;
        // A null list becomes empty so the treatment loops need no null check; with no treatments,
        // values pass through unchanged.
        if(headerTreatmentList == null)
        {
            headerTreatmentList = 
                    new ArrayList<HeaderResponseTreatment>();
        }
        this.headerTreatmentList = headerTreatmentList;
        if(cookieTreatmentList == null )
        {
            cookieTreatmentList = new ArrayList<CookieResponseTreatment>();
        }
        this.cookieTreatmentList = cookieTreatmentList;
    }

    /**
     * Add a cookie
     * If the passed object is not already a
     * {@link syrenia.servlet.SyreniaCookie}
     * it is wrapped first, then passed to
     * {@link #addCookie(CookieWrapper cookie) }
     * <br>
     * see {@link #addCookie(CookieWrapper cookie) }
     * <br>
     * {@inheritDoc}
     *
     */
    @Override
    public void addCookie(Cookie cookie)
    {
        CookieWrapper c;
        // A SyreniaCookie is already a CookieWrapper and is used as is. Any other cookie is wrapped,
        // so both paths reach addCookie(CookieWrapper) and its treatments.
        if( cookie instanceof SyreniaCookie )
        {
            c = (CookieWrapper) cookie;
        }
        else
        {
              c = SyreniaCookie.wrap(cookie);
        }  
        this.addCookie(c);  
    }


    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public void addHeader(final String name,final String value)
    {
        super.addHeader(name, validateHeader(name,value));
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public void setHeader(final String name,final String value)
    {
        super.setHeader(name, validateHeader(name, value));
    }

    /**
     * Return the original passed instance without modifications.
     * 
     * {@inheritDoc}
     */
    public ServletResponse getUntreatedResponse()
    {
        // Gives the wrapped response, so headers and cookies set on it skip the treatments of this
        // class.
        return super.getResponse();
    }

    /**
     * Return the original request
     * {@inheritDoc}
     */
    public HttpServletRequest getRequest()
    {
        return this.request;
    }


    /**
     * Cycle through all header treatments and
     * treat the header, return calculated value.
     * @param name String Header type name
     * @param treatedValue String value which may be modified
     *                     as treatments are applied.
     * @return Value after all treatments were applied
     */
    private String validateHeader(final String name, String treatedValue)
    {
        // Treatments run in the collection's iteration order, each receiving the previous result.
        // For example, with treatments A then B the header is set to B(A(value)).
        for(HeaderResponseTreatment t : headerTreatmentList)
        {
           if(logger.isDebugEnabled())
           {
               logger.debug(
                   "Treating [" +
                   name +
                   "] = [" +
                   treatedValue +
                   "]" + " with treatment " + t.getName() );
           }
           treatedValue = t.treatHeader(name,treatedValue);
        }
        return treatedValue;
    }
    /**
     * Pass the cookie through all registered cookie
     * treatments, applying any modifications.
     * 
     * @param cookie CookieWrapper
     * @return CookieWrapper as returned by the last
     *                     treatment
     */
    private CookieWrapper validateCookie(CookieWrapper cookie)
    {
        for(CookieResponseTreatment t : cookieTreatmentList)
        {
           if(logger.isDebugEnabled())
           {
               logger.debug(
                   "Treating [" + 
                   cookie.getName() + 
                   "] = [" +                  
                   cookie.getValue() + 
                   "]" + " with treatment " + t.getName() );
           }
           // Each treatment gets the cookie returned by the one before, so a treatment may return
           // a different object rather than modify the one it got.
           cookie = t.treatCookie(cookie);
        }
        return cookie;
    }

    /**
     * Add a cookie, allowing any and all
     * cookie modifications to be applied.
     *
     * See {@link syrenia.filter.CookieWrapper}
     *
     *
     * @param cookie CookieWrapper
     */
    @Override
    public void addCookie(CookieWrapper cookie)
    {         
        super.addCookie(this.validateCookie(cookie));
    }
    
    /**
     * Does nothing.
     */
    public void setCookie(String name, String value)
    {
    }
    
}
