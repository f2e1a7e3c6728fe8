/*
 * Tests of WebViewActivity, started by an intent that carries the url, a cookie string, the name
 * of the Unity game object and a top margin. The helpers start the game first, open the web
 * activity through Robolectric and find the WebView by walking the window's view tree. The tests
 * check the cookies set for the page's host, the loaded URL and the margin, and the script
 * interface named Unity. They also check which links close the activity, and that every close
 * sends closewindow to the game object.
 */
package tw.com.valvalor.ProVS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String PAGE = "http://game.example/help/opinion/form";

    private static ActivityController<WebViewActivity> open() {
        return open(PAGE);
    }

    private static ActivityController<WebViewActivity> open(String url) {
        // The game is started first, so that the web activity opens on top of a running launcher
        // activity as it would in the app.
        TestGame.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", url)
                .putExtra("cookie", "sid=42;lang=zh")
                .putExtra("gameobject", "WebViewObject")
                .putExtra("margin_top", 30);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    private static View find(View view, Class<?> type) {
        // A depth-first search in child order: the first match wins, and null means no view of
        // that type was found.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static WebView webView(WebViewActivity activity) {
        return (WebView) find(activity.getWindow().getDecorView(), WebView.class);
    }

    @Test
    public void pageIsLoadedWithItsCookiesAndCallsReachTheGameObject() throws Exception {
        WebView webView = webView(open().get());
        ShadowWebView shadow = shadowOf(webView);

        String cookies = CookieManager.getInstance().getCookie("game.example");
        // The cookies are stored for the page's host, so looking them up by the host name finds
        // both pairs.
        assertTrue(cookies, cookies.contains("sid=42") && cookies.contains("lang=zh"));
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        assertEquals(30, ((FrameLayout.LayoutParams) webView.getLayoutParams()).topMargin);

        ((WebViewPluginInterface) shadow.getJavascriptInterface("Unity")).call("gacha");
        assertEquals(Collections.singletonList("WebViewObject.CallFromJS(gacha)"), TestGame.unityMessages());
    }

    @Test
    public void siteAddressWithNoPathGetsItsCookies() {
        // A URL with no path still has a host, so the cookies must be set for it as well.
        WebView webView = webView(open("https://site.example").get());

        assertEquals("https://site.example", shadowOf(webView).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie("site.example");
        assertTrue(cookies, cookies.contains("sid=42"));
    }

    @Test
    public void leavingThePagesClosesAndTellsUnity() {
        WebViewActivity activity = open().get();
        WebView webView = webView(activity);

        // A page under /static/ stays in the web view: returning false lets the WebView load it,
        // and the activity stays open.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://game.example/static/rules.html"));
        assertFalse(activity.isFinishing());

        // A link to /top is taken over: the method returns true, the activity finishes, and Unity
        // is told closewindow.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://game.example/top"));
        assertTrue(activity.isFinishing());
        assertEquals(Collections.singletonList("WebViewObject.CallFromJS(closewindow)"), TestGame.unityMessages());
    }

    @Test
    public void tapLayerAndBackClose() {
        WebViewActivity tapped = open().get();
        // The first Button in the view tree is the tap layer, and clicking it must close the page.
        find(tapped.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(tapped.isFinishing());

        WebViewActivity back = open().get();
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(back.isFinishing());

        // Each close sends one closewindow message, so the two activities give two messages in
        // order.
        assertEquals(Arrays.asList("WebViewObject.CallFromJS(closewindow)", "WebViewObject.CallFromJS(closewindow)"),
                TestGame.unityMessages());
    }

    @Test
    public void configurationChangeReachesThePlayer() {
        ActivityController<WebViewActivity> controller = open();
        // The new configuration is a copy of the current one with only the orientation changed.
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

        controller.configurationChange(landscape);

        // Passes when a Unity log line starts with configurationChanged and mentions "land", which
        // shows the change reached the player.
        assertTrue(ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(item -> item.msg.startsWith("configurationChanged") && item.msg.contains("land")));
    }
}
