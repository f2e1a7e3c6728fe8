/*
 * Runs one HTTP POST off the main thread with droidfu's BetterAsyncTask and passes the outcome to
 * an HttpRequestListener. The constructor fixes the URL, form pairs and cookies, which are either
 * built from Config or supplied by the caller. doCheckedInBackground posts them, and after or
 * handleError then forward the reply or the failure to the listener.
 */
package tw.com.valvalor.network;

import android.content.Context;

import com.github.droidfu.concurrent.BetterAsyncTask;

import java.util.List;

import org.apache.http.NameValuePair;

import tw.com.valvalor.config.Config;
import tw.com.valvalor.util.HTTP;

public class HttpPostAsyncTask extends BetterAsyncTask<Void, Void, String>
{
	/**
	 * Caller-chosen number; listeners receive the task itself, so one listener can use this to
	 * tell its tasks apart.
	 */
	private int tag;
	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	private HttpRequestListener listener = null;
	public void setListener(HttpRequestListener listener) {
		this.listener = listener;
	}
	
	private String url = null;
	private List<NameValuePair> postData = null;
	private List<String> cookies = null;
	public HttpPostAsyncTask(Context context, String url, List<NameValuePair> postData) {
		super(context);
		this.url = url;
		this.postData = postData;
		this.cookies = HTTP.createCookies(new Config(context));
	}
	public HttpPostAsyncTask(Context context, String url, List<NameValuePair> postData, List<String> cookies) {
		super(context);
		this.url = url;
		this.postData = postData;
		this.cookies = cookies;
	}
	
	@Override
	protected String doCheckedInBackground(Context context, Void... params) throws Exception {
		super.doCheckedInBackground(context, params);
		String result = HTTP.post(this.url, this.postData, this.cookies);
		// A null reply counts as failure; throwing sends it to handleError instead of after.
		if (result == null) {
			throw new Exception();
		}		
		return result;
	}

	@Override
	protected void after(Context context, String result) {
		// With no listener set, the response is dropped.
		if (listener != null) {
			listener.onReceiveResponse(this, result);
		}
	}

	@Override
    protected void handleError(Context context, Exception e) {
		if (listener != null) {
			listener.onReceiveError(this, e);
		}
	}
	
}
