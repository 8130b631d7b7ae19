/*
 * Trampoline that forwards a home intent and then closes itself. With the from_my_launcher extra
 * set, it targets the system resolver activity so the user can pick a home app; otherwise it opens
 * this app's MainActivity.
 */
package com.quadero.tinylauncher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import app.widget.AppUtils;

public class StartUpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_up);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        if (getIntent().getBooleanExtra("from_my_launcher", false)) {
            intent.setComponent(
                    new ComponentName(
                            "android", "com.android.internal.app.ResolverActivity"));
        } else {
            intent.setComponent(
                    new ComponentName(getPackageName(), MainActivity.class.getName()));
        }
        AppUtils.startActivitySafely(this, intent);
        // Finishing right away keeps this screen out of the back stack.
        finish();
    }
}
