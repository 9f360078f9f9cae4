package syrenia.servlet.filter;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.apache.log4j.Logger;

import syrenia.filter.address.IPCheckingFilter;
import syrenia.servlet.EnvCheckingFilterConfig;

/**
 * a helper class to set up the ip checkingFilter behavior
 *
 */
public class IPCheckingFilterHelper {

	private static final Logger LOG = Logger.getLogger(IPCheckingFilterHelper.class);

	/**
	 * Configures the remote SNAT IP check of the filter from the filter
	 * configuration; a matching environment variable overrides it.
	 * 
	 * @param filter filter to be helped
	 * @param filterConfig filterConfig
	 * @param configPrefix prefix for configs
	 * @throws ServletException with details on error
	 */
	public static void init(IPCheckingFilter filter ,FilterConfig filterConfig, String configPrefix) throws ServletException {

		filterConfig = EnvCheckingFilterConfig.wrap(filterConfig);
        String enableRemoteSNATIPCheckString =  filterConfig.getInitParameter(configPrefix+".enable.remote.snatip.check");
        LOG.debug(configPrefix+".enable.remote.snatip.check = "+ enableRemoteSNATIPCheckString);
        // A blank or absent init parameter leaves the filter's current setting unchanged.
        if (enableRemoteSNATIPCheckString != null && enableRemoteSNATIPCheckString.trim().length() > 0) {
        	filter.setEnableRemoteSNATIPCheck(Boolean.valueOf(enableRemoteSNATIPCheckString));
        }
        // The environment variable overrides the init parameter. For example, prefix "ip" reads
        // "syrenia_servlet_filters__ip_enable_remote_snatip_check".
        String enableRemoteSNATIPCheckEnv =  System.getenv("syrenia_servlet_filters__"+configPrefix+"_enable_remote_snatip_check");
        LOG.debug("syrenia_servlet_filters__"+configPrefix+"_enable_remote_snatip_check = "+ enableRemoteSNATIPCheckEnv);
        if (enableRemoteSNATIPCheckEnv != null && enableRemoteSNATIPCheckEnv.trim().length() > 0) {
        	LOG.debug("syrenia_servlet_filters__"+configPrefix+"_enable_remote_snatip_check is set so overriding value in web.xml");
        	// Boolean.valueOf is true only for "true" in any case and does not trim, so "yes" or "
        	// true" turns the check off.
        	filter.setEnableRemoteSNATIPCheck(Boolean.valueOf(enableRemoteSNATIPCheckEnv));
        }

        LOG.debug("enabling snatip for remote ip validation purposes = " + filter.isEnableRemoteSNATIPCheck());
	}

}
