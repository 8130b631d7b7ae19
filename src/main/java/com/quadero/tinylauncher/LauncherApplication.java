/*
 * Calls AppComponents.getInstance once at application start, ahead of any activity, fragment or
 * receiver.
 */
package com.quadero.tinylauncher;

import android.app.Application;

import app.ui.AppComponents;

public class LauncherApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppComponents.getInstance(this);
    }
}
