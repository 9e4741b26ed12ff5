/*
 * Backs the main vertical list. Each position's ItemBinder reports a view type, onCreateViewHolder
 * inflates the matching layout and holder, and the binder fills it on bind. Both note types share
 * note_row and the task type has its own row; all three holders carry one EditWatcher, attached
 * once in the holder's constructor. After each bind the adapter points that watcher at the current
 * binder, so typed text flows to the binder that shows it. The control row's middle toggle writes
 * straight to WheelYourHappy's shared state.
 */
package app.wheel.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.wheel.binding.MoodTextBinder;
import app.wheel.binding.TaskAdapter;
import app.wheel.binding.WheelTextBinder;
import app.wheel.core.ItemBinder;
import ru.elravio.wheelofhappines.MainActivity;
import ru.elravio.wheelofhappines.R;
import ru.elravio.wheelofhappines.WheelYourHappy;

/**
 * The main list under the pager: view type 0 the wheel, 1 the control row, 2 the wheel note,
 * 3 the task row, 4 the mood note. Each position is drawn by its binder.
 */
public class MoodRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference; MainActivity adds and removes panel binders in this list and notifies the
     * adapter itself.
     */
    private final List<ItemBinder> binders;

    public MoodRowAdapter(List<ItemBinder> binders) {
        this.binders = binders;
    }

    @Override
    public int getItemViewType(int position) {
        return binders.get(position).getViewType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0:
                return new WheelHolder(inflater.inflate(R.layout.wheel_row, parent, false));
            case 1:
                return new MoodRowHolder(inflater.inflate(R.layout.control_row, parent, false));
            case 2:
                return new WheelTextHolder(inflater.inflate(R.layout.note_row, parent, false));
            case 3:
                return new Holder(inflater.inflate(R.layout.task_row, parent, false));
            // Any type other than 0 to 3 gets a mood note holder, so a binder with an unknown type
            // is still inflated from note_row.
            default:
                return new MoodTextHolder(inflater.inflate(R.layout.note_row, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The casts below hold only while each binder's type creates the matching holder:
        // WheelTextBinder needs 2 or any type above 3 (both give a WheelTextHolder),
        // MoodTextBinder needs a type outside 0 to 3, and TaskAdapter needs 3.
        final ItemBinder binder = binders.get(position);
        // onEdit is replaced only after bindViewHolder returns, so a text change made during the
        // bind runs the callback left from the holder's previous binding, or nothing on a fresh
        // holder.
        binder.bindViewHolder(holder);
        // Typed text goes to the binder that shows it, so a save finds it there.
        if (binder instanceof WheelTextBinder)
            ((WheelTextHolder) holder).watcher.onEdit = ((WheelTextBinder) binder)::saveText;
        else if (binder instanceof MoodTextBinder)
            ((MoodTextHolder) holder).watcher.onEdit = ((MoodTextBinder) binder)::saveText;
        else if (binder instanceof TaskAdapter)
            ((Holder) holder).watcher.onEdit = () -> {
                // The task is looked up on every change, so the text goes to whichever task is
                // current at that moment; with no current task the change is not stored, otherwise
                // the field's full text replaces the task's text.
                if (((TaskAdapter) binder).getCurrentTask() != null)
                    ((TaskAdapter) binder).getCurrentTask().setTaskText(((Holder) holder).taskEdit.getText().toString());
            };
    }

    @Override
    public int getItemCount() {
        return binders.size();
    }

    /** Told of a page the pager settles on. */
    public interface PageListener {
        void onPageSelected(int position);
    }

    /** Calls onEdit after each change of the text. */
    static class EditWatcher implements TextWatcher {
        /**
         * Null until the first bind sets it; each rebind replaces it, so the single watcher never
         * stacks callbacks.
         */
        Runnable onEdit;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs once after every change, whether typed or set from code.
            if (onEdit != null) onEdit.run();
        }
    }

    public static class WheelHolder extends RecyclerView.ViewHolder {
        public WheelYourHappy wheelView;

        WheelHolder(View v) {
            super(v);
            wheelView = v.findViewById(R.id.wheel);
        }
    }

    public static class MoodRowHolder extends RecyclerView.ViewHolder {
        public RadioButton greenRadioButton;
        public RadioButton redRadioButton;
        public Button colorChoseButton;
        public Button backButton;
        public Button forwardButton;
        private CompoundButton middleToggle;

        MoodRowHolder(View v) {
            super(v);
            greenRadioButton = v.findViewById(R.id.radiobuttongreen);
            redRadioButton = v.findViewById(R.id.radiobuttonred);
            colorChoseButton = v.findViewById(R.id.colorchose);
            backButton = v.findViewById(R.id.buttonleft);
            forwardButton = v.findViewById(R.id.buttonright);
            middleToggle = v.findViewById(R.id.middletoggle);
            // The listener also fires when the toggle is checked from code, so restoring its state
            // writes WheelYourHappy's shared flag as well.
            middleToggle.setOnCheckedChangeListener((button, checked) -> WheelYourHappy.setMiddleOn(checked));
        }

        public Button getLeftButton() {
            return backButton;
        }

        public Button getRightButton() {
            return forwardButton;
        }

        public RadioButton getBaseStrokeRadio() {
            return greenRadioButton;
        }

        public RadioButton getChangesStrokeRadio() {
            return redRadioButton;
        }

        public CompoundButton getMiddleToggle() {
            return middleToggle;
        }
    }

    public static class WheelTextHolder extends RecyclerView.ViewHolder {
        public EditText inputField;
        public NestedScrollView frameView;
        final EditWatcher watcher = new EditWatcher();

        WheelTextHolder(View v) {
            super(v);
            inputField = v.findViewById(R.id.notefield);
            frameView = v.findViewById(R.id.noteframe);
            inputField.addTextChangedListener(watcher);
        }
    }

    /**
     * Same layout, views and watcher as the wheel note; as a subclass it also passes the cast made
     * for WheelTextBinder.
     */
    public static class MoodTextHolder extends WheelTextHolder {
        MoodTextHolder(View v) {
            super(v);
        }
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public EditText taskEdit;
        public TextView titleText;
        public TextView targetText;
        public TextView startDateText;
        public TextView endDateText;
        public TextView stateText;
        public NestedScrollView textScroll;
        final EditWatcher watcher = new EditWatcher();

        Holder(View v) {
            super(v);
            taskEdit = v.findViewById(R.id.taskedit);
            titleText = v.findViewById(R.id.tasktitle);
            targetText = v.findViewById(R.id.noteswheeltarget);
            startDateText = v.findViewById(R.id.startdatetime);
            endDateText = v.findViewById(R.id.enddatetime);
            stateText = v.findViewById(R.id.stateready);
            textScroll = v.findViewById(R.id.taskscroll);
            // The cast works only while the list's views were inflated from a MainActivity
            // context.
            titleText.setOnClickListener(view -> ((MainActivity) view.getContext()).switchTaskText());
            taskEdit.addTextChangedListener(watcher);
        }
    }
}
