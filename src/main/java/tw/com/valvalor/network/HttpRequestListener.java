/*
 * Callbacks receiving either the response body or the exception, plus the issuing task.
 */
package tw.com.valvalor.network;

public interface HttpRequestListener
{
	void onReceiveResponse(HttpPostAsyncTask task, String response);
	void onReceiveError(HttpPostAsyncTask task, Exception e);
}
