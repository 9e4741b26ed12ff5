/*
 * Runs the header card of a pager with pages 0, 1 and 2, and holds playback state in static fields
 * shared by all instances. onBindViewHolder reads the static mode into page and fills the title,
 * the statistics line and the visible buttons from WheelDataManager. It then attaches listeners
 * built by createClickListener. A button press starts or ends an edit or choose state by setting
 * toggleRequested, which the end of onClick turns into a flip of toggled; along the way it saves,
 * undoes or restores rows and scores and opens or closes MainActivity panels. In history view the
 * date button, seek bar and slideshow button set range, progress and speedFactor. Playback then
 * runs as a chain of Handler runnables: each step snapshots two states, interpolates between them
 * into the static frame arrays tick by tick, and clicks the slideshow button again to start the
 * next step.
 */
package app.wheel.binding;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.wheel.adapter.MoodRowAdapter;
import adapters.PageLayouts;
import app.wheel.core.ItemBinder;
import contracts.WheelPageContract;
import ru.elravio.wheelofhappines.MainActivity;
import ru.elravio.wheelofhappines.R;
import ru.elravio.wheelofhappines.WheelDataManager;
import ru.elravio.wheelofhappines.WheelYourHappy;

/**
 * Most fields are static, so one instance's click changes what another instance's bind reads.
 * Before changing a field from static to instance, or back, check every read in onClick, in the
 * seek bar listener and in onBindViewHolder.
 */
public class WheelPage implements WheelPageContract {

    private MoodRowAdapter.PageListener pageListener;
    private boolean pending = false;
    /**
     * Set only by a page 1 button1 press, and cleared when the score is missing. The toggle test
     * at the end of onClick needs it, or a page other than 1, or wheelEdit false, before it flips
     * toggled. Nothing in this class resets it after a successful press, so it stays true for the
     * life of the instance.
     */
    private boolean clicked = false;
    /**
     * Filled by casting the constructor's Context, so a page can only be built with a
     * MainActivity. Any other Context throws ClassCastException in the constructor.
     */
    private MainActivity activity;
    /**
     * Copy of the wheel, target or mood values taken when an edit starts. The button2 press that
     * finishes the edit compares it with Arrays.equals to choose between saving and undoing. Each
     * edit start replaces it, so the nine-slot array created here is only a placeholder until the
     * first edit.
     */
    private int[] snapshot = new int[9];
    /**
     * Set by the constructor, then overwritten with the static mode on every bind. The click
     * switch therefore handles whichever page mode held at the last bind, not necessarily the page
     * passed to the constructor.
     */
    private int page;
    /**
     * Holds the active panel only for the length of one click branch, cast to the type that page
     * expects: WheelTextBinder on page 0, TaskAdapter on page 1, MoodTextBinder on page 2.
     */
    private ItemBinder panel;
    private boolean busy;
    /**
     * Assigned in onBindViewHolder. The history, return, date and slideshow branches and the frame
     * loop all dereference it, so those paths need at least one bind before they run.
     */
    public PageLayouts.WheelViewHolder holder;
    /**
     * Two-element window returned by the WheelDataManager sync and range calls. The width range[1]
     * - range[0] is the divisor for step timing, the lowest allowed seek bar progress and one
     * tenth of the seek bar maximum. It stays null until a history click, date click, seek bar
     * touch or history-view bind fills it.
     */
    private int[] range;
    /**
     * Each snapshot list holds at most two entries per slideshow step. Index 0 is the state before
     * loadData advances one row and index 1 the state after. The frame loop interpolates between
     * them and the end of the step applies index 1.
     */
    public static List wheelStates;
    public static List targetStates;
    public static List moodStates;
    /**
     * Float positions per sector for the two snapshots. wheelFrame, combinedFrame and moodFrame
     * are computed from these lists, so their element counts must match the frame arrays.
     */
    List wheelPositions;
    List targetPositions;
    List moodPositions;
    /**
     * Task lists captured per step, for the owner only. The step start restores index 0 to the
     * manager with setTasks and the step end applies index 1.
     */
    List taskStates;
    List spareStates;
    List spareMoods;
    List spareExtras;
    /**
     * Each entry is a new ArrayList built from the manager's row list. It keeps the rows in the
     * order they had at capture time, even if the manager's own list changes later in the step.
     */
    List dataHistoryStates;
    List moodHistoryStates;
    /**
     * Delta lists hold two arrays per step. Row 0 gets one code and row 1 another for each sector,
     * as described at the slideshow loops. Each starts as all -1 after construction.
     */
    public static List wheelDeltas;
    public static List dateDeltas;
    public static List moodDeltas;
    /**
     * Overwritten in place on every advancing tick of a playback step. wheelFrame and
     * combinedFrame have nine slots and moodFrame ten, matching the sector arrays captured from
     * WheelDataManager.
     */
    public static float[] wheelFrame;
    public static float[] combinedFrame;
    public static float[] moodFrame;
    /**
     * Milliseconds per playback step. It is derived from progress and the range width: 0 for a
     * zero-width window, otherwise a whole number of seconds times 1000.
     */
    long stepTime;
    long spareTime;
    /**
     * Ticks counted in the current step. It restarts at 0 when the step's snapshots are ready and
     * is compared with frameCount after each increment.
     */
    long elapsedFrames;
    public static List scoreStates;
    /**
     * Handshake with drawing. A tick advances only while it is false, a runnable sets it true 2 ms
     * after each advance, and the loop then polls every 10 ms until it reads false again.
     */
    public static boolean frameDone;
    /**
     * Interpolation weight between snapshot 0 and snapshot 1, from 0 up to (frameCount - 1) /
     * frameCount in the ticks that write frames.
     */
    public static float fraction;
    public static int defaultOffset;
    /**
     * Gap between advancing ticks. With 10 ms, a 1000 ms step has frameCount 100.
     */
    private static long frameDelay;
    /**
     * Number of ticks in one step, stepTime / frameDelay. It is computed only on the first press
     * of a chain, while playing is false, and reused by every later step.
     */
    private static long frameCount;
    /**
     * Cleared by each slideshow press. If it is true at a tick, elapsedFrames jumps to frameCount,
     * so the step ends at once with index 1 applied and the chain does not continue.
     */
    public static boolean stopRequested;
    /**
     * Whether the manager was on its first data row, captured for the owner before ([0]) and after
     * ([1]) the step's loadData.
     */
    boolean[] firstDataRowFlags;
    /**
     * False while a step is in progress and true once the step end has applied snapshot 1.
     */
    boolean stepComplete;
    /**
     * True while a slideshow chain runs or is about to start. Together with playing it makes bind
     * disable the history controls and remove their listeners.
     */
    public static boolean slideshowActive;
    /**
     * An instance field, unlike most playback state. The chain's callOnClick reaches a listener
     * built by this same instance, so each later step sees playing true and skips the timing
     * setup.
     */
    boolean playing;
    /**
     * Set true by the return button on pages 0 and 2. The constructor clears it.
     */
    public static boolean historyViewClosed;
    /**
     * True while a page is in its edit or choose state. Only the end of onClick flips it, and
     * onBindViewHolder switches between its two layouts on it.
     */
    private static boolean toggled;
    /**
     * Each click branch sets this. The end of onClick flips toggled only when it is still true, so
     * a branch clears it to refuse a start or to keep the current toggled state.
     */
    private static boolean toggleRequested;
    /**
     * Page index that bind copies into page. Each ready click stores its page here, setMode
     * overwrites it, and the constructor resets it to 0.
     */
    private static int mode;
    /**
     * When true, bind shows the date button, seek bar, duration text, slideshow and return buttons
     * in place of the navigation buttons, and onClick keeps the list frozen.
     */
    public static boolean historyView;
    /**
     * Seek bar value, measured in the units formatDuration receives. Dividing it by the range
     * width gives whole seconds per step, and after each step it is recomputed from the rows that
     * remain.
     */
    public static int progress;
    /**
     * Integer ratio of progress to range width, always rounded down. Set by the seek bar release,
     * the date button and the first slideshow press, then used to rescale progress after each
     * step.
     */
    private static int speedFactor;
    private static boolean wheelEdit = true;
    /**
     * Set by the page 0 date button and cleared only through setDatePending. The posted date
     * runnable keeps polling while it is true.
     */
    private static boolean datePending;
    /**
     * Fetched in the constructor and used by every branch for rows, scores, tasks, stats and range
     * syncs.
     */
    private WheelDataManager wheelData;

    /**
     * Most fields are static and shared by every instance, so constructing a page resets playback
     * state, snapshots, deltas and frames for all of them. toggled, toggleRequested and wheelEdit are not
     * reset here and survive.
     */
    public WheelPage(Context context, int page) {
        // speedFactor starts at 1 so that a seek bar or step calculation seeing an unchanged value
        // scales progress by one.
        speedFactor=1;
        // wheelData is an instance field and nothing sets it before this line, so the null test
        // always passes and the singleton is fetched on every construction.
        if (wheelData == null)
            wheelData = WheelDataManager.getInstance();
        // All three wheel overlays start hidden. Edit starts turn on the matching one, and cancel
        // or save turns it off.
        WheelYourHappy.setDrawBaseWheel(false);
        WheelYourHappy.setDrawChangiesWheel(false);
        WheelYourHappy.setDrawMoodWheel(false);
        mode = 0;
        // Throws ClassCastException if the Context is not a MainActivity.
        activity=((MainActivity) context);
        pageListener=null;
        this.page=page;
        panel=null;
        busy=false;
        holder=null;
        historyView=false;
        progress=0;
        datePending=false;
        range=null;
        wheelStates= new ArrayList();
        targetStates= new ArrayList();
        moodStates= new ArrayList();
        wheelPositions = new ArrayList();
        targetPositions = new ArrayList();
        moodPositions = new ArrayList();
        taskStates = new ArrayList();
        spareStates = new ArrayList();
        spareMoods = new ArrayList();
        spareExtras = new ArrayList();
        dataHistoryStates = new ArrayList();
        scoreStates = new ArrayList();
        moodHistoryStates = new ArrayList();
        // Arrays.asList returns a fixed-size list. The two arrays can be rewritten element by
        // element, as the slideshow loops do, but the list can never grow or shrink.
        wheelDeltas= Arrays.asList(new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1}, new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1});
        dateDeltas= Arrays.asList(new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1}, new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1});
        moodDeltas= Arrays.asList(new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1});
        wheelFrame= new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
        combinedFrame= new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
        moodFrame= new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
        stepTime=0;
        spareTime=0;
        elapsedFrames=0;
        frameDone=false;
        fraction=0.0f;
        // Ticks are spaced 10 ms apart, which sets how many frames a step of stepTime ms takes.
        frameDelay=10;
        defaultOffset=-100;
        frameCount=0;
        // Two flags, one for the state before a step and one for the state after.
        firstDataRowFlags=new boolean[]{false, false};
        stopRequested=false;
        stepComplete=false;
        slideshowActive=false;
        playing=false;
        historyViewClosed=false;
    }

    public static boolean isToggled(){
        return toggled;
    }
    /**
     * Static, so every instance and bind reads the page index last stored by a click, by setMode
     * or by the constructor.
     */
    public static int getMode(){
        return mode;
    }
    public static boolean isHistoryView() {return historyView;}
    public static  boolean isWheelEdit() {return wheelEdit;}

    /**
     * Each call builds a fresh listener tied to this instance. Bind attaches one to each card
     * button, and the slideshow chain and the refused slideshow branch attach new ones between
     * steps.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks pass only when MainActivity.canRunNow allows them and the activity
                // reports ready. lastClickTime is stamped for every click that passes canRunNow,
                // even when the activity is not ready.
                if (MainActivity.canRunNow()) {
                    if (activity.isReady()) {
                        // mode is set before the switch, so the next bind lays out this page even
                        // if this click changes nothing else.
                        mode=page;
                        busy = true;
                        switch (page) {
                            case 0:
                                switch (v.getId()) {
                                    case R.id.button1:
                                        toggleRequested=true;
                                        // toggled false starts an edit and true ends it. wheelEdit
                                        // records which button started it, true for button1 and
                                        // false for button2, and the toggled branches pick their
                                        // undo or save path from it.
                                        if (!toggled) {
                                            wheelEdit=true;
                                            activity.showMessage(R.string.noteforfillingwheel, 8, activity.keepHintsShown);
                                            // The snapshot is taken before addDataRow, so the
                                            // finishing button2 press compares the edited wheel
                                            // with the values shown before the edit began.
                                            snapshot = wheelData.getWheelInts();
                                            wheelData.addDataRow();
                                            WheelYourHappy.setDrawBaseWheel(true);
                                            WheelYourHappy.markLayoutDirty();
                                            WheelYourHappy.startBaseBlink();
                                            // The new row is cleared after the blink starts. For
                                            // the owner, when an earlier data row exists,
                                            // copyScores keeps the current scores so the cancel
                                            // and unchanged-save paths can bring them back with
                                            // restoreScores.
                                            wheelData.clearDataRow();
                                            if (activity.getShownUserId().equals(activity.getOwnerId()) && !wheelData.isFirstDataRow()) {
                                                wheelData.copyScores();
                                                wheelData.updateSegmentFlags();
                                            }
                                        } else {
                                            WheelYourHappy.setDrawBaseWheel(false);
                                            // Button1 while toggled cancels. An edit started by
                                            // button1 undoes the added row and the score step. An
                                            // edit started by button2 reloads the scores into the
                                            // panel and closes the panel without saving.
                                            if (wheelEdit) {
                                                // undoDataStep reverses the row added at edit start.
                                                // On the first data row there are no earlier scores
                                                // to restore, so the score cell is cleared instead;
                                                // non-owners skip score handling entirely.
                                                wheelData.undoDataStep();
                                                if (activity.getShownUserId().equals(activity.getOwnerId())) {
                                                    if (!wheelData.isFirstDataRow()) {
                                                        wheelData.restoreScores();
                                                        wheelData.syncScoreCell();
                                                    } else {
                                                        wheelData.clearScoreCell();
                                                    }
                                                }
                                                WheelYourHappy.markLayoutDirty();
                                            } else {
                                                // The active panel must be a WheelTextBinder or
                                                // null. Any other panel type throws
                                                // ClassCastException.
                                                panel = (WheelTextBinder) activity.getActivePanel();
                                                if (panel != null)
                                                    ((WheelTextBinder) panel).reloadText();
                                                activity.removePanel();
                                                activity.setLiveNoteOpen(false);
                                                activity.setLiveTaskTextOpen(false);
                                                activity.setHistoryNoteOpen(false);
                                                activity.setHistoryTaskTextOpen(false);
                                            }
                                        }
                                        break;
                                    case R.id.button2:
                                        toggleRequested=true;
                                        if (!toggled) {
                                            wheelEdit=false;
                                            // The note panel opens only when a score exists. Which
                                            // open flag is set depends on whether the activity is
                                            // showing history.
                                            if (!wheelData.isScoreMissing()) {
                                                activity.openPanel(page);
                                                if (!activity.isHistory())
                                                    activity.setLiveNoteOpen(true);
                                                else
                                                    activity.setHistoryNoteOpen(true);
                                            } else {
                                                // toggleRequested false stops the toggle below, so a
                                                // refused start leaves the page in its previous
                                                // state.
                                                toggleRequested=false;
                                                if (!activity.isHistory())
                                                    activity.showMessage(R.string.headerdatetext11set2, 3, false);
                                            }
                                        } else if (wheelEdit) {
                                            // A changed wheel is stored as a new data row plus a
                                            // mood row derived from it. Each time stamp is updated
                                            // before its row is saved, and the data row is saved
                                            // before the mood row.
                                            if (!Arrays.equals(snapshot, wheelData.getWheelInts())) {
                                                WheelYourHappy.setDrawBaseWheel(false);
                                                wheelData.updateDataTime();
                                                wheelData.addMoodRowFromData();
                                                wheelData.updateMoodTime();
                                                wheelData.saveDataRow(activity);
                                                wheelData.saveMoodRow(activity);
                                                if (activity.getShownUserId().equals(activity.getOwnerId())) {
                                                    wheelData.updateSegmentFlags();
                                                    // For the owner, segment flags are updated and
                                                    // applyScores runs with 100. The scores are then
                                                    // rebuilt from getDataInts and synced into the score
                                                    // cell, except on the first data row, where the cell
                                                    // is cleared.
                                                    wheelData.applyScores(activity, 100);
                                                    if (!wheelData.isFirstDataRow()) {
                                                        wheelData.setScoresFromInts(wheelData.getDataInts());
                                                        wheelData.syncScoreCell();
                                                    } else {
                                                        wheelData.clearScoreCell();
                                                    }
                                                    // Every owner link whose owner is non-null, differs
                                                    // from getOwnerId and has a status other than "0"
                                                    // triggers its own loadFirebaseRefs call. Three
                                                    // matching links therefore cause three calls.
                                                    for (String[] link : wheelData.ownerLinks) {
                                                        if (link.length > 0) {
                                                            String owner = link[0];
                                                            if (owner != null && !owner.equals(activity.getOwnerId()) && !link[1].equals("0"))
                                                                activity.loadFirebaseRefs(activity);
                                                        }
                                                    }
                                                }
                                            } else {
                                                // An unchanged wheel is handled like a cancel: the
                                                // added row is undone, scores are restored or
                                                // cleared as in button1, and a message is shown.
                                                // toggleRequested is still true, so toggled flips
                                                // and the edit ends.
                                                wheelData.undoDataStep();
                                                if (activity.getShownUserId().equals(activity.getOwnerId())) {
                                                    if (!wheelData.isFirstDataRow()) {
                                                        wheelData.restoreScores();
                                                        wheelData.syncScoreCell();
                                                    } else {
                                                        wheelData.clearScoreCell();
                                                    }
                                                }
                                                activity.showMessage(R.string.headerdatetext113, 3, activity.keepHintsShown);
                                            }
                                        } else {
                                            // Outside history the note panel's text is committed
                                            // and the data row saved. In history the panel only
                                            // closes. Outside history the active panel must be a
                                            // WheelTextBinder, and it is not checked for null
                                            // here.
                                            if (!activity.isHistory()) {
                                                ((WheelTextBinder) activity.getActivePanel()).commitText();
                                                wheelData.saveDataRow(activity);
                                            }
                                            activity.removePanel();
                                            activity.setLiveNoteOpen(false);
                                            activity.setLiveTaskTextOpen(false);
                                            activity.setHistoryNoteOpen(false);
                                            activity.setHistoryTaskTextOpen(false);
                                        }
                                        break;
                                    case R.id.buttonhistory:
                                        toggleRequested=false;
                                        // toggleRequested false leaves toggled as it was. Because
                                        // historyView is now true, the end of onClick freezes the
                                        // recycler layout, and bind draws the history controls,
                                        // including the date button hidden just below.
                                        historyView=true;
                                        // For a user other than the owner, home-as-up is turned
                                        // off while history is open. The return button turns it
                                        // back on with the arrow icon.
                                        if (!activity.getShownUserId().equals(activity.getOwnerId())) {
                                            activity.actionBar = activity.getSupportActionBar();
                                            if (activity.actionBar != null)
                                                activity.actionBar.setDisplayHomeAsUpEnabled(false);
                                        }
                                        holder.nextButton.setVisibility(View.GONE);
                                        holder.previousButton.setVisibility(View.GONE);
                                        holder.historyButton.setVisibility(View.GONE);
                                        holder.dateButton.setVisibility(View.GONE);
                                        holder.historySeekBar.setVisibility(View.VISIBLE);
                                        holder.durationText.setVisibility(View.VISIBLE);
                                        holder.slideshowButton.setVisibility(View.VISIBLE);
                                        holder.returnButton.setVisibility(View.VISIBLE);
                                        holder.dateButton.setClickable(true);
                                        holder.returnButton.setClickable(true);
                                        holder.historySeekBar.setClickable(true);
                                        // Column 9 of the current data row is parsed as a date,
                                        // and its time positions both data and mood rows. progress
                                        // starts at the window width, so a slideshow started now
                                        // gets one-second steps: width 4 gives stepTime 4 / 4 = 1,
                                        // then 1000 ms, and speedFactor 1.
                                        range=wheelData.syncMoodAndDataByTime(activity, wheelData.parseDate(wheelData.getCurrentDataRow()[9]).getTime());
                                        progress=range[1]-range[0];
                                        break;
                                    case R.id.button_keyboard_return:
                                        toggleRequested=false;
                                        historyView=false;
                                        if (!activity.getShownUserId().equals(activity.getOwnerId())) {
                                            activity.actionBar = activity.getSupportActionBar();
                                            if (activity.actionBar != null)
                                                activity.actionBar.setDisplayHomeAsUpEnabled(true);
                                            if (activity.actionBar != null)
                                                activity.actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
                                        }
                                        holder.dateButton.setVisibility(View.GONE);
                                        holder.historySeekBar.setVisibility(View.GONE);
                                        holder.durationText.setVisibility(View.GONE);
                                        holder.slideshowButton.setVisibility(View.GONE);
                                        holder.returnButton.setVisibility(View.GONE);
                                        historyViewClosed=true;
                                        activity.updateTitle(0);
                                        break;
                                    case R.id.button_date:
                                        // datePending is raised before the picker opens. The
                                        // runnable below waits for it to be cleared through
                                        // setDatePending.
                                        datePending=true;
                                        toggleRequested=false;
                                        Calendar now=Calendar.getInstance();
                                        now.setTime(new Date());
                                        activity.showDateTimePicker(now);
                                        // The runnable re-posts itself every 100 ms while
                                        // datePending is true. The range sync and the messages
                                        // therefore run only after the flag drops, reading the
                                        // activity's calendar at that moment.
                                        final Handler dateHandler = new Handler();
                                        dateHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (datePending)
                                                    dateHandler.postDelayed(this, 100);
                                                else {
                                                    long time = activity.getCalendar().getTime().getTime();
                                                    // syncDataByTime repositions the data rows at the
                                                    // chosen time and returns the new window, which
                                                    // replaces any earlier range.
                                                    range = wheelData.syncDataByTime(activity, time);
                                                    // A zero-width window means nothing to play.
                                                    // stepTime, speedFactor and progress all become 0
                                                    // here, whereas the page 2 date button sets
                                                    // speedFactor to 1.
                                                    if (range[1] - range[0] == 0) {
                                                        stepTime = 0;
                                                        speedFactor=0;
                                                        progress=0;
                                                    } else {
                                                        // Seconds per step are progress divided by width, in
                                                        // whole numbers. For example, progress 30 and width
                                                        // 10 give 3, so 3000 ms. If the quotient is 0, say
                                                        // progress 5 and width 10, the step is forced to
                                                        // 1000 ms. progress then becomes 1000 × 10 / 1000 =
                                                        // 10, speedFactor 10 / 10 = 1, and the seek bar
                                                        // moves to match.
                                                        stepTime = (long) progress / (range[1] - range[0]);
                                                        if (stepTime < 1) {
                                                            stepTime = 1000;
                                                            progress = 1000 * (range[1] - range[0])/1000;
                                                            speedFactor = progress/(range[1] - range[0]);
                                                            holder.historySeekBar.setProgress(progress);
                                                        } else {
                                                            stepTime *= 1000;
                                                        }
                                                    }
                                                    // For the owner, loadData runs with -3 after the
                                                    // sync, and the title is refreshed for page 0.
                                                    if (activity.getShownUserId().equals(activity.getOwnerId()))
                                                        wheelData.loadData(activity, activity.getShownUserId(), -3, false, 0L);
                                                    activity.updateTitle(0);
                                                    // Picks one of three messages: no earlier data row,
                                                    // more rows after the chosen date, or neither.
                                                    if (!wheelData.canDecreaseData(0))
                                                        activity.showMessage(R.string.thisisstartofhistoryplay, 8, activity.keepHintsShown);
                                                    else if (wheelData.canIncreaseData(0))
                                                        activity.showMessage(R.string.thisisstartofhistoryfromchosedateplay, 8, activity.keepHintsShown);
                                                    else if (!wheelData.canIncreaseData(0))
                                                        activity.showMessage(R.string.thisisnohistoryforchosedateplay, 8, activity.keepHintsShown);
                                                }
                                            }
                                        });
                                        break;
                                    case R.id.button_slideshow:
                                        toggleRequested=false;
                                        // The slideshow button loses its listener for the whole
                                        // step, so further presses do nothing until the step end
                                        // or the refused branch attaches a new listener.
                                        holder.slideshowButton.setOnClickListener(null);
                                        stopRequested=false;
                                        // Playback on page 0 needs the activity in history mode,
                                        // plus a running chain or a later data row. Steps the
                                        // chain starts itself pass through playing even when the
                                        // check on data rows would not.
                                        if (activity.isHistory() && (playing || wheelData.canIncreaseData(0))) {
                                            if (!playing) {
                                                slideshowActive = true;
                                                activity.scrollPagerTo(0);
                                            }

                                            // Posted with no delay, so it runs before the 900 ms
                                            // runnable below. It re-syncs the window from the
                                            // current row on every step. Only on the first press
                                            // of a chain, while playing is false, does it compute
                                            // stepTime, frameCount and speedFactor; later steps
                                            // reuse them.
                                            new Handler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    range = wheelData.syncMoodAndDataByTime(activity, wheelData.parseDate(wheelData.getCurrentDataRow()[9]).getTime());
                                                    if (activity.getShownUserId().equals(activity.getOwnerId()))
                                                        wheelData.loadData(activity, activity.getShownUserId(), -3, false, 0L);
                                                    if (!playing) {
                                                        activity.showMessage(R.string.touchthewheelforstopslideshow, 3, activity.keepHintsShown);
                                                        // A zero-width window gives stepTime 0 and
                                                        // frameCount 0. The first advancing tick already
                                                        // reaches frameCount and ends the step.
                                                        if (range[1] - range[0] == 0) {
                                                            stepTime = 0;
                                                            speedFactor = 1;
                                                        } else {
                                                            // Rounds progress to a whole number of seconds per
                                                            // step. For example, progress 25 and width 10 give
                                                            // 2, so stepTime 2000 ms, progress 2000 × 10 / 1000
                                                            // = 20 and speedFactor 2. A quotient of 0 becomes
                                                            // 1000 ms.
                                                            stepTime = (long) progress / (range[1] - range[0]);
                                                            if (stepTime < 1) {
                                                                stepTime = 1000;
                                                            } else {
                                                                stepTime *= 1000;
                                                            }
                                                            progress=(((int) stepTime *
                                                                    (range[1] - range[0])) / 1000);
                                                            speedFactor = progress / (range[1] - range[0]);
                                                        }
                                                        // Ticks per step. For example, 2000 ms at 10 ms per
                                                        // tick gives 200 ticks.
                                                        frameCount = stepTime / frameDelay;
                                                        playing = true;
                                                        slideshowActive = true;
                                                        activity.scrollPagerTo(0);
                                                    }
                                                }
                                            });

                                            // Delayed 900 ms, so it runs after the timing runnable
                                            // above. It captures the state before the step as
                                            // index 0, then posts the load of the next row.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The lists are emptied so the step holds exactly
                                                    // two entries, 0 and 1. Target, task and score lists
                                                    // are cleared and filled only when the shown user is
                                                    // the owner.
                                                    wheelStates.clear();
                                                    wheelPositions.clear();
                                                    dataHistoryStates.clear();
                                                    moodStates.clear();
                                                    moodHistoryStates.clear();
                                                    if (activity.getShownUserId().equals(activity.getOwnerId())) {
                                                        targetStates.clear();
                                                        targetPositions.clear();
                                                        taskStates.clear();
                                                        scoreStates.clear();
                                                    }

                                                    // Index 0: copies of the data and mood row lists
                                                    // together with the wheel ints and floats as they
                                                    // are before loadData moves forward.
                                                    dataHistoryStates.add(new ArrayList(wheelData.getDataRows()));
                                                    wheelStates.add(wheelData.getWheelInts());
                                                    wheelPositions.add(wheelData.getWheelFloats());
                                                    moodHistoryStates.add(new ArrayList(wheelData.getMoodRows()));
                                                    moodStates.add(wheelData.getWheelInts());
                                                    moodPositions.add(wheelData.getWheelFloats());
                                                    if (activity.getShownUserId().equals(activity.getOwnerId())) {
                                                        targetStates.add(wheelData.getDataInts());
                                                        targetPositions.add(wheelData.getDataFloats());
                                                        scoreStates.add(wheelData.getScores());
                                                        taskStates.add(wheelData.getTasks());
                                                        // For the owner, records whether the start state is
                                                        // the first data row.
                                                        firstDataRowFlags[0]=wheelData.isFirstDataRow();
                                                    }

                                                    // The nested post loads the next data row with
                                                    // loadData(..., 1, ...) and captures index 1. For
                                                    // the owner, a second loadData with -3 runs before
                                                    // scores, targets and tasks are read.
                                                    new Handler().post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            wheelData.loadData(activity, activity.getShownUserId(), 1, false, 0L);
                                                            dataHistoryStates.add(new ArrayList(wheelData.getDataRows()));
                                                            wheelStates.add(wheelData.getWheelInts());
                                                            wheelPositions.add(wheelData.getWheelFloats());
                                                            moodHistoryStates.add(new ArrayList(wheelData.getMoodRows()));
                                                            moodStates.add(wheelData.getWheelInts());
                                                            moodPositions.add(wheelData.getWheelFloats());
                                                            if (activity.getShownUserId().equals(activity.getOwnerId())) {
                                                                wheelData.loadData(activity, activity.getShownUserId(), -3, false, 0L);
                                                                scoreStates.add(wheelData.getScores());
                                                                targetStates.add(wheelData.getDataInts());
                                                                targetPositions.add(wheelData.getDataFloats());
                                                                taskStates.add(wheelData.getTasks());
                                                                firstDataRowFlags[1]=wheelData.isFirstDataRow();
                                                            }
                                                            // The manager's histories, and for the owner its
                                                            // scores and tasks, are set back to index 0. Drawing
                                                            // then starts from the earlier state while the frame
                                                            // loop moves toward index 1.
                                                            wheelData.setDataHistory((List) dataHistoryStates.get(0));
                                                            wheelData.setMoodHistory((List) moodHistoryStates.get(0));
                                                            if (activity.getShownUserId().equals(activity.getOwnerId())) {
                                                                wheelData.setScores((List) scoreStates.get(0));
                                                                wheelData.setTasks((List) taskStates.get(0));
                                                            }

                                                            // Every step restarts its frame count and weight at
                                                            // 0.
                                                            elapsedFrames = 0;
                                                            fraction = 0;

                                                            // 2/1 marks a changed sector, -1/0 an unchanged one
                                                            for (int x = 0; x < wheelDeltas.size(); x++) {
                                                                // Sectors 0 to 7 are coded: row 0 gets 2 or -1 and
                                                                // row 1 gets 1 or 0. The ninth slot is not written
                                                                // and keeps its previous value, -1 after
                                                                // construction.
                                                                for (int y = 0; y < ((int[]) wheelDeltas.get(0)).length - 1; y++) {
                                                                    if (((int[]) wheelStates.get(1))[y] - ((int[]) wheelStates.get(0))[y] != 0)
                                                                        ((int[]) wheelDeltas.get(x))[y] = x == 0 ? 2 : 1;
                                                                    else
                                                                        ((int[]) wheelDeltas.get(x))[y] = x == 0 ? -1 : 0;
                                                                }
                                                            }

                                                            final Handler frameHandler = new Handler();
                                                            // Each tick waits until WheelYourHappy is not
                                                            // redrawing and frameDone is false; until then it
                                                            // polls every 10 ms. An advancing tick counts one
                                                            // frame, writes interpolated positions, and then
                                                            // either ends the step or schedules the next tick
                                                            // frameDelay ms later.
                                                            frameHandler.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (!WheelYourHappy.getReDraw() && !frameDone) {
                                                                        stepComplete = false;
                                                                        // Frames are written with the fraction from the
                                                                        // previous tick, because fraction is recomputed only
                                                                        // after the writes. The first tick draws fraction 0,
                                                                        // and the last frame drawn before the end uses
                                                                        // (frameCount - 1) / frameCount.
                                                                        elapsedFrames++;
                                                                        for (int q = 0; q < wheelFrame.length - 1; q++) {
                                                                            // Linear interpolation of sectors 0 to 7. For
                                                                            // example, start 2.0 and end 6.0 at fraction 0.25
                                                                            // give 2 + 4 × 0.25 = 3.0. The ninth slot of
                                                                            // wheelFrame is left untouched.
                                                                            wheelFrame[q] = ((float[]) wheelPositions.get(0))[q]
                                                                                    + (((float[]) wheelPositions.get(1))[q] - ((float[]) wheelPositions.get(0))[q]) * fraction;
                                                                        }
                                                                        if (activity.getShownUserId().equals(activity.getOwnerId())) {
                                                                            for (int q = 0; q < combinedFrame.length - 1; q++) {
                                                                                // For the owner, the sum of target and wheel
                                                                                // positions is interpolated. For example, 1 + 2 at
                                                                                // the start and 3 + 4 at the end give 3 + (7 - 3) ×
                                                                                // 0.5 = 5 at fraction 0.5.
                                                                                combinedFrame[q] = ((float[]) targetPositions.get(0))[q]
                                                                                        + ((float[]) wheelPositions.get(0))[q]
                                                                                        + (((float[]) targetPositions.get(1))[q]
                                                                                        + ((float[]) wheelPositions.get(1))[q]
                                                                                        - (((float[]) targetPositions.get(0))[q]
                                                                                        + ((float[]) wheelPositions.get(0))[q]))
                                                                                        * fraction;
                                                                            }
                                                                        }
                                                                        if (stopRequested)
                                                                            elapsedFrames = frameCount;
                                                                        if (elapsedFrames >= frameCount) {
                                                                            // Step end: the manager receives the index 1
                                                                            // histories, and for the owner the index 1 scores
                                                                            // and tasks, so the display settles on the new row.
                                                                            wheelData.setDataHistory((List) dataHistoryStates.get(1));
                                                                            wheelData.setMoodHistory((List) moodHistoryStates.get(1));
                                                                            if (activity.getShownUserId().equals(activity.getOwnerId())) {
                                                                                wheelData.setScores((List) scoreStates.get(1));
                                                                                wheelData.setTasks((List) taskStates.get(1));
                                                                            }
                                                                            stepComplete = true;
                                                                            // progress becomes speedFactor times the rows left
                                                                            // between column 0 of the current data row and
                                                                            // range[1]. For example, speedFactor 3, range[1] 10
                                                                            // and column 0 equal to 6 give 12. Column 0 must
                                                                            // parse as an int or this throws.
                                                                            progress = speedFactor*(range[1] - Integer.parseInt(wheelData.getCurrentDataRow()[0]));
                                                                            // With more rows and no stop, a new listener is
                                                                            // attached and callOnClick runs it at once, starting
                                                                            // the next step with playing true. A stop with rows
                                                                            // left shows a stop message. Every other case is the
                                                                            // end of history; both of these clear playing and
                                                                            // slideshowActive.
                                                                            if (wheelData.canIncreaseData(0) && !stopRequested) {
                                                                                slideshowActive = true;
                                                                                holder.slideshowButton.setOnClickListener(createClickListener());
                                                                                playing = true;
                                                                                activity.updateTitle(0);
                                                                                holder.slideshowButton.callOnClick();
                                                                            } else if (stopRequested && wheelData.canIncreaseData(0)) {
                                                                                activity.showMessage(R.string.youstopplaythehistory, 5, activity.keepHintsShown);
                                                                                stopRequested = false;
                                                                                slideshowActive = false;
                                                                                activity.updateTitle(0);
                                                                                playing = false;
                                                                            } else {
                                                                                slideshowActive = false;
                                                                                playing = false;
                                                                                activity.updateTitle(0);
                                                                                activity.showMessage(R.string.thisisendofhistory, 5, activity.keepHintsShown);
                                                                            }
                                                                            return;
                                                                        }
                                                                        // Float division: 50 of 200 frames gives 0.25.
                                                                        fraction = (float) elapsedFrames / frameCount;
                                                                        // frameDone is raised 2 ms after this tick. The next
                                                                        // tick, frameDelay ms later, then waits in 10 ms
                                                                        // polls until frameDone is false, which paces
                                                                        // playback against the drawing.
                                                                        new Handler().postDelayed(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                frameDone = true;
                                                                            }
                                                                        }, 2);
                                                                        frameHandler.postDelayed(this, frameDelay);
                                                                    } else
                                                                        frameHandler.postDelayed(this, 10);
                                                                }
                                                            }, 0);
                                                        }
                                                    });
                                                }
                                            }, 900);
                                        } else {
                                            // Refused start: the listener removed above is
                                            // attached again, playback is marked inactive, the
                                            // pager returns to page 0 and a message explains that
                                            // there is nothing to play.
                                            holder.slideshowButton.setOnClickListener(createClickListener());
                                            slideshowActive = false;
                                            activity.scrollPagerTo(0);
                                            activity.showMessage(R.string.thisisnohistoryforchosedateplay, 8, activity.keepHintsShown);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                switch (v.getId()) {
                                    case R.id.button1:
                                        toggleRequested=true;
                                        // Marks a page 1 button1 press for the toggle test at the
                                        // end of onClick.
                                        clicked = true;
                                        if (!toggled) {
                                            wheelEdit=true;
                                            // The target snapshot and copyScores run before the
                                            // missing-score check, so a refused press still copies
                                            // the scores.
                                            snapshot = wheelData.getDataInts();
                                            wheelData.copyScores();
                                            if (!wheelData.isScoreMissing()) {
                                                activity.showMessage(R.string.noteforfillingtarget, 8, activity.keepHintsShown);
                                                WheelYourHappy.setDrawChangiesWheel(true);
                                                WheelYourHappy.markLayoutDirty();
                                                WheelYourHappy.setFlagBlinkRed(true);
                                            } else {
                                                clicked=false;
                                                activity.showMessage(R.string.headerdatetext211, 3, false);
                                            }
                                        } else {
                                            WheelYourHappy.setDrawChangiesWheel(false);
                                            if (wheelEdit) {
                                                wheelData.restoreScores();
                                                WheelYourHappy.markLayoutDirty();
                                            } else {
                                                // When targets have not been chosen, the panel
                                                // closes, the task panel is inserted and toggleRequested is
                                                // cleared so the page stays toggled. Otherwise only
                                                // the title is reset and the flag cleared.
                                                if (!WheelYourHappy.getFlagTargetsChose()) {
                                                    // anyToDo becomes true when a filtered task with
                                                    // state 1 has its key in activity.shownIds. An empty
                                                    // shownIds skips the search, so the general
                                                    // choose-targets message is shown.
                                                    boolean anyToDo = false;
                                                    Map<Integer, WheelDataManager.TaskItem> tasks = wheelData.filterTasks(100, 0);
                                                    if (activity.shownIds.size() > 0) {
                                                        for (int key : tasks.keySet()) {
                                                            if (tasks.get(key).getState() == 1 && activity.shownIds.contains(key)) {
                                                                anyToDo = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    if (anyToDo)
                                                        activity.showMessage(R.string.snackdowntaskinchosetargets, 8, activity.keepHintsShown);
                                                    else
                                                        activity.showMessage(R.string.descriptiondofornextchosetargets, 8, activity.keepHintsShown);
                                                    toggleRequested=false;
                                                    // Requires the active panel to be a TaskAdapter
                                                    // or null.
                                                    panel = (TaskAdapter) activity.getActivePanel();
                                                    if (panel != null)
                                                        ((TaskAdapter) panel).reloadTasks();

                                                    WheelYourHappy.resetIdTarget();
                                                    activity.removePanel();
                                                    activity.setLiveNoteOpen(false);
                                                    activity.setLiveTaskTextOpen(false);
                                                    activity.setHistoryNoteOpen(false);
                                                    activity.setHistoryTaskTextOpen(false);
                                                    if (activity.getSupportActionBar() != null)
                                                        activity.getSupportActionBar().setTitle(activity.getText(R.string.targetchose) + ": " + activity.getCurrentTitle());
                                                    WheelYourHappy.setDrawChangiesWheel(true);
                                                    WheelYourHappy.markLayoutDirty();
                                                    WheelYourHappy.startTargetsAnimation();
                                                    TaskAdapter.setRefreshPending(false);
                                                    activity.insertTaskPanel();
                                                } else {
                                                    if (activity.getSupportActionBar() != null)
                                                        activity.getSupportActionBar().setTitle(activity.getText(R.string.targets) + ": " + activity.getCurrentTitle());
                                                    WheelYourHappy.setFlagTargetsChose(false);
                                                }
                                                // After either panel path, the task filter runs
                                                // again: with (100, 0) outside history or (200, 2)
                                                // in history.
                                                if (!activity.isHistory()) {
                                                    wheelData.filterTasks(100, 0);
                                                }else
                                                    wheelData.filterTasks(200, 2);
                                            }
                                        }
                                        break;
                                    case R.id.button2:
                                        toggleRequested=true;
                                        if (!toggled) {
                                            wheelEdit=false;
                                            // Choosing targets starts only when the score cell
                                            // holds a value. The changes wheel and targets
                                            // animation start, the title shows the choose-targets
                                            // text for live or history mode, and the task panel is
                                            // inserted.
                                            if (!wheelData.isScoreCellEmpty()){
                                                WheelYourHappy.setDrawChangiesWheel(true);
                                                WheelYourHappy.markLayoutDirty();
                                                if (activity.getSupportActionBar() != null)
                                                    activity.getSupportActionBar().setTitle((activity.isHistory() ? activity.getText(R.string.history_targetschose) + ": " + activity.getCurrentTitle() : activity.getText(R.string.targetchose) + ": " + activity.getCurrentTitle()));
                                                WheelYourHappy.startTargetsAnimation();
                                                if (!activity.isHistory()) {
                                                    // Outside history the message depends on whether any
                                                    // shown task is in state 1. In history a single
                                                    // history-specific message is used.
                                                    Map<Integer, WheelDataManager.TaskItem> tasks = wheelData.filterTasks(100, 0);
                                                    boolean tasksFound = false;
                                                    if (activity.shownIds.size() > 0) {
                                                        for (int key : tasks.keySet()) {
                                                            if (tasks.get(key).getState() == 1 && activity.shownIds.contains(key)) {
                                                                tasksFound = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    if (tasksFound)
                                                        activity.showMessage(R.string.snackdowntaskinchosetargets, 8, activity.keepHintsShown);
                                                    else
                                                        activity.showMessage(R.string.descriptiondofornextchosetargets, 8, activity.keepHintsShown);
                                                }else {
                                                    activity.showMessage(R.string.descriptiondofornextchosetargetsinhistory, 8, activity.keepHintsShown);
                                                }
                                                activity.insertTaskPanel();
                                            } else{
                                                toggleRequested=false;
                                                if(!activity.isHistory())
                                                    activity.showMessage(R.string.headerdatetext21set2, 3, false);
                                                else
                                                    activity.showMessage(R.string.headerdatetext21set2history, 3, activity.keepHintsShown);
                                            }
                                        } else {
                                            WheelYourHappy.setDrawChangiesWheel(false);
                                            if (wheelEdit) {
                                                // Target edits are saved or restored only outside
                                                // history. In history this press just hides the
                                                // changes wheel and ends the edit, since
                                                // toggleRequested stays true.
                                                if(!activity.isHistory()) {
                                                    // Changed targets go through applyScores and a score
                                                    // rebuild, or are cleared with a message on the
                                                    // first data row. Unchanged targets restore the
                                                    // scores copied at edit start.
                                                    if (!Arrays.equals(snapshot, wheelData.getDataInts())) {
                                                        wheelData.applyScores(activity,100);
                                                        if (!wheelData.isFirstDataRow()) {
                                                            wheelData.setScoresFromInts(wheelData.getDataInts());
                                                            wheelData.syncScoreCell();
                                                        }else{
                                                            wheelData.clearScoreCell();
                                                            activity.showMessage(R.string.headerdatetext21set3, 3, activity.keepHintsShown);
                                                        }
                                                    } else {
                                                        wheelData.restoreScores();
                                                        activity.showMessage(R.string.headerdatetext213, 3, activity.keepHintsShown);
                                                    }
                                                }
                                            } else {
                                                if (!WheelYourHappy.getFlagTargetsChose()) {
                                                    if (!activity.isHistory()) {
                                                        // Outside history the active panel must be a
                                                        // TaskAdapter; null is not checked here.
                                                        panel = (TaskAdapter) activity.getActivePanel();
                                                        ((TaskAdapter) panel).saveAll(activity);
                                                    }
                                                    // After the tasks are saved outside history, the
                                                    // chosen target is reset, the panel removed, and
                                                    // only the note flags of the current mode are
                                                    // cleared.
                                                    WheelYourHappy.resetIdTarget();
                                                    activity.removePanel();
                                                    if(!activity.isHistory()) {
                                                        activity.setLiveNoteOpen(false);
                                                        activity.setLiveTaskTextOpen(false);
                                                    } else {
                                                        activity.setHistoryNoteOpen(false);
                                                        activity.setHistoryTaskTextOpen(false);
                                                    }
                                                    WheelYourHappy.setDrawChangiesWheel(true);
                                                    WheelYourHappy.markLayoutDirty();
                                                    WheelYourHappy.setDrawChangiesWheel(false);
                                                    // On the first data row toggleRequested stays true, so the
                                                    // toggle below ends the edit. Otherwise toggleRequested is
                                                    // cleared and the page stays toggled with the task
                                                    // panel inserted.
                                                    if (wheelData.isFirstDataRow()){
                                                        WheelYourHappy.setDrawChangiesWheel(false);
                                                        if (!activity.isHistory())
                                                            activity.showMessage(R.string.descriptiondoforabsenttargets, 8, activity.keepHintsShown);
                                                        else
                                                            activity.showMessage(R.string.descriptiondoforabsenttargetshistory, 8, activity.keepHintsShown);
                                                        toggleRequested=true;
                                                        if (activity.getSupportActionBar() != null) {
                                                            if (!activity.isHistory())
                                                                activity.getSupportActionBar().setTitle(activity.getText(R.string.targets) + ": " + activity.getCurrentTitle());
                                                            else
                                                                activity.getSupportActionBar().setTitle(activity.getText(R.string.history_targets) + ": " + activity.getCurrentTitle());
                                                        }
                                                    } else {
                                                        if (!activity.isHistory()) {
                                                            Map<Integer, WheelDataManager.TaskItem> tasks = wheelData.filterTasks(100, 0);
                                                            boolean tasksFound = false;
                                                            if (activity.shownIds.size() > 0) {
                                                                for (int key : tasks.keySet()) {
                                                                    if (tasks.get(key).getState() == 1 && activity.shownIds.contains(key)) {
                                                                        tasksFound = true;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            if (tasksFound)
                                                                activity.showMessage(R.string.snackdowntaskinchosetargets, 8, activity.keepHintsShown);
                                                            else
                                                                activity.showMessage(R.string.descriptiondofornextchosetargets, 8, activity.keepHintsShown);
                                                        }
                                                        toggleRequested=false;
                                                        if (activity.getSupportActionBar() != null) {
                                                            if (activity.isHistory())
                                                                activity.getSupportActionBar().setTitle(activity.getText(R.string.history_targetschose) + ": " + activity.getCurrentTitle());
                                                            else
                                                                activity.getSupportActionBar().setTitle(activity.getText(R.string.targetchose) + ": " + activity.getCurrentTitle());
                                                        }
                                                        WheelYourHappy.startTargetsAnimation();
                                                        activity.insertTaskPanel();
                                                    }
                                                    // Both the first-row path and the later-row path
                                                    // drop the task adapter's pending refresh.
                                                    TaskAdapter.setRefreshPending(false);
                                                } else {
                                                    if (activity.getSupportActionBar() != null) {
                                                        if (activity.isHistory())
                                                            activity.getSupportActionBar().setTitle(activity.getText(R.string.history_targets) + ": " + activity.getCurrentTitle());
                                                        else
                                                            activity.getSupportActionBar().setTitle(activity.getText(R.string.targets) + ": " + activity.getCurrentTitle());
                                                    }
                                                    WheelYourHappy.setFlagTargetsChose(false);
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                switch (v.getId()) {
                                    case R.id.button1:
                                        toggleRequested=true;
                                        if (!toggled) {
                                            wheelEdit = true;
                                            if (!wheelData.isScoreMissing()){
                                                activity.showMessage(R.string.noteforfillingmood, 8, activity.keepHintsShown);
                                                snapshot = wheelData.getMoodIntsWithColor();
                                                // As on page 0, the snapshot, this time with colors,
                                                // is taken before addMoodRow, and the new row is
                                                // cleared only after the blink starts.
                                                wheelData.addMoodRow();
                                                WheelYourHappy.setDrawMoodWheel(true);
                                                WheelYourHappy.markLayoutDirty();
                                                WheelYourHappy.setFlagBlinkRed(false);
                                                WheelYourHappy.startMoodBlink();
                                                wheelData.clearMoodRow();
                                            } else {
                                                toggleRequested=false;
                                                activity.showMessage(R.string.headerdatetext211, 3, false);
                                            }
                                        } else {
                                            WheelYourHappy.setDrawMoodWheel(false);
                                            if (wheelEdit) {
                                                // Cancel reverses the mood row added at edit start;
                                                // page 2 has no score restore.
                                                wheelData.undoMoodStep();
                                                WheelYourHappy.markLayoutDirty();
                                            } else {
                                                panel = (MoodTextBinder) activity.getActivePanel();
                                                if (panel != null)
                                                    ((MoodTextBinder) panel).reloadText();
                                                activity.removePanel();
                                                activity.setLiveNoteOpen(false);
                                                activity.setLiveTaskTextOpen(false);
                                                activity.setHistoryNoteOpen(false);
                                                activity.setHistoryTaskTextOpen(false);
                                            }
                                        }
                                        break;
                                    case R.id.button2:
                                        toggleRequested=true;
                                        if (!toggled) {
                                            wheelEdit = false;
                                            if (!wheelData.isMoodMissing()) {
                                                // The mood note opens only when a mood exists. A
                                                // live note is opened outside history when no later
                                                // mood row exists; every other case opens a history
                                                // note.
                                                activity.openPanel(page);
                                                if (!activity.isHistory() && !wheelData.canIncreaseData(2))
                                                    activity.setLiveNoteOpen(true);
                                                else if (!activity.isHistory() && wheelData.canIncreaseData(2) || activity.isHistory())
                                                    activity.setHistoryNoteOpen(true);
                                            }else{
                                                toggleRequested=false;
                                                if (!activity.isHistory())
                                                    activity.showMessage(R.string.headerdatetext31set2, 3, false);
                                            }
                                        } else {
                                            WheelYourHappy.setDrawMoodWheel(false);
                                            if (wheelEdit) {
                                                // Saving needs the mood values, with colors, to
                                                // differ from the snapshot. An unchanged mood is
                                                // undone with a message, and because toggleRequested
                                                // stays true the edit still ends.
                                                if (!Arrays.equals(snapshot, wheelData.getMoodIntsWithColor())) {
                                                    wheelData.updateMoodTime();
                                                    wheelData.saveMoodRow(activity);
                                                    if (activity.getShownUserId().equals(activity.getOwnerId())) {
                                                        for (String[] link : wheelData.ownerLinks) {
                                                            if (link.length > 0) {
                                                                String owner = link[0];
                                                                // shared wheels owned by others that were updated remotely
                                                                if (owner != null && !owner.equals(activity.getOwnerId()) && link[1].equals("2"))
                                                                    activity.loadFirebaseRefs(activity);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    wheelData.undoMoodStep();
                                                    activity.showMessage(R.string.headerdatetext313, 3, activity.keepHintsShown);
                                                }
                                            } else {
                                                // Outside history the text is committed and the mood
                                                // row saved. In history the note is only reloaded.
                                                // Either way the active panel must be a
                                                // MoodTextBinder.
                                                if (!activity.isHistory()) {
                                                    ((MoodTextBinder) activity.getActivePanel()).commitText();
                                                    wheelData.saveMoodRow(activity);
                                                } else {
                                                    ((MoodTextBinder) activity.getActivePanel()).reloadText();
                                                }
                                                activity.removePanel();
                                                activity.setLiveNoteOpen(false);
                                                activity.setLiveTaskTextOpen(false);
                                                activity.setHistoryNoteOpen(false);
                                                activity.setHistoryTaskTextOpen(false);
                                            }
                                        }
                                        break;
                                    case R.id.buttonhistory:
                                        toggleRequested=false;
                                        historyView = true;
                                        holder.nextButton.setVisibility(View.GONE);
                                        holder.previousButton.setVisibility(View.GONE);
                                        holder.historyButton.setVisibility(View.GONE);
                                        holder.dateButton.setVisibility(View.GONE);
                                        holder.historySeekBar.setVisibility(View.VISIBLE);
                                        holder.durationText.setVisibility(View.VISIBLE);
                                        holder.slideshowButton.setVisibility(View.VISIBLE);
                                        holder.returnButton.setVisibility(View.VISIBLE);
                                        // Unlike page 0, only the mood rows are positioned, using
                                        // column 9 of the current mood row. progress again starts
                                        // at the window width, so one second per step.
                                        range = wheelData.syncMoodByTime(activity, wheelData.parseDate(wheelData.getCurrentMoodRow()[9]).getTime());
                                        progress = range[1] - range[0];
                                        break;
                                    case R.id.button_keyboard_return:
                                        toggleRequested=false;
                                        historyView = false;
                                        holder.dateButton.setVisibility(View.GONE);
                                        holder.historySeekBar.setVisibility(View.GONE);
                                        holder.durationText.setVisibility(View.GONE);
                                        holder.slideshowButton.setVisibility(View.GONE);
                                        holder.returnButton.setVisibility(View.GONE);
                                        historyViewClosed=true;
                                        activity.updateTitle(2);
                                        break;
                                    case R.id.button_date:
                                        toggleRequested=false;
                                        // No picker opens here: loadMoodRange returns the window
                                        // at once. A zero width sets speedFactor to 1, not 0 as on
                                        // page 0, and the step math below matches page 0's.
                                        range=wheelData.loadMoodRange(activity);
                                        if (range[1]-range[0]==0) {
                                            stepTime = 0;
                                            speedFactor = 1;
                                            progress=0;
                                        } else {
                                            stepTime = (long) progress / (range[1] - range[0]);
                                            if (stepTime < 1) {
                                                stepTime = 1000;
                                                progress=1000 * (range[1] - range[0])/1000;
                                                speedFactor = progress / (range[1] - range[0]);
                                                holder.historySeekBar.setProgress(progress);
                                            } else {
                                                stepTime *= 1000;
                                            }
                                        }
                                        activity.updateTitle(2);
                                        // A message appears only when no earlier mood row exists.
                                        // Its text depends on history mode and on whether later
                                        // mood rows remain.
                                        if (!wheelData.canDecreaseData(2)) {
                                            if (!activity.isHistory() && wheelData.canIncreaseData(2))
                                                activity.showMessage(R.string.thisisstartofhistoryforthecurrentwhellplay, 8, activity.keepHintsShown);
                                            else if (!activity.isHistory() && !wheelData.canIncreaseData(2))
                                                activity.showMessage(R.string.thisisnohistoryforthecurrentwhellplay, 8, activity.keepHintsShown);
                                            else if (activity.isHistory() && wheelData.canIncreaseData(2))
                                                activity.showMessage(R.string.thisisstartofhistoryforthewhellplay, 8, activity.keepHintsShown);
                                            else if (activity.isHistory() && !wheelData.canIncreaseData(2))
                                                activity.showMessage(R.string.thisisnohistoryforthewhellplay, 8, activity.keepHintsShown);
                                        }
                                        break;
                                    case R.id.button_slideshow:
                                        toggleRequested=false;
                                        holder.slideshowButton.setOnClickListener(null);
                                        stopRequested = false;
                                        // Refused only when nothing is playing and no later mood
                                        // row exists. Unlike page 0, history mode is not required.
                                        if (!playing && !wheelData.canIncreaseData(2)) {
                                            holder.slideshowButton.setOnClickListener(createClickListener());
                                            slideshowActive = false;
                                            // The pager index of this page is 2 when the shown
                                            // user is the owner and 1 otherwise. Every scroll in
                                            // the mood slideshow uses the same rule.
                                            if (activity.getOwnerId().equals(activity.getShownUserId()))
                                                activity.scrollPagerTo(2);
                                            else
                                                activity.scrollPagerTo(1);
                                            activity.showMessage(R.string.thisisnohistoryformindateplay, 8, activity.keepHintsShown);
                                        } else {
                                            if (!playing) {
                                                slideshowActive = true;
                                                if (activity.getOwnerId().equals(activity.getShownUserId()))
                                                    activity.scrollPagerTo(2);
                                                else
                                                    activity.scrollPagerTo(1);
                                            }

                                            // Same role as page 0's timing runnable, but it syncs
                                            // mood rows only and calls no loadData.
                                            new Handler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    range = wheelData.syncMoodByTime(activity, wheelData.parseDate(wheelData.getCurrentMoodRow()[9]).getTime());
                                                    if (!playing) {
                                                        activity.showMessage(R.string.touchthemoodforstopslideshow, 3, activity.keepHintsShown);
                                                        if (range[1] - range[0] == 0) {
                                                            stepTime = 0;
                                                            speedFactor = 1;
                                                        } else {
                                                            // Same rounding as page 0. For example, progress 12
                                                            // and width 5 give 2, so stepTime 2000 ms, progress
                                                            // 10 and speedFactor 2.
                                                            stepTime = (long) progress / (range[1] - range[0]);
                                                            if (stepTime < 1) {
                                                                stepTime = 1000;
                                                            } else {
                                                                stepTime *= 1000;
                                                            }
                                                            progress=(((int) stepTime *
                                                                    (range[1] - range[0])) / 1000);
                                                            speedFactor = progress / (range[1] - range[0]);
                                                        }
                                                        frameCount = stepTime / frameDelay;
                                                        playing = true;
                                                        slideshowActive = true;
                                                        if (activity.getOwnerId().equals(activity.getShownUserId()))
                                                            activity.scrollPagerTo(2);
                                                        else
                                                            activity.scrollPagerTo(1);
                                                    }
                                                }
                                            });

                                            // After 900 ms, the mood lists are emptied and index 0
                                            // is captured with colors, before loadData moves to
                                            // the next mood row.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    moodStates.clear();
                                                    moodPositions.clear();
                                                    moodHistoryStates.clear();

                                                    moodHistoryStates.add(new ArrayList(wheelData.getMoodRows()));
                                                    moodStates.add(wheelData.getMoodIntsWithColor());
                                                    moodPositions.add(wheelData.getMoodFloatsWithColor());

                                                    new Handler().post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // loadData with 2 advances the mood row for index 1.
                                                            // Only the mood history is then set back to index 0;
                                                            // page 2 handles no scores or tasks.
                                                            wheelData.loadData(activity, activity.getShownUserId(), 2, false, 0L);
                                                            moodHistoryStates.add(new ArrayList(wheelData.getMoodRows()));
                                                            moodStates.add(wheelData.getMoodIntsWithColor());
                                                            moodPositions.add(wheelData.getMoodFloatsWithColor());
                                                            wheelData.setMoodHistory((List) moodHistoryStates.get(0));

                                                            elapsedFrames = 0;
                                                            fraction = 0;

                                                            // 2/1 marks a changed sector, 3/0 an unchanged one; sectors 8 and 9 are never marked
                                                            for (int x = 0; x < moodDeltas.size(); x++) {
                                                                for (int y = 0; y < ((int[]) moodDeltas.get(0)).length; y++) {
                                                                    if (y != 8 && y != 9) {
                                                                        if (((int[]) moodStates.get(1))[y] - ((int[]) moodStates.get(0))[y] != 0)
                                                                            ((int[]) moodDeltas.get(x))[y] = x == 0 ? 2 : 1;
                                                                        else
                                                                            ((int[]) moodDeltas.get(x))[y] = x == 0 ? 3 : 0;
                                                                    } else {
                                                                        ((int[]) moodDeltas.get(x))[y] = 0;
                                                                    }
                                                                }
                                                            }

                                                            final Handler frameHandler = new Handler();
                                                            frameHandler.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (!WheelYourHappy.getReDraw() && !frameDone) {
                                                                        stepComplete = false;
                                                                        elapsedFrames++;
                                                                        // All ten slots are written each tick. Changed
                                                                        // sectors other than 8 and 9 are interpolated,
                                                                        // changed slots 8 and 9 become 0, and unchanged
                                                                        // slots hold their start position.
                                                                        for (int q = 0; q < moodFrame.length; q++) {
                                                                            if (((int[]) moodStates.get(1))[q] - ((int[]) moodStates.get(0))[q] != 0) {
                                                                                if (q != 8 && q != 9)
                                                                                    moodFrame[q] = ((float[]) moodPositions.get(0))[q] + (((float[]) moodPositions.get(1))[q] - ((float[]) moodPositions.get(0))[q]) * fraction;
                                                                                else
                                                                                    moodFrame[q] = 0;
                                                                            } else
                                                                                moodFrame[q] = ((float[]) moodPositions.get(0))[q];
                                                                        }
                                                                        if (stopRequested)
                                                                            elapsedFrames = frameCount;
                                                                        if (elapsedFrames >= frameCount) {
                                                                            // Step end applies the index 1 mood history.
                                                                            wheelData.setMoodHistory((List) moodHistoryStates.get(1));
                                                                            stepComplete = true;
                                                                            // Same countdown as page 0, measured against column
                                                                            // 0 of the current mood row.
                                                                            progress = speedFactor * (range[1] - Integer.parseInt(wheelData.getCurrentMoodRow()[0]));
                                                                            if (wheelData.canIncreaseData(2) && !stopRequested) {
                                                                                slideshowActive = true;
                                                                                holder.slideshowButton.setOnClickListener(createClickListener());
                                                                                playing = true;
                                                                                activity.updateTitle(2);
                                                                                holder.slideshowButton.callOnClick();
                                                                            } else if (stopRequested && wheelData.canIncreaseData(2)) {
                                                                                stopRequested = false;
                                                                                activity.showMessage(R.string.youstopplaythehistory, 5, activity.keepHintsShown);
                                                                                slideshowActive = false;
                                                                                playing = false;
                                                                                activity.updateTitle(2);
                                                                            } else {
                                                                                slideshowActive = false;
                                                                                playing = false;
                                                                                activity.updateTitle(2);
                                                                                // The end-of-history message differs between live
                                                                                // mode and history mode.
                                                                                if (!activity.isHistory())
                                                                                    activity.showMessage(R.string.thisisendofhistoryforthecurrentwhell, 5, activity.keepHintsShown);
                                                                                else
                                                                                    activity.showMessage(R.string.thisisendofhistoryforthewhell, 5, activity.keepHintsShown);
                                                                            }
                                                                            return;
                                                                        }
                                                                        fraction = (float) elapsedFrames / frameCount;
                                                                        new Handler().postDelayed(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                frameDone = true;
                                                                            }
                                                                        }, 2);
                                                                        frameHandler.postDelayed(this, frameDelay);
                                                                    } else
                                                                        frameHandler.postDelayed(this, 10);
                                                                }
                                                            }, 0);
                                                        }
                                                    });
                                                }
                                            }, 900);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        // toggled flips only when the handling branch left toggleRequested true. On page
                        // 1 it also needs clicked, or wheelEdit false. A page 1 button1 press with
                        // a missing score leaves clicked false and wheelEdit true, so the page does
                        // not enter its toggled state.
                        if ((clicked || page != 1 || !wheelEdit) && toggleRequested)
                            toggled = !toggled;
                        // With no edit and no history view, animateFab gets true, the recycler
                        // layout is unfrozen and the title updated for this page. Otherwise the
                        // layout is frozen and animateFab gets false.
                        if (!toggled && !historyView) {
                            activity.animateFab(true);
                            activity.getRecycler().setLayoutFrozen(false);
                            activity.updateTitle(page);
                        } else {
                            activity.getRecycler().setLayoutFrozen(true);
                            activity.animateFab(false);
                        }
                        // While a chain plays, the pager is not refreshed and the list not
                        // scrolled; the chain's own updateTitle and scrollPagerTo calls control
                        // the view.
                        if (!playing) {
                            activity.refreshPager();
                            activity.scrollListTo(1);
                        }
                    }
                    // Stamped for every click that passes canRunNow, including clicks skipped
                    // because the activity was not ready.
                    MainActivity.lastClickTime = MainActivity.currentTimeMs();
                }
            }
        };
    }

    /**
     * Bind copies mode into page, so this decides which page the next bind lays out and the next
     * click handles.
     */
    public static void setMode(int newMode){
        mode = newMode;
    }

    /**
     * Passing false releases the page 0 date runnable within about 100 ms, and it then syncs to
     * the activity's calendar.
     */
    public static void setDatePending(boolean pending){
        datePending = pending;
    }

    public PageLayouts.WheelViewHolder getHolder(){
        return holder;
    }

    /**
     * The card is filled in passes. Titles and buttons come from page and toggled, markers and
     * icons from mode, listener state from playback, and history controls from historyView. Last
     * comes a cloud icon chosen from the top page-stack row. Later passes override the visibility
     * set by earlier ones.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder) {
        holder = (PageLayouts.WheelViewHolder) viewHolder;
        // page follows the static mode, so the layout below and later clicks use whatever mode the
        // last click or setMode stored.
        page=mode;
        // When not toggled, the card shows saved data; the else branch shows the edit or choose
        // layout.
        if (!toggled)
            switch (page) {
                case 0: {
                    StringBuilder builder;
                    // Without a score only placeholder texts appear. Otherwise the title carries
                    // the data date and the counter the two statistics from getDataStatsSimple.
                    if (wheelData.isScoreMissing()) {
                        holder.titleText.setText(activity.getString(R.string.headerdatetext11set));
                        builder = new StringBuilder();
                        builder.append(activity.getString(R.string.headerdatetext11set1));
                    } else {
                        holder.titleText.setText(new StringBuilder().append(activity.getString(R.string.didnew)).append(" ").append(wheelData.getDataDate()));
                        builder = new StringBuilder();
                        // stats[0] and stats[1] are placed after their labels, and the second ends
                        // with " %".
                        String[] stats = wheelData.getDataStatsSimple();
                        builder.append(activity.getString(R.string.middle)).append(" ").append(stats[0]).append(" ")
                                .append(activity.getString(R.string.balance)).append(" ").append(stats[1]).append(" %");
                    }
                    holder.counterText.setText(builder);
                    if (!activity.isHistory()) {
                        holder.nextButton.setVisibility(View.VISIBLE);
                        holder.previousButton.setVisibility(View.VISIBLE);
                        holder.nextButton.setText(R.string.button11text);
                        holder.previousButton.setText(R.string.button21text);
                        // The history button is hidden only when the data row can move neither
                        // back nor forward.
                        if (!wheelData.canDecreaseData(0) && !wheelData.canIncreaseData(0)) {
                            holder.historyButton.setVisibility(View.GONE);
                        } else {
                            holder.historyButton.setVisibility(View.VISIBLE);
                            // Size 12 unless the layout is RTL and the system locale language is
                            // "ar". In that case it is a third of the next button's getTextSize,
                            // which Android returns in pixels while setTextSize(float) takes
                            // scaled pixels.
                            if (!MainActivity.isRtlLayout || !Resources.getSystem().getConfiguration().locale.getLanguage().equals("ar"))
                                holder.historyButton.setTextSize(12.0f);
                            else
                                holder.historyButton.setTextSize(holder.nextButton.getTextSize() / 3.0f);
                        }
                    } else {
                        holder.nextButton.setVisibility(View.GONE);
                        holder.previousButton.setVisibility(View.VISIBLE);
                        holder.previousButton.setText(R.string.button21text);
                        holder.historyButton.setVisibility(View.VISIBLE);
                        if (!MainActivity.isRtlLayout || !Resources.getSystem().getConfiguration().locale.getLanguage().equals("ar"))
                            holder.historyButton.setTextSize(14.0f);
                        else
                            holder.historyButton.setTextSize(holder.nextButton.getTextSize() / 3.0f);
                    }
                    break;
                }
                case 1: {
                    StringBuilder builder;
                    if (wheelData.isScoreMissing()) {
                        holder.titleText.setText(activity.getString(R.string.headerdatetext21set));
                        builder = new StringBuilder();
                        builder.append(activity.getString(R.string.headerdatetext21set1));
                    } else {
                        StringBuilder title = new StringBuilder();
                        String[] stats;
                        // A plan title appears when an earlier data row exists and the score cell
                        // is filled. It uses the latest end date of the tasks filtered for live
                        // (100, 0) or history (200, 2) mode.
                        if (!wheelData.isFirstDataRow() && !wheelData.isScoreCellEmpty()) {
                            String latestEndDate;
                            if (!activity.isHistory())
                                latestEndDate = wheelData.getLatestEndDate(wheelData.filterTasks(100, 0));
                            else
                                latestEndDate = wheelData.getLatestEndDate(wheelData.filterTasks(200, 2));
                            // A null latestEndDate means no plan: outside history and in history
                            // get different texts.
                            if (latestEndDate == null && !activity.isHistory())
                                title.append(activity.getString(R.string.noplanatall));
                            else if (latestEndDate != null) {
                                title.append(activity.getString(R.string.willplan));
                                title.append(" ");
                                title.append(latestEndDate);
                            } else
                                title.append(activity.getString(R.string.noplanatallinthehistory));
                            holder.titleText.setText(title);
                            if (wheelData.isFirstDataRow())
                                stats = wheelData.getDataStatsSimple();
                            else
                                stats = wheelData.getDataStats();
                        } else {
                            if (!activity.isHistory())
                                title.append(activity.getString(R.string.noplan));
                            else
                                title.append(activity.getString(R.string.noplanhistory));
                            holder.titleText.setText(title);
                            stats = wheelData.getDataStatsSimple();
                        }
                        builder = new StringBuilder();
                        builder.append(activity.getString(R.string.middle)).append(" ").append(stats[0]).append(" ")
                                .append(activity.getString(R.string.balance)).append(" ").append(stats[1]).append(" %");
                    }
                    holder.counterText.setText(builder);
                    holder.historyButton.setVisibility(View.GONE);
                    if (!activity.isHistory()) {
                        holder.nextButton.setVisibility(View.VISIBLE);
                        holder.nextButton.setText(R.string.button12text);
                        holder.previousButton.setVisibility(View.VISIBLE);
                        holder.previousButton.setText(R.string.button22text);
                    } else {
                        holder.nextButton.setVisibility(View.GONE);
                        holder.previousButton.setVisibility(View.VISIBLE);
                        holder.previousButton.setText(R.string.button22text);
                    }
                    break;
                }
                case 2: {
                    StringBuilder builder;
                    // Three states in order: no score, no mood, or a mood with its date and
                    // statistics. The no-mood case leaves the counter as a single space.
                    if (wheelData.isScoreMissing()) {
                        holder.titleText.setText(activity.getString(R.string.headerdatetext31set3));
                        builder = new StringBuilder();
                        builder.append(activity.getString(R.string.headerdatetext31set4));
                    } else if (wheelData.isMoodMissing()) {
                        holder.titleText.setText(activity.getString(R.string.headerdatetext31set));
                        builder = new StringBuilder();
                        builder.append(" ");
                    } else {
                        holder.titleText.setText(new StringBuilder().append(activity.getString(R.string.didnew)).append(" ").append(wheelData.getMoodDate()));
                        builder = new StringBuilder();
                        String[] stats = wheelData.getMoodStats();
                        builder.append(activity.getString(R.string.middle)).append(" ").append(stats[0]).append(" ")
                                .append(activity.getString(R.string.balance)).append(" ").append(stats[1]).append(" %");
                    }
                    holder.counterText.setText(builder);
                    // Outside history, at the latest mood row with earlier rows, both navigation
                    // buttons show and the history button uses size 12.
                    if (!activity.isHistory() && !wheelData.canIncreaseData(2) && wheelData.canDecreaseData(2)) {
                        holder.nextButton.setVisibility(View.VISIBLE);
                        holder.nextButton.setText(R.string.button13text);
                        holder.previousButton.setVisibility(View.VISIBLE);
                        holder.previousButton.setText(R.string.button23text);
                        holder.historyButton.setVisibility(View.VISIBLE);
                        holder.historyButton.setTextSize(12.0f);
                    } else if (activity.isHistory() || !wheelData.canIncreaseData(2)) {
                        if (!activity.isHistory() && !wheelData.canIncreaseData(2) && !wheelData.canDecreaseData(2)) {
                            holder.nextButton.setVisibility(View.VISIBLE);
                            holder.nextButton.setText(R.string.button13text);
                            holder.previousButton.setVisibility(View.VISIBLE);
                            holder.previousButton.setText(R.string.button23text);
                            holder.historyButton.setVisibility(View.GONE);
                        } else if (activity.isHistory() && !wheelData.canIncreaseData(2) && !wheelData.canDecreaseData(2)) {
                            holder.nextButton.setVisibility(View.GONE);
                            holder.previousButton.setVisibility(View.VISIBLE);
                            holder.previousButton.setText(R.string.button23text);
                            holder.historyButton.setVisibility(View.GONE);
                        } else if (activity.isHistory() && (wheelData.canIncreaseData(2) || wheelData.canDecreaseData(2))) {
                            holder.nextButton.setVisibility(View.GONE);
                            holder.previousButton.setVisibility(View.VISIBLE);
                            holder.previousButton.setText(R.string.button23text);
                            holder.historyButton.setVisibility(View.VISIBLE);
                            holder.historyButton.setTextSize(14.0f);
                        }
                    } else {
                        // Reached outside history when a later mood row exists: next hides and
                        // previous plus history show.
                        holder.nextButton.setVisibility(View.GONE);
                        holder.previousButton.setVisibility(View.VISIBLE);
                        holder.previousButton.setText(R.string.button23text);
                        holder.historyButton.setVisibility(View.VISIBLE);
                        holder.historyButton.setTextSize(14.0f);
                    }
                    break;
                }
                default:
                    break;
            }
        else{
            switch (page) {
                case 0: {
                    // A note edit with a score shows the data date; a wheel edit, or no score,
                    // shows the edit header.
                    if (!wheelEdit && !wheelData.isScoreMissing())
                        holder.titleText.setText(new StringBuilder().append(activity.getString(R.string.didnew)).append(" ").append(wheelData.getDataDate()));
                    else
                        holder.titleText.setText(activity.getString(R.string.headerdatetext11));
                    String[] stats = wheelData.getDataStatsSimple();
                    holder.counterText.setText(new StringBuilder().append(activity.getString(R.string.middle)).append(" ").append(stats[0]).append(" ")
                            .append(activity.getString(R.string.balance)).append(" ").append(stats[1]).append(" %"));
                    holder.historyButton.setVisibility(View.GONE);
                    if (activity.isHistory()) {
                        holder.nextButton.setVisibility(View.GONE);
                        holder.previousButton.setVisibility(View.VISIBLE);
                        holder.previousButton.setText(R.string.button24historytext);
                    } else {
                        holder.nextButton.setVisibility(View.VISIBLE);
                        holder.previousButton.setVisibility(View.VISIBLE);
                        holder.nextButton.setText(R.string.button14text);
                        holder.previousButton.setText(R.string.button24text);
                    }
                    break;
                }
                case 1: {
                    // A target edit shows a fixed header. Choosing targets builds a plan title
                    // from the tasks.
                    if (wheelEdit) {
                        holder.titleText.setText(activity.getString(R.string.headerdatetext21));
                    } else {
                        StringBuilder title = new StringBuilder();
                        String planDate;
                        // With a TaskAdapter panel open, its tasks' latest end date and the
                        // filtered tasks' latest end date go through getLaterDate. A null result
                        // gives the no-plan text for the current mode.
                        if (activity.getActivePanel() instanceof TaskAdapter) {
                            if (!activity.isHistory()) {
                                String chosen = wheelData.getLatestEndDate(((TaskAdapter) activity.getActivePanel()).getTasks());
                                planDate = wheelData.getLaterDate(chosen, wheelData.getLatestEndDate(wheelData.filterTasks(100, 0)));
                            } else {
                                String chosen = wheelData.getLatestEndDate(((TaskAdapter) activity.getActivePanel()).getTasks());
                                planDate = wheelData.getLaterDate(chosen, wheelData.getLatestEndDate(wheelData.filterTasks(200, 2)));
                            }
                            if (planDate != null) {
                                title.append(activity.getString(R.string.willplan));
                                title.append(" ");
                                title.append(planDate);
                            } else if (activity.isHistory())
                                title.append(activity.getString(R.string.noplanatallinthehistory));
                            else
                                title.append(activity.getString(R.string.noplanatall));
                        } else {
                            if (!activity.isHistory())
                                planDate = wheelData.getLatestEndDate(wheelData.filterTasks(100, 0));
                            else
                                planDate = wheelData.getLatestEndDate(wheelData.filterTasks(200, 2));
                            if (planDate != null) {
                                title.append(activity.getString(R.string.willplan));
                                title.append(" ");
                                title.append(planDate);
                            } else if (activity.isHistory())
                                title.append(activity.getString(R.string.noplanatallinthehistory));
                            else
                                title.append(activity.getString(R.string.noplanatall));
                        }
                        holder.titleText.setText(title);
                    }
                    String[] stats;
                    // The first data row uses the simple statistics; later rows use getDataStats.
                    if (wheelData.isFirstDataRow())
                        stats = wheelData.getDataStatsSimple();
                    else
                        stats = wheelData.getDataStats();
                    holder.counterText.setText(new StringBuilder().append(activity.getString(R.string.middle)).append(" ").append(stats[0]).append(" ")
                            .append(activity.getString(R.string.balance)).append(" ").append(stats[1]).append(" %"));
                    holder.historyButton.setVisibility(View.GONE);
                    if (activity.isHistory()) {
                        holder.nextButton.setVisibility(View.GONE);
                        holder.previousButton.setText(R.string.button24historytext);
                    } else {
                        holder.nextButton.setVisibility(View.VISIBLE);
                        holder.nextButton.setText(R.string.button14text);
                        holder.previousButton.setText(R.string.button24text);
                    }
                    break;
                }
                case 2: {
                    // A mood note edit with a mood shows the mood date; otherwise the mood edit
                    // header.
                    if (!wheelEdit && !wheelData.isMoodMissing())
                        holder.titleText.setText(new StringBuilder().append(activity.getString(R.string.didnew)).append(" ").append(wheelData.getMoodDate()));
                    else
                        holder.titleText.setText(activity.getString(R.string.headerdatetext31));
                    String[] stats = wheelData.getMoodStats();
                    holder.counterText.setText(new StringBuilder().append(activity.getString(R.string.middle)).append(" ").append(stats[0]).append(" ")
                            .append(activity.getString(R.string.balance)).append(" ").append(stats[1]).append(" %"));
                    holder.historyButton.setVisibility(View.GONE);
                    if (activity.isHistory() || wheelData.canIncreaseData(2)) {
                        if (!activity.isHistory() && !wheelData.canIncreaseData(2))
                            break;
                        holder.nextButton.setVisibility(View.GONE);
                        holder.previousButton.setText(R.string.button24historytext);
                    } else {
                        holder.nextButton.setVisibility(View.VISIBLE);
                        holder.nextButton.setText(R.string.button14text);
                        holder.previousButton.setText(R.string.button24text);
                    }
                    break;
                }
                default:
                    break;
            }}

        // Marker colors and page icons depend on mode. On pages 0 and 2 an RTL layout swaps which
        // side gets the edge icon.
        if (getMode()==0){
            holder.leftMarker.setBackgroundColor(0x8CC2185B);
            holder.rightMarker.setBackgroundColor(0x8C689F38);
            if (!MainActivity.isRtlLayout)
                holder.pageIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_first_page_magenta_24dp, 0, R.drawable.ic_chevron_right_green_24dp, 0);
            else
                holder.pageIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_left_green_24dp, 0, R.drawable.ic_last_page_magenta_24dp, 0);
        }
        else if (getMode()==1){
            holder.leftMarker.setBackgroundColor(0x8C689F38);
            holder.rightMarker.setBackgroundColor(0x8C689F38);
            holder.pageIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_left_green_24dp, 0, R.drawable.ic_chevron_right_green_24dp, 0);
        }
        else if (getMode()==2){
            holder.leftMarker.setBackgroundColor(0x8C689F38);
            holder.rightMarker.setBackgroundColor(0x8CC2185B);
            if (MainActivity.isRtlLayout)
                holder.pageIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_first_page_magenta_24dp, 0, R.drawable.ic_chevron_right_green_24dp, 0);
            else
                holder.pageIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_left_green_24dp, 0, R.drawable.ic_last_page_magenta_24dp, 0);

        }
        // An edit or history view overrides both markers with the same color and shows edge icons
        // on both sides.
        if (toggled||historyView) {
            holder.leftMarker.setBackgroundColor(0x8CC2185B);
            holder.rightMarker.setBackgroundColor(0x8CC2185B);
            holder.pageIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_first_page_magenta_24dp, 0, R.drawable.ic_last_page_magenta_24dp, 0);
        }

        // Fresh listeners are attached on every bind, so each press runs against the page value
        // set by this bind.
        holder.nextButton.setOnClickListener(createClickListener());
        holder.previousButton.setOnClickListener(createClickListener());
        holder.historyButton.setOnClickListener(createClickListener());
        // During playback the date, seek bar, return and slideshow controls lose their listeners
        // and are disabled. The chain re-enables only the slideshow listener between steps.
        if (slideshowActive&& playing) {
            holder.dateButton.setOnClickListener(null);
            holder.dateButton.setEnabled(false);
            holder.historySeekBar.setOnSeekBarChangeListener(null);
            holder.historySeekBar.setEnabled(false);
            holder.returnButton.setOnClickListener(null);
            holder.returnButton.setEnabled(false);
            holder.slideshowButton.setOnClickListener(null);
            holder.slideshowButton.setEnabled(false);
        }
        else {
            holder.dateButton.setEnabled(true);
            holder.dateButton.setOnClickListener(createClickListener());
            holder.returnButton.setEnabled(true);
            holder.returnButton.setOnClickListener(createClickListener());
            holder.slideshowButton.setEnabled(true);
            holder.slideshowButton.setOnClickListener(createClickListener());
            holder.historySeekBar.setEnabled(true);
            // Built only when not playing. The seek bar drives progress, speedFactor and the
            // duration text for pages 0 and 2.
            holder.historySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                    // Values below the range width are raised to it. For example, width 10 and a
                    // drag to 4 give progress 10. Only user drags are handled.
                    if (fromUser) {
                        if (value<range[1]-range[0])
                            progress = range[1]-range[0];
                        else
                            progress = value;
                        holder.durationText.setText(wheelData.formatDuration(activity, progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // A touch re-syncs range from the current row when a later row exists;
                    // otherwise it asks for an earlier date. Page 1 does nothing.
                    if (getMode()==0) {
                        if (wheelData.canIncreaseData(0)) {
                            range = wheelData.syncMoodAndDataByTime(activity, wheelData.parseDate(wheelData.getCurrentDataRow()[9]).getTime());
                        } else
                            activity.showMessage(R.string.chosedatebeforeforplay, 3, activity.keepHintsShown);
                    }
                    else if (getMode()==2){
                        if (wheelData.canIncreaseData(2)) {
                            range = wheelData.syncMoodByTime(activity, wheelData.parseDate(wheelData.getCurrentMoodRow()[9]).getTime());
                        } else
                            activity.showMessage(R.string.chosedatebeforeforplay, 3, activity.keepHintsShown);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // speedFactor is the rounded-down ratio of the released progress to the width.
                    // For example, 35 over width 10 gives 3. A zero width gives 1.
                    if (range[1] - range[0] != 0)
                        speedFactor = seekBar.getProgress() / (range[1] - range[0]);
                    else
                        speedFactor = 1;
                    // A release below the width is pushed back up to the width, and the bar moves
                    // to match.
                    if (seekBar.getProgress()<range[1]-range[0]) {
                        progress = range[1] - range[0];
                        seekBar.setProgress(progress);
                    }
                    else
                        progress = seekBar.getProgress();
                    holder.durationText.setText(wheelData.formatDuration(activity, progress));
                }
            });
        }
        // The history layout re-syncs range on every bind, for page 0 from the data row and for
        // page 2 from the mood row.
        if (historyView)
            switch (getMode()) {
                case 0:
                    holder.nextButton.setVisibility(View.GONE);
                    holder.previousButton.setVisibility(View.GONE);
                    holder.historyButton.setVisibility(View.GONE);
                    holder.dateButton.setVisibility(View.VISIBLE);
                    holder.historySeekBar.setVisibility(View.VISIBLE);
                    holder.durationText.setVisibility(View.VISIBLE);
                    holder.slideshowButton.setVisibility(View.VISIBLE);
                    holder.returnButton.setVisibility(View.VISIBLE);
                    range = wheelData.syncMoodAndDataByTime(activity, wheelData.parseDate(wheelData.getCurrentDataRow()[9]).getTime());
                    // The maximum is ten times the width. With width 6 the bar spans 0 to 60, and
                    // the listener clamps anything below 6, so speedFactor ranges from 1 to 10.
                    holder.historySeekBar.setMax((range[1] - range[0])*10);
                    holder.historySeekBar.setProgress(progress);
                    holder.durationText.setText(wheelData.formatDuration(activity, progress));
                    break;
                case 2:
                    holder.nextButton.setVisibility(View.GONE);
                    holder.previousButton.setVisibility(View.GONE);
                    holder.historyButton.setVisibility(View.GONE);
                    holder.dateButton.setVisibility(View.VISIBLE);
                    holder.historySeekBar.setVisibility(View.VISIBLE);
                    holder.durationText.setVisibility(View.VISIBLE);
                    holder.slideshowButton.setVisibility(View.VISIBLE);
                    holder.returnButton.setVisibility(View.VISIBLE);
                    range = wheelData.syncMoodByTime(activity, wheelData.parseDate(wheelData.getCurrentMoodRow()[9]).getTime());
                    holder.historySeekBar.setMax((range[1] - range[0])*10);
                    holder.historySeekBar.setProgress(progress);
                    holder.durationText.setText(wheelData.formatDuration(activity, progress));
                    break;
                default:
                    break;
            }
        else {
            // Outside history view the history controls are hidden on every page.
            holder.dateButton.setVisibility(View.GONE);
            holder.historySeekBar.setVisibility(View.GONE);
            holder.durationText.setVisibility(View.GONE);
            holder.slideshowButton.setVisibility(View.GONE);
            holder.returnButton.setVisibility(View.GONE);
        }

        // Requires a non-empty pageStack whose top entry is a String[] with at least seven fields.
        // Fields 4 and 6 select the cloud icon and may hide buttons set above.
        if (activity.isReady()) {
            List stack = activity.pageStack;
            String[] userRow = (String[]) stack.get(stack.size() - 1);
            // Field 4 "0" with field 6 "1" shows the download icon and hides both navigation
            // buttons.
            if (userRow[4].equals("0") && userRow[6].equals("1")) {
                holder.counterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cloud_download_greenworm_24dp, 0);
                holder.nextButton.setVisibility(View.GONE);
                holder.previousButton.setVisibility(View.GONE);
            } else if (userRow[4].equals("0")  && (userRow[6].equals("0") || userRow[6].equals("2"))) {
                // Field 4 "0" with field 6 "0" or "2" shows the off icon. Previous stays visible
                // only while toggled.
                holder.counterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cloud_off_magenta_24dp, 0);
                if (isToggled()) holder.previousButton.setVisibility(View.VISIBLE);
                else holder.previousButton.setVisibility(View.GONE);
            } else {
                // Field 4 "1": pages 0 and 2 choose by field 6 and the owner links, and page 1
                // always gets the off icon.
                if (userRow[4].equals("1") && userRow[6].equals("0") && getMode()!=1) {
                    holder.counterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cloud_off_magenta_24dp, 0);
                } else if (userRow[4].equals("1") && userRow[6].equals("1") && getMode()!=1) {
                    // found is set when a link's owner is non-null, is not getOwnerId, differs
                    // from field 0 of the top row, and has status "2".
                    boolean found = false;
                    for (String[] link : wheelData.ownerLinks) {
                        if (link.length <= 0)
                            continue;
                        String owner = link[0];
                        // shared wheels owned by others, other than this page's owner, that were updated remotely
                        if (owner != null && !owner.equals(activity.getOwnerId()) && !userRow[0].equals(link[0]) && link[1].equals("2")) {
                            found = true;
                            break;
                        }
                    }
                    // A matching link gives the upload icon on either page. Without one, page 0
                    // still shows upload and page 2 shows off.
                    if (found) {
                        holder.counterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cloud_upload_greenworm_24dp, 0);
                    } else {
                        if (getMode()==0)
                            holder.counterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cloud_upload_greenworm_24dp, 0);
                        if (getMode()==2)
                            holder.counterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cloud_off_magenta_24dp, 0);
                    }
                } else if (userRow[4].equals("1") && getMode()==1) {
                    holder.counterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cloud_off_magenta_24dp, 0);
                }
                // The return skips the size reset below, so only the two field-4 "0" cases reach
                // it.
                return;
            }
            // Reached only for the two field-4 "0" cases, and resets the history button size to 14
            // after the earlier passes.
            holder.historyButton.setTextSize(14.0f);
        }

    }

    /**
     * Always reports zero items.
     */
    @Override
    public int getItemCount() {
        return 0;
    }

}
