/*
 * Binds one row of a RecyclerView that holds two radio toggles, a middle toggle, a colour-choose
 * button and two arrows, and keeps them in step with static state in WheelYourHappy, WheelPage and
 * MainActivity. bindViewHolder first wires a click listener to each control. It then sets each
 * control's icon, check state and visibility from the current mode and the WheelDataManager
 * singleton. Every click goes through one handler: it checks MainActivity.canRunNow, flips stroke
 * and blink flags for the radios, steps history data back or forward for the arrows, and then
 * stamps MainActivity.lastClickTime. The two toggle flags are static, so all binder instances
 * share them, and bindViewHolder must set holder before any listener can fire.
 */
package app.wheel.binding;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.wheel.adapter.MoodRowAdapter;
import app.wheel.core.ItemBinder;
import ru.elravio.wheelofhappines.MainActivity;
import ru.elravio.wheelofhappines.R;
import ru.elravio.wheelofhappines.WheelDataManager;
import ru.elravio.wheelofhappines.WheelYourHappy;

/**
 * bindViewHolder casts its argument to MoodRowAdapter.MoodRowHolder without a check, so any other
 * holder type throws ClassCastException before a listener is attached.
 */
public class MoodRowBinder implements ItemBinder {

    // The radio buttons act as toggles: a second click on a checked one clears it.
    private static boolean redToggled = false;
    /**
     * Both toggle flags are static, so every MoodRowBinder shares them and they survive rebinding.
     * greenToggled flips on every green click. redToggled flips on every red click outside mode 2.
     * Together with isChecked, the flag decides whether a click sets or clears the stroke.
     */
    private static boolean greenToggled = false;
    /**
     * Cast from the constructor's Context; every message, title, history-flag and user-id call in
     * the click handler goes through it.
     */
    private MainActivity activity;
    /**
     * selectedButton, selectedRadio and radioGroup are overwritten on each click and read only
     * inside that same onClick, so between clicks they just hold the last clicked control.
     */
    private Button selectedButton;
    private RadioButton selectedRadio;
    /**
     * Shared singleton; arrow visibility, history stepping and the mood-colour icon lookups all
     * read from it.
     */
    private WheelDataManager wheelData = WheelDataManager.getInstance();
    private RadioGroup radioGroup;
    /**
     * Public and static, so code outside this class can read it; the arrow handlers set it to
     * true, and nothing in this class resets it.
     */
    public static boolean historyChanged = false;
    /**
     * Null until bindViewHolder runs. Listeners are attached only in bindViewHolder, after this
     * field is assigned, so a click always finds it set. Rebinding to another holder redirects all
     * existing listeners of this binder to the new holder's views.
     */
    public MoodRowAdapter.MoodRowHolder holder;

    /**
     * The Context must be a MainActivity; any other Context makes this cast throw
     * ClassCastException at construction.
     */
    public MoodRowBinder(Context context) {
        activity = (MainActivity) context;
        holder = null;
    }

    @Override
    public int getViewType() {
        // Returns the fixed type 1 that this binder reports through the ItemBinder contract.
        return 1;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
        // The cast comes first because every later step reads this holder's views.
        this.holder = (MoodRowAdapter.MoodRowHolder) viewHolder;
        // Each control gets its own listener instance, but all run the same handler, which
        // dispatches on the clicked view's class and id.
        this.holder.greenRadioButton.setOnClickListener(createClickListener());
        this.holder.redRadioButton.setOnClickListener(createClickListener());
        this.holder.colorChoseButton.setOnClickListener(createClickListener());
        this.holder.backButton.setOnClickListener(createClickListener());
        this.holder.forwardButton.setOnClickListener(createClickListener());

        // Mode is read once, and every visibility decision below uses this snapshot.
        int mode = WheelPage.getMode();
        // The left arrow shows only when earlier data exists for this mode and the page is not
        // toggled. Under RTL the icons swap so the arrow points outward. Example: mode 0 with
        // canDecreaseData true and isToggled false shows the left arrow with the left icon, or
        // with the right icon under RTL.
        if (wheelData.canDecreaseData(mode) && !WheelPage.isToggled()) {
            if (MainActivity.isRtlLayout) {
                this.holder.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_right_selector, 0, 0, 0);
            } else {
                this.holder.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_left_selector, 0, 0, 0);
            }
            this.holder.getLeftButton().setVisibility(View.VISIBLE);
        } else {
            this.holder.getLeftButton().setVisibility(View.INVISIBLE);
        }
        // Mirror of the left-arrow rule, using canIncreaseData and putting the drawable on the
        // right side.
        if (wheelData.canIncreaseData(mode) && !WheelPage.isToggled()) {
            if (MainActivity.isRtlLayout) {
                this.holder.getRightButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_left_selector, 0);
            } else {
                this.holder.getRightButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_right_selector, 0);
            }
            this.holder.getRightButton().setVisibility(View.VISIBLE);
        } else {
            this.holder.getRightButton().setVisibility(View.INVISIBLE);
        }
        // A checked base radio means base stroke off. With stroke off and the radio unchecked,
        // toggle checks it. With stroke on and the radio checked, the parent group is cleared,
        // because RadioButton.toggle never unchecks. The other two combinations already agree and
        // are left alone.
        if (!WheelYourHappy.getBaseStyleStroke() && !this.holder.getBaseStrokeRadio().isChecked()) {
            this.holder.getBaseStrokeRadio().toggle();
        } else if (WheelYourHappy.getBaseStyleStroke() && this.holder.getBaseStrokeRadio().isChecked()) {
            RadioGroup group = (RadioGroup) this.holder.getBaseStrokeRadio().getParent();
            group.clearCheck();
        }
        boolean greenChecked = this.holder.greenRadioButton.isChecked();
        // In mode 2 the green radio's icon follows the current mood colour through checkedIconRes
        // or uncheckedIconRes; other modes use the fixed green pair.
        if (mode == 2) {
            this.holder.greenRadioButton.setButtonDrawable(greenChecked ? checkedIconRes() : uncheckedIconRes());
        } else {
            this.holder.greenRadioButton.setButtonDrawable(greenChecked ? R.drawable.ic_radio_button_checked_green_24dp : R.drawable.ic_radio_button_unchecked_green_24dp);
        }
        // Same rule as the base stroke radio: a checked changes radio means changes stroke off.
        if (!WheelYourHappy.getChangiesStyleStroke() && !this.holder.getChangesStrokeRadio().isChecked()) {
            this.holder.getChangesStrokeRadio().toggle();
        } else if (WheelYourHappy.getChangiesStyleStroke() && this.holder.getChangesStrokeRadio().isChecked()) {
            RadioGroup group = (RadioGroup) this.holder.getChangesStrokeRadio().getParent();
            group.clearCheck();
        }
        // The red radio appears only outside mode 2 and only when the shown user is the owner;
        // equals is called on getShownUserId, so that value must not be null.
        if (mode != 2 && activity.getShownUserId().equals(activity.getOwnerId())) {
            this.holder.redRadioButton.setVisibility(View.VISIBLE);
            this.holder.redRadioButton.setButtonDrawable(this.holder.redRadioButton.isChecked() ? R.drawable.ic_radio_button_checked_magenta_24dp : R.drawable.ic_radio_button_unchecked_magenta_24dp);
        } else {
            this.holder.redRadioButton.setVisibility(View.INVISIBLE);
        }
        // Toggles the middle switch only when its check state disagrees with getMiddleOn.
        if ((WheelYourHappy.getMiddleOn() && !this.holder.getMiddleToggle().isChecked()) || (!WheelYourHappy.getMiddleOn() && this.holder.getMiddleToggle().isChecked())) {
            this.holder.getMiddleToggle().toggle();
        }
        // Hidden only while mode 2 is in colour-choose mode.
        if (mode == 2 && WheelYourHappy.getChoseColorMode()) {
            this.holder.getMiddleToggle().setVisibility(View.INVISIBLE);
        } else {
            this.holder.getMiddleToggle().setVisibility(View.VISIBLE);
        }
        // In mode 2 without the toggled state, binding also ends colour-choose mode and requests a
        // mood-wheel redraw, so a rebind cannot leave the picker active behind a hidden button.
        if (mode == 2 && WheelPage.isToggled()) {
            this.holder.colorChoseButton.setVisibility(View.VISIBLE);
        } else if (mode == 2 && !WheelPage.isToggled()) {
            this.holder.colorChoseButton.setVisibility(View.INVISIBLE);
            WheelYourHappy.setChoseColorMode(false);
            WheelYourHappy.setDrawMoodWheel(true);
            WheelYourHappy.markLayoutDirty();
        } else {
            this.holder.colorChoseButton.setVisibility(View.INVISIBLE);
        }
        // During a slideshow the back and forward buttons stay as they are but ignore taps.
        if (WheelPage.slideshowActive) {
            this.holder.backButton.setClickable(false);
            this.holder.forwardButton.setClickable(false);
        } else {
            this.holder.backButton.setClickable(true);
            this.holder.forwardButton.setClickable(true);
        }

    }

    /**
     * Builds a new listener on each call; every listener captures this binder, so it reads the
     * current holder field and the shared static flags at click time.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click refused by canRunNow returns before any work, including the
                // lastClickTime stamp at the end.
                if (!MainActivity.canRunNow())
                    return;
                activity.dismissSnackbar();
                // RadioButton is tested first because it is itself a Button subclass. With the
                // branches swapped, radio clicks would reach the button switch, where no case
                // matches their ids.
                if (v instanceof RadioButton) {
                    selectedRadio = (RadioButton) v;
                    // The parent must be a RadioGroup; clearCheck on it is the only way this
                    // handler unchecks a radio.
                    radioGroup = (RadioGroup) selectedRadio.getParent();
                    switch (selectedRadio.getId()) {
                        case R.id.radiobuttongreen:
                            // A click always leaves a RadioButton checked, so this branch runs on
                            // each click and greenToggled picks the outcome. Example starting from
                            // false: the first click sets base stroke false and the checked icon,
                            // and the flag becomes true. The second click clears the group, sets
                            // stroke true and the unchecked icon, and the flag becomes false.
                            if (selectedRadio.isChecked()) {
                                if (greenToggled) {
                                    radioGroup.clearCheck();
                                    WheelYourHappy.setBaseStyleStroke(true);
                                    if (WheelPage.getMode() == 0 || WheelPage.getMode() == 1) {
                                        holder.greenRadioButton.setButtonDrawable(R.drawable.ic_radio_button_unchecked_green_24dp);
                                        // Blinking starts only outside color-choose mode, history
                                        // view and the toggled state. Modes 0 and 1 use the adult
                                        // blink and the green icon, other modes the mood blink and
                                        // the mood-colour icon.
                                        if (!WheelYourHappy.getChoseColorMode() && !WheelPage.historyView && !WheelPage.isToggled())
                                            WheelYourHappy.startBaseBlink();
                                    } else {
                                        // Outside modes 0 and 1, the icon comes from the mood
                                        // colour index through uncheckedIconRes; the checked
                                        // branch below uses checkedIconRes.
                                        holder.greenRadioButton.setButtonDrawable(uncheckedIconRes());
                                        if (!WheelYourHappy.getChoseColorMode() && !WheelPage.historyView && !WheelPage.isToggled())
                                            WheelYourHappy.startMoodBlink();
                                    }
                                } else {
                                    WheelYourHappy.setBaseStyleStroke(false);
                                    if (WheelPage.getMode() == 0 || WheelPage.getMode() == 1) {
                                        holder.greenRadioButton.setButtonDrawable(R.drawable.ic_radio_button_checked_green_24dp);
                                        if (!WheelYourHappy.getChoseColorMode() && !WheelPage.historyView && !WheelPage.isToggled())
                                            WheelYourHappy.startBaseBlink();
                                    } else {
                                        holder.greenRadioButton.setButtonDrawable(checkedIconRes());
                                        if (!WheelYourHappy.getChoseColorMode() && !WheelPage.historyView && !WheelPage.isToggled())
                                            WheelYourHappy.startMoodBlink();
                                    }
                                }
                            }
                            // Flipped even if the radio was not checked, which keeps the two-click
                            // cycle tied to clicks rather than check state.
                            greenToggled = !greenToggled;
                            break;
                        case R.id.radiobuttonred:
                            // In mode 2 a red click is ignored entirely and redToggled is not
                            // flipped.
                            if (WheelPage.getMode() == 2) break;
                            if (selectedRadio.isChecked()) {
                                // setChangiesStyleStroke receives redToggled itself. It gets true
                                // on the click that clears the group and false on the click that
                                // shows the checked icon.
                                if (redToggled) {
                                    radioGroup.clearCheck();
                                    WheelYourHappy.setChangiesStyleStroke(redToggled);
                                    holder.redRadioButton.setButtonDrawable(R.drawable.ic_radio_button_unchecked_magenta_24dp);
                                    // The red blink flag is raised in both branches, unless in
                                    // history view or the toggled state.
                                    if (!WheelPage.historyView && !WheelPage.isToggled())
                                        WheelYourHappy.setFlagBlinkRed(true);
                                } else {
                                    WheelYourHappy.setChangiesStyleStroke(redToggled);
                                    holder.redRadioButton.setButtonDrawable(R.drawable.ic_radio_button_checked_magenta_24dp);
                                    if (!WheelPage.historyView && !WheelPage.isToggled())
                                        WheelYourHappy.setFlagBlinkRed(true);
                                }
                                // The no-targets hint shows only outside a slideshow, only when
                                // areScoresZero is true, and only in modes 0 and 1; isHistory
                                // picks the live or history wording for each mode.
                                if (!WheelPage.slideshowActive) {
                                    if (wheelData.areScoresZero() && WheelPage.getMode() == 0) {
                                        if (!activity.isHistory()) {
                                            activity.showMessage(R.string.notargetsatthemomentreal, 5, activity.keepHintsShown);
                                        } else {
                                            activity.showMessage(R.string.notargetsatthemomenthistory, 5, activity.keepHintsShown);
                                        }
                                    } else if (wheelData.areScoresZero() && WheelPage.getMode() == 1) {
                                        if (!activity.isHistory()) {
                                            activity.showMessage(R.string.notargetsatthemomentrealintargets, 5, activity.keepHintsShown);
                                        } else {
                                            activity.showMessage(R.string.notargetsatthemomenthistoryintargets, 5, activity.keepHintsShown);
                                        }
                                    }
                                }
                            }
                            // Flipped after the stroke call, so setChangiesStyleStroke above
                            // always sees the flag's value from before this click.
                            redToggled = !redToggled;
                            break;
                    }
                } else if (v instanceof Button) {
                    // Mode is read at click time, not taken from the bind-time snapshot.
                    int mode = WheelPage.getMode();
                    selectedButton = (Button) v;
                    switch (selectedButton.getId()) {
                        // Steps one record back. Mode 1 has no case here, so a left tap in mode 1
                        // only updates the click timestamp.
                        case R.id.buttonleft:
                            switch (mode) {
                                // History mode is entered before loading. The main data loads with
                                // argument 1 and true (the right arrow passes false), and for the
                                // owner a second load with -3 and false follows.
                                case 0:
                                    if (!activity.isHistory()) {
                                        activity.setHistoryFlag(true);
                                    }
                                    wheelData.loadData(activity, activity.getShownUserId(), 1, true, 0L);
                                    if (activity.getShownUserId().equals(activity.getOwnerId())) {
                                        wheelData.loadData(activity, activity.getShownUserId(), -3, false, 0L);
                                    }
                                    if (activity.getSupportActionBar() != null) {
                                        // The history name is prefixed to the current title, only
                                        // when an action bar exists.
                                        activity.getSupportActionBar().setTitle(activity.getText(R.string.history_app_name) + ": " + activity.getCurrentTitle());
                                    }
                                    // After the step back, the left arrow stays only if more
                                    // earlier data exists; otherwise it hides and the
                                    // start-of-history hint shows. The right arrow is always made
                                    // visible after a backward step.
                                    if (wheelData.canDecreaseData(0)) {
                                        if (!MainActivity.isRtlLayout) {
                                            holder.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_left_selector, 0, 0, 0);
                                        } else {
                                            holder.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_right_selector, 0, 0, 0);
                                        }
                                        holder.getLeftButton().setVisibility(View.VISIBLE);
                                    } else {
                                        holder.getLeftButton().setVisibility(View.INVISIBLE);
                                        activity.showMessage(R.string.thisisstartofhistory, 8, activity.keepHintsShown);
                                    }
                                    if (MainActivity.isRtlLayout) {
                                        holder.getRightButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_left_selector, 0);
                                    } else {
                                        holder.getRightButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_right_selector, 0);
                                    }
                                    holder.getRightButton().setVisibility(View.VISIBLE);
                                    // In history view the mood data is realigned to the time
                                    // parsed from column 9 of the current data row. Progress
                                    // becomes the second returned index minus the first; for
                                    // example, indices {3, 7} give progress 4.
                                    if (WheelPage.historyView) {
                                        int[] indices = wheelData.syncMoodAndDataByTime(activity, wheelData.parseDate(wheelData.getCurrentDataRow()[9]).getTime());
                                        WheelPage.progress = indices[1] - indices[0];
                                        historyChanged = true;
                                        activity.updateTitle(0);
                                    } else {
                                        historyChanged = true;
                                        activity.updateTitle(0);
                                    }
                                    break;
                                // Same backward flow on the mood rows, loading with argument 2.
                                // When nothing earlier remains, the hint depends on whether the
                                // activity is in history.
                                case 2:
                                    wheelData.loadData(activity, activity.getShownUserId(), 2, true, 0L);
                                    if (activity.getSupportActionBar() != null) {
                                        activity.getSupportActionBar().setTitle(activity.getText(R.string.history_mood) + ": " + activity.getCurrentTitle());
                                    }
                                    if (wheelData.canDecreaseData(mode)) {
                                        if (MainActivity.isRtlLayout) {
                                            holder.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_right_selector, 0, 0, 0);
                                        } else {
                                            holder.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_left_selector, 0, 0, 0);
                                        }
                                        holder.getLeftButton().setVisibility(View.VISIBLE);
                                    } else {
                                        holder.getLeftButton().setVisibility(View.INVISIBLE);
                                        if (!activity.isHistory()) {
                                            activity.showMessage(R.string.thisisstartofhistoryforthecurrentwhell, 8, activity.keepHintsShown);
                                        } else if (activity.isHistory()) {
                                            activity.showMessage(R.string.thisisstartofhistoryforthewhell, 8, activity.keepHintsShown);
                                        }
                                    }
                                    holder.getRightButton().setVisibility(View.VISIBLE);
                                    if (WheelPage.historyView) {
                                        int[] indices = wheelData.syncMoodByTime(activity, wheelData.parseDate(wheelData.getCurrentMoodRow()[9]).getTime());
                                        WheelPage.progress = indices[1] - indices[0];
                                    }
                                    historyChanged = true;
                                    // Column 13 of the current mood row must hold a decimal
                                    // integer. Integer.parseInt throws NumberFormatException
                                    // otherwise, and by then the data has already moved.
                                    WheelYourHappy.setIndexUserMoodColor(Integer.parseInt(wheelData.getCurrentMoodRow()[13]));
                                    activity.updateTitle(2);
                                    break;
                            }
                            break;
                        // Steps one record forward, mirroring the left arrow.
                        case R.id.buttonright:
                            switch (mode) {
                                case 0:
                                    // Loads forward first, then asks canIncreaseData. The history
                                    // flag is set only while later data remains. Reaching the end
                                    // clears it, restores the live title (owner and non-owner use
                                    // different names), and shows the end-of-history hint.
                                    wheelData.loadData(activity, activity.getShownUserId(), 1, false, 0L);
                                    if (wheelData.canIncreaseData(mode)) {
                                        if (!activity.isHistory()) {
                                            activity.setHistoryFlag(true);
                                        }
                                        if (activity.getSupportActionBar() != null) {
                                            activity.getSupportActionBar().setTitle(activity.getText(R.string.history_app_name) + ": " + activity.getCurrentTitle());
                                        }
                                        if (MainActivity.isRtlLayout) {
                                            holder.getRightButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_left_selector, 0);
                                        } else {
                                            holder.getRightButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_right_selector, 0);
                                        }
                                        holder.getRightButton().setVisibility(View.VISIBLE);
                                    } else {
                                        holder.getRightButton().setVisibility(View.INVISIBLE);
                                        if (activity.isHistory()) {
                                            activity.setHistoryFlag(false);
                                        }
                                        if (activity.getShownUserId().equals(activity.getOwnerId())) {
                                            if (activity.getSupportActionBar() != null) {
                                                activity.getSupportActionBar().setTitle(activity.getText(R.string.app_name) + ": " + activity.getCurrentTitle());
                                            }
                                        } else {
                                            if (activity.getSupportActionBar() != null) {
                                                activity.getSupportActionBar().setTitle(activity.getText(R.string.wheel) + ": " + activity.getCurrentTitle());
                                            }
                                        }
                                        activity.showMessage(R.string.thisisendofhistory, 8, activity.keepHintsShown);
                                    }
                                    // The owner's second load with -3 runs after either branch.
                                    if (activity.getShownUserId().equals(activity.getOwnerId())) {
                                        wheelData.loadData(activity, activity.getShownUserId(), -3, false, 0L);
                                    }
                                    // The left arrow is always made visible after a forward step.
                                    if (MainActivity.isRtlLayout) {
                                        holder.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_right_selector, 0, 0, 0);
                                    } else {
                                        holder.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_left_selector, 0, 0, 0);
                                    }
                                    holder.getLeftButton().setVisibility(View.VISIBLE);
                                    if (WheelPage.historyView) {
                                        int[] indices = wheelData.syncMoodAndDataByTime(activity, wheelData.parseDate(wheelData.getCurrentDataRow()[9]).getTime());
                                        WheelPage.progress = indices[1] - indices[0];
                                        historyChanged = true;
                                        activity.updateTitle(0);
                                    } else {
                                        historyChanged = true;
                                        activity.updateTitle(0);
                                    }
                                    break;
                                // Mode 1 ignores the right arrow, apart from the click timestamp.
                                case 1:
                                    break;
                                case 2:
                                    // Forward step on mood rows. At the end, both title and hint
                                    // depend on history state, and the two hints use different
                                    // durations.
                                    wheelData.loadData(activity, activity.getShownUserId(), 2, false, 0L);
                                    if (wheelData.canIncreaseData(mode)) {
                                        if (MainActivity.isRtlLayout) {
                                            holder.getRightButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_left_selector, 0);
                                        } else {
                                            holder.getRightButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_right_selector, 0);
                                        }
                                        holder.getRightButton().setVisibility(View.VISIBLE);
                                        if (activity.getSupportActionBar() != null) {
                                            activity.getSupportActionBar().setTitle(activity.getText(R.string.history_mood) + ": " + activity.getCurrentTitle());
                                        }
                                    } else {
                                        holder.getRightButton().setVisibility(View.INVISIBLE);
                                        if (!activity.isHistory()) {
                                            if (activity.getSupportActionBar() != null) {
                                                activity.getSupportActionBar().setTitle(activity.getText(R.string.mood) + ": " + activity.getCurrentTitle());
                                            }
                                            activity.showMessage(R.string.thisisendofhistoryforthecurrentwhell, 8, activity.keepHintsShown);
                                        } else {
                                            if (activity.getSupportActionBar() != null) {
                                                activity.getSupportActionBar().setTitle(activity.getText(R.string.history_mood) + ": " + activity.getCurrentTitle());
                                            }
                                            activity.showMessage(R.string.thisisendofhistoryforthewhell, 5, activity.keepHintsShown);
                                        }
                                    }
                                    if (MainActivity.isRtlLayout) {
                                        holder.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_right_selector, 0, 0, 0);
                                    } else {
                                        holder.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_left_selector, 0, 0, 0);
                                    }
                                    holder.getLeftButton().setVisibility(View.VISIBLE);
                                    if (WheelPage.historyView) {
                                        int[] indices = wheelData.syncMoodByTime(activity, wheelData.parseDate(wheelData.getCurrentMoodRow()[9]).getTime());
                                        WheelPage.progress = indices[1] - indices[0];
                                    }
                                    // Same parse as the backward mood step; a non-numeric column
                                    // 13 throws here too.
                                    WheelYourHappy.setIndexUserMoodColor(Integer.parseInt(wheelData.getCurrentMoodRow()[13]));
                                    historyChanged = true;
                                    activity.updateTitle(2);
                                    break;
                            }
                            break;
                        // Flips colour-choose mode. The hint appears only when entering it, and
                        // the redraw is requested either way.
                        case R.id.colorchose:
                            if (!WheelYourHappy.getChoseColorMode()) {
                                activity.showMessage(R.string.chosecurrentmoodcolor, 2, activity.keepHintsShown);
                                WheelYourHappy.setChoseColorMode(true);
                            } else {
                                WheelYourHappy.setChoseColorMode(false);
                            }
                            WheelYourHappy.setDrawMoodWheel(true);
                            WheelYourHappy.markLayoutDirty();
                            break;
                    }
                }
                // Stamped after every click that passed canRunNow, including radio clicks that
                // changed nothing.
                MainActivity.lastClickTime = MainActivity.currentTimeMs();
            }
        };
    }

    /**
     * Maps the mood colour index at position 9 of getMoodIntsWithColor to a checked icon. Values 0
     * to 19 pick the numbered icons offset by one, 21 picks green, and any other value, including
     * 20 and negatives, falls to blue. Example: index 4 returns the _5 icon.
     */
    private int checkedIconRes() {
        switch (wheelData.getMoodIntsWithColor()[9]) {
            case 0:
                return R.drawable.ic_radio_button_checked_1_24dp;
            case 1:
                return R.drawable.ic_radio_button_checked_2_24dp;
            case 2:
                return R.drawable.ic_radio_button_checked_3_24dp;
            case 3:
                return R.drawable.ic_radio_button_checked_4_24dp;
            case 4:
                return R.drawable.ic_radio_button_checked_5_24dp;
            case 5:
                return R.drawable.ic_radio_button_checked_6_24dp;
            case 6:
                return R.drawable.ic_radio_button_checked_7_24dp;
            case 7:
                return R.drawable.ic_radio_button_checked_8_24dp;
            case 8:
                return R.drawable.ic_radio_button_checked_9_24dp;
            case 9:
                return R.drawable.ic_radio_button_checked_10_24dp;
            case 10:
                return R.drawable.ic_radio_button_checked_11_24dp;
            case 11:
                return R.drawable.ic_radio_button_checked_12_24dp;
            case 12:
                return R.drawable.ic_radio_button_checked_13_24dp;
            case 13:
                return R.drawable.ic_radio_button_checked_14_24dp;
            case 14:
                return R.drawable.ic_radio_button_checked_15_24dp;
            case 15:
                return R.drawable.ic_radio_button_checked_16_24dp;
            case 16:
                return R.drawable.ic_radio_button_checked_17_24dp;
            case 17:
                return R.drawable.ic_radio_button_checked_18_24dp;
            case 18:
                return R.drawable.ic_radio_button_checked_19_24dp;
            case 19:
                return R.drawable.ic_radio_button_checked_20_24dp;
            case 21:
                return R.drawable.ic_radio_button_checked_green_24dp;
            default:
                return R.drawable.ic_radio_button_checked_blue_24dp;
        }
    }

    /**
     * Unchecked twin of checkedIconRes with the same index mapping; the two switches must stay in
     * step, or the icon would change colour when the radio's check state flips.
     */
    private int uncheckedIconRes() {
        switch (wheelData.getMoodIntsWithColor()[9]) {
            case 0:
                return R.drawable.ic_radio_button_unchecked_1_24dp;
            case 1:
                return R.drawable.ic_radio_button_unchecked_2_24dp;
            case 2:
                return R.drawable.ic_radio_button_unchecked_3_24dp;
            case 3:
                return R.drawable.ic_radio_button_unchecked_4_24dp;
            case 4:
                return R.drawable.ic_radio_button_unchecked_5_24dp;
            case 5:
                return R.drawable.ic_radio_button_unchecked_6_24dp;
            case 6:
                return R.drawable.ic_radio_button_unchecked_7_24dp;
            case 7:
                return R.drawable.ic_radio_button_unchecked_8_24dp;
            case 8:
                return R.drawable.ic_radio_button_unchecked_9_24dp;
            case 9:
                return R.drawable.ic_radio_button_unchecked_10_24dp;
            case 10:
                return R.drawable.ic_radio_button_unchecked_11_24dp;
            case 11:
                return R.drawable.ic_radio_button_unchecked_12_24dp;
            case 12:
                return R.drawable.ic_radio_button_unchecked_13_24dp;
            case 13:
                return R.drawable.ic_radio_button_unchecked_14_24dp;
            case 14:
                return R.drawable.ic_radio_button_unchecked_15_24dp;
            case 15:
                return R.drawable.ic_radio_button_unchecked_16_24dp;
            case 16:
                return R.drawable.ic_radio_button_unchecked_17_24dp;
            case 17:
                return R.drawable.ic_radio_button_unchecked_18_24dp;
            case 18:
                return R.drawable.ic_radio_button_unchecked_19_24dp;
            case 19:
                return R.drawable.ic_radio_button_unchecked_20_24dp;
            case 21:
                return R.drawable.ic_radio_button_unchecked_green_24dp;
            default:
                return R.drawable.ic_radio_button_unchecked_blue_24dp;
        }
    }
}
