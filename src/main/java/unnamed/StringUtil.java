package unnamed;

/**
 * Tests of application property values.
 */
public class StringUtil {

	/** True when value, trimmed, equals expected ignoring case (a JAD flag such as "TRUE"). */
	public static boolean equals(String value, String expected) {
		// A missing property (null) gives false instead of throwing.
		return value != null && value.trim().equalsIgnoreCase(expected);
	}
}
