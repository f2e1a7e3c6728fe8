/*
 * Reads settings from a private SharedPreferences file; the only value read here is the stored
 * cookie string, which HTTP.createCookies splits into separate cookies.
 */
package tw.com.valvalor.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored settings, in the app's SharedPreferences.
 */
public class Config {
	private static final String PREFERENCES_NAME = "tw.com.valvalor.config";
	private static final String KEY_COOKIE = "cookie";

	private final SharedPreferences preferences;

	public Config(Context context) {
		// MODE_PRIVATE keeps the file readable only by this app.
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/** The stored cookies as "name=value" pairs joined by ';', or "" when none is stored. */
	public String getCookie() {
		return preferences.getString(KEY_COOKIE, "");
	}
}
