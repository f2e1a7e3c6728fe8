/*
 * Bridges a web page to Unity: each call from the page's script is forwarded unchanged as a
 * CallFromJS message to the game object named at construction.
 */
package tw.com.valvalor.ProVS;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

/**
 * Added to the web view as "Unity": the page's Unity.call(message) reaches the game object.
 */
public class WebViewPluginInterface {
	private final String gameObject;

	public WebViewPluginInterface(String gameObject) {
		this.gameObject = gameObject;
	}

	@JavascriptInterface
	public void call(String message) {
		UnityPlayer.UnitySendMessage(gameObject, "CallFromJS", message);
	}
}
