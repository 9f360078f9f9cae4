package syrenia.filter;

/**
 * Changes a response header value before it is set; handed in by the library's caller.
 */
public interface HeaderResponseTreatment {
	String getName();

	String treatHeader(String name, String value);
}
