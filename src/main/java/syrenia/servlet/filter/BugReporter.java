/*
 * Appends an HTML bug-report snippet to HTML and XHTML pages after the rest of the filter chain
 * has written them, but only for clients whose address the shared address database reports as
 * internal and not production. init loads the snippet template from a classpath resource and reads
 * the product, component, ticket type and version parameters. doFilter fills the template's
 * placeholder tokens with the current time, the serving host name, those parameters and a tracker
 * link built from the request URL. The method limiter decides which request methods get the
 * snippet.
 */
package syrenia.servlet.filter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import syrenia.messaging.ynet.db.YnetDb;
import syrenia.messaging.ynet.db.YnetDbProvider;
import syrenia.servlet.EnvCheckingFilterConfig;

/**
 * Adds a bug reporter snippet for clients on the internal, non-production network. The snippet lets users directly log a bug based on the content they are
 * looking at. It is appended to the response of html and xhtml content types after the rest of the chain ran. <filter> <filter-name>BugReporterFilter</filter-name>
 * <filter-class>syrenia.servlet.filter.BugReporter</filter-class> <init-param>
 * <param-name>product</param-name> <param-value>My product</param-value> </init-param> <init-param> <param-name>component</param-name> <param-value>My Component</param-value>
 * </init-param> <init-param> <param-name>tickettype</param-name> <param-value>Defect</param-value> </init-param> <init-param> <param-name>obsversion</param-name>
 * <param-value>2.0</param-value> </init-param> </filter> <filter-mapping> <filter-name>BugReporterFilter</filter-name> <servlet-name>*</servlet-name>
 * </filter-mapping>
 * 
 */
public class BugReporter implements Filter
{
	private static final Logger logger = Logger.getLogger(BugReporter.class);
	/**
	 * Used only as a prefix in debug logging, to tell filter instances apart.
	 */
	private String id;
	private String product, component, tickettype, obsversion, bug_string;

	/**
	 * SimpleDateFormat is not thread-safe, so each request thread gets its own instance instead of
	 * sharing one across concurrent requests.
	 */
	private final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue()
		{
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	};
	/**
	 * Static, so every instance of this filter queries the same address database.
	 */
	private static final YnetDb db = YnetDbProvider.getYnetDb();
	private MethodBasedLimiter methodBasedLimiter = new MethodBasedLimiter();
	
	/**
	 * Initialize the filter parameters
	 * 
	 * @param	filterConfig1	the configuration for this filter
	 * @throws	ServletException	if the initialization fails
	 */
	public void init(final FilterConfig filterConfig1) throws ServletException
	{
		try
		{
			FilterConfig filterConfig = EnvCheckingFilterConfig.wrap(filterConfig1);
			id = filterConfig.getServletContext().getServletContextName();
			// When the servlet context has no display name, the instance's default string form is
			// used as the id.
			if (null == id)
			{
				id = this.toString();
			}
			product = filterConfig.getInitParameter("product");
			component = filterConfig.getInitParameter("component");
			tickettype = filterConfig.getInitParameter("tickettype");
			obsversion = filterConfig.getInitParameter("obsversion");
			// The template is read line by line and rejoined with "\n", so it ends up with uniform
			// line endings and a trailing newline; a read failure reaches the catch below as a
			// ServletException.
			BufferedReader stream = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream("BUGREPORTER_STRING")));
			String line;
			StringBuilder builder = new StringBuilder();
			while ((line = stream.readLine()) != null)
			{
				builder.append(line);
				builder.append("\n");
			}
			stream.close();
			bug_string = builder.toString();
			// Missing parameters become empty strings, so the length checks and the replace calls
			// in doFilter never see null.
			if (product == null)
			{
				product = "";
			}
			if (component == null)
			{
				component = "";
			}
			if (tickettype == null)
			{
				tickettype = "";
			}
			if (obsversion == null)
			{
				obsversion = "";
			}
			
			methodBasedLimiter.init(filterConfig);
		}
		catch (IOException e)
		{
			throw new ServletException(e);
		}
	}

	public void destroy()
	{
	}

	@Override
	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain chain)
	        throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// let the rest of the chain write the page first
		chain.doFilter(servletRequest, servletResponse);
		
		// The limiter is checked only after the chain has run, so excluded methods still get the
		// full response and only the snippet is skipped.
		if (methodBasedLimiter.shouldRunFor(request.getMethod()))
		{
			String remoteAddr = request.getRemoteAddr();
			InetAddress inetAddress = InetAddress.getByName(remoteAddr);
			if (logger.isDebugEnabled())
			{
				logger.debug(id + " - remote address: " + remoteAddr + " - internal = " + db.isYahooInternalAddress(inetAddress) + " - production = "
				        + db.isYahooProductionAddress(inetAddress) + " - yahoo = " + db.isAnyYahooAddress(inetAddress) + " - any yahoo = "
				        + db.isAnyYahooAddress(inetAddress) + " - contentType = " + response.getContentType());
			}
			// Prefix matching lets content types with parameters qualify, for example "text/html;
			// charset=UTF-8".
			if (response.getContentType() != null
			        && (response.getContentType().startsWith("text/html") || response.getContentType().startsWith("text/xhtml") || response.getContentType()
			                .startsWith("application/xhtml")))
			{
				// The production check must return 0 and the internal check a nonzero value; any
				// other combination leaves the page unchanged.
				if (db.isYahooProductionAddress(inetAddress) == 0 && db.isYahooInternalAddress(inetAddress) != 0)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("bug reported invoked");
					}

					String currentURL = request.getRequestURL().toString();
					String bugURL = "http://tracker.internal.example/enter_bug.cgi?action=edit&keywords=ybugreporter&bug_file_loc="
					        + URLEncoder.encode(currentURL, "UTF-8");
					// Each non-empty parameter is appended URL-encoded, so a product of "My
					// product" adds "&product=My+product".
					if (product.length() > 0)
					{
						bugURL = bugURL + "&product=" + URLEncoder.encode(product, "UTF-8");
					}
					if (component.length() > 0)
					{
						bugURL = bugURL + "&component=" + URLEncoder.encode(component, "UTF-8");
					}
					if (tickettype.length() > 0)
					{
						bugURL = bugURL + "&bugtype=" + URLEncoder.encode(tickettype, "UTF-8");
					}
					if (obsversion.length() > 0)
					{
						bugURL = bugURL + "&version=" + URLEncoder.encode(obsversion, "UTF-8");
					}
					if (logger.isDebugEnabled())
					{
						logger.debug("writing bug reporter snippet");
					}
					String date = dateFormat.get().format(new Date());
					// The host name of the machine serving the request is looked up on every
					// matching request.
					String machinename = InetAddress.getLocalHost().getHostName();
					// String.replace swaps every occurrence of each literal token; a token missing
					// from the template is simply left out.
					String output = bug_string.replace("<?php echo $date; ?>", date);
					output = output.replace("<?php echo $machinename; ?>", machinename);
					output = output.replace("<?php echo $product; ?>", product);
					output = output.replace("<?php echo $component; ?>", component);
					output = output.replace("<?php echo $tickettype; ?>", tickettype);
					output = output.replace("<?php echo $obsversion; ?>", obsversion);
					output = output.replace("<?php echo $pkgname ?>", "syrenia_servlet_filters");
					output = output.replace("<?php echo $bugURL; ?>", bugURL);
					try
					{
						// getOutputStream throws IllegalStateException if the chain already used
						// getWriter, so the writer is tried next; if both fail, the page is sent
						// without the snippet.
						response.getOutputStream().println(output);
					}
					catch (IllegalStateException ex)
					{
						try
						{
							response.getWriter().println(output);
						}
						catch (IllegalStateException ex2)
						{
							// give up!
							logger.error("cannot insert yahoo bug reporter snippet", ex2);
						}

					}
				}
			}
		}
	}
}
