/*
 * Thin wrapper that writes a debug-level message to the Android log under the given tag.
 */
package tw.com.valvalor.util;

import android.util.Log;

public class Util {
	public static void dLog(String tag, String message) {
		Log.d(tag, message);
	}
}
