package tw.com.valvalor.network;

/**
 * Callback that takes the result string of a location post made as guest.
 */
public abstract interface PostLocationAsGuestAsyncTaskDelegate
{
  public abstract void onPostLocationAsGuest(String result);
}
