/*
 * Tests of KumaInstallChecker, which looks for one fixed package and opens it or its store page
 * once the launcher has started the game. install registers a fake package with Robolectric's
 * package manager, using the given application flags, so the check can be seen turning true. The
 * launch tests read the intents that the activity starts instead of opening anything.
 */
package tw.com.valvalor.ProVS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class KumaInstallCheckerTest {
    private static void install(StartActivity activity, String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The flags decide whether the package counts: FLAG_SYSTEM marks it as a system app, which
        // the check must ignore.
        info.applicationInfo.flags = flags;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void installedKumaHomeIsFound() {
        StartActivity activity = TestGame.start();
        // Nothing is installed yet, so the check must be false here; this shows that the true
        // result below comes from the install.
        assertFalse(KumaInstallChecker.checkInstallKumaHome());

        install(activity, "jp.colopl.ktbnews", 0);

        assertTrue(KumaInstallChecker.checkInstallKumaHome());
    }

    @Test
    public void systemAppNamedLikeKumaHomeIsNotCounted() {
        install(TestGame.start(), "jp.colopl.ktbnews", ApplicationInfo.FLAG_SYSTEM);

        assertFalse(KumaInstallChecker.checkInstallKumaHome());
    }

    @Test
    public void launchOpensKumaHomeAndItsStorePage() {
        ShadowActivity activity = shadowOf(TestGame.start());

        KumaInstallChecker.launchKumaHomeApp();
        Intent app = activity.getNextStartedActivity();
        // The launch intent names an explicit component, so the test checks both the package and
        // the activity class.
        assertEquals("jp.colopl.ktbnews", app.getComponent().getPackageName());
        assertEquals("jp.colopl.ktbnews.KtbNewsTabActivity", app.getComponent().getClassName());

        KumaInstallChecker.launchKumaHomeMarket();
        Intent market = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=jp.colopl.ktbnews", market.getDataString());
    }
}
