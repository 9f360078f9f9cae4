package syrenia.filter.dnt;

import syrenia.filter.RequestInterface;

/**
 * Do Not Track logic: the DNT header decides the value the AO cookie should have.
 */
public abstract class DoNotTrackFilterBase {
	/** One year in seconds. */
	private static final int MAX_AGE = 365 * 24 * 60 * 60;

	/**
	 * @return the AO value the request carries, or null
	 */
	protected abstract String getAOValue(RequestInterface request);

	/**
	 * DNT 1 wants AO 1 and DNT 0 wants AO 0; anything else wants nothing.
	 * 
	 * @return the wanted AO value when it differs from the request's, else null
	 */
	public String validateDNT(RequestInterface request) {
		String dnt = request.getHeader("DNT");
		if (!"1".equals(dnt) && !"0".equals(dnt)) {
			return null;
		}
		return dnt.equals(getAOValue(request)) ? null : dnt;
	}

	/**
	 * @return the AO cookie's lifetime in seconds
	 */
	public int getMaxAge() {
		return MAX_AGE;
	}
}
