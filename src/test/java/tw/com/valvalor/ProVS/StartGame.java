/*
 * Runs the game once from start to end under Robolectric and prints what happens rather than
 * asserting it. The test starts a server on the kuma_api_url port and starts the launcher
 * activity. It then schedules a local notification, fires its alarm by hand and prints the
 * notification that was posted. Next it requests an invite code and prints the dialog that
 * appears, and last it prints every line logged under the Unity tag. The finally block stops the
 * server even when a step throws, so the port is freed.
 */
package tw.com.valvalor.ProVS;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import kumaapi.KumaApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import tw.com.valvalor.unity.LocalNotificationPlugin;

/**
 * The README's start: Android's launcher starts the game with the Kuma API stand-in up, then this
 * does Unity's part and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer kumaApi = KumaApiServer.start(Uri.parse(app.getString(R.string.kuma_api_url)).getPort());
        try {
            TestGame.start();

            // The id 1 passed here is the same id used below to read the notification back.
            LocalNotificationPlugin.Register(1, "Stamina", "Your stamina is full.", 0);
            shadowOf(Looper.getMainLooper()).idle();
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // Robolectric does not fire scheduled alarms by itself, so the test sends the alarm's
            // PendingIntent directly; idling the looper afterwards lets the receiver post the
            // notification.
            shadowOf(alarms).getNextScheduledAlarm().operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getString(Notification.EXTRA_TEXT));

            System.out.println("invite code: " + KumaApiHelper.RequestInviteCreate());
            // Idling runs any dialog work posted to the main thread before the latest dialog is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            System.out.println("dialog: " + dialog.getTitle() + " / " + dialog.getMessage());

            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                System.out.println("Unity: " + item.msg);
            }
        } finally {
            kumaApi.stop(0);
        }
    }
}
