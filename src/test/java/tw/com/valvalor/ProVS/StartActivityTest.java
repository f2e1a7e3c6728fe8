/*
 * Tests of the launcher activity and of WasabiiPlugin's static calls. The first test checks what
 * onCreate sets up: Unity's current activity, the player as the first child of the content view,
 * and the activity held by the plug-in. The other tests call the plug-in as Unity would, then read
 * the results from the started intents and from the lines logged under the "Wasabii" tag.
 */
package tw.com.valvalor.ProVS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.uilogin.wasabiilogin.LoginActivity;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void launcherStartsThePlayerAndHandsTheActivityOn() {
        StartActivity activity = TestGame.start();

        assertSame(activity, UnityPlayer.currentActivity);
        // setContentView puts the player directly into android.R.id.content, so it must be child 0
        // there.
        assertSame(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(activity, WasabiiPlugin.activity);
    }

    @Test
    public void showLoginOpensTheWasabiiSignIn() {
        StartActivity activity = TestGame.start();

        WasabiiPlugin.ShowLogin();

        // The login screen is found by the class name of the started intent's component.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eventsAreTrackedWithTheirFields() {
        TestGame.start();

        WasabiiPlugin.CayEventTrackBoot("TOP");
        WasabiiPlugin.CayEventTrackLogin("u1", "HELP");
        WasabiiPlugin.CayEventTrackRegistration("u1", 2);
        WasabiiPlugin.CayEventTrackTutorialComplete("u1", 3);
        WasabiiPlugin.CayEventTrackPurchase("u1", 1, "TWD", 150, "gem", "tx9");

        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("Wasabii");
        assertEquals(5, events.size());
        // The boot event has no user id, which leaves an empty field after "app". startsWith
        // allows these four lines to carry more text after the part that is checked.
        assertTrue(events.get(0).msg, events.get(0).msg.startsWith("event 1 game 78 app  value 0 label TOP"));
        assertTrue(events.get(1).msg, events.get(1).msg.startsWith("event 2 game 78 app u1 value 0 label HELP"));
        assertTrue(events.get(2).msg, events.get(2).msg.startsWith("event 3 game 78 app u1 value 2"));
        assertTrue(events.get(3).msg, events.get(3).msg.startsWith("event 4 game 78 app u1 value 3"));
        // The purchase line is compared whole: the currency goes in the label field, followed by
        // the amount, the product and the transaction id.
        assertEquals("event 5 game 78 app u1 value 1 label TWD amount 150 product gem transaction tx9", events.get(4).msg);
    }
}
