/*
 * Holds the activity and, on each bind, exposes the bound holder and its wheelView through public
 * fields so other code can reach the current wheel.
 */
package app.wheel.binding;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import app.wheel.adapter.MoodRowAdapter;
import app.wheel.core.ItemBinder;
import ru.elravio.wheelofhappines.MainActivity;
import ru.elravio.wheelofhappines.WheelYourHappy;

/**
 * Binder class that binds the wheel view holder.
 */
public class WheelBinder implements ItemBinder{

    private MainActivity activity;

    public WheelYourHappy wheel;

    public MoodRowAdapter.WheelHolder holder;

    public WheelBinder(Context context) {
        this.activity = (MainActivity) context;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {

        this.holder = (MoodRowAdapter.WheelHolder) holder;

       // Stays null until the first bind and follows rebinding.
       wheel  = this.holder.wheelView;
    }


    @Override
    public int getViewType() {
        return 0;
    }
}
