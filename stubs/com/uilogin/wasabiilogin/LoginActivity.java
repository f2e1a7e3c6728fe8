/*
 * Stand-in for the Wasabii sign-in screen (a sign-in service, not rebuilt here): it shows that
 * nobody is signed in and answers so to its caller.
 */
package com.uilogin.wasabiilogin;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Wasabii sign-in: not signed in");
        setContentView(text);
        setResult(RESULT_CANCELED);
    }
}
