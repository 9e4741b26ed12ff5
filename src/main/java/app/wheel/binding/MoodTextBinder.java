package app.wheel.binding;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import app.wheel.adapter.MoodRowAdapter;
import app.wheel.core.ItemBinder;
import ru.elravio.wheelofhappines.MainActivity;
import ru.elravio.wheelofhappines.R;
import ru.elravio.wheelofhappines.WheelDataManager;

/**
 * Binder class that binds the mood note text field.
 */
public class MoodTextBinder implements ItemBinder {

    /**
     * Static, so setNeedsClear reaches whichever instance binds next; the constructor resets it,
     * dropping a flag set before construction.
     */
    private static boolean needsClear; // Marker: clear input field
    private MainActivity activity;
    private MoodRowAdapter.MoodTextHolder holder; // binded ViewHolder
    private WheelDataManager store;
    /**
     * saveText, reloadText and a clear update this cache; only commitText writes it to the store.
     */
    private String savedText; // Text read from cache (not yet saved)

    /**
     * Constructor.
     * Initializes the activity reference and loads last saved mood note.
     */
    public MoodTextBinder(Context context) {
        this.activity = (MainActivity) context;
        store = WheelDataManager.getInstance();

        holder = null;
        savedText = store.getLastMoodNote(); // Copy text from store
        needsClear = false;
    }

    public static void setNeedsClear(boolean needsClear) {
        MoodTextBinder.needsClear = needsClear;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {

        this.holder = (MoodRowAdapter.MoodTextHolder) holder;

        // The flag is consumed once and empties savedText, which every branch below writes.
        if (needsClear) {
            this.holder.inputField.setText(null);
            this.holder.inputField.requestFocus();
            savedText = null;
            needsClear = false;
        }

        this.holder.inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Compose input field content and frame height
        StringBuilder allText = new StringBuilder();

        // The second branch's condition reduces to history or canIncreaseData(2), so exactly one
        // branch always runs.
        if (!activity.isHistory() && !store.canIncreaseData(2)) {

            // A false readonly flag here gives a shown-but-disabled field in dark grey.
            if (!activity.isTextEditable()) {

                if (savedText == null || savedText.equals("")) {
                    this.holder.inputField.setText("");
                    this.holder.inputField.setHint(R.string.hintmoodtext);
                } else {
                    this.holder.inputField.setHint("");
                    allText.append(savedText);
                    this.holder.inputField.setText(allText);
                }

                // Text is shown but not editable
                this.holder.frameView.getLayoutParams().height = (int) (489 * MainActivity.screenHeightScale);
                this.holder.frameView.fullScroll(View.FOCUS_UP);
                this.holder.frameView.fullScroll(View.FOCUS_UP);
                // The field is enabled, focused and given a cursor before setSelection, then
                // disabled, so the cursor stays at the start.
                this.holder.inputField.setEnabled(true);
                this.holder.inputField.setFocusable(true);
                this.holder.inputField.requestFocus();
                this.holder.inputField.setCursorVisible(true);
                this.holder.inputField.setSelection(0); // Place cursor at start instead of end
                this.holder.inputField.setEnabled(false); // Disallow editing
                this.holder.inputField.setTextColor(Color.DKGRAY); // Dark grey: read-only
            } else {

                if (savedText == null || savedText.equals("")) {
                    this.holder.inputField.setText("");
                    this.holder.inputField.setHint("");
                } else {
                    this.holder.inputField.setHint("");
                    allText.append(savedText);
                    this.holder.inputField.setText(allText);
                }

                // Text is editable
                int densityTimes10 = (int) (10 * MainActivity.screenDensity);
                if (densityTimes10 > 15) { // Screen density above 1.5
                    this.holder.frameView.getLayoutParams().height = (int) (288 * MainActivity.screenHeightScale);
                } else {
                    this.holder.frameView.getLayoutParams().height = (int) (265 * MainActivity.screenHeightScale);
                }
                this.holder.frameView.fullScroll(View.FOCUS_DOWN);
                this.holder.inputField.setEnabled(true);
                this.holder.inputField.setFocusable(true);
                this.holder.inputField.setCursorVisible(true);
                this.holder.inputField.setTextColor(Color.BLACK);
                this.holder.inputField.requestFocus();
                // The cursor goes after the text set above, so this must follow setText.
                this.holder.inputField.setSelection(this.holder.inputField.getText().toString().length()); // Set cursor to end of text
            }
        } else if (!activity.isHistory() && store.canIncreaseData(2) || activity.isHistory()) {

            if (savedText == null || savedText.equals("")) {
                this.holder.inputField.setText("");
                this.holder.inputField.setHint(R.string.notenotfill);
            } else {
                this.holder.inputField.setHint("");
                allText.append(savedText);
                this.holder.inputField.setText(allText);
            }

            // Read-only, cursor at the start
            if (!activity.isHistoryTextOpen()) {
                this.holder.frameView.getLayoutParams().height = (int) (489 * MainActivity.screenHeightScale);
                this.holder.frameView.fullScroll(View.FOCUS_UP);
                this.holder.frameView.fullScroll(View.FOCUS_UP);
                this.holder.inputField.setEnabled(true);
                this.holder.inputField.setFocusable(true);
                this.holder.inputField.requestFocus();
                this.holder.inputField.setCursorVisible(true);
                this.holder.inputField.setSelection(0); // Place cursor at start instead of end
                this.holder.inputField.setEnabled(false); // Disallow editing
                this.holder.inputField.setTextColor(Color.BLACK);
                // Read-only, cursor at the end
            } else {
                this.holder.frameView.getLayoutParams().height = (int) (489 * MainActivity.screenHeightScale);
                this.holder.frameView.fullScroll(View.FOCUS_DOWN);
                this.holder.inputField.setEnabled(true);
                this.holder.inputField.setFocusable(true);
                this.holder.inputField.setCursorVisible(true);
                this.holder.inputField.setTextColor(Color.BLACK);
                this.holder.inputField.requestFocus();
                this.holder.inputField.setSelection(this.holder.inputField.getText().toString().length()); // Set cursor to end of text
                this.holder.inputField.setEnabled(false); // Disallow editing
            }
        }
    }

    @Override
    public int getViewType() {
        return 4;
    }

    /**
     * Updates the internal cache of the input
     * field text without persisting to store.
     */
    public void saveText() {
        // Needs a prior bindViewHolder; holder is null until then.
        savedText = holder.inputField.getText().toString();
    }

    /**
     * Persists the current text in the cache to the store.
     */
    public void commitText() {
        // Text typed after the last saveText is not persisted.
        store.setMoodNote(savedText);
    }

    /**
     * Clears the text field and gives it focus.
     */
    public void clearText() {
        // savedText is left unchanged, so the next bind shows it again.
        holder.inputField.setText(null);
        holder.inputField.requestFocus();
    }

    /**
     * Reloads the last saved mood note from the store into the cache.
     */
    public void reloadText() {
        savedText = store.getLastMoodNote();
    }
}
