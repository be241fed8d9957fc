/*
 * A click handler held by PermissionActivity. It builds a package: URI from the activity's own
 * package name, so that the settings screen opens on this app's page. It starts that screen for a
 * result under the activity's REQUEST_CODE_SETTINGS.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

/**
 * Opens this app's details page in the system settings, where the user can grant RECORD_AUDIO.
 * PermissionActivity checks the grant again when it gets the result back.
 */
final class PermissionClickListener implements View.OnClickListener {
    final PermissionActivity activity;

    PermissionClickListener(PermissionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        // The request code lets the result that comes back be tied to this settings screen.
        activity.startActivityForResult(intent, activity.REQUEST_CODE_SETTINGS);
    }
}
