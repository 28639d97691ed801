/*
 * Formats with Locale.US so that numbers do not change with the device locale.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import java.util.Locale;

public class StringUtil {

	public static java.lang.String format(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}
}
