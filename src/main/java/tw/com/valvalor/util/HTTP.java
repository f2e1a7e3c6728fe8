/*
 * Blocking HTTP helpers: createCookies turns the stored cookie string into a list, and post sends
 * a URL-encoded UTF-8 form with those cookies and returns the body. Every failure, whether a
 * non-200 status or an I/O error, becomes null, and a new client is made and shut down on each
 * call.
 */
package tw.com.valvalor.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import tw.com.valvalor.config.Config;

public class HTTP {
	/** The "name=value" cookies stored in the Config. */
	public static List<String> createCookies(Config config) {
		List<String> cookies = new ArrayList<String>();
		// Example: "sid=9; lang=zh;" splits into "sid=9" and " lang=zh", trimmed to two entries;
		// an empty stored value splits into one empty string, which is skipped, giving an empty
		// list.
		for (String cookie : config.getCookie().split(";")) {
			if (cookie.trim().length() > 0) {
				cookies.add(cookie.trim());
			}
		}
		return cookies;
	}

	/** POSTs the form with the cookies; the body of a 200 answer, or null. */
	public static String post(String url, List<NameValuePair> postData, List<String> cookies) {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
			if (cookies != null && !cookies.isEmpty()) {
				// All cookies go into one header joined by "; ", so ["a=1", "b=2"] is sent as
				// "a=1; b=2".
				post.addHeader("Cookie", String.join("; ", cookies));
			}
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
