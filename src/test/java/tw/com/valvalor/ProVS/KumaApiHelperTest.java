/*
 * Robolectric tests of KumaApiHelper's invite flow, run against a local HTTP server on the port
 * that the kuma_api_url resource names. Each test starts the game through the launcher so that the
 * helper has its activity. It then drives the static helper calls and checks three results: the
 * default SharedPreferences, the latest alert dialog and the messages logged as sent to Unity.
 * Tests that must not reach the server stop it first, so any request would fail. friendRequest
 * plays a second device by sending requests under its own user key.
 */
package tw.com.valvalor.ProVS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;

import kumaapi.KumaApiServer;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KumaApiHelperTest {
    private HttpServer kumaApi;
    private StartActivity activity;
    private SharedPreferences pref;

    @Before
    public void startGameAndServer() throws Exception {
        // The activity must start first, because its onCreate calls KumaApiHelper.init, and the
        // helper calls below act through that activity.
        activity = TestGame.start();
        pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // The server listens on the port in the app's own URL, so the app's requests reach it with
        // no change to configuration.
        kumaApi = KumaApiServer.start(Uri.parse(activity.getString(R.string.kuma_api_url)).getPort());
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once and frees the port for the next test.
        kumaApi.stop(0);
    }

    /** What another player's device sends to the server. */
    private static String friendRequest(String action, String code) {
        // Builds the request with the helper's own RequestBase under the fixed user key "friend",
        // so the server treats these requests as coming from a separate player.
        return KumaApiHelper.RequestBase("Invite", action, Arrays.asList(
                new BasicNameValuePair("app_id", KumaApiHelper.APP_ID),
                new BasicNameValuePair("user_key", "friend"),
                new BasicNameValuePair("reward_key", code)));
    }

    private static String friendCode() {
        // Sends a create request for the friend with an empty code and reads the new code from the
        // reward_key field of the JSON answer.
        return JsonParser.parseString(friendRequest("create", "")).getAsJsonObject().get("reward_key").getAsString();
    }

    private static String latestMessage() {
        // Reads the message of whichever alert dialog was shown last, so each check must follow
        // directly the call that shows the dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void createdCodeIsStoredShownAndMailed() {
        String code = KumaApiHelper.RequestInviteCreate();

        // The returned code must be the one saved under SETTING_KEY_INVITE_CODE, which is what
        // lets later calls reuse it.
        assertEquals(code, pref.getString(KumaApiHelper.SETTING_KEY_INVITE_CODE, ""));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.invite_description), latestMessage());
        // The dialog's custom view is an EditText that holds the code.
        assertEquals(code, ((EditText) shadowOf(dialog).getView()).getText().toString());

        // Pressing the positive button starts an activity, and idling the main looper runs the
        // posted work; the mail intent is carried inside the started intent's EXTRA_INTENT.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail body is the invite_mail_body format string with the code filled in.
        assertEquals(String.format(activity.getString(R.string.invite_mail_body), code), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storedCodeIsShownWithoutARequest() {
        // The server is down, so the only possible source of a result is the stored code.
        kumaApi.stop(0);
        pref.edit().putString(KumaApiHelper.SETTING_KEY_INVITE_CODE, "STORED").commit();

        assertEquals("STORED", KumaApiHelper.RequestInviteCreate());
        assertEquals("STORED", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
    }

    @Test
    public void serverThatDoesNotAnswerLeavesNoCode() {
        // With nothing listening the request fails, and the helper must return null and store
        // nothing.
        kumaApi.stop(0);

        assertNull(KumaApiHelper.RequestInviteCreate());
        assertEquals("", pref.getString(KumaApiHelper.SETTING_KEY_INVITE_CODE, ""));
    }

    @Test
    public void serverErrorLeavesNoCodeAndFailsTheInput() throws Exception {
        kumaApi.stop(0);
        // A new server on the same port answers every path with status 500 and no body (length
        // -1), which tests a server that is reachable but refuses, unlike the stopped server in
        // the test above.
        kumaApi = HttpServer.create(new InetSocketAddress("localhost", Uri.parse(activity.getString(R.string.kuma_api_url)).getPort()), 0);
        kumaApi.createContext("/", exchange -> { exchange.sendResponseHeaders(500, -1); exchange.close(); });
        kumaApi.start();

        assertNull(KumaApiHelper.RequestInviteCreate());
        // Entering a code while the server fails must also fail and must not mark the invite as
        // used.
        assertFalse(KumaApiHelper.RequestInviteInput("INV00001"));
        assertEquals("", pref.getString(KumaApiHelper.SETTING_KEY_INVITE_CODE, ""));
        assertFalse(pref.getBoolean(KumaApiHelper.SETTING_KEY_INVITE_ALREADY, false));
    }

    @Test
    public void friendsCodeEnteredInTheDialogIsAccepted() throws Exception {
        // The code belongs to the friend's user, so the game is allowed to redeem it.
        String code = friendCode();

        KumaApiHelper.StartInviteInput();
        final AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText(code);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The input request answers on another thread; waiting until a newer dialog replaces the
        // input dialog catches the result dialog.
        TestGame.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != input);

        assertEquals(activity.getString(R.string.invite_complete), latestMessage());
        assertTrue(pref.getBoolean(KumaApiHelper.SETTING_KEY_INVITE_ALREADY, false));
        // A successful input sends exactly one message, to the Menu_Friend object's
        // InvitationSucceed method with "OK".
        assertEquals(Collections.singletonList("Menu_Friend.InvitationSucceed(OK)"), TestGame.unityMessages());
    }

    @Test
    public void usedInviteIsRefusedBeforeAnythingIsSent() {
        kumaApi.stop(0);
        // A true SETTING_KEY_INVITE_ALREADY marks a code as already redeemed on this device; the
        // server is stopped, so the refusal must come from this flag alone.
        pref.edit().putBoolean(KumaApiHelper.SETTING_KEY_INVITE_ALREADY, true).commit();

        assertFalse(KumaApiHelper.RequestInviteInput("INV00001"));
        assertEquals(activity.getString(R.string.invite_input_error_already), latestMessage());
    }

    @Test
    public void rejectedCodeShowsTheError() {
        // Redeeming the game's own code is the rejected case: the error dialog shows, and neither
        // the flag nor any Unity message may change.
        String own = KumaApiHelper.RequestInviteCreate();

        KumaApiHelper.RequestInviteInput(own);

        assertEquals(activity.getString(R.string.invite_input_error), latestMessage());
        assertFalse(pref.getBoolean(KumaApiHelper.SETTING_KEY_INVITE_ALREADY, false));
        assertTrue(TestGame.unityMessages().isEmpty());
    }

    @Test
    public void ownerIsToldOnlyOfAHigherCount() {
        String code = KumaApiHelper.RequestInviteCreate();
        // No one has used the code yet, so the first status check must send nothing.
        KumaApiHelper.CheckInviteOwnerStatus();
        assertTrue(TestGame.unityMessages().isEmpty());

        // The friend redeems the code, which raises the count on the server to 1.
        friendRequest("input", code);
        KumaApiHelper.CheckInviteOwnerStatus();
        // Two checks give one message, because the second check sees 1 again, which is not higher
        // than the stored count of 1.
        KumaApiHelper.CheckInviteOwnerStatus();

        // The count seen is stored under SETTING_KEY_INVITE_COUNT and is what later checks compare
        // against.
        assertEquals(1, pref.getInt(KumaApiHelper.SETTING_KEY_INVITE_COUNT, 0));
        assertEquals(Collections.singletonList("Menu_Friend.InvitationOwnerSucceed(1)"), TestGame.unityMessages());
    }

    @Test
    public void messageDialogShowsTheMessage() {
        KumaApiHelper.ShowMessageDialog("Maintenance at noon", "OK");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title comes from the invite_title resource and not from the arguments; only the
        // message and the button text are passed in.
        assertEquals(activity.getString(R.string.invite_title), shadowOf(dialog).getTitle().toString());
        assertEquals("Maintenance at noon", latestMessage());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void storePageAndUrlAreOpened() {
        ShadowActivity shadow = shadowOf(activity);

        KumaApiHelper.GoGooglePlayMyself();
        assertEquals("market://details?id=tw.com.valvalor.ProVS", shadow.getNextStartedActivity().getDataString());

        KumaApiHelper.OpenURL("https://game.example/news");
        Intent url = shadow.getNextStartedActivity();
        // A plain URL is opened with ACTION_VIEW and the URL as its data, so the system chooses
        // the app that shows it.
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://game.example/news", url.getDataString());
    }
}
