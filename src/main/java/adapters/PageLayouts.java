/*
 * Feeds a horizontal RecyclerView of page cards. Every position inflates the same page_card
 * layout, and the WheelPage at that position fills the holder. The holder looks up all the card's
 * views once, when it is created, so each bind only sets their content and listeners. No view type
 * is reported, so any recycled card may be bound to any page.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.wheel.binding.WheelPage;
import ru.elravio.wheelofhappines.R;

/**
 * The pager of page cards: one WheelPage per position (wheel, targets on the owner's own wheel,
 * mood).
 */
public class PageLayouts extends RecyclerView.Adapter<PageLayouts.WheelViewHolder> {

    /**
     * Held by reference, not copied: pages added to or removed from this list show only after the
     * adapter is notified.
     */
    private final List<WheelPage> pages;

    public PageLayouts(List<WheelPage> pages) {
        this.pages = pages;
    }

    @NonNull
    @Override
    public WheelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new WheelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.page_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull WheelViewHolder holder, int position) {
        // A recycled holder keeps whatever the previous page set on it, so the page's bind has to
        // set every view it relies on.
        pages.get(position).onBindViewHolder(holder);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    public static class WheelViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView counterText;
        public Button nextButton;
        public Button previousButton;
        public Button historyButton;
        public View dateButton;
        public SeekBar historySeekBar;
        public TextView durationText;
        public View slideshowButton;
        public View returnButton;
        public View leftMarker;
        public View rightMarker;
        public TextView pageIndicator;

        /**
         * findViewById returns null for an id that is not in page_card, so such a field stays null
         * instead of failing here.
         */
        WheelViewHolder(View v) {
            super(v);
            titleText = v.findViewById(R.id.titletext);
            counterText = v.findViewById(R.id.countertext);
            nextButton = v.findViewById(R.id.button1);
            previousButton = v.findViewById(R.id.button2);
            historyButton = v.findViewById(R.id.buttonhistory);
            dateButton = v.findViewById(R.id.button_date);
            historySeekBar = v.findViewById(R.id.historyseekbar);
            durationText = v.findViewById(R.id.durationtext);
            slideshowButton = v.findViewById(R.id.button_slideshow);
            returnButton = v.findViewById(R.id.button_keyboard_return);
            leftMarker = v.findViewById(R.id.leftmarker);
            rightMarker = v.findViewById(R.id.rightmarker);
            pageIndicator = v.findViewById(R.id.pageindicator);
        }
    }
}
