/*
 * Single-method callback that receives a result string from a location post.
 */
package tw.com.valvalor.network;

public interface PostLocationAsGuestAsyncTaskDelegate
{
  void onPostLocationAsGuest(String result);
}
