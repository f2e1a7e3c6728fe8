package tw.com.valvalor.network;

/**
 * Gets the server response, or null when the post failed.
 */
public abstract interface PostLocationAsyncTaskDelegate
{
	public abstract void onPostLocation(String response);
}
