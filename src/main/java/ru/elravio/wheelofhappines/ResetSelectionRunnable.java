package ru.elravio.wheelofhappines;

/**
 * Saves the record and the phone status rows, refreshes the adapter, then nulls checkStates so
 * it must be rebuilt before the next use.
 */
class ResetSelectionRunnable implements Runnable {
    final SendSmsClickListener listener;

    ResetSelectionRunnable(SendSmsClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.wheelData.saveUser(listener.activity, listener.activity.record, false);
        listener.activity.wheelData.updateOwnerFlags(listener.activity, listener.activity.telStatusRows);
        listener.activity.userListAdapter.notifyDataSetChanged();
        listener.activity.checkStates = null;
    }
}
