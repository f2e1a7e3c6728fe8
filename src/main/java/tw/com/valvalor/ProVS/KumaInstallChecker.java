/*
 * Detects whether the app with package ktbPackageName is installed and either launches its
 * activity ktbActivityName or opens its store page. Init must store a Context first; until then
 * the check returns false and both launch methods do nothing.
 */
package tw.com.valvalor.ProVS;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class KumaInstallChecker {
    private final static String ktbPackageName = "jp.colopl.ktbnews";
    private final static String ktbActivityName = "jp.colopl.ktbnews.KtbNewsTabActivity";
    private static Context context;
    
    public static void Init(Context c) {
        context = c;
    }
    /**
     * Scans every installed application, skipping those with the system flag, and stops at the
     * first whose package name matches; the result also goes to the debug log.
     */
    public static boolean checkInstallKumaHome() {
        boolean hasInstalled = false;
        if(null != context) {
            PackageManager packageManager = context.getPackageManager();
            List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                if ( ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)) {
                    continue;
                }
                if(ktbPackageName.equals(packageInfo.packageName)) {
                    hasInstalled = true;
                    break;
                }
            }
        }
        
        Log.d("KumaInstallChecker", "Has KtBHome App = " + hasInstalled);
        
        return hasInstalled;
    }

public static void launchKumaHomeApp() {
    if(null != context) {
        Intent intent = new Intent();
        intent.setClassName(ktbPackageName, ktbActivityName);
        // Throws ActivityNotFoundException if the package or activity is absent, so check with
        // checkInstallKumaHome first.
        context.startActivity(intent);
    }
}
    
    public static void launchKumaHomeMarket() {
        if(null != context) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ktbPackageName));
            context.startActivity(intent);
        }
    }
    
    
}
