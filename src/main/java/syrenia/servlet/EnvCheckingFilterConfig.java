package syrenia.servlet;

import java.util.Arrays;
import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import syrenia.filter.FilterPatterns;

/**
 * A FilterConfig that answers environment specific init parameters. The optional init parameter
 * {@code environments} lists environment names; when the running environment (system property
 * {@code syrenia.environment}) is one of them, {@code getInitParameter(N)} answers the init
 * parameter {@code <env>.N} where the filter has one, else {@code N}.
 */
public class EnvCheckingFilterConfig implements FilterConfig {
	private final FilterConfig config;

	private EnvCheckingFilterConfig(FilterConfig config) {
		this.config = config;
	}

	public static FilterConfig wrap(FilterConfig config) {
		if (config instanceof EnvCheckingFilterConfig) {
			return config;
		}
		return new EnvCheckingFilterConfig(config);
	}

	public String getInitParameter(String name) {
		String env = System.getProperty("syrenia.environment");
		String environments = config.getInitParameter("environments");
		if (env != null && environments != null
				&& Arrays.asList(FilterPatterns.PAT_COMMA_WS.split(environments.trim())).contains(env)) {
			String value = config.getInitParameter(env + "." + name);
			if (value != null) {
				return value;
			}
		}
		return config.getInitParameter(name);
	}

	public String getFilterName() {
		return config.getFilterName();
	}

	public ServletContext getServletContext() {
		return config.getServletContext();
	}

	@SuppressWarnings("rawtypes")
	public Enumeration getInitParameterNames() {
		return config.getInitParameterNames();
	}
}
