/*
 * Builds the POST body from the most accurate of the given locations and reports the outcome to a
 * PostLocationAsyncTaskDelegate. The body is a single "location" form field holding the encrypted
 * location. The delegate gets the server response on success and null on any error.
 */
package tw.com.valvalor.network;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import tw.com.valvalor.util.LocationUtil;

public class PostLocationAsyncTask extends PostLocationAsynTaskBase {
	
	public PostLocationAsyncTask(Context context, String urlString, HashMap<String, Location> locations) {
		super(context, urlString, locations);
	}

	@Override
	protected List<NameValuePair> getPostData() {
		// Only one location is sent even when the map holds several; it is wrapped in a list
		// because getEncryptedLocations takes a list.
		ArrayList<Location> locations = new ArrayList<Location>();
        locations.add(LocationUtil.getMostAccurateLocation(this.getLocations()));
        String encryptedLocations = LocationUtil.getEncryptedLocations(locations);
        List<NameValuePair> postData = new ArrayList<NameValuePair>(1);
        postData.add(new BasicNameValuePair("location", encryptedLocations));
        return postData;
	}

	@Override
	protected void after(Context context, String result) {
		// mDelegate is read here without a null check, so setDelegate comes before the task
		// completes.
		mDelegate.onPostLocation(result);
	}

	/**
	 * Failure reaches the delegate as a null response, so delegates must treat null as an error.
	 */
	@Override
	protected void handleError(Context context, Exception e) {
		//Don't handle error.
		mDelegate.onPostLocation(null);
	}
	
	PostLocationAsyncTaskDelegate mDelegate;
	
	public void setDelegate(PostLocationAsyncTaskDelegate delegate)
	{
		mDelegate = delegate;
	}
	
	public PostLocationAsyncTaskDelegate getDelegate()
	{
		return mDelegate;
	}
}
