/*
 * Polls the activity's readyToContinue flag on the given handler every 100 ms. Once the flag is
 * true, it dismisses any visible snackbar and passes the listener's text to showMessage.
 */
package ru.elravio.wheelofhappines;

import android.os.Handler;

import com.google.android.material.snackbar.Snackbar;

class RetryUntilReadyRunnable implements Runnable {
    final SendSmsClickListener listener;
    final Handler handler;

    RetryUntilReadyRunnable(SendSmsClickListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (listener.activity.readyToContinue) {
            Snackbar snackbar = listener.activity.snackbar;
            // The snackbar is touched only when it exists and isShown() returns true.
            if (snackbar != null && snackbar.isShown()) {
                listener.activity.snackbar.dismiss();
            }
            listener.activity.showMessage(listener.text, true);
        } else {
            // Re-posts itself, so the loop ends only when readyToContinue becomes true.
            handler.postDelayed(this, 100);
        }
    }
}
