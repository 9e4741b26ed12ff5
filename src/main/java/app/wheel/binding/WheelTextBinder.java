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
 * Binder class that binds the wheel data note text field.
 */
public class WheelTextBinder implements ItemBinder {

    /**
     * Static, so setNeedsClear affects whichever instance binds next; the constructor resets it to
     * false.
     */
    private static boolean needsClear;
    private MainActivity activity;
    private MoodRowAdapter.WheelTextHolder holder;
    private WheelDataManager store;
    private String savedText;

    /**
     * Constructor.
     * Initializes the activity reference and loads last saved data note.
     */
    public WheelTextBinder(Context context) {
        this.activity = (MainActivity) context;
        store = WheelDataManager.getInstance();

        holder = null;
        savedText = store.getLastDataNote(); // Copy text from store
        needsClear = false;
    }

    public static void setNeedsClear(boolean needsClear) {
        WheelTextBinder.needsClear = needsClear;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {

        this.holder = (MoodRowAdapter.WheelTextHolder) holder;

        if (needsClear) {
            this.holder.inputField.setText(null);
            this.holder.inputField.requestFocus();
            savedText = null;
            needsClear = false;
        }

        this.holder.inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Compose input field content and frame height
        StringBuilder allText = new StringBuilder();

        // History always shows the note read-only, whatever the readonly flag says.
        if (activity.isHistory()) { // readonly

            // Null or empty text shows the "not filled" hint instead.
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
                this.holder.inputField.setTextColor(Color.BLACK); // Black: history text, read-only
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
        } else { // not history

            // Text is shown but not editable
            if (!activity.isTextEditable()) {

                if (savedText == null || savedText.equals("")) {
                    this.holder.inputField.setText("");
                    this.holder.inputField.setHint(R.string.hintwheeltext);
                } else {
                    this.holder.inputField.setHint("");
                    allText.append(savedText);
                    this.holder.inputField.setText(allText);
                }

                this.holder.frameView.getLayoutParams().height = (int) (489 * MainActivity.screenHeightScale);

                this.holder.frameView.fullScroll(View.FOCUS_UP);
                this.holder.frameView.fullScroll(View.FOCUS_UP);
                // Enable and focus first so setSelection(0) takes effect, then disable editing.
                this.holder.inputField.setEnabled(true);
                this.holder.inputField.setFocusable(true);
                this.holder.inputField.setCursorVisible(true);
                this.holder.inputField.setTextColor(Color.DKGRAY); // Dark grey: read-only
                this.holder.inputField.requestFocus();
                this.holder.inputField.setSelection(0); // Place cursor at start instead of end
                this.holder.inputField.setEnabled(false); // Disallow editing
                // Text is editable
            } else {

                if (savedText == null || savedText.equals("")) {
                    this.holder.inputField.setText("");
                    this.holder.inputField.setHint("");
                } else {
                    this.holder.inputField.setHint("");
                    allText.append(savedText);
                    this.holder.inputField.setText(allText);
                }

                // Density 2.0 gives 20, above 15, so the taller frame is used; 1.5 gives exactly
                // 15 and the shorter one.
                int densityTimes10 = (int) (10 * MainActivity.screenDensity);
                if (densityTimes10 > 15) { // Screen density above 1.5
                    this.holder.frameView.getLayoutParams().height = (int) (288 * MainActivity.screenDensity);
                } else {
                    this.holder.frameView.getLayoutParams().height = (int) (265 * MainActivity.screenHeightScale);
                }
                this.holder.frameView.fullScroll(View.FOCUS_DOWN);
                this.holder.inputField.setEnabled(true);
                this.holder.inputField.setFocusable(true);
                this.holder.inputField.setCursorVisible(true);
                this.holder.inputField.setTextColor(Color.BLACK); // Black: editable
                this.holder.inputField.requestFocus();
                // The cursor goes after the text set above, so this must follow setText.
                this.holder.inputField.setSelection(this.holder.inputField.getText().toString().length()); // Set cursor to end of text
            }
        }
    }

    @Override
    public int getViewType() {
        return 2;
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
        // Writes only what the last saveText cached.
        store.setDataNote(savedText);
    }

    /**
     * Reloads the last saved data note from the store into the cache.
     */
    public void reloadText() {
        savedText = store.getLastDataNote();
    }

}
