/*
 * Base for background POSTs built from a map of locations: a subclass supplies the form fields
 * through getPostData, and the work method sends them to the stored URL with the cookies kept in
 * Config. A null from HTTP.post means a non-200 status or an I/O failure, and it is turned into an
 * exception so the task reports an error rather than a result.
 */
package tw.com.valvalor.network;

import android.content.Context;
import android.location.Location;

import com.github.droidfu.concurrent.BetterAsyncTask;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

import tw.com.valvalor.config.Config;
import tw.com.valvalor.util.HTTP;

/**
 * POSTs the data that a subclass makes from the locations; no answer is an error.
 */
public abstract class PostLocationAsynTaskBase extends BetterAsyncTask<Void, Void, String> {
	private String url;
	private HashMap<String, Location> locations;

	public PostLocationAsynTaskBase(Context context, String url, HashMap<String, Location> locations) {
		super(context);
		this.url = url;
		this.locations = locations;
	}

	public HashMap<String, Location> getLocations() {
		return locations;
	}

	protected abstract List<NameValuePair> getPostData();

	@Override
	protected String doCheckedInBackground(Context context, Void... params) throws Exception {
		String result = HTTP.post(url, getPostData(), HTTP.createCookies(new Config(context)));
		if (result == null) {
			// The exception has no message, so callers can only tell that the post failed, not
			// why.
			throw new Exception();
		}
		return result;
	}
}
