/*
 * A checkbox with three states, -1, 0 and 1, each drawn with its own drawable. The listener set in
 * initialize() moves the state one step on every checked toggle and redraws, so each click
 * advances the cycle. setState() sets any value directly and redraws without touching the checked
 * flag.
 */
package ru.elravio.wheelofhappines;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

public class CheckBoxTriStates extends AppCompatCheckBox {

    private int state;

    public CheckBoxTriStates(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        // Starts at -1, which shows the indeterminate drawable.
        state = -1;
        updateButtonDrawable();
        setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Cycles -1 -> 0 -> 1 -> -1; any other state stays as it is
                switch (state) {
                    case -1:
                        state = 0;
                        break;
                    case 0:
                        state = 1;
                        break;
                    case 1:
                        state = -1;
                        break;
                }
                updateButtonDrawable();
            }

        });
    }

    private void updateButtonDrawable() {
        int drawableId;
        // Any value other than 0 or 1, such as 2 passed to setState(), falls to default and shows
        // the indeterminate drawable.
        switch (state) {
            case 0:
                drawableId = R.drawable.ic_check_box_outline_blank_magenta_24dp;
                break;
            case 1:
                drawableId = R.drawable.ic_check_box_magenta_24dp;
                break;
            case -1:
            default:
                drawableId = R.drawable.ic_indeterminate_check_box_magenta_24dp;
        }
        setButtonDrawable(drawableId);
    }

    public int getState() {
        return state;
    }

    /**
     * The value is not limited to -1..1; a value outside that range keeps the indeterminate look,
     * and the listener's cycle never moves it.
     */
    public void setState(int state) {
        this.state = state;
        updateButtonDrawable();
    }
}
