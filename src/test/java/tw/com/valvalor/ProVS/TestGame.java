/*
 * Helpers shared by the tests: start launches StartActivity from the package's launcher intent,
 * unityMessages reads Unity calls back out of the log, and idleUntil waits for work that finishes
 * on background threads.
 */
package tw.com.valvalor.ProVS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: the game started as the launcher starts it, and what reached Unity. */
public class TestGame {
    public static StartActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start, resume and becoming visible, so
        // onCreate's wiring is finished before the activity is returned.
        return Robolectric.buildActivity(StartActivity.class, launch).setup().get();
    }

    /** The UnitySendMessage calls so far, as "gameObject.method(message)". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("UnitySendMessage ")) {
                // Only log lines that begin with "UnitySendMessage " are kept, with that prefix
                // cut off, so other Unity log lines are ignored.
                messages.add(item.msg.substring("UnitySendMessage ".length()));
            }
        }
        return messages;
    }

    /** Runs the main looper until the condition holds, for work that comes back from other threads. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about 5 seconds, and then stops without an error,
        // leaving the caller's assertions to report the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The final idle runs any work posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
