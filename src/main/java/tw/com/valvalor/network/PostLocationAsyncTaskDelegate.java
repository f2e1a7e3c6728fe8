/*
 * Receives the server reply from PostLocationAsyncTask, or null when the request failed.
 */
package tw.com.valvalor.network;

public interface PostLocationAsyncTaskDelegate
{
	void onPostLocation(String response);
}
