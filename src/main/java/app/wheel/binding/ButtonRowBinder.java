package app.wheel.binding;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import app.wheel.adapter.ButtonRowAdapter;
import app.wheel.core.RowBinder;
import ru.elravio.wheelofhappines.MainActivityUserChose;
import ru.elravio.wheelofhappines.R;
import ru.elravio.wheelofhappines.WheelDataManager;

/**
 * Binds data to a user row in the user list.
 * Click handling and shown details depend on the activity's current mode.
 */
public class ButtonRowBinder implements RowBinder {

    /** Current mode read from the activity: 0 shows all buttons, 1 handles row clicks */
    private static int userMode;

    /** Reference to the parent activity */
    private MainActivityUserChose activity;

    /** ViewHolder reference for this row binder */
    private ButtonRowAdapter.ButtonRowHolder holder;

    /** Adapter position of this row */
    public int position;

    /** Row index passed in by the caller */
    private int rowIndex;

    /** Owner flag parsed from the full row data */
    private int ownerFlag;

    /** Full row data; index 4 marks the owner, index 6 the sync state */
    public String[] rowValues;

    /** Short row data (three values) */
    private String[] shortRowValues;

    /** Shared data store for user information */
    private WheelDataManager store;

    /** Animation for pressed buttons */
    private Animation pressAnimation;

    /**
     * Constructor initializes the row binder.
     *
     * @param context   Activity context
     * @param rowValues Array of string values for row (user info)
     * @param index     Index of this row
     */
    public ButtonRowBinder(Context context, String[] rowValues, int index) {
        // The context must be a MainActivityUserChose; any other activity throws
        // ClassCastException here.
        activity = (MainActivityUserChose) context;
        if (store == null)
            store = WheelDataManager.getInstance();

        rowIndex = index;

        // userMode is static, so every binder shares one value and the last constructed binder's
        // read applies to all rows, including listeners created earlier.
        userMode = MainActivityUserChose.getUserMode();

        // A three-value row keeps ownerFlag at 0; bindViewHolder finds the full row by its id.
        if (rowValues.length == 3) {
            shortRowValues = rowValues.clone(); // Short format
            this.rowValues = shortRowValues;
        } else {
            this.rowValues = rowValues.clone(); // Full format with owner flag
            // Full rows need at least five entries, and index 4 must parse as an integer or
            // Integer.parseInt throws NumberFormatException.
            ownerFlag = Integer.parseInt(this.rowValues[4]);
        }
        pressAnimation = AnimationUtils.loadAnimation(activity, R.anim.scaleandalpha);
    }

    /**
     * Creates the click handler for buttons in different modes.
     */
    private View.OnClickListener createClickListener() {
        // The listener reads userMode, holder and rowValues when clicked, not when created, so it
        // sees values replaced by later binds.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 1: rows react to clicks
                if (userMode == 1) {

                    // Select mode: pick the tapped user
                    if (activity.isSelectMode()) {
                        // Only the four row-body views select a user; the buttons fall through and
                        // do nothing in select mode.
                        switch (view.getId()) {
                            case R.id.headerdate3:
                            case R.id.group_or_user_name3:
                            case R.id.middlebalance3:
                            case R.id.group_layer3:
                                // Highlight selected row
                                holder.cardView.setCardBackgroundColor(Color.LTGRAY);
                                ButtonRowBinder binderSelect = (ButtonRowBinder) activity.userListAdapter.getBinder(position);
                                // Passes the store's copy of the row that bindViewHolder put in
                                // rowValues, not the constructor's copy.
                                activity.selectUser(rowValues);
                                break;
                        }


                        // Manage mode: activate or delete the row's user
                    } else if (activity.isManageMode()) {

                        Log.d("ButtonRowType FFFFFFFF ", "user[0]:*****: " + rowValues[0]);

                        switch (view.getId()) {
                            // Activate user on row tap
                            case R.id.headerdate3:
                            case R.id.group_or_user_name3:
                            case R.id.middlebalance3:
                            case R.id.group_layer3:

                                holder.cardView.setCardBackgroundColor(Color.LTGRAY);
                                // The grey highlight stays for 1000 ms after activation, then the
                                // card is reset to white.
                                activity.activateUser(rowValues[0], true);

                                int highlightDelayMs = 1000;

                                // Handler() binds to the current thread's looper; onClick runs on
                                // the main thread, so the delayed runnables do too.
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reads the holder field when it runs, so it recolours
                                        // whichever holder this binder was last bound to.
                                        holder.cardView.setCardBackgroundColor(Color.WHITE);
                                    }
                                }, highlightDelayMs);

                                break;

                            // Delete user with animation
                            case R.id.remove_user_or_group3:
                                view.startAnimation(pressAnimation);
                                // Deletion waits 400 ms so the press animation can play before the
                                // list is refreshed.
                                int deleteDelayMs = 400;

                                final Handler deleteHandler = new Handler();
                                deleteHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Deletes using rowValues as they are when the delay ends,
                                        // followed by a list reload.
                                        store.deleteUser(activity, rowValues);
                                        activity.refreshUsers();
                                    }
                                }, deleteDelayMs);
                                break;
                        }

                    }
                }
            }
        };
    }

    /**
     * Binds the data to the given view holder and sets up UI elements.
     *
     * @param viewHolder RecyclerView ViewHolder
     */
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
        // The view holder must be a ButtonRowHolder; the cast throws otherwise.
        this.holder = (ButtonRowAdapter.ButtonRowHolder) viewHolder;
        position = this.holder.getAdapterPosition();

        // Set up click listeners
        this.holder.topButton.setOnClickListener(createClickListener());
        // Each view gets its own listener; all dispatch on the view id, so views without a case
        // ignore clicks.
        this.holder.nameView.setOnClickListener(createClickListener());
        this.holder.dateView.setOnClickListener(createClickListener());
        this.holder.balanceView.setOnClickListener(createClickListener());
        this.holder.leftButton.setOnClickListener(createClickListener());
        this.holder.rightButton.setOnClickListener(createClickListener());
        this.holder.removeButton.setOnClickListener(createClickListener());
        this.holder.extraButtonOne.setOnClickListener(createClickListener());
        this.holder.extraButtonTwo.setOnClickListener(createClickListener());


        // Load latest user data from the data manager
        store.loadDataForUser(activity, rowValues[0]);

        // store.users must hold String[] entries. A user matching on index 0 replaces rowValues
        // with a copy; with no match the constructor's copy stays.
        for (String[] user : store.users) {
            if (user[0].equals(rowValues[0])) {
                rowValues = user.clone();
                break;
            }
        }

        // Mode 0: show all buttons
        if (userMode == 0) {

            holder.topButton.setVisibility(View.VISIBLE);
            holder.leftButton.setVisibility(View.VISIBLE);
            holder.rightButton.setVisibility(View.VISIBLE);
            holder.extraButtonOne.setVisibility(View.VISIBLE);
            holder.extraButtonTwo.setVisibility(View.VISIBLE);

            // Mode 1: hide extra buttons and show user details
        } else if (userMode == 1) {

            // GONE frees the buttons' layout space, while INVISIBLE below keeps the space of the
            // two extra buttons.
            holder.topButton.setVisibility(View.GONE);
            holder.leftButton.setVisibility(View.GONE);
            holder.rightButton.setVisibility(View.GONE);
            holder.extraButtonOne.setVisibility(View.INVISIBLE);
            holder.extraButtonTwo.setVisibility(View.INVISIBLE);

            // Set cloud icon depending on sync status
            int iconResource;
            // Index 6 is the sync state: "0" or "2" shows the off icon, "1" on a non-owner row the
            // download icon, anything else the upload icon.
            if (rowValues[6].equals("0") || rowValues[6].equals("2")) {
                iconResource = R.drawable.ic_cloud_off_magenta_24dp;
            } else if (rowValues[6].equals("1") && rowValues[4].equals("0")) {
                iconResource = R.drawable.ic_cloud_download_greenworm_24dp;
            } else {
                iconResource = R.drawable.ic_cloud_upload_greenworm_24dp;
            }

            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconResource, 0);

            // Show user role (Owner or regular)
            StringBuilder allText = new StringBuilder();
            // Index 4 equal to "0" marks a non-owner: the name takes the date view's colours and
            // has no prefix.
            if (rowValues[4].equals("0")) {
                holder.nameView.setTextColor(this.holder.dateView.getTextColors());
            } else {
                allText.append(activity.getString(R.string.name_owner));
                allText.append(": ");
                // Opaque ARGB green for owner names.
                holder.nameView.setTextColor(0xFF689F38);
            }

            // Append user name
            allText.append(rowValues[1]);
            holder.nameView.setText(allText);


            // SELECT
            // In select mode, show the store's latest data summary
            if (activity.isSelectMode()) {
                this.holder.removeButton.setVisibility(View.INVISIBLE);
                if (store.isScoreMissing()) {
                    this.holder.dateView.setText(activity.getString(R.string.headerdatetext11set));
                    this.holder.balanceView.setText(activity.getString(R.string.headerdatetext11set1));
                } else {

                    StringBuilder dateText = new StringBuilder().append(activity.getString(R.string.didnew)).append(" ").append(store.getDataDate());
                    holder.dateView.setText(dateText);

                    String[] stats = store.getDataStatsSimple();
                    StringBuilder statsText = new StringBuilder().append(activity.getString(R.string.middle)).append(" ").append(stats[0])
                            .append(" ").append(activity.getString(R.string.balance)).append(" ")
                            .append(stats[1]).append(" %");
                    holder.balanceView.setText(statsText);
                }
                // MAIN
                // Show the stored date and let non-owner rows be removed
            } else {

                // Only non-owner rows get a remove button.
                if (rowValues[4].equals("0")) {
                    this.holder.removeButton.setVisibility(View.VISIBLE);
                } else {
                    this.holder.removeButton.setVisibility(View.INVISIBLE);
                }
                StringBuilder dateText = new StringBuilder().append(rowValues[2]);
                holder.dateView.setText(dateText);
                holder.balanceView.setText("");
            }
        } else {
            // Any other mode returns before the card colour is reset, leaving the views as a
            // previous bind set them.
            return;
        }

        // Holders are recycled, so a grey highlight from an earlier click must be cleared on every
        // bind.
        holder.cardView.setCardBackgroundColor(Color.WHITE);
    }

    /** Returns a view type code for this row binder */
    @Override
    public int getViewType() {
        return 0;
    }
}
