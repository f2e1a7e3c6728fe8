/*
 * Shows a web page over the Unity activity, seeded with cookies from the intent, and closes itself
 * as soon as the page navigates or loads anything outside a small allowed set of paths, or when
 * the player taps outside the page or presses Back. Every close goes through closeWebView, which
 * notifies via WebViewPluginInterface before finishing. Callers pass url, cookie, gameobject and
 * optional margin extras.
 */
package tw.com.valvalor.ProVS;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

public class WebViewActivity extends Activity {
	private FrameLayout layout = null;
	private WebView mWebView;
	private WebViewPluginInterface webviewPluginInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must precede setContentView. The cookie and url extras must both be present, because
		// split and indexOf are called on them directly.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		String cookieStr = intent.getStringExtra("cookie");
		String uriStr = intent.getStringExtra("url");
		CookieSyncManager.createInstance(this);
		CookieManager manager = CookieManager.getInstance();

		String[] cookies = cookieStr.split(";");
		int hostEnd = uriStr.indexOf("/", 10);
		String domain = hostEnd < 0 ? uriStr : uriStr.substring(0, hostEnd);
		domain = domain.replace("http://", "");
		domain = domain.replace("https://", "");

		// Each ';'-separated piece is set on its own for that host, keeping any leading space the
		// split leaves.
		for (String cookie : cookies) {
			manager.setCookie(domain, cookie);
		}
		CookieSyncManager.getInstance().sync();

		mWebView = new WebView(this);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);

		if (layout == null) {
			layout = new FrameLayout(this);
			layout.setFocusable(true);
			layout.setFocusableInTouchMode(true);
		}

		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
		layout.addView(mWebView, frameLayoutParams);
		// These margin params replace the ones given to addView, so the page is inset by the
		// margin extras in pixels (default 0), exposing the tapper behind it.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
		lp.setMargins(	intent.getIntExtra("margin_left", 0),
						intent.getIntExtra("margin_top", 0),
						intent.getIntExtra("margin_right", 0),
						intent.getIntExtra("margin_bottom", 0));
		mWebView.setLayoutParams(lp);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient() {
			
			// True for any URL containing none of "/img/", "/static/" or "help/opinion"; such a
			// navigation, resource load or page start closes the activity. The URL passed to
			// loadUrl is checked too, so it must contain one of these or the page closes as soon
			// as it starts.
			boolean isFinishUrl(String url){
				return (url.indexOf("/img/") < 0) && (url.indexOf("/static/") < 0) && (url.indexOf("help/opinion") < 0);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(isFinishUrl(url)){
					closeWebView();
					// Returning true keeps the WebView from loading the URL itself.
					return true;
				}
				return false;
			}
			
			@Override
			public void onLoadResource(WebView view, String url) {
				if(isFinishUrl(url)){
					closeWebView();
					return;
				}
				super.onLoadResource(view, url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if(isFinishUrl(url)){
					closeWebView();
					return;
				}
				super.onPageStarted(view, url, favicon);
			}
		});

        // Exposed to page script as the object named Unity, built from the gameobject extra.
        webviewPluginInterface = new WebViewPluginInterface(intent.getStringExtra("gameobject"));
		mWebView.addJavascriptInterface(webviewPluginInterface, "Unity");
				
		WebSettings settings = mWebView.getSettings();
		settings.setSupportZoom(false);
		settings.setJavaScriptEnabled(true);
        settings.setPluginState( PluginState.ON);

		mWebView.loadUrl(uriStr);
		RelativeLayout relativeLayout;
		FrameLayout tapperLayout;
		
		Button tapper;

		ViewGroup.LayoutParams layoutParams;

		// The tapper is added before the page layout, so it sits underneath and only receives
		// touches landing in the margins around the page.
		relativeLayout = new RelativeLayout(this);
		tapperLayout = new FrameLayout(this);
		tapper = new Button(this);

		// Invisible full-screen button that closes the web view when tapped.
		tapper.setBackgroundColor(Color.argb(0, 0, 0, 0));
		tapper.setAlpha(0.00f);
		tapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeWebView();
			}
		});

		frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		tapperLayout.addView(tapper, frameLayoutParams);

		layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		relativeLayout.addView(tapperLayout, layoutParams);

		layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		tapperLayout.addView(layout, layoutParams);

		setContentView(relativeLayout);
		layout.requestFocus();
		mWebView.requestFocus();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Every exit from this activity ends here, so the "closewindow" call always precedes finish.
	 */
	void closeWebView() {
		webviewPluginInterface.call("closewindow");
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeWebView();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		// The change is also forwarded to the Unity player of the current activity, which must be
		// a StartActivity or the cast throws.
		super.onConfigurationChanged(config);
		((StartActivity) UnityPlayer.currentActivity).mUnityPlayer.configurationChanged(config);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only replaces what getIntent returns; the page and cookies set up in onCreate are not
		// reloaded.
		super.onNewIntent(intent);
		setIntent(intent);
	}
}
