package syrenia.filter;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Helpers shared by the filter logic classes.
 */
public class CommonLogic {

	/**
	 * Adds the entries of a comma or space separated parameter value to a collection; null adds
	 * nothing.
	 */
	public static void initializeCollection(Logger logger, String value, Collection<String> into, String paramName) {
		if (value == null) {
			return;
		}
		for (String entry : FilterPatterns.PAT_COMMA_WS.split(value)) {
			entry = entry.trim();
			if (entry.length() > 0) {
				into.add(entry);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(paramName + " = " + into);
		}
	}
}
