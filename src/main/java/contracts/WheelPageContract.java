/*
 * A page card binds itself into a holder and reports an item count.
 */
package contracts;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One card of the page pager.
 */
public interface WheelPageContract {

    void onBindViewHolder(RecyclerView.ViewHolder holder);

    int getItemCount();
}
