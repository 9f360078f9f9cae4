package syrenia.servlet.filter;

import java.util.regex.Pattern;

/**
 * @deprecated Use {@link syrenia.filter.FilterPatterns}.
 */
@Deprecated
public class FilterPatterns {
	/**
	 * Aliases to the same Pattern instances in syrenia.filter.FilterPatterns, so both names split
	 * identically.
	 */
	public static final Pattern PAT_COMMA = syrenia.filter.FilterPatterns.PAT_COMMA;
	public static final Pattern PAT_SPACE = syrenia.filter.FilterPatterns.PAT_SPACE;
	public static final Pattern PAT_COMMA_WS = syrenia.filter.FilterPatterns.PAT_COMMA_WS;
	public static final Pattern PAT_SEMI = syrenia.filter.FilterPatterns.PAT_SEMI;
}
