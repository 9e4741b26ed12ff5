package ru.elravio.wheelofhappines;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

/**
 * OK action of the snackbar. It calls dismiss() and then requests the permission for the request code:
 * 1789 for READ_CONTACTS, 7832 for INTERNET. Any other code requests nothing.
 */
class PermissionRequestClickListener implements View.OnClickListener {
    final ShowSnackbarRunnable parent;

    PermissionRequestClickListener(ShowSnackbarRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        parent.activity.snackbar.dismiss();
        switch (parent.requestCode) {
            case 1789:
                // Read before requestPermissions so that it reflects the state before this
                // request.
                parent.activity.shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(parent.activity, Manifest.permission.READ_CONTACTS);
                ActivityCompat.requestPermissions(parent.activity, new String[]{Manifest.permission.READ_CONTACTS}, parent.requestCode);
                break;
            case 7832:
                parent.activity.shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(parent.activity, Manifest.permission.INTERNET);
                ActivityCompat.requestPermissions(parent.activity, new String[]{Manifest.permission.INTERNET}, parent.requestCode);
                break;
        }
    }
}
