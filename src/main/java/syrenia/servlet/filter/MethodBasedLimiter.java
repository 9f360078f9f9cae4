package syrenia.servlet.filter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import syrenia.servlet.EnvCheckingFilterConfig;

/**
 * Decides per HTTP method whether a filter should run, based on the
 * {@code includedMethods} or {@code excludedMethods} init parameter.
 */
public class MethodBasedLimiter {

	private boolean _include = false;
	private Set<String> _methods = new HashSet<>();

	/**
	 * Initialize
	 * 
	 * @param config configuration
	 * 
	 * @throws ServletException on configuration error
	 */
	public void init(FilterConfig config) throws ServletException {
		config = EnvCheckingFilterConfig.wrap(config);
		String includedParam = config.getInitParameter("includedMethods");
		String excludedParam = config.getInitParameter("excludedMethods");

		// Both lists together are rejected. With neither, the set stays empty and every method
		// runs.
		if (includedParam != null && excludedParam != null) {
			throw new ServletException("Found both \"includedMethods\" "
					+ "and \"excludedMethods\" parameters in "
					+ "filter configuration.  Select one or "
					+ "the other; not both.");
		}
		if (includedParam != null) {
		    _methods.addAll(Arrays.asList(syrenia.filter.FilterPatterns.PAT_COMMA_WS.split(includedParam)));
			_include = true;
		}
		if (excludedParam != null) {
			_methods.addAll(Arrays.asList(syrenia.filter.FilterPatterns.PAT_COMMA_WS.split(excludedParam)));
		}
	}

	public boolean shouldRunFor(String method) {
		// Include mode runs only the listed methods, and exclude mode runs all but them. For
		// example, includedMethods "POST" gives true for POST and false for GET. Matching is
		// case-sensitive.
		return !(_methods.contains(method) ^ _include);
	}
  
}
