/*
 * Fills eight default label views and eight custom input fields from static lists on MainActivity,
 * sets the radio pair from useDefaultTitles, then starts a Handler loop that shares all its state
 * through those statics. While MainActivity.inSettingsMode is true, each run copies the radio
 * state and every input's text back, rebuilds adultTitles and teenTitles from the defaults with
 * non-empty custom entries laid over them, and reschedules itself 10 ms later. Every run,
 * including the last one after settings mode ends, hands both lists to WheelYourHappy and marks
 * its layout dirty.
 */
package app.wheel.binding;

import android.content.Context;
import android.os.Handler;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.elravio.wheelofhappines.MainActivity;
import ru.elravio.wheelofhappines.R;
import ru.elravio.wheelofhappines.WheelYourHappy;

/**
 * Handles assignment of default and custom wheel category labels.
 * Supports "default vs custom naming" toggle in the settings screen.
 */
public class CategoryEditor {

    private MainActivity activity;

    /**
     * Constructor that initializes UI bindings and label lists.
     *
     * @param context Activity context.
     */
    public CategoryEditor(Context context) {
        this.activity = (MainActivity) context;

        savedDefaultMode = MainActivity.useDefaultTitles;  // Store opening state

        // The order of these views is an index contract: position i of defaultLabelViews,
        // customInputViews, labelNames and customTitles must all mean the same category, and
        // labelNames needs at least eight entries.
        defaultLabelViews.add((TextView) activity.findViewById(R.id.social_circle_default));
        defaultLabelViews.add((TextView) activity.findViewById(R.id.business_default));
        defaultLabelViews.add((TextView) activity.findViewById(R.id.finances_default));
        defaultLabelViews.add((TextView) activity.findViewById(R.id.personal_growth_default));
        defaultLabelViews.add((TextView) activity.findViewById(R.id.health_default));
        defaultLabelViews.add((TextView) activity.findViewById(R.id.rest_and_hobby_default));
        defaultLabelViews.add((TextView) activity.findViewById(R.id.family_default));
        defaultLabelViews.add((TextView) activity.findViewById(R.id.my_home_default));

        customInputViews.add((EditText) activity.findViewById(R.id.social_circle_custom));
        customInputViews.add((EditText) activity.findViewById(R.id.business_custom));
        customInputViews.add((EditText) activity.findViewById(R.id.finances_custom));
        customInputViews.add((EditText) activity.findViewById(R.id.personal_growth_custom));
        customInputViews.add((EditText) activity.findViewById(R.id.health_custom));
        customInputViews.add((EditText) activity.findViewById(R.id.rest_and_hobby_custom));
        customInputViews.add((EditText) activity.findViewById(R.id.family_custom));
        customInputViews.add((EditText) activity.findViewById(R.id.my_home_custom));

        defaultRadio = (RadioButton) activity.findViewById(R.id.radioButtonDefault);
        customRadio = (RadioButton) activity.findViewById(R.id.radioButtonCustom);

        // Select correct default label list based on current group type
        labelNames = (MainActivity.ownerAdultFlag == 1) ? MainActivity.defaultAdultTitles : MainActivity.defaultTeenTitles;

        // Initialize default title texts
        for (int i = 0; i < defaultLabelViews.size(); i++) {
            ((TextView) defaultLabelViews.get(i)).setText((CharSequence) labelNames.get(i));
        }

        // customTitles may hold at most eight entries, since a ninth makes get throw
        // IndexOutOfBoundsException; with fewer, the remaining fields keep their text.
        int count = 0;
        for (String item : (List<String>) MainActivity.customTitles) {
            if (item != null) {
                ((EditText) customInputViews.get(count)).setText(item);
            } else { // Clear missing entries
                ((EditText) customInputViews.get(count)).setText("");
            }
            count++;
        }

        if (MainActivity.useDefaultTitles) {
            defaultRadio.setChecked(true);
            customRadio.setChecked(false);
        } else {
            defaultRadio.setChecked(false);
            customRadio.setChecked(true);
        }

        // Periodically reads user input and updates labels
        final Handler handler = new Handler();
        // post defers the first run until after the constructor returns, on the looper of the
        // thread that built this object.
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Do it in settings mode only
                if (MainActivity.inSettingsMode) {

                    // The radio is read on every run, so a toggle takes effect within one 10 ms
                    // tick.
                    MainActivity.useDefaultTitles = defaultRadio.isChecked();
                    // Fresh copies of the defaults each run mean a custom field cleared to empty
                    // falls back to its default label rather than keeping the previous run's text.
                    MainActivity.adultTitles = new ArrayList<>(MainActivity.defaultAdultTitles);
                    MainActivity.teenTitles = new ArrayList<>(MainActivity.defaultTeenTitles);

                    int index = 0;
                    for (EditText input : (List<EditText>) customInputViews) {
                        if (input.getText() != null) {
                            // set does not grow the list, so customTitles must already hold at
                            // least as many entries as there are inputs.
                            MainActivity.customTitles.set(index, input.getText().toString());
                        } else {
                            MainActivity.customTitles.set(index, "");
                        }
                        index = index + 1;
                    }

                    // Apply custom values
                    int titleIndex = 0;
                    // Example: custom selected and customTitles is ["Friends", "", ...]; index 0
                    // of both lists becomes "Friends" and index 1 keeps its default.
                    if (!MainActivity.useDefaultTitles) { // false: custom selected - replace default array elements

                        if (MainActivity.customTitles != null) {
                            for (String entry : (List<String>) MainActivity.customTitles) {
                                if (entry != null && !entry.equals("")) {
                                    MainActivity.adultTitles.set(titleIndex, entry);
                                    MainActivity.teenTitles.set(titleIndex, entry);
                                }
                                titleIndex = titleIndex + 1;
                            }
                        }
                    }
                    // Rescheduling happens only inside settings mode; once inSettingsMode is false
                    // the run completes, pushes the lists one last time and the loop stops, with
                    // nothing in this class restarting it.
                    handler.postDelayed(this, 10); // poll loop every 10 ms
                }
                WheelYourHappy.setListTypeAdult(MainActivity.adultTitles); // after applying custom
                WheelYourHappy.setListTypeTeen(MainActivity.teenTitles); // after applying custom
                WheelYourHappy.markLayoutDirty();
            }
        });
    }

    // Stored default mode before editing
    private boolean savedDefaultMode;

    // Default label references
    private List defaultLabelViews = new ArrayList();

    // Custom input field references
    private List customInputViews = new ArrayList();

    // Default labels for the current group type
    private List labelNames = new ArrayList();

    // UI toggle buttons
    private RadioButton defaultRadio;
    private RadioButton customRadio;
}
