/*
 * Handles the dialog button. It turns each contact's pair of check flags into a status of 0, 1 or
 * 2, stores that status in telStatusRows, and collects the contacts whose status rises from 0 as
 * SMS recipients. If there are recipients, it opens the send-SMS dialog and clears
 * readyToContinue; otherwise it posts ResetSelectionRunnable. Either way it then posts
 * RetryUntilReadyRunnable.
 */
package ru.elravio.wheelofhappines;

import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class SendSmsClickListener implements DialogInterface.OnClickListener {
    final MainActivityUserChose activity;
    final String text;

    SendSmsClickListener(MainActivityUserChose activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();

        String[] statusRow;
        List<String[]> smsRecipients = new ArrayList<>();
        StringBuilder phones = new StringBuilder();
        String smsBody = activity.getString(R.string.smsmessagetocontact1) + "\n" +
                activity.record[5] + "," +
                activity.getString(R.string.smsmessagetocontact2) + "\n" +
                activity.getString(R.string.smsmessagetocontact3) + "\n" +
                activity.getString(R.string.smsmessagetocontact4) + "\n";

        // Each contact has two check flags, at 2 * index and 2 * index + 1
        for (int i = 0; i < activity.contacts.size(); i++) {
            int firstFlag = 2 * i;
            int secondFlag = firstFlag + 1;
            // A new two-field row is built from the current row, so the stored row is replaced,
            // not edited in place; a copy is set back at the end of the loop.
            statusRow = new String[]{((String[]) activity.telStatusRows.get(i))[0], ((String[]) activity.telStatusRows.get(i))[1]};
            // Flags false/any give status 0, true/false give 1, and true/true give 2.
            if (!activity.checkStates[firstFlag]) {
                statusRow[1] = "0";
            } else if (activity.checkStates[firstFlag] && !activity.checkStates[secondFlag]) {
                // Only a contact moving from status 0 to 1 or 2 is added; one already at 1 or 2 is
                // not messaged again.
                if (statusRow[1].equals("0")) {
                    smsRecipients.add((String[]) activity.contacts.get(i));
                    phones.append(((String[]) activity.contacts.get(i))[2]);
                    // i is always below size inside the loop, so every number, the last one
                    // included, is followed by ';'.
                    if (i < activity.contacts.size()) {
                        phones.append(";");
                    }
                }
                statusRow[1] = "1";
            } else if (activity.checkStates[firstFlag] && activity.checkStates[secondFlag]) {
                if (statusRow[1].equals("0")) {
                    smsRecipients.add((String[]) activity.contacts.get(i));
                    phones.append(((String[]) activity.contacts.get(i))[2]);
                    if (i < activity.contacts.size()) {
                        phones.append(";");
                    }
                }
                statusRow[1] = "2";
            }
            activity.telStatusRows.set(i, statusRow.clone());
        }

        // record[6] becomes "1" if any row has status 1 or 2; for example, rows 0, 2, 0 sum to 2.
        // All zeros give "0".
        int statusSum = 0;
        for (String[] row : (List<String[]>) activity.telStatusRows) {
            statusSum += Integer.parseInt(row[1]);
        }
        if (statusSum > 0) activity.record[6] = "1";
        else activity.record[6] = "0";


        Log.d("FFFFFFFFFFFFFffff ", "phones: " + phones + " smsRecipients.size(): " + smsRecipients.size());

        activity.readyToContinue = true;

        if (smsRecipients.size() > 0) {
            StringBuilder dialogText = new StringBuilder();
            dialogText.append(activity.getString(R.string.chose_new_recievers)).append("\n");
            for (int i = 0; i < smsRecipients.size(); i++) {
                dialogText.append(smsRecipients.get(i)[1]);
                if (i != smsRecipients.size() - 1) dialogText.append(",");
            }
            dialogText.append("\n").append(activity.getString(R.string.chose_new_recievers1));
            activity.showSendSmsDialog(dialogText.toString(), phones.toString(), smsBody);
            // Cleared after the dialog is shown, so the retry loop below waits until the flag is
            // set true again.
            activity.readyToContinue = false;
        } else {
            // With no recipients the flag stays true. This post runs before the retry posted
            // below, so the selection is saved before the message appears.
            new Handler().post(new ResetSelectionRunnable(this));
        }

        final Handler handler = new Handler();
        handler.post(new RetryUntilReadyRunnable(this, handler));
    }
}
