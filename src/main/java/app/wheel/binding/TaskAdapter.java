/*
 * Drives one task row of a list for a single wheel category. It picks the task whose title equals
 * that category from a map that the shared data manager filters, fills the row's target, date,
 * state and text views, and wires click handlers that open dialogs, snackbars and the activity's
 * date-time picker. Date edits share one static flag: a handler sets waitingForDate, opens the
 * picker, then polls every 100 ms until setWaitingForDate(false) is called, and reads the picked
 * time from the activity's calendar. State changes write into the task and into two per-category
 * int arrays from the data manager, and saveAll later pushes completed or cancelled tasks and the
 * deltas back. In history mode the handlers are removed and the task text is shown disabled.
 */
package app.wheel.binding;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.wheel.adapter.MoodRowAdapter;
import app.wheel.core.ItemBinder;
import ru.elravio.wheelofhappines.MainActivity;
import ru.elravio.wheelofhappines.R;
import ru.elravio.wheelofhappines.WheelDataManager;
import ru.elravio.wheelofhappines.WheelYourHappy;

/**
 * Each instance serves only the category index passed to its constructor. Its handlers act on the
 * task stored under taskKey in the tasks map.
 */
public class TaskAdapter implements ItemBinder {
    private MainActivity activity;
    private WheelDataManager wheelData;
    /**
     * Static, so every instance shares it, and each constructor call resets it to -1.
     */
    private static int pendingIndex;
    private int offset;
    private int category;
    /**
     * The last task in tasks whose title equals category. It stays null when no task matches, and
     * bindViewHolder reads it without a null check, so a matching task must exist before binding.
     */
    private WheelDataManager.TaskItem currentTask;
    /**
     * Key of currentTask in tasks. saveAll also uses each map key as an index into
     * wheelData.getTasks(), so a key must be a valid position in that list. -1 means no match was
     * found.
     */
    private int taskKey;
    /**
     * Scratch dates shared between a click handler and its polling runnable. The runnable reads
     * them after the picker closes, so another click in between can overwrite them.
     */
    private Date startDate;
    private Date endDate;
    private String note;
    /**
     * Raw map from Integer keys to WheelDataManager.TaskItem values. The code casts both on every
     * read.
     */
    private Map tasks;
    private int unsetValue;
    /**
     * Seeds the time the date-time picker opens with. The picked result is read from
     * activity.getCalendar(), not from this field.
     */
    Calendar calendar;
    /**
     * Static, so all instances and all pending polls read the same flag. Any call to
     * setWaitingForDate(false) ends every poll loop that is waiting.
     */
    private static boolean waitingForDate;
    private static boolean refreshPending;
    /**
     * Holder from the most recent bind, or null before the first one. The "extend" state option
     * clicks holder.endDateText, so that option needs a bound holder.
     */
    private MoodRowAdapter.Holder holder;
    StringBuilder summary;
    /**
     * Indexed by category and by task title. The value picker writes the chosen end value here,
     * resetWheel copies the array into a new data row, and history-mode binding uses it as the
     * baseline.
     */
    private int[] areaValues;
    /**
     * Per-category deltas. Done or cancel zeroes this category's entry, and commitState pushes the
     * whole array into the data manager's score cells.
     */
    private int[] areaDeltas;
    /**
     * One-shot flag: the next bindViewHolder on any instance clears the task text and resets the
     * flag.
     */
    private static boolean clearText;

    public TaskAdapter(Context context, int category) {
        // The context must be a MainActivity, or this cast throws ClassCastException.
        this.activity = ((MainActivity)context);
        this.wheelData = WheelDataManager.getInstance();
        // Resetting the static flags here also changes them for every other live instance,
        // including a poll that another instance started and that is still waiting on
        // waitingForDate.
        pendingIndex=-1;
        offset = 0;
        this.category = category;
        this.currentTask = null;
        this.taskKey = -1;
        this.startDate = null;
        this.endDate = null;
        this.note = null;
        this.tasks = null;
        this.unsetValue = -10;
        this.calendar = Calendar.getInstance();
        waitingForDate = false;
        refreshPending = false;
        clearText = false;
        this.tasks = new HashMap();
        // Tasks are loaded only when the shown user is the owner: filterTasks(100,0) when not in
        // history, filterTasks(200,2) in history. For any other user the map stays empty and
        // currentTask stays null.
        if (activity.getShownUserId().equals(activity.getOwnerId()) && !activity.isHistory()) {
            this.tasks = wheelData.filterTasks(100,0);
        }
        else if (activity.getShownUserId().equals(activity.getOwnerId()) && activity.isHistory()) {
            this.tasks = wheelData.filterTasks(200,2);
        }
        // HashMap iteration order is unspecified. If two tasks share this category's title,
        // whichever comes last becomes currentTask.
        for (Object key : this.tasks.keySet()) {
            if (((WheelDataManager.TaskItem) this.tasks.get(key)).getTitle()==category) {
                currentTask = (WheelDataManager.TaskItem) this.tasks.get(key);
                taskKey = (int)key;
            }
        }
        this.holder = null;
        this.areaValues = wheelData.getWheelInts();
        this.areaDeltas = wheelData.getDataInts();
    }

    /**
     * Lets other code ask for the task text to be cleared on the next bind. The flag is static, so
     * only the first instance bound afterwards clears its text.
     */
    public static void setClearText(boolean clear) {
        clearText = clear;
    }

    /**
     * The code that shows the picker must call this with false once the picker closes. Until then
     * every poll started by a date click keeps re-posting itself.
     */
    public static void setWaitingForDate(boolean waiting) {
        waitingForDate = waiting;
    }

    /**
     * Marks currentTask as done (state 2) with an end value from 0 to 10. The dialog pre-checks
     * the task's current end value. On OK, a picked item's index becomes the new end value,
     * because the labels run 0..10 in order. Picking the item "7", for example, sets
     * areaValues[category] and the end value to 7. Either path then stamps the end date with now.
     * Cancel leaves the task and both arrays unchanged.
     */
    private void showValuePicker() {
        //Inflate the dialog as custom view
        View messageBoxView = LayoutInflater.from(activity).inflate(R.layout.support_simple_spinner_dropdown_item, null);
        //AlertDialogBuilder
        AlertDialog.Builder messageBoxBuilder = new AlertDialog.Builder(activity);
        messageBoxBuilder.setView(messageBoxView);
        // The labels are formatted with the system locale so the digits match the device. Item i
        // shows the number i, which is why the click index can be stored directly as a value.
        String[] valueLabels = new String[] { String.format(Resources.getSystem().getConfiguration().locale,"%d", 0),String.format(Resources.getSystem().getConfiguration().locale,"%d", 1),
        String.format(Resources.getSystem().getConfiguration().locale,"%d", 2),String.format(Resources.getSystem().getConfiguration().locale,"%d", 3),String.format(Resources.getSystem().getConfiguration().locale,"%d", 4),
        String.format(Resources.getSystem().getConfiguration().locale,"%d", 5),String.format(Resources.getSystem().getConfiguration().locale,"%d", 6),String.format(Resources.getSystem().getConfiguration().locale,"%d", 7),
        String.format(Resources.getSystem().getConfiguration().locale,"%d", 8),String.format(Resources.getSystem().getConfiguration().locale,"%d", 9),String.format(Resources.getSystem().getConfiguration().locale,"%d", 10)};
        // Single-element arrays let the anonymous listeners change these values, since Java
        // lambdas and inner classes can only capture effectively final locals.
        final boolean[] changed = new boolean[] { false };
        final int[] choice = new int[1];
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setCancelable(false)
                .setTitle(R.string.chosevaluebydown)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The delta is zeroed before the value is stored, so a later
                                // commitState pushes 0 for this category.
                                areaDeltas[category]=0;
                                // Without a pick, the existing end value is kept and copied into
                                // areaValues so the two agree.
                                if (changed[0]) {
                                    areaValues[category] = choice[0];
                                    currentTask.setEndValue(choice[0]);
                                    changed[0]=false;
                                }
                                else {
                                    areaValues[category]=currentTask.getEndValue();
                                    currentTask.setEndValue(currentTask.getEndValue());
                                }
                                // State 2 is the value saveAll treats as finished with a result:
                                // it triggers resetWheel and saves the data and mood rows.
                                currentTask.setState(2);
                                currentTask.setEndDate(new Date());
                                activity.scrollListTo(1);
                                activity.showMessage(R.string.snackdownstatesaved,8,false);
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                .setSingleChoiceItems(valueLabels, currentTask.getEndValue(), new DialogInterface.OnClickListener() {
                    // Fires only when the user taps an item. If no item is tapped, changed stays
                    // false and OK takes the else branch.
                    public void onClick(DialogInterface dialog, int which) {
                        changed[0] = true;
                        choice[0] = which;
                    }
                });
        AlertDialog alert = dlg.create();
        alert.show();
    }

    public static boolean isRefreshPending() {
        return refreshPending;
    }

    /**
     * Returns one listener that dispatches on the clicked view's id. bindViewHolder creates a
     * fresh listener for each of the four views on every bind.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                // Re-reads the task from the map on every click, so the handlers act on the map's
                // current entry for taskKey. taskKey must name an existing entry, or currentTask
                // becomes null.
                currentTask = (WheelDataManager.TaskItem) tasks.get(taskKey);
                switch (view.getId())
                {
                    case R.id.startdatetime:
                        {
                        // Set before the picker opens. If the snackbar below is dismissed by
                        // tapping its text, no picker opens and the poll ends with no change.
                        waitingForDate = true;
                        // Set only when the user declines the confirmation, so the poll ends
                        // without reading the activity's calendar.
                        final boolean[] dismissed = {false};
                        startDate = currentTask.getStartDate();
                        endDate = currentTask.getEndDate();
                        // If a start date already exists, an indefinite snackbar first asks to
                        // confirm the replacement. Its OK opens the picker at now plus 120000 ms
                        // (two minutes), not at the old start date.
                        if (startDate!=null) {
                            Snackbar snack = Snackbar.make(
                                    activity.findViewById(R.id.main_content),
                                    activity.getString(R.string.taskstartdatebeforenotnull),
                                    Snackbar.LENGTH_INDEFINITE);
                            // snackbar_text is the Material snackbar's message view. Up to 10
                            // lines at 16sp let the longer confirmation text show in full.
                            TextView textView = snack.getView().findViewById(R.id.snackbar_text);
                            textView.setMaxLines(10);
                            textView.setTextSize(16.0f);
                            snack.setAction(R.string.ok, new View.OnClickListener() {
                                public void onClick(View view) {
                                    startDate = new Date(new Date().getTime() + 120000);
                                    calendar.setTime(startDate);
                                    activity.showDateTimePicker(calendar);
                                    snack.dismiss();
                                }
                            });
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismissed[0] = true;
                                    waitingForDate = false;
                                    snack.dismiss();
                                }
                            });
                            snack.show();
                        }
                        else {
                                // With no start date yet, the picker opens at once, two minutes
                                // ahead of now.
                                calendar.setTime(new Date(new Date().getTime() + 120000));
                                activity.showDateTimePicker(calendar);
                            }

                        // A no-argument Handler posts to the current thread's looper. From a click
                        // handler that is the main thread, so the flag and the task are only
                        // touched there.
                        Handler handler = new Handler();
                        // Polls until the date-time picker has been closed
                        final Runnable pollPicker = new Runnable() {
                            @Override
                            public void run() {
                                // Re-posts itself every 100 ms while waitingForDate is true. When
                                // setWaitingForDate(false) ends the loop, the picked time is read
                                // from activity.getCalendar(); a dismissed ask ends it unchanged.
                                if (waitingForDate) {
                                    handler.postDelayed(this, 100);
                                } else if (!dismissed[0]) {
                                    // Picks one of four cases from the picked time and whether an
                                    // end date exists. Example: start 10:00, end 12:00, picked
                                    // 15:00, now 11:00 gives the last case, so start becomes
                                    // 15:00, end becomes 17:00 and the state becomes 1. A picked
                                    // time exactly equal to now matches no case, and the task is
                                    // then written back unchanged.
                                    Date currentDate = new Date();
                                    startDate = activity.getCalendar().getTime();
                                    // A past time with no end date is clamped to now, and the
                                    // state is set to 0 (shown as not started).
                                    if (startDate.before(currentDate) && endDate==null) {
                                        currentTask.setStartDate(new Date());
                                        currentTask.setState(0);
                                        Snackbar snack = Snackbar.make(
                                                activity.findViewById(R.id.main_content),
                                                activity.getString(R.string.taskstartdatebefore),
                                                Snackbar.LENGTH_LONG);
                                        snack.show();
                                    } else if (startDate.after(currentDate) && endDate==null ) {
                                        currentTask.setStartDate(startDate);
                                        currentTask.setState(0);
                                    }
                                    else if (endDate!=null && startDate.before(currentDate)) {
                                        // The duration is computed from the task's stored dates
                                        // before setStartDate overwrites the start. Reversing
                                        // these lines would measure against the new start.
                                        long durationMs = currentTask.getEndDate().getTime() - currentTask.getStartDate().getTime();
                                        currentTask.setStartDate(new Date());
                                        // Keeps the original length: the new end is the clamped
                                        // start (now) plus the old end minus the old start.
                                        currentTask.setEndDate(new Date(durationMs + currentTask.getStartDate().getTime()));
                                        currentTask.setState(1);
                                        currentTask.setStatusByTimeDown(false);
                                        Snackbar snack = Snackbar.make(
                                                activity.findViewById(R.id.main_content),
                                                activity.getString(R.string.taskstartdateafterenddate),
                                               Snackbar.LENGTH_SHORT);
                                        snack.show();
                                    }
                                    else if (endDate!=null && startDate.after(currentDate)) {
                                        long durationMs = currentTask.getEndDate().getTime() - currentTask.getStartDate().getTime();
                                        currentTask.setStartDate(startDate);
                                        currentTask.setEndDate(new Date(durationMs + startDate.getTime()));
                                        currentTask.setState(1);
                                        currentTask.setStatusByTimeDown(false);
                                        Snackbar snack = Snackbar.make(
                                                activity.findViewById(R.id.main_content),
                                                activity.getString(R.string.taskstartdateafterenddate),
                                                Snackbar.LENGTH_SHORT);
                                        snack.show();
                                    }
                                    // Writes the task back under the same key and then asks the
                                    // activity to scroll and refresh the list. This runs even when
                                    // no branch changed the task.
                                    tasks.put(taskKey, currentTask);
                                    activity.scrollListTo(1);
                                    activity.refreshPager();
                                }
                            }
                        };
                        // The first run happens right away. Because waitingForDate was set to true
                        // above, it normally just re-posts itself.
                        handler.post(pollPicker);
                    }
                    break;

                    // Shows a non-cancelable dialog with the note layout. Its OK listener is
                    // empty, so closing the dialog changes no task data.
                    case R.id.noteswheeltarget: {
                        View messageBoxView = LayoutInflater.from(activity).inflate(R.layout.noteswheeltitledialog, null);
                        AlertDialog.Builder messageBoxBuilder = new AlertDialog.Builder(activity);
                        messageBoxBuilder.setView(messageBoxView);
                        final TextView notesText = messageBoxView.findViewById(R.id.notetext);
                        messageBoxBuilder.setCancelable(false)
                                .setTitle(R.string.notetitle)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                            }
                                        });
                        AlertDialog alert = messageBoxBuilder.create();
                        alert.show();
                        break;
                    }

                    // An end date needs a start date: without one, a short snackbar is shown and
                    // the handler returns before setting waitingForDate.
                    case R.id.enddatetime:
                        startDate = currentTask.getStartDate();
                        endDate = currentTask.getEndDate();
                        if (startDate==null) {
                            Snackbar.make(activity.findViewById(R.id.main_content), activity.getString(R.string.taskstartdatenull), Snackbar.LENGTH_SHORT).show();
                            return;
                        } else {
                            waitingForDate = true;
                            final boolean[] dismissed = {false};
                            // With no end date, the default proposal is two minutes after now when
                            // the start is in the past, or two minutes after the start when it is
                            // in the future.
                            if (endDate==null) {
                                if (startDate.before(new Date())) {
                                    endDate = new Date(new Date().getTime() + 120000);
                                }
                                else if (startDate.after(new Date())) {
                                    endDate = new Date(startDate.getTime() + 120000);
                                 }
                                calendar.setTime(endDate);
                                activity.showDateTimePicker(calendar);
                            }
                            else {
                                // An existing end date needs confirmation. Its OK proposes now
                                // plus two minutes, whatever the start is.
                                final Snackbar snack = Snackbar.make(
                                        activity.findViewById(R.id.main_content),
                                        activity.getString(R.string.taskenddatebeforenotnull),
                                        Snackbar.LENGTH_INDEFINITE);
                                TextView textView = snack.getView().findViewById(R.id.snackbar_text);
                                textView.setMaxLines(10);
                                textView.setTextSize(16.0f);
                                snack.setAction(R.string.ok, new View.OnClickListener() {
                                    public void onClick(View view) {
                                        endDate = new Date(new Date().getTime() + 120000);
                                        calendar.setTime(endDate);
                                        activity.showDateTimePicker(calendar);
                                        snack.dismiss();
                                    }
                                });
                                textView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismissed[0] = true;
                                        waitingForDate = false;
                                        snack.dismiss();
                                    }
                                });
                                snack.show();
                            }
                            Handler handler = new Handler();
                            // Polls until the date-time picker has been closed
                            final Runnable pollPicker = new Runnable() {
                                @Override
                                public void run() {
                                    if (waitingForDate) {
                                        handler.postDelayed(this, 100);
                                    } else if (!dismissed[0]) {
                                        Date currentDate = new Date();
                                        // The checks run in order: a picked time before now is
                                        // rejected first. A time not before the start is saved
                                        // only when it is strictly after both the start and now,
                                        // which sets state 1. A time equal to the start is dropped
                                        // without a message. Example: start 18:00, now 10:00,
                                        // picked 12:00 is not before now but is before the start,
                                        // so the end-before-start snackbar appears.
                                        endDate = activity.getCalendar().getTime();
                                        if (endDate.before(currentDate)) {
                                            Snackbar.make(
                                                    activity.findViewById(R.id.main_content),
                                                    activity.getString(R.string.taskenddatebeforecurrent),
                                                    Snackbar.LENGTH_SHORT).show();
                                        }
                                        else if (!endDate.before(startDate)) {
                                            if (endDate.after(startDate) && endDate.after(currentDate)) {
                                                currentTask.setEndDate(endDate);
                                                currentTask.setState(1);
                                                currentTask.setStatusByTimeDown(false);
                                            }
                                        }
                                        else {
                                            Snackbar.make(
                                                activity.findViewById(R.id.main_content),
                                                activity.getString(R.string.taskendbeforestartdate),
                                                Snackbar.LENGTH_SHORT).show();
                                        }
                                        // Written back and refreshed even when the time was
                                        // rejected. In that case the stored task is unchanged.
                                        tasks.put(taskKey, currentTask);
                                        activity.scrollListTo(1);
                                        activity.refreshPager();
                                    }
                                }
                            };
                            handler.post(pollPicker);
                       }
                        break;

                   case R.id.stateready:
                       // Only a task in state 1 (shown as in progress) can change state. Every
                       // other state only gets a message.
                       if (currentTask.getState() == 1) {

                       //Inflate the dialog as custom view
                        View messageBoxView = LayoutInflater.from(activity).inflate(R.layout.support_simple_spinner_dropdown_item, null);
                        //AlertDialogBuilder
                        AlertDialog.Builder messageBoxBuilder = new AlertDialog.Builder(activity);
                        messageBoxBuilder.setView(messageBoxView);
                       // Index 0 extends the task, index 1 marks it done, and index 2 cancels it.
                       // setSingleChoiceItems pre-checks index 1.
                       String[] states = new String[] { activity.getString(R.string.taskextend), activity.getString(R.string.taskstatedown), activity.getString(R.string.taskcancel) };
                       final boolean[] changed = new boolean[] { false };
                       final int[] choice = new int[1];
                       AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                       dlg.setCancelable(false)
                               .setTitle(R.string.chosestate)
                               .setPositiveButton(R.string.ok,
                                       new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog,
                                                               int which) {
                                               // The item listener only fires on a tap, so
                                               // choice[0] would still hold its default 0 (extend)
                                               // even though "done" appears checked. Forcing 1
                                               // makes the OK button match what is shown.
                                               if (!changed[0]) {
                                                   choice[0] = 1;
                                               } else {
                                                   changed[0] = false;
                                               }
                                               switch (choice[0]) {
                                                   case 0:
                                                       // Extending reuses the end-date flow by clicking the
                                                       // bound holder's end-date view. This goes through
                                                       // the same confirm, pick and poll steps.
                                                       holder.endDateText.callOnClick();
                                                       break;
                                                   case 1:
                                                       // Opens a second dialog to pick the result value.
                                                       // State 2 is only set if that dialog is confirmed.
                                                       showValuePicker();
                                                       break;
                                                   case 2:
                                                       // Cancelling marks state -1, stamps the end with now
                                                       // and clears this category's area delta.
                                                       areaDeltas[category]=0;
                                                       currentTask.setState(-1);
                                                       currentTask.setEndDate(new Date());
                                                       activity.scrollListTo(1);
                                                       activity.showMessage(R.string.snackcancelstatesaved,8,activity.keepHintsShown);
                                                       break;
                                               }
                                           }
                                       })
                               .setNegativeButton(R.string.cancel,
                                       new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog, int which) {
                                               dialog.cancel();
                                           }
                                       })
                               .setSingleChoiceItems(states, 1, new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int which) {
                                       changed[0] = true;
                                       choice[0] = which;
                                   }
                               });
                       AlertDialog alert = dlg.create();
                       alert.show();
                   }
                   else {
                     activity.showMessage(R.string.notestatechange,8,false);
                   }
           }
        }};
    }

    public static void setRefreshPending(boolean pending) {
        refreshPending = pending;
    }

    /**
     * Replaces the array reference with a fresh one from the data manager. Changes made since
     * through the old reference stay in the old array.
     */
    public void reloadAreaDeltas() {
        areaDeltas = wheelData.getDataInts();
    }

    public void reloadAreaValues() {
        areaValues = wheelData.getWheelInts();
    }

    /**
     * First pass: each task in state 2 appends and saves a new data and mood row via resetWheel.
     * Every task in state 2 or -1 then runs commitState and is stored into the data manager's list
     * at its key and saved. Other states are skipped by continue. With two done tasks, resetWheel
     * and commitState each run twice with the same arrays.
     */
    public void saveAll(Context c) {
        for (Object key: this.tasks.keySet()) {
            if (((WheelDataManager.TaskItem)this.tasks.get(key)).getState() == 2 ) {
                this.resetWheel();
                wheelData.saveDataRow(activity);
                wheelData.saveMoodRow(activity);
                this.activity.loadFirebaseRefs(this.activity);
            }
            else if (((WheelDataManager.TaskItem)this.tasks.get(key)).getState() == -1) {
            }
            else {
               continue;
            }
            this.commitState();
            this.wheelData.getTasks().set((int)key, (WheelDataManager.TaskItem)tasks.get(key));
            this.wheelData.saveTask(this.activity, (WheelDataManager.TaskItem)tasks.get(key), (int)key, false);
        }
        // Second pass, after any rows the first pass added: each task in state 0 or 1 gets its end
        // local id from the first cell of the current data row. Integer.parseInt throws
        // NumberFormatException if that cell is not numeric.
        for (Object key: tasks.keySet()) {
            if (((WheelDataManager.TaskItem)tasks.get(key)).getState() == 0 || ((WheelDataManager.TaskItem)tasks.get(key)).getState() == 1 ) {
                ((WheelDataManager.TaskItem)tasks.get(key)).setEndLocalId(Integer.parseInt(wheelData.getCurrentDataRow()[0]));
                wheelData.getTasks().set((int)key, (WheelDataManager.TaskItem)tasks.get(key));
                wheelData.saveTask(activity, (WheelDataManager.TaskItem)tasks.get(key), (int)key, false);
            }
        }
    }

    /**
     * Unlike the constructor, any view that is not the owner's live view loads filterTasks(200,2)
     * here rather than an empty map. currentTask is chosen again on the next bind, not here.
     */
    public void reloadTasks() {
        if (activity.getShownUserId().equals(activity.getOwnerId()) && !activity.isHistory())  this.tasks = wheelData.filterTasks(100,0);
        else this.tasks = wheelData.filterTasks(200,2);
        reloadAreaValues();
        reloadAreaDeltas();
    }

    /**
     * Pushes this row's area deltas into the shared score cells before the clear-or-sync step.
     */
    public void commitState() {
        // The whole array is passed, so every category's delta is written, not just this
        // instance's category.
        wheelData.setScoresFromInts(this.areaDeltas);
        if (this.wheelData.areScoresZero()) this.wheelData.clearScoreCell();
        else this.wheelData.syncScoreCell();
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder)
    {
        // The holder must be a MoodRowAdapter.Holder. It is kept so the "extend" option can click
        // its end-date view later.
        this.holder = (MoodRowAdapter.Holder) viewHolder;
        if (clearText) {
            this.holder.taskEdit.setText(null);
            clearText = false;
        }
        // In history mode the listeners are removed, so the row's texts are display-only.
        if (!activity.isHistory()) {
            this.holder.targetText.setOnClickListener(createClickListener());
            this.holder.startDateText.setOnClickListener(createClickListener());
            this.holder.endDateText.setOnClickListener(createClickListener());
            this.holder.stateText.setOnClickListener(createClickListener());
        }
        else {
            this.holder.targetText.setOnClickListener(null);
            this.holder.startDateText.setOnClickListener(null);
            this.holder.endDateText.setOnClickListener(null);
            this.holder.stateText.setOnClickListener(null);
        }
        // An empty map is refilled by mode alone, without the owner check the constructor uses.
        if (tasks.size() == 0) {
            if (!activity.isHistory()) this.tasks = wheelData.filterTasks(100,0);
            else if (activity.isHistory()) this.tasks = wheelData.filterTasks(200,2);
        }
        // The task is chosen again on each bind, so a reloaded map takes effect here. The last
        // match in iteration order wins.
        for (Object key : tasks.keySet()) {
            if (((WheelDataManager.TaskItem)tasks.get(key)).getTitle()==category) {
                currentTask = (WheelDataManager.TaskItem)tasks.get(key);
                taskKey = (int)key;
            }
        }
        if (WheelYourHappy.isAdultText()) {
        // Categories 0 to 7 map to title strings. Any other category leaves the title view's
        // earlier text.
        switch (category) {
            case 0:
                holder.titleText.setText(R.string.group_communication_adult);
            break;
            case 1:
                holder.titleText.setText(R.string.business_adult);
           break;
            case 2:
                holder.titleText.setText(R.string.finances_adult);
            break;
            case 3:
                holder.titleText.setText(R.string.personality_growth_adult);
            break;
            case 4:
                holder.titleText.setText(R.string.health_adult);
            break;
            case 5:
                holder.titleText.setText(R.string.rest_and_hobbies_adult);
            break;
            case 6:
                holder.titleText.setText(R.string.family_adult);
            break;
            case 7:
                holder.titleText.setText(R.string.my_house_adult);
            break;
        }
    }
        else {
            switch (category) {
                case 0:
                    holder.titleText.setText(R.string.group_communication_teen);
                    break;
                case 1:
                    holder.titleText.setText(R.string.business_teen);
                    break;
                case 2:
                    holder.titleText.setText(R.string.finances_teen);
                    break;
                case 3:
                    holder.titleText.setText(R.string.personality_growth_teen);
                    break;
                case 4:
                    holder.titleText.setText(R.string.health_teen);
                    break;
                case 5:
                    holder.titleText.setText(R.string.rest_and_hobbies_teen);
                    break;
                case 6:
                    holder.titleText.setText(R.string.family_teen);
                    break;
                case 7:
                    holder.titleText.setText(R.string.my_house_teen);
                    break;
            }
        }
        // The live delta is end value minus start value. In history, the baseline is areaValues at
        // the task's title instead. A delta equal to -100 skips the direction word and the plus
        // sign below.
        int delta;
        if (!activity.isHistory()) {
            delta = currentTask.getEndValue()-currentTask.getStartValue();
        }
        else if (!activity.isHistory()) {
            delta = -100;
        }
        else {
            delta = currentTask.getEndValue() - areaValues[(currentTask.getTitle())];
        }
        // Example for start 4, end 7: target, grow, "4", to, "7", balls, "--> (+3) ", joined with
        // single spaces. A zero delta adds no direction word, leaving two spaces, and shows "(0)".
        summary = new StringBuilder();
        summary.append(activity.getString(R.string.target));
        summary.append(" ");
        if (delta != -100 && delta < 0) {
            summary.append(activity.getString(R.string.down));
        }
        else if (delta != -100 && delta > 0) {
            summary.append(activity.getString(R.string.grow));
        }
        summary.append(" ");
        if (!activity.isHistory()) {
            summary.append(String.format(Resources.getSystem().getConfiguration().locale,"%d", currentTask.getStartValue()));
        }
        else if (activity.isHistory()) {
            summary.append(String.format(Resources.getSystem().getConfiguration().locale, "%d", areaValues[(currentTask.getTitle())]));
        }
        summary.append(" ");
        summary.append(activity.getString(R.string.to));
        summary.append(" ");
        summary.append(String.format(Resources.getSystem().getConfiguration().locale,"%d", currentTask.getEndValue()));
        summary.append(" ");
        summary.append(activity.getString(R.string.balls));
        summary.append(" ");
        summary.append("--> "); summary.append("(");
        if (delta != -100 && delta > 0) summary.append("+");
        summary.append(String.format(Resources.getSystem().getConfiguration().locale,"%d", delta));
        summary.append(")"); summary.append(" ");
        holder.targetText.setText(summary);
        holder.targetText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done_white_24dp, 0, 0, 0);
        summary = new StringBuilder();
        summary.append(activity.getString(R.string.startdatetime));
        summary.append(" ");
        if (currentTask.getStartDate()==null) {
            summary.append(activity.getString(R.string.taskdatenull));
            holder.startDateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close_white_24dp, 0, 0, 0);
        }
        else {
            // Uses the default locale's date-time style.
            summary.append(DateFormat.getDateTimeInstance().format(currentTask.getStartDate()));
            holder.startDateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done_white_24dp, 0, 0, 0);
        }
        holder.startDateText.setText(summary);
        summary = new StringBuilder();
        summary.append(activity.getString(R.string.enddatetime));
        summary.append(" ");
        if (currentTask.getEndDate()==null) {
            summary.append(activity.getString(R.string.taskdatenull));
            holder.endDateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close_white_24dp, 0, 0, 0);
        }
        else {
            summary.append(DateFormat.getDateTimeInstance().format(currentTask.getEndDate()));
            holder.endDateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done_white_24dp, 0, 0, 0);
        }
        holder.endDateText.setText(summary);
        summary = new StringBuilder();
        summary.append(activity.getString(R.string.stateready));
        summary.append(" ");
        // States 0 and -1 get the close icon, and states 1 and 2 the done icon. Any other state
        // shows the label with no text after it and keeps the previous icon.
        switch (currentTask.getState()) {
            case 0:
                summary.append(activity.getString(R.string.tasknotstated));
                holder.stateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close_white_24dp, 0, 0, 0);
                break;
            case 1:
                summary.append(activity.getString(R.string.taskstateon));
                holder.stateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done_white_24dp, 0, 0, 0);
                break;
            case 2:
                summary.append(activity.getString(R.string.taskstatedownstate));
                holder.stateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done_white_24dp, 0, 0, 0);
                break;
            case -1:
                summary.append(activity.getString(R.string.taskstatecancel));
                holder.stateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close_white_24dp, 0, 0, 0);
                break;
        }
        holder.stateText.setText(summary);
        holder.taskEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        summary = new StringBuilder();
        if (activity.isHistory()) {
            if (currentTask.getTaskText()==null || currentTask.getTaskText().equals("")) {
                holder.taskEdit.setText("");
                holder.taskEdit.setHint(R.string.nodescriptiontask);
            }
            else {
                holder.taskEdit.setHint("");
                summary.append(currentTask.getTaskText());
                holder.taskEdit.setText(summary);
            }
            if (!activity.isHistoryTextOpen()) {
                // (int)(10 * density) > 15 holds only for density of 1.6 or more. For example, 2.0
                // gives 20 and the taller height, while 1.5 gives 15 and the shorter one. Both
                // heights are then scaled by screenHeightScale.
                int densityTimes10 = (int) (10*MainActivity.screenDensity);
                if (densityTimes10 > 15) holder.textScroll.getLayoutParams().height = (int) (278*MainActivity.screenHeightScale);
                else holder.textScroll.getLayoutParams().height = (int) (201*MainActivity.screenHeightScale);
                holder.textScroll.fullScroll(View.FOCUS_UP);
                holder.textScroll.fullScroll(View.FOCUS_UP);
                // The field is enabled so focus and the cursor position can be set, then disabled
                // at once, so the text shows its beginning without becoming editable.
                holder.taskEdit.setEnabled(true);
                holder.taskEdit.setFocusable(true);
                holder.taskEdit.requestFocus();
                holder.taskEdit.setCursorVisible(true);
                holder.taskEdit.setSelection(0);
                holder.taskEdit.setEnabled(false);
                holder.taskEdit.setTextColor(Color.BLACK);
                holder.startDateText.setVisibility(View.VISIBLE);
                holder.endDateText.setVisibility(View.VISIBLE);
                holder.stateText.setVisibility(View.VISIBLE);
                // Returning here keeps the date and state views visible. Only the history
                // text-open branch falls through to hide them.
                return;
            } else {
                int densityTimes10 = (int) (10*MainActivity.screenDensity);
                if (densityTimes10 > 15)
                    holder.textScroll.getLayoutParams().height = (int) (423 * MainActivity.screenHeightScale);
                else holder.textScroll.getLayoutParams().height = (int) (417*MainActivity.screenHeightScale);
                holder.textScroll.fullScroll(View.FOCUS_DOWN);
                holder.taskEdit.setEnabled(true);
                holder.taskEdit.setFocusable(true);
                holder.taskEdit.setCursorVisible(true);
                holder.taskEdit.setTextColor(Color.BLACK);
                holder.taskEdit.requestFocus();
                // The cursor is placed after the last character, matching the scroll to the bottom
                // above, before the field is disabled again.
                holder.taskEdit.setSelection(holder.taskEdit.getText().toString().length());
                holder.taskEdit.setEnabled(false);
            }
            holder.startDateText.setVisibility(View.GONE);
            holder.endDateText.setVisibility(View.GONE);
            holder.stateText.setVisibility(View.GONE);
        } else {
            // Existing text fills the field. Otherwise the hint shows only while the text is not
            // editable.
            if (currentTask.getTaskText() != null && !currentTask.getTaskText().equals("")) {
                holder.taskEdit.setHint("");
                summary.append(currentTask.getTaskText());
                holder.taskEdit.setText(summary);
            } else {
                holder.taskEdit.setText("");
                if (!activity.isTextEditable()) holder.taskEdit.setHint(R.string.hinttasktext);
                else holder.taskEdit.setHint("");
            }
            if (!activity.isTextEditable()) {
                int densityTimes10 = (int) (10 * MainActivity.screenDensity);
                if (densityTimes10 > 15) holder.textScroll.getLayoutParams().height = (int) (278 * MainActivity.screenHeightScale);
                else holder.textScroll.getLayoutParams().height = (int) (201*MainActivity.screenHeightScale);
                holder.textScroll.fullScroll(View.FOCUS_UP);
                holder.textScroll.fullScroll(View.FOCUS_UP);
                holder.taskEdit.setEnabled(true);
                holder.taskEdit.setFocusable(true);
                holder.taskEdit.requestFocus();
                holder.taskEdit.setCursorVisible(true);
                holder.taskEdit.setSelection(0);
                holder.taskEdit.setEnabled(false);
                holder.taskEdit.setTextColor(Color.DKGRAY);
                holder.startDateText.setVisibility(View.VISIBLE);
                holder.endDateText.setVisibility(View.VISIBLE);
                holder.stateText.setVisibility(View.VISIBLE);
                return;
            }
            else {
                int densityTimes10 = (int) (10*MainActivity.screenDensity);
                if (densityTimes10 > 15)
                    holder.textScroll.getLayoutParams().height = (int) (236*MainActivity.screenHeightScale);
                else holder.textScroll.getLayoutParams().height = (int) (193*MainActivity.screenHeightScale);
                holder.textScroll.fullScroll(View.FOCUS_DOWN);
                holder.taskEdit.setEnabled(true);
                holder.taskEdit.setFocusable(true);
                holder.taskEdit.setCursorVisible(true);
                holder.taskEdit.setTextColor(Color.BLACK);
                holder.taskEdit.requestFocus();
                // Unlike the other branches, the field is left enabled here so the user can type.
                // Date and state views are hidden while editing.
                holder.taskEdit.setSelection(holder.taskEdit.getText().toString().length());
            }
            holder.startDateText.setVisibility(View.GONE);
            holder.endDateText.setVisibility(View.GONE);
            holder.stateText.setVisibility(View.GONE);
        }
    }

    /**
     * Appends a data row filled from areaValues and a mood row, stamping each with the time.
     * saveAll saves both rows afterwards.
     */
    public void resetWheel() {
        wheelData.addDataRow();
        wheelData.updateDataFromScores(this.areaValues);
        wheelData.updateDataTime();
        wheelData.addMoodRow();
        wheelData.updateMoodTime();
    }

    @Override
    public int getViewType() {
        return 3;
    }

    /**
     * Returns the live map, so a caller's changes to it also change what this instance binds and
     * saves.
     */
    public Map getTasks() {
        return tasks;
    }

    public WheelDataManager.TaskItem getCurrentTask() {
        return currentTask;
    }

    public MoodRowAdapter.Holder getHolder() {
        return holder;
    }

}
