package syrenia.filter;

import java.util.regex.Pattern;

/**
 * Patterns that split the list values of init parameters.
 */
public class FilterPatterns {
	public static final Pattern PAT_COMMA = Pattern.compile("\\s*,\\s*");
	public static final Pattern PAT_SPACE = Pattern.compile("\\s+");
	public static final Pattern PAT_COMMA_WS = Pattern.compile("[\\s,]+");
	public static final Pattern PAT_SEMI = Pattern.compile("\\s*;\\s*");
}
