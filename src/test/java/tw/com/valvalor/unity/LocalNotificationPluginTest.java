/*
 * Robolectric tests that drive LocalNotificationPlugin through its static Register, Cancel and
 * CancelAll calls after TestGame.start() has run for each test. They check three things: the
 * alarms on the shadowed AlarmManager, the notification posted once an alarm's PendingIntent is
 * sent, and the JSON list of ids the plugin keeps in SharedPreferences. Each test idles the main
 * looper before asserting, so any work the plugin queued there has run.
 */
package tw.com.valvalor.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import tw.com.valvalor.ProVS.R;
import tw.com.valvalor.ProVS.TestGame;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationPluginTest {
    private ShadowAlarmManager alarms;

    @Before
    public void startGame() {
        TestGame.start();
        alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Robolectric's paused main looper leaves posted tasks waiting, so this drains them before
     * anything is checked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextScheduledAlarm takes the earliest alarm off the shadow's list, so firing it also
     * removes it. The looper is then idled so the receiver can post, and the result is the
     * notification held under id, or null if none was posted.
     */
    private Notification fireNextAlarm(int id) throws Exception {
        alarms.getNextScheduledAlarm().operation.send();
        idle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /**
     * Mode 0 is MODE_PRIVATE. A store never written reads as "[]", the same as one emptied by
     * CancelAll.
     */
    private static String storedIds() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("tw.com.valvalor.unity.LocalNotificationPlugin.NOTIFICATIONS_STORE_KEY", 0)
                .getString("NOTIFICATIONS", "[]");
    }

    @Test
    public void registeredNotificationIsShownWhenItsAlarmFires() throws Exception {
        // The delay is given in seconds. With now = 1000 and a delay of 60, the alarm must fall in
        // [61000, 71000) ms, which leaves 10 s of slack for the call itself.
        long now = System.currentTimeMillis();
        LocalNotificationPlugin.Register(7, "Stamina", "Your stamina is full.", 60);
        idle();

        // Peeking, unlike fireNextAlarm, leaves the alarm scheduled so it can still be fired
        // below.
        long due = alarms.peekNextScheduledAlarm().triggerAtTime;
        assertTrue(due >= now + 60000 && due < now + 70000);
        Notification notification = fireNextAlarm(7);
        assertEquals("Stamina", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your stamina is full.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification0, notification.getSmallIcon().getResId());
    }

    @Test
    public void registeringAnIdAgainReplacesItsAlarm() throws Exception {
        LocalNotificationPlugin.Register(3, "Old", "old", 10);
        // Same id 3 again: only one alarm may remain, the id is stored once, and the firing shows
        // the second title.
        LocalNotificationPlugin.Register(3, "New", "new", 20);
        idle();

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("[3]", storedIds());
        assertEquals("New", fireNextAlarm(3).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelRemovesOnlyThatAlarm() throws Exception {
        LocalNotificationPlugin.Register(1, "One", "1", 10);
        LocalNotificationPlugin.Register(2, "Two", "2", 20);
        LocalNotificationPlugin.Cancel(1);
        // Cancelling an id that was never registered must leave alarm 2 alone.
        LocalNotificationPlugin.Cancel(99);
        idle();

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("Two", fireNextAlarm(2).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelAllRemovesEveryAlarmAndEmptiesTheStoredIds() {
        LocalNotificationPlugin.Register(1, "One", "1", 10);
        LocalNotificationPlugin.Register(2, "Two", "2", 20);
        idle();
        // Ids are kept in registration order as a compact JSON array.
        assertEquals("[1,2]", storedIds());

        LocalNotificationPlugin.CancelAll();
        idle();

        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals("[]", storedIds());
    }
}
