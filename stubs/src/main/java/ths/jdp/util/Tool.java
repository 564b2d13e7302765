package ths.jdp.util;

/**
 * Stand-in for the platform framework's string helper.
 */
public class Tool {
	/** True for null, blank and the text "null". */
	public static boolean isNull(String value) {
		return value == null || value.trim().isEmpty() || "null".equals(value);
	}
}
