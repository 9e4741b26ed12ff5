/*
 * Builds the main screen and keeps its shared state. onCreate loads the area names, the database,
 * the owner and the shown user's data before it sets up the horizontal pager of WheelPage cards
 * and the vertical list of binders. The list always starts with the wheel and its control row;
 * addPanel and removePanel keep at most one note or task panel as the last row. Settling the pager
 * on a card switches WheelPage's mode, redraws the cards and the list, and retitles the bar. A 100
 * ms loop refreshes the cards while an edit is open, and the static cloud methods push and pull
 * shared rows through CloudDatabase.
 */
package ru.elravio.wheelofhappines;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import adapters.PageLayouts;
import app.wheel.adapter.MoodRowAdapter;
import app.wheel.binding.CategoryEditor;
import app.wheel.binding.MoodRowBinder;
import app.wheel.binding.MoodTextBinder;
import app.wheel.binding.TaskAdapter;
import app.wheel.binding.WheelBinder;
import app.wheel.binding.WheelPage;
import app.wheel.binding.WheelTextBinder;
import app.wheel.core.ItemBinder;
import cloud.CloudDatabase;

/**
 * The main screen: the pager of page cards (wheel, targets on the owner's own wheel, mood) over
 * the list of the wheel, its control row and the note or task panel.
 */
public class MainActivity extends AppCompatActivity implements MoodRowAdapter.PageListener {

    /** Clicks closer than this to the last handled one are ignored. */
    private static final long CLICK_GAP_MS = 500;
    /** The preferences that keep the area names of the settings. */
    private static final String AREA_NAMES = "areanames";

    /**
     * Pixels per density-independent pixel, read in every onCreate.
     */
    public static float screenDensity;
    /** The design heights of the text frames are pixels of a 1920-pixel-high screen. */
    public static float screenHeightScale;
    /**
     * True when the device's layout direction is right to left; set in every onCreate.
     */
    public static boolean isRtlLayout;
    /**
     * Uptime in ms of the last handled click; canRunNow only reads it, so whoever handles a click
     * has to store the time here.
     */
    public static long lastClickTime;
    public static int ownerAdultFlag = 1;
    /**
     * True while the area-name settings cover the main panel; up and back then close the settings
     * instead of leaving.
     */
    public static boolean inSettingsMode;
    /**
     * False once custom area names are chosen; saved with them under the key default.
     */
    public static boolean useDefaultTitles = true;
    public static List<String> defaultAdultTitles;
    public static List<String> defaultTeenTitles;
    /**
     * The area names given to the wheel: the defaults, with each non-blank custom name in its
     * place when custom names are on.
     */
    public static List adultTitles;
    public static List teenTitles;
    /**
     * Eight entries, one per area, blank where nothing was typed; being static, they outlive the
     * activity and are loaded from preferences only while still null.
     */
    public static List customTitles;
    /**
     * Shared by every instance: set false in onCreate and true in onDestroy, and read by
     * insertTaskPanel's loop and isDestroyedFlag.
     */
    private static boolean destroyed;

    /** The users shown, the last one on top: {id, name, phone, isadult, isowner, link, iscloudon}. */
    public List pageStack = new ArrayList();
    /** Keys of the open tasks whose end has passed. */
    public List<Integer> shownIds = new ArrayList<>();
    public ActionBar actionBar;
    /** Passed to showMessage by hints: true keeps them until they are dismissed. */
    public boolean keepHintsShown;

    private AssetDatabaseHelper dbHelper;
    private WheelDataManager wheelData;
    private String ownerId;
    private String shownUserId;
    /**
     * True while a past row is shown instead of the latest; every showWheelOf clears it.
     */
    private boolean history;
    /**
     * Volatile, so a change made on one thread is seen at once by another.
     */
    private volatile boolean dataChanging;
    private boolean ready;
    private boolean liveNoteOpen;
    private boolean liveTaskTextOpen;
    private boolean historyNoteOpen;
    private boolean historyTaskTextOpen;
    /**
     * The one date and time the pickers fill; getCalendar hands it out, so callers read the picked
     * value from it.
     */
    private final Calendar calendar = Calendar.getInstance();
    private Snackbar snackbar;
    private RecyclerView pager;
    private RecyclerView recycler;
    private FloatingActionButton fab;
    private final List<WheelPage> pages = new ArrayList<>();
    private final List<ItemBinder> rows = new ArrayList<>();
    private ItemBinder activePanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenDensity = metrics.density;
        // Example: a 2400-pixel-high screen gives 1.25, and a 1280-pixel-high one gives about
        // 0.667.
        screenHeightScale = metrics.heightPixels / 1920f;
        isRtlLayout = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        defaultAdultTitles = titles(R.string.group_communication_adult, R.string.business_adult, R.string.finances_adult,
                R.string.personality_growth_adult, R.string.health_adult, R.string.rest_and_hobbies_adult,
                R.string.family_adult, R.string.my_house_adult);
        defaultTeenTitles = titles(R.string.group_communication_teen, R.string.business_teen, R.string.finances_teen,
                R.string.personality_growth_teen, R.string.health_teen, R.string.rest_and_hobbies_teen,
                R.string.family_teen, R.string.my_house_teen);
        // Only the first onCreate in a process loads the names; a recreated activity keeps the
        // static lists it already has.
        if (customTitles == null) {
            // The names chosen when the settings were last closed, applied as CategoryEditor does.
            SharedPreferences prefs = getSharedPreferences(AREA_NAMES, MODE_PRIVATE);
            useDefaultTitles = prefs.getBoolean("default", true);
            customTitles = new ArrayList<>();
            adultTitles = new ArrayList<>(defaultAdultTitles);
            teenTitles = new ArrayList<>(defaultTeenTitles);
            for (int i = 0; i < 8; i++) {
                String name = prefs.getString("custom" + i, "");
                customTitles.add(name);
                // Example: with custom names on and custom2 stored as Work, entry 2 of both the
                // adult and the teen list becomes Work; a blank entry keeps its default.
                if (!useDefaultTitles && !name.equals("")) {
                    adultTitles.set(i, name);
                    teenTitles.set(i, name);
                }
            }
        }
        // Handed to the wheel on every onCreate, including when the names were kept from an
        // earlier instance.
        WheelYourHappy.setListTypeAdult(adultTitles);
        WheelYourHappy.setListTypeTeen(teenTitles);

        dbHelper = new AssetDatabaseHelper(this);
        dbHelper.copyDatabaseFromAssets();
        wheelData = WheelDataManager.getInstance();
        wheelData.setContext(this, 0);
        // The owner has to be known first, because showWheelOf and buildScreen compare the shown
        // user with ownerId.
        ownerId = findOwner();
        showWheelOf(ownerId);

        // The content view comes after the loading, and buildScreen needs pager and recycler to be
        // found before it runs.
        setContentView(R.layout.activity_main);
        actionBar = getSupportActionBar();
        fab = findViewById(R.id.fab);
        // Request code 1; onActivityResult does not check the code and reopens a wheel for any
        // result.
        fab.setOnClickListener(v -> startActivityForResult(new Intent(this, MainActivityUserChose.class), 1));
        pager = findViewById(R.id.pager);
        pager.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        new PagerSnapHelper().attachToRecyclerView(pager);
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int state) {
                // findFirstCompletelyVisibleItemPosition returns -1 when no card is fully shown,
                // and onPageSelected ignores that.
                if (state == RecyclerView.SCROLL_STATE_IDLE)
                    onPageSelected(((LinearLayoutManager) view.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
            }
        });
        recycler = findViewById(R.id.list);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // Rows are redrawn in place: a new wheel view would reset the wheel's shared state.
        ((SimpleItemAnimator) recycler.getItemAnimator()).setSupportsChangeAnimations(false);
        buildScreen();
        // Set only after the screen is built, so isReady is false while buildScreen runs.
        ready = true;
        receiveCloud(this);
        // While an edit is open, the page card follows the values that a drag on the wheel changes.
        final Handler handler = new Handler();
        // Checks every 100 ms for as long as the activity lives, and stops itself once isDestroyed
        // turns true.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) return;
                if (WheelPage.isToggled() && WheelYourHappy.isPageRefreshPending()) {
                    // Cleared before the refresh, so a drag that sets it again during the redraw
                    // is handled on the next tick.
                    WheelYourHappy.clearPageRefreshPending();
                    refreshPager();
                }
                handler.postDelayed(this, 100);
            }
        });
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    private List<String> titles(int... ids) {
        List<String> list = new ArrayList<>();
        for (int id : ids) list.add(getString(id));
        return list;
    }

    /**
     * The id of the owner; a first start creates the owner with a cloud code of its own.
     */
    private String findOwner() {
        wheelData.reloadUsers(this);
        // A user row whose column 4 is 1 marks the owner; column 0 holds its id.
        for (String[] user : wheelData.users)
            if (user[4].equals("1")) return user[0];
        // WH followed by nine digits: 100000000 plus a draw below 900000000 spans 100000000 to
        // 999999999.
        String code = "WH" + (100000000 + new Random().nextInt(900000000));
        // The row follows the pageStack layout: no id yet, the owner name string, a blank phone,
        // adult, owner, the new code as its link, cloud off.
        wheelData.saveUser(this, new String[]{null, getString(R.string.name_owner), "", "1", "1", code, "0"}, true);
        // Searched again because the owner's id exists only after the save; null is returned if
        // the save added no owner row.
        for (String[] user : wheelData.users)
            if (user[4].equals("1")) return user[0];
        return null;
    }

    /** Loads the latest wheel and mood of the user, and the tasks on the owner's own wheel. */
    private void showWheelOf(String user) {
        shownUserId = user;
        history = false;
        WheelDataManager.setFallbackUserId(user);
        wheelData.loadData(this, user, -1, false, 0L);
        // This second load runs only for the owner, as does the targets card that buildScreen adds
        // only for the owner.
        if (user.equals(ownerId))
            wheelData.loadData(this, user, -3, false, 0L);
    }

    /**
     * Back from the user list: the chosen user's wheel, or again the one shown if that user still
     * exists, else the owner's. The list's cards loaded their data into the shared store.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser keeps the shown user. Either id is checked against wheelData.users,
        // and an id no longer there, such as a removed user, falls back to the owner.
        String wanted = resultCode == RESULT_OK ? data.getStringExtra(MainActivityUserChose.EXTRA_USER) : shownUserId;
        String user = ownerId;
        for (String[] row : wheelData.users)
            if (row[0].equals(wanted)) user = wanted;
        openWheel(user);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up leaves the settings first; only outside them does it return to the owner's wheel.
        if (inSettingsMode) closeSettings();
        else openWheel(ownerId);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the area-names item is handled here; tapping it while the settings are open does
        // nothing.
        if (item.getItemId() != R.id.areanames) return super.onOptionsItemSelected(item);
        if (!inSettingsMode) openSettings();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (inSettingsMode) closeSettings();
        else super.onBackPressed();
    }

    /** The area names over the wheel; CategoryEditor copies them to the wheel while it is open. */
    private void openSettings() {
        // The main panel and the fab are hidden, not removed, so the wheel and the list keep their
        // state under the settings.
        findViewById(R.id.mainpanel).setVisibility(View.GONE);
        fab.hide();
        findViewById(R.id.settings).setVisibility(View.VISIBLE);
        inSettingsMode = true;
        new CategoryEditor(this);
        actionBar.setTitle(R.string.settings);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /** Back to the wheel; the editor's last pass hands it the chosen names. */
    private void closeSettings() {
        inSettingsMode = false;
        // The same keys onCreate reads, so the names come back on the next process start;
        // customTitles must hold at least eight entries.
        SharedPreferences.Editor prefs = getSharedPreferences(AREA_NAMES, MODE_PRIVATE).edit();
        prefs.putBoolean("default", useDefaultTitles);
        for (int i = 0; i < 8; i++) prefs.putString("custom" + i, (String) customTitles.get(i));
        // apply saves in the background without blocking the screen.
        prefs.apply();
        findViewById(R.id.settings).setVisibility(View.GONE);
        findViewById(R.id.mainpanel).setVisibility(View.VISIBLE);
        fab.show();
        // The up arrow shows only while another user's wheel is open, where it leads back to the
        // owner.
        actionBar.setDisplayHomeAsUpEnabled(!shownUserId.equals(ownerId));
        // The title follows the card whose mode is active.
        updateTitle(WheelPage.getMode());
    }

    /** Shows the user's wheel; another user's keeps the owner's row under it for the up arrow. */
    private void openWheel(String user) {
        // Points the shared store back at this activity before loading.
        wheelData.setContext(this, 0);
        showWheelOf(user);
        // The owner's row goes to the bottom of pageStack, while the title reads the top entry.
        if (!user.equals(ownerId))
            for (String[] row : wheelData.users)
                if (row[0].equals(ownerId)) pageStack.add(0, row.clone());
        actionBar.setDisplayHomeAsUpEnabled(!user.equals(ownerId));
        // A full rebuild: new cards, a fresh list without a panel, and mode 0.
        buildScreen();
    }

    /** One card per page: the targets page only on the owner's own wheel. */
    private void buildScreen() {
        pages.clear();
        // Example: the owner gets cards 0, 1 and 2 (wheel, targets, mood), another user gets cards
        // 0 and 1, where 1 stands for the mood.
        int count = shownUserId.equals(ownerId) ? 3 : 2;
        for (int i = 0; i < count; i++)
            pages.add(new WheelPage(this, i));
        // A new adapter each time, so the pager starts again at card 0, matching the mode 0 set
        // below.
        pager.setAdapter(new PageLayouts(pages));
        rows.clear();
        rows.add(new WheelBinder(this));
        rows.add(new MoodRowBinder(this));
        // The old panel is dropped with the list; a new one comes only through addPanel.
        activePanel = null;
        recycler.setAdapter(new MoodRowAdapter(rows));
        // Runs before the cards are bound, so shownIds is current when they draw.
        markDueTasks();
        WheelPage.setMode(0);
        updateTitle(0);
    }

    @Override
    public void onPageSelected(int position) {
        // Ignored while no card is fully visible, while an edit is toggled on or while the history
        // view is open, so a swipe then leaves the mode unchanged.
        if (position < 0 || WheelPage.isToggled() || WheelPage.historyView) return;
        // With two cards the second is the mood: position 1 maps to mode 2, so WheelPage sees the
        // same mode numbers for every user.
        int page = (position == 1 && pages.size() == 2) ? 2 : position;
        // Settling again on the current card costs no redraw.
        if (page == WheelPage.getMode()) return;
        WheelPage.setMode(page);
        WheelYourHappy.markLayoutDirty();
        refreshPager();
        // Row 1 is the control row, which the list always holds.
        scrollListTo(1);
        updateTitle(page);
    }

    public static boolean canRunNow() {
        // Example: a click handled at uptime 10000 blocks others until 10500; uptime does not
        // advance during deep sleep.
        return currentTimeMs() - lastClickTime >= CLICK_GAP_MS;
    }

    public static long currentTimeMs() {
        return SystemClock.uptimeMillis();
    }

    public static boolean isDestroyedFlag() {
        return destroyed;
    }

    public AssetDatabaseHelper getDbHelper() {
        return dbHelper;
    }

    /** The id of the device owner. */
    public String getOwnerId() {
        return ownerId;
    }

    public String getShownUserId() {
        return shownUserId;
    }

    public String getCurrentTitle() {
        // Column 1 of the top entry, its name; blank when the stack is empty.
        return pageStack.isEmpty() ? "" : ((String[]) pageStack.get(pageStack.size() - 1))[1];
    }

    public boolean isReady() {
        // False until onCreate has built the screen, and while pageStack holds no user.
        return ready && !pageStack.isEmpty();
    }

    public boolean isHistory() {
        return history;
    }

    public void setHistoryFlag(boolean value) {
        history = value;
    }

    /** Set while the data lists change; the wheel draws no frame meanwhile. */
    public void setDataChanging(boolean value) {
        dataChanging = value;
    }

    public boolean isDataChanging() {
        return dataChanging;
    }

    public void setLiveNoteOpen(boolean value) {
        liveNoteOpen = value;
    }

    public void setLiveTaskTextOpen(boolean value) {
        liveTaskTextOpen = value;
    }

    public void setHistoryNoteOpen(boolean value) {
        historyNoteOpen = value;
    }

    public void setHistoryTaskTextOpen(boolean value) {
        historyTaskTextOpen = value;
    }

    /** Live: true when the panel's text may be typed in (a note, or a task's text opened). */
    public boolean isTextEditable() {
        return liveNoteOpen || liveTaskTextOpen;
    }

    /** History: true when the panel's text is opened to be read, with the cursor at the end. */
    public boolean isHistoryTextOpen() {
        return historyNoteOpen || historyTaskTextOpen;
    }

    /** A tap on the task's title opens its text, or goes back to its dates and state. */
    public void switchTaskText() {
        // Live and history keep separate flags, so opening the text in one mode leaves the other
        // as it was.
        if (history) historyTaskTextOpen = !historyTaskTextOpen;
        else liveTaskTextOpen = !liveTaskTextOpen;
        // The panel is the last row, so this scroll also redraws it in its new state.
        scrollListTo(rows.size() - 1);
    }

    public void updateTitle(int page) {
        // A step of the control row's arrows: the page card shows the row it reached.
        if (MoodRowBinder.historyChanged) {
            // Cleared before refreshing, so each arrow step redraws the cards once.
            MoodRowBinder.historyChanged = false;
            refreshPager();
        }
        // Returns without a title when there is no action bar, but after the refresh above.
        if (actionBar == null) return;
        int title;
        // Example: the owner's latest wheel on card 0 gives app_name followed by a colon and the
        // owner's name; card 1 in history gives history_targets.
        if (page == 1)
            title = history ? R.string.history_targets : R.string.targets;
        else if (page == 2)
            title = history || wheelData.canIncreaseData(2) ? R.string.history_mood : R.string.mood;
        else if (history)
            title = R.string.history_app_name;
        else
            title = shownUserId.equals(ownerId) ? R.string.app_name : R.string.wheel;
        actionBar.setTitle(getText(title) + ": " + getCurrentTitle());
    }

    /**
     * Shows the text for the given seconds; a true stay keeps it until it is dismissed.
     */
    public void showMessage(int resId, int seconds, boolean stay) {
        // Only one message shows at a time; a new one closes the old.
        dismissSnackbar();
        // A non-stay time reaches Snackbar in milliseconds, so 3 seconds becomes 3000; seconds is
        // ignored when stay is true.
        snackbar = Snackbar.make(findViewById(R.id.main_content), getString(resId),
                stay ? Snackbar.LENGTH_INDEFINITE : seconds * 1000);
        snackbar.show();
    }

    public void dismissSnackbar() {
        if (snackbar != null && snackbar.isShown()) snackbar.dismiss();
    }

    public ItemBinder getActivePanel() {
        return activePanel;
    }

    /** Opens the note of the wheel (page 0) or of the mood (page 2) under the control row. */
    public void openPanel(int page) {
        // Every page other than 2 opens the wheel note, page 1 included.
        addPanel(page == 2 ? new MoodTextBinder(this) : new WheelTextBinder(this));
    }

    /**
     * Waits until a target is picked on the wheel, then opens the task row of that area.
     */
    public void insertTaskPanel() {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The wait ends without a panel once the edit is closed, another card is chosen,
                // or the activity is gone.
                if (!WheelPage.isToggled() || WheelPage.getMode() != 1 || destroyed) return;
                // Polls every 100 ms while a choice is still in progress or the target id is 100;
                // the first other id opens that target's task row.
                if (WheelYourHappy.getFlagTargetsChose() || WheelYourHappy.getIdTarget() == 100)
                    handler.postDelayed(this, 100);
                else {
                    addPanel(new TaskAdapter(MainActivity.this, WheelYourHappy.getIdTarget()));
                    refreshPager();
                }
            }
        });
    }

    private void addPanel(ItemBinder panel) {
        // Removing first keeps at most one panel; after the wheel and the control row it lands at
        // index 2.
        removePanel();
        activePanel = panel;
        rows.add(panel);
        updateList(() -> {
            recycler.getAdapter().notifyItemInserted(rows.size() - 1);
            // Scrolls to the new panel so it comes into view at once.
            recycler.scrollToPosition(rows.size() - 1);
        });
    }

    public void removePanel() {
        if (activePanel == null) return;
        // Found by equality in rows; the index is kept so the removal can be announced after
        // activePanel is cleared.
        int index = rows.indexOf(activePanel);
        rows.remove(index);
        activePanel = null;
        updateList(() -> recycler.getAdapter().notifyItemRemoved(index));
    }

    /** Tells the list of changed rows; a list frozen during an edit shows them too. */
    private void updateList(Runnable change) {
        boolean frozen = recycler.isLayoutFrozen();
        recycler.setLayoutFrozen(false);
        change.run();
        // Restores the earlier state, so an unfrozen list stays unfrozen and a frozen one is
        // frozen again.
        recycler.setLayoutFrozen(frozen);
    }

    public void showDateTimePicker(Calendar preset) {
        // The pickers work on the shared calendar; the preset itself is only read.
        calendar.setTime(preset.getTime());
        DatePickerDialog dateDialog = new DatePickerDialog(this, (dateView, year, month, day) -> {
            // Only the date changes here; hour and minute keep the preset's values until the time
            // picker sets them.
            calendar.set(year, month, day);
            // The time picker opens in 24-hour form once a date is chosen.
            TimePickerDialog timeDialog = new TimePickerDialog(this, (timeView, hour, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
            // Dismiss fires after a pick and after a cancel, so the waits end either way.
            timeDialog.setOnDismissListener(d -> pickerClosed());
            timeDialog.show();
        }, preset.get(Calendar.YEAR), preset.get(Calendar.MONTH), preset.get(Calendar.DAY_OF_MONTH));
        // Cancelling the date picker means no time picker opens, so this cancel has to end the
        // waits itself.
        dateDialog.setOnCancelListener(d -> pickerClosed());
        dateDialog.show();
    }

    /** Ends the waits of the page and of the task row for a picked date. */
    private void pickerClosed() {
        WheelPage.setDatePending(false);
        TaskAdapter.setWaitingForDate(false);
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void scrollPagerTo(int position) {
        pager.scrollToPosition(position);
        // Calls onPageSelected directly rather than waiting for a scroll to settle, so the mode
        // changes even when nothing scrolls.
        onPageSelected(position);
    }

    public void refreshPager() {
        // shownIds is rebuilt before the cards are bound again.
        markDueTasks();
        pager.getAdapter().notifyDataSetChanged();
    }

    /** Open tasks in progress whose end has passed: their keys go to shownIds. */
    private void markDueTasks() {
        // Rebuilt from scratch each time, so tasks that no longer match drop out.
        shownIds.clear();
        List tasks = wheelData.getTasks();
        for (int i = 0; i < tasks.size(); i++) {
            WheelDataManager.TaskItem task = (WheelDataManager.TaskItem) tasks.get(i);
            // A task in state 1 whose end is before now, such as an open task that ended
            // yesterday, goes through setStatusByTimeDown and its index in the getTasks list is
            // stored; a task without an end date never qualifies.
            if (task.getState() == 1 && task.getEndDate() != null && task.getEndDate().before(new Date())) {
                task.setStatusByTimeDown(true);
                shownIds.add(i);
            }
        }
    }

    /** Redraws the list rows and scrolls to the given one. */
    public void scrollListTo(int position) {
        updateList(() -> {
            recycler.getAdapter().notifyItemRangeChanged(0, rows.size());
            // Clamped to the last row: a request for row 5 with three rows scrolls to row 2.
            recycler.scrollToPosition(Math.min(position, rows.size() - 1));
        });
    }

    public RecyclerView getRecycler() {
        return recycler;
    }

    public void animateFab(boolean show) {
        if (show) fab.show();
        else fab.hide();
    }

    /** Sends the owner's latest rows to the people they are shared with, then takes in theirs. */
    public static void loadFirebaseRefs(Context context) {
        WheelDataManager data = WheelDataManager.getInstance();
        // Payloads are built first, and each key is written with its string payload before
        // anything is read.
        data.buildCloudPayloads(context);
        for (Object key : data.cloudPayloads.keySet())
            CloudDatabase.write((String) key, (String) data.cloudPayloads.get(key));
        receiveCloud(context);
    }

    /** Reads the rows stored for the owner under each receiving link and imports them. */
    public static void receiveCloud(Context context) {
        WheelDataManager data = WheelDataManager.getInstance();
        data.loadFirebaseLinks(context);
        for (Object key : data.cloudUserLinks.keySet())
            ((List) data.cloudUserLinks.get(key)).addAll(CloudDatabase.read((String) key));
        data.syncCloud(context);
    }
}
