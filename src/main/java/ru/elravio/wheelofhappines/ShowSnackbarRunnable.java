/*
 * Shows one snackbar at a time on the activity. While another snackbar is visible, it re-posts
 * itself without delay on the given handler; once none is showing, it builds a new one. Both
 * attached listeners keep this runnable as their parent and read its activity and requestCode.
 */
package ru.elravio.wheelofhappines;

import android.os.Handler;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

/**
 * Builds an indefinite snackbar with the message and an OK action tied to requestCode. If a
 * snackbar exists and isShown() returns true, it re-posts itself instead.
 */
class ShowSnackbarRunnable implements Runnable {
    final MainActivityUserChose activity;
    final int messageResId;
    final int requestCode;
    final Handler handler;

    ShowSnackbarRunnable(MainActivityUserChose activity, int messageResId, int requestCode, Handler handler) {
        this.activity = activity;
        this.messageResId = messageResId;
        this.requestCode = requestCode;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (activity.snackbar == null || !activity.snackbar.isShown()) {
            activity.snackbar = Snackbar.make(activity.findViewById(R.id.main_content_user_chose),
                    activity.getString(messageResId), Snackbar.LENGTH_INDEFINITE);
            TextView snackbarTextView = activity.snackbar.getView().findViewById(R.id.snackbar_text);
            // Up to 10 lines at text size 16 let a long message wrap instead of being cut short.
            snackbarTextView.setMaxLines(10);
            snackbarTextView.setTextSize(16);
            activity.snackbar.setAction(activity.getString(R.string.ok), new PermissionRequestClickListener(this));
            snackbarTextView.setOnClickListener(new SnackbarTextClickListener(this));
            activity.snackbar.show();
        } else {
            // Runs again on the next turn of the handler's loop.
            handler.post(this);
        }
    }
}
