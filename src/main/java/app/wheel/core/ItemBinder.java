/*
 * A main-list row reports its view type and fills the holder made for it.
 */
package app.wheel.core;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One row of the main list: the binder fills the holder of its view type.
 */
public interface ItemBinder {

    void bindViewHolder(RecyclerView.ViewHolder holder);

    int getViewType();
}
