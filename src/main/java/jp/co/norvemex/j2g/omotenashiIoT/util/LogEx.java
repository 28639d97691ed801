/*
 * Debug logging stub: d has an empty body and discards its text.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

public class LogEx {
	public static void d(String logString){
	}
}
