package ru.elravio.wheelofhappines;

import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the contact checkboxes into status rows, collects contacts that need an SMS, and then
 * either opens the send dialog or saves the selection.
 */
class SendSmsClickListener implements android.content.DialogInterface.OnClickListener {
    final MainActivityUserChose activity;
    final String text;

    SendSmsClickListener(MainActivityUserChose activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        dialog.cancel();

        String[] pRowOfTelsFC;
        List<String[]> sendSmsToUsers = new ArrayList();
        StringBuilder sbTelsForSendSMS = new StringBuilder();
        String smsMessageToC = activity.getString(R.string.smsmessagetocontact1) + "\n" +
                activity.record[5] + "," +
                activity.getString(R.string.smsmessagetocontact2) + "\n" +
                activity.getString(R.string.smsmessagetocontact3) + "\n" +
                activity.getString(R.string.smsmessagetocontact4) + "\n";

        // Each contact has two check flags, at 2 * index and 2 * index + 1
        for (int ss = 0; ss < activity.contacts.size(); ss++) {
            int current = 2 * ss;
            int next = current + 1;
            // A new two-field array holds each row, and a clone of it replaces the list entry.
            pRowOfTelsFC = new String[]{((String[]) activity.telStatusRows.get(ss))[0], ((String[]) activity.telStatusRows.get(ss))[1]};
            // Field 1 becomes "0" when the first flag is off, "1" when only the first is on, and
            // "2" when both are on. A contact joins the SMS list only if its previous status was
            // "0".
            if (!activity.checkStates[current]) {
                pRowOfTelsFC[1] = "0";
            } else if (activity.checkStates[current] && !activity.checkStates[next]) {
                if (pRowOfTelsFC[1].equals("0")) {
                    sendSmsToUsers.add((String[]) activity.contacts.get(ss));
                    sbTelsForSendSMS.append((String) (((String[]) activity.contacts.get(ss))[2]));
                    // This always holds inside the loop, so every number is followed by ';', e.g.
                    // "111;222;".
                    if (ss < activity.contacts.size()) {
                        sbTelsForSendSMS.append(";");
                    }
                }
                pRowOfTelsFC[1] = "1";
            } else if (activity.checkStates[current] && activity.checkStates[next]) {
                if (pRowOfTelsFC[1].equals("0")) {
                    sendSmsToUsers.add((String[]) activity.contacts.get(ss));
                    sbTelsForSendSMS.append((String) (((String[]) activity.contacts.get(ss))[2]));
                    if (ss < activity.contacts.size()) {
                        sbTelsForSendSMS.append(";");
                    }
                }
                pRowOfTelsFC[1] = "2";
            }
            activity.telStatusRows.set(ss, pRowOfTelsFC.clone());
        }

        // parseInt throws NumberFormatException on a non-numeric status. record[6] is "1" when any
        // row has status 1 or 2.
        int sumSendedCheckedRows = 0;
        for (String[] strings : (List<String[]>) activity.telStatusRows) {
            sumSendedCheckedRows += Integer.parseInt(strings[1]);
        }
        if (sumSendedCheckedRows > 0) activity.record[6] = "1";
        else activity.record[6] = "0";


        Log.d("FFFFFFFFFFFFFffff ", "sbTelsForSendSMS: " + sbTelsForSendSMS + "sendSmsToUsers.size(): " + sendSmsToUsers.size());

        // Stays true only when no dialog opens. When the send dialog is shown it is set back to
        // false, so the poller below waits.
        activity.readyToContinue = true;

        if (sendSmsToUsers.size() > 0) {
            StringBuilder pans = new StringBuilder();
            pans.append(activity.getString(R.string.chose_new_recievers)).append("\n");
            for (int ts = 0; ts < sendSmsToUsers.size(); ts++) {
                pans.append(sendSmsToUsers.get(ts)[1]);
                // Names are joined with commas and none follows the last, e.g. "A,B".
                if (ts != sendSmsToUsers.size() - 1) pans.append(",");
            }
            pans.append("\n").append(activity.getString(R.string.chose_new_recievers1));
            activity.showSendSmsDialog(pans.toString(), sbTelsForSendSMS.toString(), smsMessageToC);
            activity.readyToContinue = false;
        } else {
            // With nobody new to notify, the save and reset run on a later pass of the message
            // loop.
            new Handler().post(new ResetSelectionRunnable(this));
        }

        // Started in both branches. The text is shown once readyToContinue becomes true.
        final Handler handler = new Handler();
        final Runnable runnable = new RetryUntilReadyRunnable(this, handler);
        handler.post(runnable);
    }
}
