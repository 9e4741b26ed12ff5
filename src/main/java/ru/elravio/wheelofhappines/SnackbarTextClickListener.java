package ru.elravio.wheelofhappines;

import android.view.View;

/**
 * After dismiss(), a pending message is shown once. The flag is cleared first so a second tap does
 * nothing.
 */
class SnackbarTextClickListener implements View.OnClickListener {
    final ShowSnackbarRunnable parent;

    SnackbarTextClickListener(ShowSnackbarRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        parent.activity.snackbar.dismiss();
        if (parent.activity.hasPendingMessage) {
            parent.activity.hasPendingMessage = false;
            parent.activity.showMessage(parent.activity.pendingMessage, true);
        }
    }
}
