/*
 * Backs the user list. Each position has a RowBinder that reports the row's view type and fills a
 * ButtonRowHolder. Every view type inflates the same user_row layout, so the type only keeps
 * recycled holders apart by kind. Callers reach a row's binder through getBinder, by the same
 * position the list uses.
 */
package app.wheel.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.wheel.core.RowBinder;
import ru.elravio.wheelofhappines.R;

/**
 * The user list: one card per user, each drawn by its binder.
 */
public class ButtonRowAdapter extends RecyclerView.Adapter<ButtonRowAdapter.ButtonRowHolder> {

    /**
     * Held by reference; positions in this list are the adapter positions.
     */
    private final List<RowBinder> binders;

    public ButtonRowAdapter(List<RowBinder> binders) {
        this.binders = binders;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size minus 1.
     */
    public RowBinder getBinder(int position) {
        return binders.get(position);
    }

    @NonNull
    @Override
    public ButtonRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is not used here; RecyclerView still hands a recycled holder back only to rows
        // of the type it was created for.
        return new ButtonRowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ButtonRowHolder holder, int position) {
        binders.get(position).bindViewHolder(holder);
    }

    @Override
    public int getItemViewType(int position) {
        return binders.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return binders.size();
    }

    public static class ButtonRowHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public View topButton;
        public TextView nameView;
        public TextView dateView;
        public TextView balanceView;
        public View leftButton;
        public View rightButton;
        public View removeButton;
        public View extraButtonOne;
        public View extraButtonTwo;

        /**
         * All ten views are found once here; binders set their content and listeners on every
         * bind.
         */
        ButtonRowHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.group_layer3);
            topButton = v.findViewById(R.id.topbutton3);
            nameView = v.findViewById(R.id.group_or_user_name3);
            dateView = v.findViewById(R.id.headerdate3);
            balanceView = v.findViewById(R.id.middlebalance3);
            leftButton = v.findViewById(R.id.leftbutton3);
            rightButton = v.findViewById(R.id.rightbutton3);
            removeButton = v.findViewById(R.id.remove_user_or_group3);
            extraButtonOne = v.findViewById(R.id.extrabutton3);
            extraButtonTwo = v.findViewById(R.id.extrabutton4);
        }
    }
}
