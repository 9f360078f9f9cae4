package syrenia.filter;

/**
 * The request calls the filter logic classes make, with the signatures of
 * {@link javax.servlet.http.HttpServletRequest}, so a request wrapper implements it as is.
 */
public interface RequestInterface {
	String getHeader(String name);

	String getRemoteAddr();

	boolean isSecure();

	StringBuffer getRequestURL();

	String getQueryString();

	String getServerName();
}
