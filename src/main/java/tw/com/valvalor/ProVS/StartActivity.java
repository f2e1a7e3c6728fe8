/*
 * Launcher activity that builds the Unity player, makes it the whole content view and focuses it,
 * then passes itself to KumaApiHelper, WasabiiPlugin and KumaInstallChecker so their static calls
 * can reach it.
 */
package tw.com.valvalor.ProVS;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.uilogin.wasabiilogin.LoginActivity;
import com.unity3d.player.UnityPlayer;

/**
 * The launcher activity: shows the Unity player and hands itself to the plug-ins that Unity calls.
 */
public class StartActivity extends Activity {
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

		// These calls come after setContentView, so the helpers receive an activity whose player
		// view already exists.
		KumaApiHelper.init(this);
		WasabiiPlugin.init(this);
		KumaInstallChecker.Init(this);
	}

	public void showWasabiiLogin() {
		startActivity(new Intent(this, LoginActivity.class));
	}
}
