/*
 * Receives package and external-storage broadcasts. It answers each one by asking the model to
 * query all launcher activities again in the background.
 */
package app.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PackageChangeReceiver extends BroadcastReceiver {

    final LauncherModel model;

    PackageChangeReceiver(LauncherModel model) {
        this.model = model;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        model.startLoading();
    }
}
