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

/**
 * Filter to manage the Cache-Control header on the response. The value will be set
 * as the string in {@link #CACHE_CONTROL_VALUE_PARAM}, with {@link #CACHE_CONTROL_MAX_AGE_PARAM}
 * and {@link #CACHE_CONTROL_PROXY_MAX_AGE_PARAM} appeneded if they are set. Leave one of the
 * latter two out if you don't want it in the header.
 * If {@link #CACHE_CONTROL_VALUE_PARAM} is not set, the entire filter is considered disabled,
 * and nothing will ever be done.
 * 
 * If you wish to disable the filter at runtime even though it's set, set {@link #CACHE_CONTROL_DISABLED_PARAM}
 * to true. Defaults to false. 
 */
public class CacheControlFilter implements Filter
{
	private static final Logger logger = Logger.getLogger(CacheControlFilter.class);
	
	private boolean disabled = false;
	private MethodBasedLimiter methodBasedLimiter = new MethodBasedLimiter();

	/**
	 * What the final value of the Cache-Control will be set to, including the optional max-age
	 * and s-maxage values
	 */
	private String headerValue;
	final static String CACHE_CONTROL_HEADER_NAME = "Cache-Control";
	final static String CACHE_CONTROL_MAX_AGE_HEADER_NAME = "max-age";
	final static String CACHE_CONTROL_PROXY_MAX_AGE_HEADER_NAME = "s-maxage";
	final static String CACHE_CONTROL_DISABLED_PARAM = "cachecontrol.disabled";
	final static String CACHE_CONTROL_MAX_AGE_PARAM = "cachecontrol.maxAge";
	final static String CACHE_CONTROL_PROXY_MAX_AGE_PARAM = "cachecontrol.s-maxAge";
	final static String CACHE_CONTROL_VALUE_PARAM = "cachecontrol.value";

	public CacheControlFilter()
	{
		disabled = false;
	}

	/**
	 * Initialize the filter parameters. If the value parameter is not set, the
	 * filter will be disabled, otherwise it will write the Cache-Control header on every request
	 *
	 * @param filterConfig1 the configuration for this filter
	 * @throws ServletException if the initialization fails
	 */
	public void init(final FilterConfig filterConfig1) throws ServletException
	{
		FilterConfig filterConfig = EnvCheckingFilterConfig.wrap(filterConfig1);
		// parseBoolean gives false for null and for anything but "true" in any case.
		disabled = Boolean.parseBoolean(filterConfig.getInitParameter(CACHE_CONTROL_DISABLED_PARAM));
		String temp = filterConfig.getInitParameter(CACHE_CONTROL_VALUE_PARAM);
		
		
		// Without the value parameter the filter is disabled, and the max-age parameters are never
		// read.
		if(null != temp)
		{
			StringBuilder bldr = new StringBuilder(32);
			bldr.append(temp);
			
			temp = filterConfig.getInitParameter(CACHE_CONTROL_MAX_AGE_PARAM);
			if(null != temp)
			{
				// The parts are appended as given, with no number check. For example, value
				// "public", maxAge "60" and s-maxAge "300" give "public, max-age=60,
				// s-maxage=300".
				bldr//
				.append(", ")//
				.append(CACHE_CONTROL_MAX_AGE_HEADER_NAME)//
				.append("=")//
				.append(temp);
			}
			
			temp = filterConfig.getInitParameter(CACHE_CONTROL_PROXY_MAX_AGE_PARAM);
			if(null != temp)
			{
				bldr//
				.append(", ")//
				.append(CACHE_CONTROL_PROXY_MAX_AGE_HEADER_NAME)//
				.append("=")//
				.append(temp);
			}
			
			headerValue = bldr.toString();
		}
		else
		{
			disabled = true;
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("CacheControl is " + ((disabled) ? "disabled" : "enabled"));
		}
		
		methodBasedLimiter.init(filterConfig);
	}

	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain)
	        throws IOException, ServletException
	{
		doFilter(new FilterChainInvoker.ServletFilterChainInvoker(filterChain), (HttpServletRequest)servletRequest, (HttpServletResponse)servletResponse);
	}

	/**
	* Runs the filter logic, handing the request on through the given invoker.
	* 
	* @param filterChainInvoker
	* @param servletRequest
	* @param servletResponse
	* @throws IOException
	* @throws ServletException 
	*/
	protected void doFilter(final FilterChainInvoker filterChainInvoker, final HttpServletRequest servletRequest, final HttpServletResponse servletResponse)
		    throws IOException, ServletException
	{
		if (!disabled && methodBasedLimiter.shouldRunFor(servletRequest.getMethod()))
		{
			// Only an exactly empty value is skipped. An empty value followed by a max-age still
			// yields ", max-age=60".
			if ((headerValue != null) && !"".equals(headerValue))
			{
				// The header is set before the chain runs, so later code can override it. Once the
				// response is committed, setting is skipped and only logged.
				if (!servletResponse.isCommitted())
				{
					servletResponse.setHeader(CACHE_CONTROL_HEADER_NAME, headerValue);
					if (logger.isDebugEnabled())
					{
						logger.debug("Cache-Control header set to: " + headerValue);
					}
				}				
				else if (logger.isDebugEnabled()){
					logger.debug("Setting the header after the response is commited is not allowed.");
				}
			}

			// The chain is invoked on every path, so this filter never blocks a request.
			filterChainInvoker.invoke(servletRequest, servletResponse);
		} else {
			filterChainInvoker.invoke(servletRequest, servletResponse);
		}
	}

	public void destroy()
	{
		methodBasedLimiter = null;
	}
}
