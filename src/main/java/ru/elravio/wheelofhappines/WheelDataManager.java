/*
 * Keeps one shared, in-memory copy of the wheel screens' state and moves it to and from the SQLite
 * tables userdatas, usermood, tasks, users and ownercloudlinks through the activity's database
 * helper. The state is a history of data rows (12 strings: local id, eight segment values, display
 * date, user id, note), a history of mood rows (14 strings: the same plus the linked data-row id
 * and a color index), a task list and nine score strings. The row editors replace only the last
 * row of each history, and saveDataRow or saveMoodRow then insert or update it. loadData reloads
 * rows, tasks and scores by a numeric mode, and the time-sync methods call it to find row ids.
 * Cloud exchange builds "WH"-separated payload strings from the owner's latest rows and merges
 * incoming rows for linked users back into the local tables.
 */
package ru.elravio.wheelofhappines;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import app.wheel.binding.WheelPage;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every caller shares the one instance from getInstance. Most methods read or replace only the
 * last element of dataHistory and moodHistory, so both lists must hold at least one row. The
 * constructor seeds each list with a default row, and every path that empties a list
 * (replaceDataRows, replaceMoodRows, loadDataForUser) adds a row back at once.
 */
public class WheelDataManager {
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static WheelDataManager instance;
    /**
     * Set by setContext and used by the methods that take no Context argument. restoreScores,
     * copyScores, setScoresFromInts and the score-cell methods cast it to MainActivity outright.
     * The row editors cast it only when screenMode is 0. canIncreaseData and canDecreaseData pass
     * it to the database helpers, which accept either activity type. Call setContext before any of
     * these.
     */
    private Context appContext;
    public List taskCache = new ArrayList();
    List moodCache = new ArrayList();
    /**
     * Twenty-three entries of three ints each, handed out by getColors. The valid indexes 0..22
     * are the same range that syncCloud accepts for the color field of an incoming row.
     */
    private static List colorPalette = Arrays.asList(
        new int[]{857014367, -1944186297, -938606530},
        new int[]{859582304, -1942803128, -937750722},
        new int[]{855638271, -1942998849, -939523930},
        new int[]{855667967, -1942982209, -939504730},
        new int[]{855687167, -1942971201, -939492186},
        new int[]{855703551, -1942962241, -939481434},
        new int[]{856555264, -1942503632, -938957312},
        new int[]{861830966, -1941086410, -936029422},
        new int[]{858481730, -1943319752, -938589917},
        new int[]{872413696, -1933591504, -928603392},
        new int[]{872383232, -1933608656, -928623360},
        new int[]{872349696, -1933627344, -928645120},
        new int[]{864687360, -1939397094, -933687808},
        new int[]{872349951, -1933627201, -928644954},
        new int[]{867631359, -1936248641, -931725146},
        new int[]{872349862, -1933627251, -928645012},
        new int[]{862912573, -1940712137, -934805464},
        new int[]{863121747, -1940573884, -934670289},
        new int[]{864712192, -1939383270, -933671680},
        new int[]{864836156, -1939256004, -933548269},
        new int[]{859032831, -1942775348, -939497831},
        new int[]{855703296, -1939300552, -935825406},
        new int[]{872349696, -1933436837, -927523812}
    );
    /**
     * User rows as reloadUsers reads them, sorted by name: [0] _id, [1] name, [2] phone, [3]
     * isadult, [4] isowner ("1" for the owner), [5] firebaselink with empty text held as null, [6]
     * iscloudon. saveUser writes the same positions back to these columns, and deleteUser finds
     * the owner by [4].
     */
    public List<String[]> users = new ArrayList<>();
    /**
     * Template data row: no local id, eight values of "10", then null date, user id and note. The
     * constructor and loadDataForUser store this array itself, but the row editors in this class
     * always put a new array in its place instead of writing into it, so the template's contents
     * are not changed through the history.
     */
    String[] defaultRow = {
            null, "10", "10", "10", "10", "10", "10", "10", "10",
            null, null, null
    };
    /**
     * Undo stack of data rows whose last element is the shown row. Its size, together with
     * isFirstDataRow, decides whether saveDataRow inserts or updates.
     */
    List<String[]> dataHistory = new ArrayList<>();
    /**
     * Indexes 0..7 hold the per-segment score deltas and [8] the local id of the data row they are
     * bound to, or null when unbound. Arrays.asList returns a fixed-size list, so set works on it
     * but add or remove would throw.
     */
    List<String> scoreValues = Arrays.asList("0", "0", "0", "0", "0", "0", "0", "0", null);
    /**
     * One flag per segment, true where the score delta is nonzero; updateSegmentFlags fills it and
     * getSegmentFlags returns the array itself.
     */
    boolean[] segmentFlags = new boolean[8];
    /**
     * Snapshot of scoreValues taken by copyScores; restoreScores copies it back and empties it.
     */
    List<String> savedScores = new ArrayList<>(9);
    /**
     * Tasks of the shown owner as loaded by loadData mode -3. The keys of filterTasks results are
     * indexes into this list, so applyScores writes edited copies back with set at those indexes.
     */
    List<TaskItem> taskList = new ArrayList<>();
    /**
     * Undo stack of mood rows: [0] mood local id, [1..8] values, [9] display date, [10] user id,
     * [11] note, [12] local id of the data row the mood belongs to, [13] color index. The last
     * element is the shown row.
     */
    List<String[]> moodHistory = new ArrayList<>();
    /**
     * Parallel to users by index. Each entry is [iduser, flagcloud] from ownercloudlinks, with an
     * empty flag held as null. A user without a link row keeps a pair of nulls.
     */
    public List<String[]> ownerLinks = new ArrayList<>();
    /**
     * Outgoing payloads from buildCloudPayloads, keyed by the linked user's link followed by the
     * owner's link.
     */
    public Map cloudPayloads = new HashMap();
    /**
     * Filled by loadFirebaseLinks for linked users whose cloud is on. The key is the owner's link
     * followed by the user's link, and the value is a list of incoming row strings that syncCloud
     * splits and merges.
     */
    public Map cloudUserLinks = new HashMap();
    /**
     * Same keys as cloudUserLinks, for linked users whose cloud is off; every value is null.
     */
    public Map cloudOffUserLinks = new HashMap();

    /**
     * One task per wheel segment: title holds the segment index 0..7 as applyScores and loadData
     * use it. startValue and endValue are the segment value when the task was set and its target,
     * and startLocalId and endLocalId bound the range of data rows it covers. States 0 and 1 count
     * as open in filterTasks and in the live task query. saveTask drops states -1 and 2 from
     * taskList, and applyScores sets -1 when a segment's delta returns to 0.
     */
    public class TaskItem {
        private String userId;
        private int title;
        private int startValue;
        private int endValue;
        private Date startDate;
        private Date endDate;
        private int state;
        private String taskText;
        private String startLocalId;
        private String endLocalId;
        private boolean statusByTimeDown;

        /**
         * Leaves every field at its Java default; copy and loadData fill the fields directly.
         */
        private TaskItem() {
        }

        /**
         * Start and end values begin at 100 and both ids at null. applyScores overwrites the
         * values and ids right after construction.
         */
        public TaskItem(int title, int state) {
            this.userId = null;
            this.title = title;
            this.startValue = 100;
            this.endValue = 100;
            this.startDate = null;
            this.endDate = null;
            this.state = state;
            this.taskText = null;
            this.startLocalId = null;
            this.endLocalId = null;
            this.statusByTimeDown = false;
        }

        public void setEndDate(Date endDate) {
            this.endDate = endDate;
        }

        /**
         * Stored as text because loadData compares it with the data row id string in
         * dataHistory[..][0].
         */
        public void setEndLocalId(int endLocalId) {
            this.endLocalId = String.valueOf(endLocalId);
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public void setStartLocalId(int startLocalId) {
            this.startLocalId = String.valueOf(startLocalId);
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setStatusByTimeDown(boolean statusByTimeDown) {
            this.statusByTimeDown = statusByTimeDown;
        }

        public void setEndValue(int endValue) {
            this.endValue = endValue;
        }

        public void setStartValue(int startValue) {
            this.startValue = startValue;
        }

        public void setTitle(int title) {
            this.title = title;
        }

        public void setTaskText(String taskText) {
            this.taskText = taskText;
        }

        /**
         * Gives a deep copy: the dates are cloned because Date is mutable. filterTasks hands out
         * these copies, so changes reach taskList only when the caller stores the copy back, as
         * applyScores does with set.
         */
        public TaskItem copy() {
            TaskItem taskItem = new TaskItem();
            taskItem.userId = this.userId;
            taskItem.title = this.title;
            taskItem.startValue = this.startValue;
            taskItem.endValue = this.endValue;
            if (this.startDate == null) {
                taskItem.startDate = null;
            } else {
                taskItem.startDate = (Date) this.startDate.clone();
            }
            if (this.endDate == null) {
                taskItem.endDate = null;
            } else {
                taskItem.endDate = (Date) this.endDate.clone();
            }
            taskItem.state = this.state;
            taskItem.statusByTimeDown = this.statusByTimeDown;
            taskItem.taskText = this.taskText == null ? null : new String(this.taskText);
            taskItem.startLocalId = this.startLocalId == null ? null : new String(this.startLocalId);
            taskItem.endLocalId = this.endLocalId == null ? null : new String(this.endLocalId);
            return taskItem;
        }

        public Date getEndDate() {
            return this.endDate;
        }

        public Date getStartDate() {
            return this.startDate;
        }

        public int getState() {
            return this.state;
        }

        public boolean isStatusByTimeDown() {
            return this.statusByTimeDown;
        }

        public int getEndValue() {
            return this.endValue;
        }

        public int getStartValue() {
            return this.startValue;
        }

        public int getTitle() {
            return this.title;
        }

        public String getTaskText() {
            return this.taskText;
        }

        @Override
        public String toString() {
            return " Задача: " + String.valueOf(this.title) + " , Статус: " + String.valueOf(this.state) + " , start_Ссылка: " + this.startLocalId + " , end_Ссылка: " + this.endLocalId;
        }

    }

    static long cachedTimestamp;

    /**
     * Creates the instance on first use. Every call, including later ones, resets cachedTimestamp
     * to -1.
     */
    public static WheelDataManager getInstance() {
        cachedTimestamp = -1;
        if (instance == null) {
            instance = new WheelDataManager();
        }

        return instance;
    }

    /**
     * Returns the palette's own array, so writing into it changes the palette for every later
     * caller. An index outside 0..22 throws IndexOutOfBoundsException.
     */
    public static int[] getColors(int index) {
        return (int[]) colorPalette.get(index);
    }

    /**
     * 0 marks the main wheel screen, where the row editors cast appContext to MainActivity and
     * notify it. saveUser refreshes the user list adapter only when this is 1 and the context is
     * MainActivityUserChose.
     */
    private int screenMode;
    /**
     * Set by loadData mode -1 from the loaded users row and used as the userid filter of every
     * data, mood and task query. The constructor resets it to null.
     */
    private static String currentUserId = null;
    /**
     * Used by loadData in place of a user_id of "-1".
     */
    private static String fallbackUserId = null;
    public static boolean isSyncing = false;
    /**
     * Set by addDataRow when the current row had no id yet. saveDataRow then inserts instead of
     * updating and clears the flag.
     */
    private boolean isFirstDataRow = false;

    public boolean isFirstDataRow() {
        return isFirstDataRow;
    }
    /**
     * Mood counterpart of isFirstDataRow, set by addMoodRow and addMoodRowFromData and cleared by
     * saveMoodRow.
     */
    private boolean isFirstMoodRow = false;

    public static void setFallbackUserId(String userId) {
        fallbackUserId = userId;
    }

    /**
     * loadData clears all three flags at its start and sets the one matching the branch it took.
     */
    private boolean hasLoadedData = false;
    private boolean hasLoadedTasks = false;
    private boolean hasLoadedMood = false;

    /**
     * Resets both static user ids, which also clears them for the static accessors, and seeds each
     * history with a default row.
     */
    private WheelDataManager() {
        currentUserId = null;
        fallbackUserId = null;
        if (dataHistory.size() == 0) dataHistory.add(defaultRow); // по умолчанию
        if (moodHistory.size() == 0) {
            // Строка настроения по умолчанию
            String[] newData = new String[14];

            // The default mood row copies defaultRow's positions 1..11 (eight "10" values, null
            // date, user id and note), then adds a null data-row link and color "20".
            newData[0] = null;
            for (int i = 1; i < defaultRow.length; i++) {
                newData[i] = defaultRow[i];
            }
            newData[12] = null;
            newData[13] = "20";
            moodHistory.add(newData);
        }
    }

    /**
     * Returns the highest localid among the current user's data rows, or -1 when the shown data
     * row has no id yet, which means nothing of it is stored. canIncreaseData compares the shown
     * row's id against this value.
     */
    public int getLastDataLocalId(Context context) {
        int result = -1;
        // The context must be MainActivity or MainActivityUserChose; any other type fails the
        // cast. The same pattern opens the database in most methods here.
        SQLiteDatabase db = context instanceof MainActivity ? ((MainActivity) context).getDbHelper().openDatabase() : ((MainActivityUserChose) context).getDbHelper().openDatabase();
        if (dataHistory.get(dataHistory.size() - 1)[0] != null) {
            Cursor cursorUserDatas = db.query("userdatas",
                    new String[]{"MAX(localid)"},
                    "userid = ? ",
                    new String[]{currentUserId}, null, null, null);
            if (cursorUserDatas.moveToFirst()) result = cursorUserDatas.getInt(0);
            cursorUserDatas.close();
            db.close();
        }
        return result;
    }

    /**
     * Each element is a [iduser, flagcloud] pair. update changes only ownercloudlinks rows that
     * already exist; a pair for a user without a link row writes nothing. The ContentValues object
     * is reused, and both keys are overwritten on each pass, so no value leaks into the next row.
     */
    public void updateOwnerFlags(Context context, List link_flags) {
        SQLiteDatabase db = context instanceof MainActivity ? ((MainActivity) context).getDbHelper().openDatabase() : ((MainActivityUserChose) context).getDbHelper().openDatabase();
        ContentValues cv = new ContentValues();
        Iterator it = link_flags.iterator();
        while (it.hasNext()) {
            String[] link_flag = (String[]) it.next();
            cv.put("iduser", link_flag[0]);
            cv.put("flagcloud", link_flag[1]);
            db.update("ownercloudlinks", cv, "iduser = ? ", new String[]{link_flag[0]});
        }
        db.close();
        // On the chooser screen the users and ownerLinks caches are rebuilt so the list shows the
        // new flags.
        if (context instanceof MainActivityUserChose) reloadUsers(context);
    }

    /**
     * Highest mood localid among the moods linked to the shown mood row's data row ([12]), or -1
     * when that link is null. The lookup is scoped per data row, so mood ids are only compared
     * within one data row.
     */
    public int getLastMoodLocalId(Context context) {
        int result = -1;
        SQLiteDatabase db = context instanceof MainActivity ? ((MainActivity) context).getDbHelper().openDatabase() : ((MainActivityUserChose) context).getDbHelper().openDatabase();
        // A null link means the shown mood row belongs to no stored data row, so there is nothing
        // to count.
        if (moodHistory.get(moodHistory.size() - 1)[12] != null) {
            Cursor cursorUserMood = db.query("usermood",
                    new String[]{"MAX(localid)"},
                    "userid = ? AND localuserdatasid = ? ",
                    new String[]{currentUserId, moodHistory.get(moodHistory.size() - 1)[12]}, null, null, null);
            if (cursorUserMood.moveToFirst()) result = cursorUserMood.getInt(0);
            cursorUserMood.close();
            db.close();
        }
        return result;
    }

    /**
     * The write is posted to a Handler on the calling thread, so it runs after the current work
     * finishes. applyScores therefore finishes editing taskList before any of its saves reach the
     * database. The context must be MainActivity, and tasks whose userId is not the owner's are
     * never written.
     */
    public void saveTask(Context context, TaskItem item, int currentPosition, boolean isNewTask) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (item.userId.equals(((MainActivity) context).getOwnerId())) {
                    SQLiteDatabase db = ((MainActivity) context).getDbHelper().openDatabase();
                    ContentValues cv = new ContentValues();
                    cv.put("iduser", item.userId);
                    cv.put("title", String.valueOf(item.title));
                    cv.put("startvalue", String.valueOf(item.startValue));
                    cv.put("endvalue", String.valueOf(item.endValue));
                    // A missing date is stored as "-1", and loadData turns -1 back into null.
                    if (item.startDate == null) {
                        cv.put("startdate", "-1");
                    } else {
                        cv.put("startdate", String.valueOf(item.startDate.getTime()));
                    }
                    if (item.endDate == null) {
                        cv.put("enddate", "-1");
                    } else {
                        cv.put("enddate", String.valueOf(item.endDate.getTime()));
                    }
                    cv.put("stateready", String.valueOf(item.state));
                    cv.put("tasktext", item.taskText == null ? "" : item.taskText);
                    cv.put("startlocaluserdatasid", item.startLocalId);
                    cv.put("endlocaluserdatasid", item.endLocalId);
                    if (item.statusByTimeDown) {
                        cv.put("isstatusbytimedown", "1");
                    } else {
                        cv.put("isstatusbytimedown", "0");
                    }

                    // For an existing task, the update matches the user, the segment title and an
                    // open state (0 or 1). Any open row of that segment for the owner therefore
                    // takes these values.
                    if (isNewTask) {
                        db.insert("tasks", null, cv);
                    } else {
                        db.update("tasks", cv, "iduser = ? AND title = ? AND ("
                                        + " stateready = ? OR stateready = ? )",
                                new String[]{item.userId, String.valueOf(item.title), "0", "1"});
                    }
                    // A task that is now closed (-1 or 2) leaves the in-memory list only in the
                    // live owner view. remove uses TaskItem's inherited identity equality, so it
                    // finds the item only when this very object is in taskList, as applyScores
                    // ensures with set and add.
                    if ((item.state == -1 || item.state == 2) && ((MainActivity) context).getShownUserId().equals(((MainActivity) context).getOwnerId()) && !((MainActivity) context).isHistory()) {
                        taskList.remove(item);
                    }
                    db.close();
                }
            }
        });

    }

    /**
     * Lowest mood localid linked to the shown mood row's data row, or -1 when the row has no link;
     * canDecreaseData uses it as the lower bound for stepping back.
     */
    public int getFirstMoodLocalId(Context context) {
        int result = -1;
        SQLiteDatabase db = context instanceof MainActivity ? ((MainActivity) context).getDbHelper().openDatabase() : ((MainActivityUserChose) context).getDbHelper().openDatabase();
        if (moodHistory.get(moodHistory.size() - 1)[12] != null) {
            Cursor cursorUserMood = db.query("usermood",
                    new String[]{"MIN(localid)"},
                    "userid = ? AND localuserdatasid = ? ",
                    new String[]{currentUserId, moodHistory.get(moodHistory.size() - 1)[12]}, null, null, null);
            if (cursorUserMood.moveToFirst()) result = cursorUserMood.getInt(0);
            cursorUserMood.close();
            db.close();
        }
        return result;
    }

    /**
     * Writes the last data row in one of three ways. If the history holds one row and
     * isFirstDataRow is set, the first row ever is inserted. If it holds one row and the flag is
     * clear, the loaded row is updated by user id and localid. If it holds more than one row, the
     * row pushed by addDataRow is inserted and the history is trimmed to it. Example: row 4 is
     * loaded, addDataRow pushes row 5, and the save inserts row 5 and leaves only row 5 in the
     * history.
     */
    public void saveDataRow(Context context) {
        SQLiteDatabase db = context instanceof MainActivity ? ((MainActivity) context).getDbHelper().openDatabase() : ((MainActivityUserChose) context).getDbHelper().openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("localid", dataHistory.get(dataHistory.size() - 1)[0]);
        cv.put("d0", dataHistory.get(dataHistory.size() - 1)[1]);
        cv.put("d1", dataHistory.get(dataHistory.size() - 1)[2]);
        cv.put("d2", dataHistory.get(dataHistory.size() - 1)[3]);
        cv.put("d3", dataHistory.get(dataHistory.size() - 1)[4]);
        cv.put("d4", dataHistory.get(dataHistory.size() - 1)[5]);
        cv.put("d5", dataHistory.get(dataHistory.size() - 1)[6]);
        cv.put("d6", dataHistory.get(dataHistory.size() - 1)[7]);
        cv.put("d7", dataHistory.get(dataHistory.size() - 1)[8]);
        // The row keeps its date as display text from formatDate; parseDate reads it back with the
        // same default format to store epoch milliseconds.
        cv.put("date", String.valueOf(parseDate(dataHistory.get(dataHistory.size() - 1)[9]).getTime()));
        cv.put("userid", dataHistory.get(dataHistory.size() - 1)[10]);
        // A null note is stored as empty text; the loaders turn empty text back into null.
        cv.put("note", dataHistory.get(dataHistory.size() - 1)[11] == null ? "" : dataHistory.get(dataHistory.size() - 1)[11]);
        if (dataHistory.size() == 1 && isFirstDataRow) {
            db.insert("userdatas", null, cv);
            isFirstDataRow = false;
        } else if (dataHistory.size() == 1 && !isFirstDataRow) {
            db.update("userdatas", cv, "userid = ? AND localid = ?",
                    new String[]{dataHistory.get(dataHistory.size() - 1)[10], dataHistory.get(dataHistory.size() - 1)[0]});
        } else if (dataHistory.size() > 1 && !isFirstDataRow) {
            // Only the newest row stays, so later undo steps can no longer go back past the saved
            // row.
            db.insert("userdatas", null, cv);
            // Оставляем только последнюю строку
            while (dataHistory.size() > 1)
                dataHistory.remove(0);
        }
        db.close();
    }

    public String getLastDataNote() {
        return dataHistory.get(dataHistory.size() - 1)[11];
    }

    /**
     * Same three-way insert, update or insert-and-trim scheme as saveDataRow, driven by
     * isFirstMoodRow. The row also stores the data-row link [12] and the color [13].
     */
    public void saveMoodRow(Context context) {
        SQLiteDatabase db = context instanceof MainActivity ? ((MainActivity) context).getDbHelper().openDatabase() : ((MainActivityUserChose) context).getDbHelper().openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("localid", moodHistory.get(moodHistory.size() - 1)[0]);
        cv.put("m0", moodHistory.get(moodHistory.size() - 1)[1]);
        cv.put("m1", moodHistory.get(moodHistory.size() - 1)[2]);
        cv.put("m2", moodHistory.get(moodHistory.size() - 1)[3]);
        cv.put("m3", moodHistory.get(moodHistory.size() - 1)[4]);
        cv.put("m4", moodHistory.get(moodHistory.size() - 1)[5]);
        cv.put("m5", moodHistory.get(moodHistory.size() - 1)[6]);
        cv.put("m6", moodHistory.get(moodHistory.size() - 1)[7]);
        cv.put("m7", moodHistory.get(moodHistory.size() - 1)[8]);
        cv.put("date", String.valueOf(parseDate(moodHistory.get(moodHistory.size() - 1)[9]).getTime()));
        cv.put("userid", moodHistory.get(moodHistory.size() - 1)[10]);
        cv.put("note", moodHistory.get(moodHistory.size() - 1)[11] == null ? "" : moodHistory.get(moodHistory.size() - 1)[11]);
        // Ties the mood to a data row; every mood query here filters on this column.
        cv.put("localuserdatasid", moodHistory.get(moodHistory.size() - 1)[12]);
        cv.put("color", moodHistory.get(moodHistory.size() - 1)[13]);

        if (moodHistory.size() == 1 && isFirstMoodRow) {
            db.insert("usermood", null, cv);
            isFirstMoodRow = false;
        } else if (moodHistory.size() == 1 && !isFirstMoodRow) {
            db.update("usermood", cv, "userid = ? AND localid = ?",
                    new String[]{moodHistory.get(moodHistory.size() - 1)[10], moodHistory.get(moodHistory.size() - 1)[0]});
        } else if (moodHistory.size() > 1 && !isFirstMoodRow) {
            db.insert("usermood", null, cv);
            // Оставляем только последнюю строку
            while (moodHistory.size() > 1)
                moodHistory.remove(0);
        }
        db.close();
    }

    public String getLastMoodNote() {
        return moodHistory.get(moodHistory.size() - 1)[11];
    }

    /**
     * The caller's array is left untouched: the method edits a clone, so the new _id never reaches
     * the caller. A new user is refused, returning false, when any stored user has the same name
     * or phone. An edited user is refused when another user does. A new user also gets an
     * ownercloudlinks row with flag "0". Any other mix of id and isNew, such as a null id with
     * isNew false, returns false without writing.
     */
    public boolean saveUser(Context context, String[] user, boolean isNew) {
        String[] user_new = user.clone();
        SQLiteDatabase db = context instanceof MainActivity ? ((MainActivity) context).getDbHelper().openDatabase() : ((MainActivityUserChose) context).getDbHelper().openDatabase();
        if (user_new[0] == null && isNew) {
            Cursor cursorUser = db.query("users", new String[]{"_id"},
                    "name = ? OR phone = ?", new String[]{user_new[1], user_new[2]}, null, null,
                    null);
            try {
                // Finding any user with the same name or phone ends the call before anything is
                // written.
                if (cursorUser != null && cursorUser.moveToFirst()) {
                    cursorUser.close();
                    db.close();
                    return false;
                }
                if (cursorUser != null && !cursorUser.isClosed()) {
                    cursorUser.close();
                }
                ContentValues cv = new ContentValues();
                cv.put("name", user_new[1]);
                cv.put("phone", user_new[2]);
                cv.put("isadult", user_new[3]);
                cv.put("isowner", user_new[4]);
                // A null cloud link is stored as empty text, and reloadUsers maps empty text back
                // to null.
                user_new[5] = user_new[5] == null ? "" : user_new[5];
                cv.put("firebaselink", user_new[5]);
                cv.put("iscloudon", user_new[6]);
                // insert returns the new row id, or -1 on failure, and that number becomes the
                // user's id text.
                user_new[0] = String.valueOf(db.insert("users", null, cv));
                // Every new user gets a link row starting with flag "0", so the update in
                // updateOwnerFlags always has a row to change for users created here.
                cv = new ContentValues();
                cv.put("iduser", user_new[0]);
                cv.put("flagcloud", "0");
                db.insert("ownercloudlinks", null, cv);
                db.close();
                reloadUsers(context);
                return true;
            } finally {
                if (cursorUser != null && !cursorUser.isClosed()) {
                    cursorUser.close();
                }
                if (db.isOpen()) {
                    db.close();
                }
            }
        } else if (user_new[0] != null && !isNew) {
            // The check leaves out the user's own row, so keeping an unchanged name or phone is
            // allowed.
            Cursor cursorUser = db.query("users", new String[]{"_id"},
                    "_id != ? AND( name = ? OR phone = ?) ",
                    new String[]{user_new[0], user_new[1], user_new[2]},
                    null, null, null);
            try {
                if (cursorUser != null && cursorUser.moveToFirst()) {
                    cursorUser.close();
                    db.close();
                    return false;
                }
                // A second query confirms that the id still exists. A missing id falls through to
                // the final false.
                cursorUser = db.query("users", new String[]{"_id"},
                        "_id = ?", new String[]{user_new[0]}, null, null, null);
                if (cursorUser.moveToFirst()) {
                    cursorUser.close();
                    ContentValues cv = new ContentValues();
                    cv.put("name", user_new[1]);
                    cv.put("phone", user_new[2]);
                    cv.put("isadult", user_new[3]);
                    cv.put("isowner", user_new[4]);
                    user_new[5] = user_new[5] == null ? "" : user_new[5];
                    cv.put("firebaselink", user_new[5]);
                    cv.put("iscloudon", user_new[6]);
                    db.update("users", cv, "_id = ? ", new String[]{user_new[0]});
                    db.close();
                    // Replaces the cached row in place with a clone. The loop breaks at the match
                    // only on the chooser screen, and the adapter is notified only in list mode 1.
                    for (int i = 0; i < users.size(); i++)
                        if (users.get(i)[0].equals(user_new[0])) {
                            users.set(i, user_new.clone());
                            if (context instanceof MainActivityUserChose) {
                                if (screenMode == 1) ((MainActivityUserChose) context).userListAdapter.notifyItemChanged(i);
                                break;
                            }
                        }
                    return true;
                } else {
                    cursorUser.close();
                    db.close();
                }
            } finally {
                if (cursorUser != null && !cursorUser.isClosed()) {
                    cursorUser.close();
                }
                if (db.isOpen()) {
                    db.close();
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds both link maps from the users table. Each key is the first owner row's link
     * followed by a linked user's link. For example, owner link "A" and user link "B" give the key
     * "AB". Cloud-on users get an empty list to receive rows, and the others go to
     * cloudOffUserLinks. If no owner row exists, both maps stay empty.
     */
    public void loadFirebaseLinks(Context context) {
        String ownerLink;
        SQLiteDatabase database = context instanceof MainActivity ? ((MainActivity) context).getDbHelper().openDatabase() : ((MainActivityUserChose) context).getDbHelper().openDatabase();
        // Either branch leaves the map empty: a map with entries is cleared and an empty one is
        // replaced.
        if (cloudUserLinks.size() > 0) cloudUserLinks.clear();
        else cloudUserLinks = new HashMap();
        if (cloudOffUserLinks.size() > 0) cloudOffUserLinks.clear();
        else cloudOffUserLinks = new HashMap();
        Cursor cursorOwner = database.query("users", new String[]{"firebaselink"}, "isowner = ? ", new String[]{"1"}, null, null, null);
        if (cursorOwner != null && cursorOwner.getCount() > 0) {
            try {
                ownerLink = (cursorOwner.moveToFirst()) ? cursorOwner.getString(0) : null;
            } finally {
                cursorOwner.close();
            }
            // Linked users are the non-owners with a non-empty link.
            Cursor cursorLinkedUsers = database.query("users", new String[]{"firebaselink", "iscloudon"}, "isowner = ? AND firebaselink != ? ", new String[]{"0", ""}, null, null, null);
            if (cursorLinkedUsers != null && cursorLinkedUsers.getCount() > 0) {
                try {
                    while (cursorLinkedUsers.moveToNext()) {
                        // Only an iscloudon value of exactly "1" counts as on.
                        if (cursorLinkedUsers.getString(1).equals("1")) {
                            cloudUserLinks.put(ownerLink + cursorLinkedUsers.getString(0), new ArrayList());
                        } else {
                            cloudOffUserLinks.put(ownerLink + cursorLinkedUsers.getString(0), null);
                        }
                    }
                } finally {
                    cursorLinkedUsers.close();
                }
            }
        }
        database.close();
    }

    /**
     * Builds cloudPayloads from the owner's latest data row and latest mood row, one payload per
     * linked user whose link flag is "1" or "2". It returns false only when the data-row check
     * below fails. In every other case, including when nothing was built, it returns true.
     */
    public boolean buildCloudPayloads(Context context) {
        String owner_id;
        String owner_link;
        Map flagByUserId = new HashMap();
        if (cloudPayloads.size() > 0) cloudPayloads.clear();
        else cloudPayloads = new HashMap();
        StringBuilder dataPart = new StringBuilder();
        StringBuilder dataAsMoodPart = new StringBuilder();
        StringBuilder moodPart = new StringBuilder();
        StringBuilder flag1Payload = new StringBuilder();
        StringBuilder flag2Payload = new StringBuilder();
        SQLiteDatabase db = context instanceof MainActivity ? ((MainActivity) context).getDbHelper().openDatabase() : ((MainActivityUserChose) context).getDbHelper().openDatabase();
        // Only users with a nonzero flag are collected, keyed by user id as text.
        Cursor cursorOwnerLinks = db.query("ownercloudlinks", new String[]{"iduser", "flagcloud"}, "flagcloud != ? ", new String[]{"0"}, null, null, null);
        if (cursorOwnerLinks != null && cursorOwnerLinks.getCount() > 0) {
            try {
                while (cursorOwnerLinks.moveToNext()) {
                    flagByUserId.put(cursorOwnerLinks.getString(0), cursorOwnerLinks.getString(1));
                }
            } finally {
                cursorOwnerLinks.close();
            }
            // The first owner row supplies the id used to select the owner's rows and the link
            // appended to every payload key.
            Cursor cursorOwner = db.query("users", new String[]{"_id", "firebaselink"}, "isowner = ? ", new String[]{"1"}, null, null, null);
            if (cursorOwner != null && cursorOwner.getCount() > 0) {
                try {
                    if (cursorOwner.moveToFirst()) {
                        owner_id = String.valueOf(cursorOwner.getLong(0));
                        owner_link = cursorOwner.getString(1);
                    } else {
                        owner_link = null;
                        owner_id = null;
                    }
                } finally {
                    cursorOwner.close();
                }
                // With SQLite's bare-column rule, the d0..d7 values come from the row that has the
                // latest date.
                Cursor cursorLastData = db.query("userdatas", new String[]{"d0", "d1", "d2", "d3", "d4", "d5", "d6", "d7", " MAX( date ) "}, "userid = ? ", new String[]{owner_id}, null, null, null);
                if (cursorLastData != null && cursorLastData.getCount() > 0) {
                    try {
                        if (cursorLastData.moveToFirst()) {
                            // This builds two strings. dataPart is "d0WH...d7WH" followed by the
                            // date. dataAsMoodPart copies the eight values before the date is added,
                            // then appends "20WH" and the date. For values 5,5,5,5,5,5,5,5 and
                            // date 1000, dataAsMoodPart is "5WH5WH5WH5WH5WH5WH5WH5WH20WH1000".
                            for (int i = 0; i < 9; i++) {
                                if (i != 8) {
                                    // The d1 column must parse as an integer. If it does not, the
                                    // method closes the database and returns false with
                                    // cloudPayloads already cleared.
                                    try {
                                        Integer.parseInt(cursorLastData.getString(1));
                                    } catch (Exception e) {
                                        db.close();
                                        return false;
                                    }
                                    dataPart.append(cursorLastData.getString(i)).append("WH");
                                } else {
                                    dataAsMoodPart.append(dataPart);
                                    dataPart.append(String.valueOf(cursorLastData.getLong(i)));
                                    dataAsMoodPart.append("20").append("WH").append(String.valueOf(cursorLastData.getLong(i)));
                                }
                            }
                        }
                    } finally {
                        cursorLastData.close();
                    }
                    // The columns are the eight mood values, the color and the latest date, so
                    // moodPart reads like "m0WH…m7WHcolorWHdate".
                    Cursor cursorLastMood = db.query("usermood", new String[]{"m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "color", " MAX( date ) "}, "userid = ?", new String[]{owner_id}, null, null, null);
                    if (cursorLastMood != null && cursorLastMood.getCount() > 0) {
                        try {
                            if (cursorLastMood.moveToFirst()) {
                                for (int i = 0; i < 10; i++) {
                                    if (i != 9) {
                                        moodPart.append(cursorLastMood.getString(i)).append("WH");
                                    } else {
                                        moodPart.append(String.valueOf(cursorLastMood.getLong(i)));
                                    }
                                }
                            }
                        } finally {
                            cursorLastMood.close();
                        }
                        // Both payloads have 19 fields, which is the field count syncCloud
                        // accepts: data values 0..7, data date 8, mood values 9..16, color 17,
                        // mood date 18. Example: data 5×8 at date 1000 and mood 3×8 with color 7
                        // at date 2000 give a flag-2 payload of "5WH…5WH1000WH3WH…3WH7WH2000".
                        // Flag 1 sends the data values again as the mood, with color 20 and the
                        // data date.
                        flag1Payload.append(dataPart).append("WH");
                        flag1Payload.append(dataAsMoodPart);
                        flag2Payload.append(dataPart).append("WH");
                        flag2Payload.append(moodPart);
                        // The key is the user's link followed by the owner's link, the reverse of
                        // the order loadFirebaseLinks uses.
                        Cursor cursorLinkedUsers = db.query("users", new String[]{"_id", "firebaselink"}, "isowner = ? AND firebaselink != ? ", new String[]{"0", ""}, null, null, null);
                        if (cursorLinkedUsers != null && cursorLinkedUsers.getCount() > 0) {
                            try {
                                while (cursorLinkedUsers.moveToNext()) {
                                    // Matches the cursor's user id against the flag map. A user
                                    // without a nonzero flag gets no payload, and a flag other
                                    // than "1" or "2" sends nothing.
                                    for (Object userId : flagByUserId.keySet()) {
                                        if (userId.equals(String.valueOf(cursorLinkedUsers.getLong(0)))) {
                                            if (flagByUserId.get(userId).equals("1")) {
                                                cloudPayloads.put(cursorLinkedUsers.getString(1) + owner_link, flag1Payload.toString());
                                            } else if (flagByUserId.get(userId).equals("2")) {
                                                cloudPayloads.put(cursorLinkedUsers.getString(1) + owner_link, flag2Payload.toString());
                                            }
                                            break;
                                        }
                                    }
                                }
                            } finally {
                                cursorLinkedUsers.close();
                            }
                        }
                    }
                }
            }
        }
        db.close();
        return true;
    }

    /**
     * Picks the largest unit that fits and returns the number, a line break and the unit text from
     * resources. Examples: 5400 gives 1.5 hours, 90 gives 1.5 minutes and 45 gives 45 seconds.
     * Numbers are formatted with the system locale, so the decimal sign may be a comma. From the
     * chooser screen the result is always "no".
     */
    public String formatDuration(Context context, int delta_seconds) {
        Context mainActivity;
        if (context instanceof MainActivity) {
            mainActivity = context;
        } else {
            MainActivityUserChose userChose = (MainActivityUserChose) context;
            mainActivity = null;
        }
        String timeText;
        // Integer division selects the unit, while the shown value uses float division, so 7200 to
        // 10799 seconds all pick hours.
        if (delta_seconds / 3600 >= 1) {
            if (mainActivity == null) return "no";
            timeText = String.format(Resources.getSystem().getConfiguration().locale, "%.1f", (float) delta_seconds / 3600) + "\n" + mainActivity.getString(R.string.hower);
        } else if (delta_seconds / 60 >= 1) {
            if (mainActivity == null) return "no";
            timeText = String.format(Resources.getSystem().getConfiguration().locale, "%.1f", (float) delta_seconds / 60) + "\n" + mainActivity.getString(R.string.minutes);
        } else {
            if (mainActivity == null) return "no";
            timeText = String.format(Resources.getSystem().getConfiguration().locale, "%d", delta_seconds) + "\n" + mainActivity.getString(R.string.seconds);
        }
        return timeText;
    }

    /**
     * Uses the default locale's date-time format. parseDate and getLaterDate parse with the same
     * default formatter, which is what lets them read these strings back.
     */
    public String formatDate(Date date) {
        return DateFormat.getDateTimeInstance().format(date);
    }

    /**
     * Mode 0 asks about data rows and mode 2 about mood rows; any other mode gives false. The
     * answer is true when the shown row has an id and a higher stored id exists. Example: shown id
     * 3 with a highest id of 5 gives true, while shown id 5 gives false.
     */
    public boolean canIncreaseData(int mode) {
        switch (mode) {
            case 0:
                if (dataHistory.get(dataHistory.size() - 1)[0] != null &&
                        getLastDataLocalId(appContext) != -1 &&
                        Integer.parseInt(dataHistory.get(dataHistory.size() - 1)[0]) < getLastDataLocalId(appContext))
                    return true;
                else return false;
            case 2:
                if (moodHistory.get(moodHistory.size() - 1)[0] != null &&
                        getLastMoodLocalId(appContext) != -1 &&
                        Integer.parseInt(moodHistory.get(moodHistory.size() - 1)[0]) < getLastMoodLocalId(appContext))
                    return true;
                else return false;
            default:
                return false;
        }
    }

    /**
     * For data rows the lower bound is 0, the id addDataRow gives the first row. For moods the
     * bound is the lowest stored id within the current data row. A row without an id cannot step
     * back.
     */
    public boolean canDecreaseData(int mode) {
        switch (mode) {
            case 0:
                if (dataHistory.get(dataHistory.size() - 1)[0] != null) {
                    Log.d("TESTUSER: ", "s:?????????? " + dataHistory.get(dataHistory.size() - 1)[0]);
                    // Example: shown id 1 gives true (row 0 is before it), and id 0 gives false.
                    if (Integer.parseInt(dataHistory.get(dataHistory.size() - 1)[0]) > 0)
                        return true;
                    else return false;
                } else return false;
            case 2:
                if (moodHistory.get(moodHistory.size() - 1)[0] != null &&
                        getFirstMoodLocalId(appContext) != -1 &&
                        Integer.parseInt(moodHistory.get(moodHistory.size() - 1)[0]) >
                                getFirstMoodLocalId(appContext))
                    return true;
                else return false;
            default:
                return false;
        }
    }

    /**
     * True when the deltas are not bound to any data row ([8] is null).
     */
    public boolean isScoreCellEmpty() {
        return getDataScores()[getDataScores().length - 1] == null;
    }

    /**
     * Adds absolute values so that opposite deltas do not cancel. For example, "2" and "-2" sum to
     * 4, not 0. Positions 0..7 must parse as integers.
     */
    public boolean areScoresZero() {
        int deltaSum = 0;
        for (int i = 0; i < getDataScores().length - 1; i++) {
            deltaSum = deltaSum + Math.abs(Integer.parseInt(getDataScores()[i]));
        }
        return deltaSum == 0;
    }

    /**
     * Returns the localids of the current user's earliest and latest data rows, then moves the
     * shown data row according to time. A time of -1 only reports those ids. The context must be
     * MainActivity, which is marked as changing data for the whole call.
     */
    public int[] syncDataByTime(Context context, long time) {
        MainActivity c = (MainActivity) context;
        c.setDataChanging(true);
        SQLiteDatabase db = c.getDbHelper().openDatabase();
        int[] result = new int[2];
        long min_time = -1;
        // With SQLite's bare-column rule, the localid comes from the row that holds the minimum
        // date.
        Cursor cursorMin = db.query("userdatas", new String[]{"MIN(date)", "localid"}, "userid = ? ", new String[]{currentUserId}, null, null, null);
        if (cursorMin.moveToFirst()) {
            min_time = cursorMin.getLong(0);
            result[0] = cursorMin.getInt(1);
        }
        cursorMin.close();
        long max_time = -1;
        Cursor cursorMax = db.query("userdatas", new String[]{"MAX(date)", "localid"}, "userid = ? ", new String[]{currentUserId}, null, null, null);
        if (cursorMax.moveToFirst()) {
            max_time = cursorMax.getLong(0);
            result[1] = cursorMax.getInt(1);
        }
        cursorMax.close();

        // The history flag is set when a newer row than the loaded one exists, that is, when the
        // view shows the past.
        if (time != -1) {
            // A time at or before the earliest row loads that earliest row.
            if(time <= min_time) {
                loadData(c, c.getShownUserId(), -11, false, 0);
                if (!canIncreaseData(0)) c.setHistoryFlag(false);
                else c.setHistoryFlag(true);
            }
            else if(time > min_time && time < max_time) {
                // Loads the latest row dated at or before time and reports its id as the lower
                // value. Example: rows dated 100 and 300 with time 250 load the row dated 100.
                loadData(c, c.getShownUserId(), -111, false, time);
                result[0] = Integer.parseInt(dataHistory.get(dataHistory.size() - 1)[0]);
                if (!canIncreaseData(0)) c.setHistoryFlag(false);
                else c.setHistoryFlag(true);
            }
            else if(time >= max_time) {
                // At or after the latest date, the newest row is loaded and both results become
                // its id; this is not a history view.
                loadData(c, c.getShownUserId(), -1, false, 0);
                result[0] = Integer.parseInt(dataHistory.get(dataHistory.size() - 1)[0]);
                result[1] = Integer.parseInt(dataHistory.get(dataHistory.size() - 1)[0]);
                c.setHistoryFlag(false);
            }
        }

        db.close();
        c.setDataChanging(false);
        return result;
    }

    /**
     * Runs the same time rules as syncDataByTime only to learn row ids. Afterwards it puts back
     * the shown data row, mood row, task list and scores. The put-back collapses each history to
     * that single row, so earlier undo steps are gone after the call.
     */
    public int[] syncMoodAndDataByTime(Context context, long time) {
        MainActivity c = (MainActivity) context;
        c.setDataChanging(true);
        SQLiteDatabase db = c.getDbHelper().openDatabase();
        int[] result = new int[2];

        // Текущее состояние восстанавливается после загрузки
        String[] tempDataRow = getCurrentDataRow();
        String[] tempMoodRow = getCurrentMoodRow();
        List tempTask = getTasks();
        List tempScores = getScores();

        long min_time = -1;
        Cursor cursorMin = db.query("userdatas", new String[]{"MIN(date)", "localid"}, "userid = ? ", new String[]{currentUserId}, null, null, null);
        if (cursorMin.moveToFirst()) {
            min_time = cursorMin.getLong(0);
            result[0] = cursorMin.getInt(1);
        }
        cursorMin.close();
        long max_time = -1;
        Cursor cursorMax = db.query("userdatas", new String[]{"MAX(date)", "localid"}, "userid = ? ", new String[]{currentUserId}, null, null, null);
        if (cursorMax.moveToFirst()) {
            max_time = cursorMax.getLong(0);
            result[1] = cursorMax.getInt(1);
        }
        cursorMax.close();

        if (time != -1) {
            if (time <= min_time) {
                loadData(c, c.getShownUserId(), -11, false, 0);
                if (canIncreaseData(0)) c.setHistoryFlag(true);
                else c.setHistoryFlag(false);
            } else if (time > min_time && time < max_time) {
                loadData(c, c.getShownUserId(), -111, false, time);
                result[0] = Integer.parseInt(dataHistory.get(dataHistory.size() - 1)[0]);
                if (canIncreaseData(0)) c.setHistoryFlag(true);
                else c.setHistoryFlag(false);
            } else if (time >= max_time) {
                loadData(c, c.getShownUserId(), -1, false, 0);
                result[0] = Integer.parseInt(dataHistory.get(dataHistory.size() - 1)[0]);
                result[1] = Integer.parseInt(dataHistory.get(dataHistory.size() - 1)[0]);
                c.setHistoryFlag(false);
            }
        }

        // These restores run after every branch, so the loads above change only the returned ids,
        // not the visible state.
        replaceDataRows(tempDataRow);
        replaceMoodRows(tempMoodRow);
        setTasks(tempTask);
        setScores(tempScores);

        db.close();
        c.setDataChanging(false);
        return result;
    }

    /**
     * Returns the localids of the earliest and latest moods by date within the current data row,
     * then shows the mood with the lowest localid (loadData mode -22). The context must be
     * MainActivity.
     */
    public int[] loadMoodRange(Context context) {
        MainActivity c = (MainActivity) context;
        c.setDataChanging(true);
        SQLiteDatabase db = c.getDbHelper().openDatabase();
        int[] result = new int[2];
        String local_data_id = dataHistory.get(dataHistory.size() - 1)[0];
        Cursor cursorMin = db.query("usermood", new String[]{"MIN(date)", "localid"},
                "userid = ? AND localuserdatasid = ? ",
                new String[]{currentUserId, local_data_id}, null, null, null);
        if (cursorMin.moveToFirst()) {
            result[0] = cursorMin.getInt(1);
        }
        cursorMin.close();
        Cursor cursorMax = db.query("usermood", new String[]{"MAX(date)", "localid"},
                "userid = ? AND localuserdatasid = ? ",
                new String[]{currentUserId, local_data_id}, null, null, null);
        if (cursorMax.moveToFirst()) {
            result[1] = cursorMax.getInt(1);
        }
        cursorMax.close();
        // Mode -22 picks by lowest localid, not by earliest date, so the shown row and result[0]
        // match only when ids follow date order.
        loadData(c, c.getShownUserId(), -22, false, 0);

        db.close();
        c.setDataChanging(false);
        return result;
    }

    /**
     * Same time rules as syncDataByTime, for moods of the current data row. The shown mood row is
     * restored afterwards; the earliest branch sets the history flag as the data rule does.
     */
    public int[] syncMoodByTime(Context context, long time) {
        MainActivity c = (MainActivity) context;
        c.setDataChanging(true);
        SQLiteDatabase db = c.getDbHelper().openDatabase();
        int[] result = new int[2];

        // Saved so the loads below change only the returned ids, not the shown mood.
        String[] tempMoodRow = getCurrentMoodRow();

        // Границы времени настроения для текущей записи данных
        String local_data_id = dataHistory.get(dataHistory.size() - 1)[0];
        long min_time = -1;
        Cursor cursorMin = db.query("usermood", new String[]{"MIN(date)", "localid"},
                "userid = ? AND localuserdatasid = ? ",
                new String[]{currentUserId, local_data_id}, null, null, null);
        if (cursorMin.moveToFirst()) {
            min_time = cursorMin.getLong(0);
            result[0] = cursorMin.getInt(1);
        }
        cursorMin.close();
        long max_time = -1;
        Cursor cursorMax = db.query("usermood", new String[]{"MAX(date)", "localid"},
                "userid = ? AND localuserdatasid = ? ",
                new String[]{currentUserId, local_data_id}, null, null, null);
        if (cursorMax.moveToFirst()) {
            max_time = cursorMax.getLong(0);
            result[1] = cursorMax.getInt(1);
        }
        cursorMax.close();

        // Only the earliest branch touches the history flag. A time of -1 reports just the bounds.
        if (time != -1) {
            if (time <= min_time) {
                loadData(c, c.getShownUserId(), -22, false, 0);
                c.setHistoryFlag(canIncreaseData(0));
            } else if (time > min_time && time < max_time) {
                loadData(c, c.getShownUserId(), -222, false, time);
                result[0] = Integer.parseInt(moodHistory.get(moodHistory.size() - 1)[0]);
            } else if (time >= max_time) {
                loadData(c, c.getShownUserId(), -2, false, 0);
                result[0] = Integer.parseInt(moodHistory.get(moodHistory.size() - 1)[0]);
                result[1] = Integer.parseInt(moodHistory.get(moodHistory.size() - 1)[0]);
            }
        }

        replaceMoodRows(tempMoodRow);

        db.close();
        c.setDataChanging(false);
        return result;
    }

    /**
     * Pops the shown data row. With one row left, it is replaced by a copy of the default
     * template, which drops its id, values and note. After a pop in the owner's live view, bound
     * scores are rebound to the now-shown row.
     */
    public void undoDataStep() {
        if (screenMode == 0) ((MainActivity) appContext).setDataChanging(true);
        // The last row is never removed, because every reader expects at least one.
        if (dataHistory.size() == 1) dataHistory.set(0, defaultRow.clone());
        else {
            dataHistory.remove(dataHistory.size() - 1);
            if (screenMode == 0 && ((MainActivity) appContext).getShownUserId().equals(((MainActivity) appContext).getOwnerId()))
                updateScoreCell();
        }
        if (screenMode == 0) ((MainActivity) appContext).setDataChanging(false);
    }

    /**
     * Pops the shown mood row. With one row left, the row is replaced by a clone of itself, so its
     * content stays as it was.
     */
    public void undoMoodStep() {
        if (moodHistory.size() == 1) moodHistory.set(0, moodHistory.get(moodHistory.size() - 1).clone());
        else moodHistory.remove(moodHistory.size() - 1);
    }

    /**
     * Needs a prior copyScores with at least as many entries as scoreValues; otherwise get throws.
     * The snapshot is cleared so the next copyScores adds afresh.
     */
    public void restoreScores() {
        ((MainActivity) appContext).setDataChanging(true);
        for (int i = 0; i < scoreValues.size(); i++) {
            scoreValues.set(i, savedScores.get(i));
        }
        savedScores.clear();
        ((MainActivity) appContext).setDataChanging(false);
    }

    /**
     * Rebuilds users from the users table, sorted by name, then builds ownerLinks at the same
     * indexes from ownercloudlinks. Both caches are replaced by fresh content on every call, so
     * positions held from an earlier call may no longer match.
     */
    public void reloadUsers(Context context) {
        SQLiteDatabase db = context instanceof MainActivity ? ((MainActivity) context).getDbHelper().openDatabase() : ((MainActivityUserChose) context).getDbHelper().openDatabase();
        // A new list replaces a non-empty one instead of clearing it, so a caller holding the old
        // list keeps the old rows.
        if (users.size() > 0) users = new ArrayList<>();
        Cursor cursorUsers = db.query("users", null, null, null, null, null, "name ASC");
        while (cursorUsers.moveToNext()) {
            String[] user = new String[7];
            user[0] = String.valueOf(cursorUsers.getLong(0));
            for (int i = 1; i < 7; i++) {
                user[i] = cursorUsers.getString(i);
            }
            // Text columns 1..6 are read by position, so the users table's column order must match
            // the user-row layout.
            if (user[5].equals("")) user[5] = null;
            users.add(user.clone());
        }
        cursorUsers.close();
        // Entries start as null pairs, one per user, so a user without a link row still has a
        // slot.
        if (ownerLinks.size() > 0) ownerLinks.clear();
        String[] link = new String[2];
        for (int i = 0; i < users.size(); i++) {
            ownerLinks.add(new String[2]);
        }
        Cursor cursorLinks = db.query("ownercloudlinks", null, null, null, null, null, null);
        while (cursorLinks.moveToNext()) {
            for (int i = 0; i < users.size(); i++) {
                // ownercloudlinks column 1 is iduser and column 2 is flagcloud. The shared link
                // array is cloned on each set, so entries do not share storage.
                if (users.get(i)[0].equals(cursorLinks.getString(1))) {
                    link[0] = cursorLinks.getString(1);
                    link[1] = !cursorLinks.getString(2).equals("") ? cursorLinks.getString(2) : null;
                    ownerLinks.set(i, link.clone());
                    break;
                }
            }
        }
        cursorLinks.close();
        db.close();
    }

    /**
     * Pushes a copy of the shown data row with the next id, for example "4" to "5", keeping values
     * and date and clearing the note. If the shown row has no id yet, it becomes id "0" in place
     * and isFirstDataRow tells saveDataRow to insert. In the owner's live view, bound scores
     * follow the new row.
     */
    public void addDataRow() {
        if (screenMode == 0) ((MainActivity) appContext).setDataChanging(true);
        String[] newRow = dataHistory.get(dataHistory.size() - 1).clone();
        // A null id means the row was never stored, so saving it later must insert rather than
        // update.
        isFirstDataRow = (newRow[0] == null);
        if (isFirstDataRow) {
            newRow[0] = "0";
        } else {
            newRow[0] = String.valueOf(Integer.parseInt(newRow[0]) + 1);
        }
        // length - 3 is 9 for a 12-field row, so positions 1..8 (the segment values) are copied.
        for (int i = 1; i < dataHistory.get(dataHistory.size() - 1).length - 3; i++) {
            newRow[i] = String.valueOf(dataHistory.get(dataHistory.size() - 1)[i]);
        }
        newRow[9] = dataHistory.get(dataHistory.size() - 1)[9];
        // Because newRow is a clone, this keeps the previous row's user id and falls back to
        // currentUserId only when that id is null.
        newRow[10] = newRow[10] == null ?
                currentUserId : dataHistory.get(dataHistory.size() - 1)[10];
        newRow[11] = null;
        // The first row replaces the placeholder instead of stacking on it, which leaves history
        // size 1, the case saveDataRow inserts.
        if (isFirstDataRow) {
            dataHistory.set(0, newRow.clone());
        } else {
            dataHistory.add(newRow.clone());
        }
        if (screenMode == 0 && ((MainActivity) appContext).getShownUserId().equals(((MainActivity) appContext).getOwnerId()))
            updateScoreCell();
        if (screenMode == 0) ((MainActivity) appContext).setDataChanging(false);
    }

    /**
     * Pushes a mood row whose eight values come from the shown data row, with the next mood id, no
     * note, color "20" and a link to the shown data row's id. A mood row without an id becomes id
     * "0" in place, and isFirstMoodRow makes saveMoodRow insert it.
     */
    public void addMoodRowFromData() {
        String[] dataRow = dataHistory.get(dataHistory.size() - 1).clone();
        String[] newRow = moodHistory.get(moodHistory.size() - 1).clone();

        isFirstMoodRow = (newRow[0] == null);
        if (isFirstMoodRow) {
            newRow[0] = "0";
        } else {
            newRow[0] = String.valueOf(Integer.parseInt(newRow[0]) + 1);
        }
        // length - 5 is 9 for a 14-field row, so positions 1..8 are taken from the data row.
        for (int i = 1; i < moodHistory.get(moodHistory.size() - 1).length - 5; i++) {
            newRow[i] = dataRow[i];
        }
        newRow[9] = moodHistory.get(moodHistory.size() - 1)[9];
        newRow[10] = newRow[10] == null ?
                currentUserId : moodHistory.get(moodHistory.size() - 1)[10];
        newRow[11] = null;
        // String.valueOf turns a null data id into the text "null", so a later save stores that
        // text as the link.
        newRow[12] = String.valueOf(dataHistory.get(dataHistory.size() - 1)[0]);
        newRow[13] = "20";
        if (isFirstMoodRow) {
            moodHistory.set(0, newRow.clone());
        } else {
            moodHistory.add(newRow.clone());
        }
    }

    /**
     * Deletes only a stored non-owner user ([0] set and [4] "0"), together with the user's rows in
     * userdatas, usermood, ownercloudlinks and group membership. Returns true when a row was
     * deleted and false otherwise. Every path that opened the database, and also the refused case,
     * reloads the user caches.
     */
    public boolean deleteUser(Context context, String[] user) {
        SQLiteDatabase db = context instanceof MainActivity ? ((MainActivity) context).getDbHelper().openDatabase() : ((MainActivityUserChose) context).getDbHelper().openDatabase();
        if (user[0] != null && user[4].equals("0")) {
            Cursor cursorUser = db.query("users", new String[]{"_id"}, "_id = ? ", new String[]{user[0]}, null, null, null);
            if (cursorUser != null && cursorUser.getCount() > 0) {
                try {
                    if (cursorUser.moveToFirst()) {
                        cursorUser.close();
                        // The user row and every table keyed by the user go together, so no data
                        // or mood rows are left without an owner.
                        db.delete("users", "_id = ? ", new String[]{user[0]});
                        db.delete("userdatas", "userid = ? ", new String[]{user[0]});
                        db.delete("usermood", "userid = ? ", new String[]{user[0]});
                        db.delete("ownercloudlinks", "iduser = ? ", new String[]{user[0]});
                        db.delete("usersorgroupstogroup", "iduserorgroupin = ? AND flaguserorgroup = ? ",
                                new String[]{user[0], "1"});
                    }
                } finally {
                    cursorUser.close();
                }
                // The owner is taken from the cached users list, and the row is edited in place
                // before reloadUsers replaces the cache.
                String[] owner = null;
                for (String[] item : users) {
                    if (item[4].equals("1")) {
                        owner = item;
                        break;
                    }
                }
                // When the owner's cloud is on and no other user keeps a nonzero link flag (the
                // deleted user's link is already gone), the owner's cloud is switched off in the
                // table.
                if (owner != null && owner[6].equals("1")) {
                    Cursor cursorLinks = db.query("ownercloudlinks", new String[]{"iduser"},
                            "iduser != ? AND flagcloud != ?", new String[]{owner[0], "0"}, null, null, null);
                    if (cursorLinks == null || cursorLinks.getCount() <= 0) {
                        if (cursorLinks != null && !cursorLinks.isClosed()) {
                            cursorLinks.close();
                        }
                        // Других облачных связей нет: облако владельца выключается
                        owner[6] = "0";
                        ContentValues cv = new ContentValues();
                        cv.put("_id", owner[0]);
                        cv.put("name", owner[1]);
                        cv.put("phone", owner[2]);
                        cv.put("isadult", owner[3]);
                        cv.put("isowner", owner[4]);
                        if (owner[5] == null) {
                            owner[5] = "";
                        }
                        cv.put("firebaselink", owner[5]);
                        cv.put("iscloudon", owner[6]);
                        db.update("users", cv, "_id = ? ", new String[]{owner[0]});
                    }
                    if (cursorLinks != null && !cursorLinks.isClosed()) {
                        cursorLinks.close();
                    }
                }
                db.close();
                reloadUsers(context);
                return true;
            }
            db.close();
            reloadUsers(context);
            return false;
        }
        reloadUsers(context);
        return false;
    }

    /**
     * Must run before methods that use appContext. mode becomes screenMode: 0 for the main wheel
     * screen and 1 for the chooser list.
     */
    public void setContext(Context context, int mode) {
        appContext = context;
        screenMode = mode;
    }

    /**
     * Keeps the caller's list itself, so later history edits change that list. It must hold at
     * least one row.
     */
    public void setDataHistory(List rows) {
        dataHistory = rows;
    }

    /**
     * Keeps the caller's list itself. It needs at least nine entries, because getDataScores copies
     * into a 9-element array and the score-cell methods write the last entry.
     */
    public void setScores(List scores) {
        scoreValues = scores;
    }

    /**
     * Replaces the shown data row with a copy stamped with the current time as display text,
     * keeping id, values, user and note. In the owner's live view, bound scores are rebound to the
     * row.
     */
    public void updateDataTime() {
        if (screenMode == 0) ((MainActivity) appContext).setDataChanging(true);
        String[] newRow = new String[12];
        // A row without an id keeps null in [0].
        for (int i = 0; i < dataHistory.get(dataHistory.size() - 1).length - 3; i++) {
            newRow[i] = dataHistory.get(dataHistory.size() - 1)[i];
        }
        newRow[9] = formatDate(Calendar.getInstance().getTime());
        newRow[10] = dataHistory.get(dataHistory.size() - 1)[10];
        newRow[11] = dataHistory.get(dataHistory.size() - 1)[11];
        dataHistory.set(dataHistory.size() - 1, newRow.clone());
        if (screenMode == 0 && ((MainActivity) appContext).getShownUserId().equals(((MainActivity) appContext).getOwnerId()))
            updateScoreCell();
        if (screenMode == 0) ((MainActivity) appContext).setDataChanging(false);
    }

    // Отбор задач по дню и статусу; ключ — индекс задачи в списке.
    public Map filterTasks(int filterVal_day, int stateFilter) {
        Map result = new HashMap();
        if (taskList.size() > 0)
            for (int i = 0; i < taskList.size(); i++) {
                // State filters 0 and 1 select the same tasks: open ones (state 0 or 1), either
                // for one segment or for all when the day is 100. Example: tasks [segment 3 state
                // 0, segment 3 state 2, segment 5 state 1] with filterTasks(3, 0) give {0: copy of
                // the first}.
                switch (stateFilter) {
                    case 0:
                        if (filterVal_day == 100) {
                            if (taskList.get(i).getState() == 0 || taskList.get(i).getState() == 1) {
                                result.put(i, taskList.get(i).copy());
                            }
                        } else if (taskList.get(i).getTitle() == filterVal_day && (taskList.get(i).getState() == 0 || taskList.get(i).getState() == 1)) {
                            result.put(i, taskList.get(i).copy());
                        }
                        break;
                    case 1:
                        if (filterVal_day == 100) {
                            if (taskList.get(i).getState() == 0 || taskList.get(i).getState() == 1) {
                                result.put(i, taskList.get(i).copy());
                            }
                        } else if (taskList.get(i).getTitle() == filterVal_day && (taskList.get(i).getState() == 0 || taskList.get(i).getState() == 1)) {
                            result.put(i, taskList.get(i).copy());
                        }
                        break;
                    // Filter 2 also takes state 2, and uses 200 rather than 100 to mean every
                    // segment. filterTasks(200, 2) on the example above returns all three tasks.
                    case 2:
                        if (filterVal_day != 200) {
                            if (taskList.get(i).getTitle() == filterVal_day && (taskList.get(i).getState() == 0 || taskList.get(i).getState() == 1 || taskList.get(i).getState() == 2)) {
                                result.put(i, taskList.get(i).copy());
                            }
                        } else {
                            if (taskList.get(i).getState() == 0 || taskList.get(i).getState() == 1 || taskList.get(i).getState() == 2) {
                                result.put(i, taskList.get(i).copy());
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        return result;
    }

    /**
     * Same time stamp as updateDataTime for the shown mood row. Positions 0..8 are copied, then
     * date, user, note, link and color are set.
     */
    public void updateMoodTime() {
        String[] newRow = new String[14];
        for (int i = 0; i < moodHistory.get(moodHistory.size() - 1).length - 5; i++) {
            newRow[i] = moodHistory.get(moodHistory.size() - 1)[i];
        }
        newRow[9] = formatDate(Calendar.getInstance().getTime());
        newRow[10] = moodHistory.get(moodHistory.size() - 1)[10];
        newRow[11] = moodHistory.get(moodHistory.size() - 1)[11];
        newRow[12] = moodHistory.get(moodHistory.size() - 1)[12];
        newRow[13] = moodHistory.get(moodHistory.size() - 1)[13];
        moodHistory.set(moodHistory.size() - 1, newRow.clone());
    }


    /**
     * Replaces the shown data row with a copy whose date is null, which makes isScoreMissing true
     * until updateDataTime stamps it again. Note, user and values are kept.
     */
    public void clearDataRow() {
        if (screenMode == 0) ((MainActivity) appContext).setDataChanging(true);
        String[] newRow = new String[12];
        for (int i = 0; i < dataHistory.get(dataHistory.size() - 1).length - 3; i++) {
            newRow[i] = String.valueOf(dataHistory.get(dataHistory.size() - 1)[i]);
        }
        newRow[9] = null;
        newRow[10] = dataHistory.get(dataHistory.size() - 1)[10];
        newRow[11] = dataHistory.get(dataHistory.size() - 1)[11];
        dataHistory.set(dataHistory.size() - 1, newRow.clone());
        if (screenMode == 0) ((MainActivity) appContext).setDataChanging(false);
    }

    public void clearMoodRow() {
        String[] newRow = new String[14];
        for (int i = 0; i < moodHistory.get(moodHistory.size() - 1).length - 5; i++) {
            newRow[i] = String.valueOf(moodHistory.get(moodHistory.size() - 1)[i]);
        }
        newRow[9] = null;
        newRow[10] = moodHistory.get(moodHistory.size() - 1)[10];
        newRow[11] = moodHistory.get(moodHistory.size() - 1)[11];
        newRow[12] = moodHistory.get(moodHistory.size() - 1)[12];
        newRow[13] = moodHistory.get(moodHistory.size() - 1)[13];
        moodHistory.set(moodHistory.size() - 1, newRow.clone());
    }

    /**
     * Returns a clone, so callers cannot change the history through it. Methods here that call it
     * once per loop pass rebuild the clone each time.
     */
    public String[] getCurrentDataRow() {
        return dataHistory.get(dataHistory.size() - 1).clone();
    }

    public String[] getCurrentMoodRow() {
        return moodHistory.get(moodHistory.size() - 1).clone();
    }

    /**
     * Replaces the note. Entries 0..10 are copied as they are, a null one included.
     */
    public void setDataNote(String note) {
        if (screenMode == 0) ((MainActivity) appContext).setDataChanging(true);
        String[] newRow = new String[12];
        for (int i = 0; i < dataHistory.get(dataHistory.size() - 1).length - 1; i++) {
            newRow[i] = dataHistory.get(dataHistory.size() - 1)[i];
        }
        newRow[11] = note;
        dataHistory.set(dataHistory.size() - 1, newRow.clone());
        if (screenMode == 0) ((MainActivity) appContext).setDataChanging(false);
    }

    /**
     * The loop copies positions 0..12; note, link and color are then set explicitly.
     */
    public void setMoodNote(String note) {
        String[] newRow = new String[14];
        for (int i = 0; i < moodHistory.get(moodHistory.size() - 1).length - 1; i++) {
            newRow[i] = moodHistory.get(moodHistory.size() - 1)[i];
        }
        newRow[11] = note;
        newRow[12] = moodHistory.get(moodHistory.size() - 1)[12];
        newRow[13] = moodHistory.get(moodHistory.size() - 1)[13];
        moodHistory.set(moodHistory.size() - 1, newRow.clone());
    }

    /**
     * Expects an array like getWheelInts gives, with eight segment values and one trailing entry.
     * It uses newData.length - 1 values, starting at position 1. The date is cleared, so
     * isScoreMissing is true until updateDataTime runs. Bound scores follow in the owner's live
     * view.
     */
    public void updateDataFromScores(int[] newData) {
        if (screenMode == 0) ((MainActivity) appContext).setDataChanging(true);
        String[] newRow = new String[12];
        newRow[0] = dataHistory.get(dataHistory.size() - 1)[0];
        // Example: a 9-element array fills positions 1..8, and its last element, the 0
        // placeholder, is ignored.
        for (int i = 0; i < newData.length - 1; i++) {
            newRow[i + 1] = String.valueOf(newData[i]);
        }
        newRow[9] = null;
        newRow[10] = dataHistory.get(dataHistory.size() - 1)[10];
        newRow[11] = dataHistory.get(dataHistory.size() - 1)[11];

        dataHistory.set(dataHistory.size() - 1, newRow.clone());
        if (screenMode == 0 && ((MainActivity) appContext).getShownUserId().equals(((MainActivity) appContext).getOwnerId()))
            updateScoreCell();

        if (screenMode == 0) ((MainActivity) appContext).setDataChanging(false);
    }

    /**
     * Keeps the caller's list itself, which must hold at least one 14-field row.
     */
    public void setMoodHistory(List rows) {
        moodHistory = rows;
    }

    /**
     * Expects the 10-element layout of getMoodIntsWithColor: positions 0..7 are values, 8 is a
     * placeholder and 9 the color.
     */
    public void updateMoodFromScores(int[] newData) {
        String[] newRow = new String[14];
        newRow[0] = moodHistory.get(moodHistory.size() - 1)[0];
        // length - 2 is 8 iterations, for values 0..7.
        for (int i = 0; i < newData.length - 2; i++) {
            newRow[i + 1] = String.valueOf(newData[i]);
        }
        newRow[9] = null;
        newRow[10] = moodHistory.get(moodHistory.size() - 1)[10];
        newRow[11] = moodHistory.get(moodHistory.size() - 1)[11];
        newRow[12] = moodHistory.get(moodHistory.size() - 1)[12];
        // The color comes from position 9, and an array shorter than 10 throws here.
        newRow[13] = String.valueOf(newData[9]);
        moodHistory.set(moodHistory.size() - 1, newRow.clone());
    }

    /**
     * Rebinds the scores to the shown data row only when they are already bound. Unbound scores
     * ([8] null) stay unbound.
     */
    public void updateScoreCell() {
        ((MainActivity) appContext).setDataChanging(true);
        if (scoreValues.get(scoreValues.size() - 1) != null)
            scoreValues.set(scoreValues.size() - 1, dataHistory.get(dataHistory.size() - 1)[0]);
        ((MainActivity) appContext).setDataChanging(false);
    }

    /**
     * Unlike updateScoreCell, binds the scores to the shown row even when they were unbound.
     */
    public void syncScoreCell() {
        ((MainActivity) appContext).setDataChanging(true);
        scoreValues.set(scoreValues.size() - 1, dataHistory.get(dataHistory.size() - 1)[0]);
        ((MainActivity) appContext).setDataChanging(false);
    }

    /**
     * Unbinds the scores, so isScoreCellEmpty becomes true.
     */
    public void clearScoreCell() {
        ((MainActivity) appContext).setDataChanging(true);
        scoreValues.set(scoreValues.size() - 1, null);
        ((MainActivity) appContext).setDataChanging(false);
    }

    /**
     * Keeps the caller's list itself. filterTasks keys and the positions passed to saveTask index
     * into it.
     */
    public void setTasks(List tasks) {
        taskList = tasks;
    }

    /**
     * Checks the date field [9]. It is true for the default row and after clearDataRow or
     * updateDataFromScores, until updateDataTime sets a date.
     */
    public boolean isScoreMissing() {
        return getCurrentDataRow()[getCurrentDataRow().length - 3] == null;
    }

    /**
     * Checks the mood date [9]; it is true after clearMoodRow or updateMoodFromScores, until
     * updateMoodTime sets it.
     */
    public boolean isMoodMissing() {
        return getCurrentMoodRow()[getCurrentMoodRow().length - 5] == null;
    }

    /**
     * mode selects what is loaded. -3: open tasks (3 loads nothing). -1: the user and their latest
     * data row. 1: the previous row when filter is true, the next when false. -11: the earliest
     * row. -111: the latest row not after maxTime. -2, -22, -222 and 2 do the same for mood rows
     * within the current data row.
     */
    public boolean loadData(Context context, String user_id, int mode, boolean filter, long maxTime) {
        MainActivity c = (MainActivity) context;
        c.setDataChanging(true);
        hasLoadedData = false;
        hasLoadedTasks = false;
        hasLoadedMood = false;
        // Only mode -1 reads userId; the other modes use currentUserId from an earlier mode -1
        // load.
        String userId = user_id.equals("-1") ? fallbackUserId : user_id;
        Cursor cursorLoad = null;
        SQLiteDatabase db = c.getDbHelper().openDatabase();
        // Mode 3 and mode -3 away from the owner's main screen load nothing, but still count as a
        // task load.
        if (mode == -3 || mode == 3) {
            if (screenMode == 0 && currentUserId.equals(c.getOwnerId()) && !MainActivity.isDestroyedFlag() && mode == -3) {
                // In history view, tasks are those whose data-row range includes the shown row and
                // whose state is not -1. In live view, they are the open tasks, state 0 or 1.
                String dataLocalId = dataHistory.get(dataHistory.size() - 1)[0];
                if (c.isHistory())
                    // Задачи, диапазон которых включает текущую запись данных
                    cursorLoad = db.query("tasks", null,
                            "iduser = ? AND startlocaluserdatasid <= ? AND endlocaluserdatasid >= ? AND stateready != ?",
                            new String[]{currentUserId, dataLocalId, dataLocalId, "-1"}, null, null, null);
                else if (!c.isHistory())
                    // Только незавершённые задачи
                    cursorLoad = db.query("tasks", null, "iduser = ? AND ( stateready = ? OR stateready = ? )"
                            , new String[]{currentUserId, "0", "1"}, null, null, null);
                else cursorLoad = null;
                // Значения [ scoreValues ] пересчитываются по загруженным задачам
                scoreValues = Arrays.asList("0", "0", "0", "0", "0", "0", "0", "0", null);
                // scoreValues has just been replaced by nine fresh strings, so every delta is
                // rebuilt from the tasks below.
                if (taskList.size() > 0) taskList = new ArrayList<>();
                while (cursorLoad != null && cursorLoad.moveToNext()) {
                    TaskItem item = new TaskItem();
                    // Columns are read by position: 1 iduser through 11 isstatusbytimedown, in the
                    // order saveTask writes them. The table's column order must match.
                    item.userId = cursorLoad.getString(1);
                    item.title = Integer.parseInt(cursorLoad.getString(2));
                    item.startValue = cursorLoad.getInt(3);
                    item.endValue = cursorLoad.getInt(4);
                    item.startDate = cursorLoad.getLong(5) == -1 ? null : new Date(cursorLoad.getLong(5));
                    item.endDate = cursorLoad.getLong(6) == -1 ? null : new Date(cursorLoad.getLong(6));
                    item.state = Integer.parseInt(cursorLoad.getString(7));
                    item.taskText = cursorLoad.getString(8).equals("") ? null : cursorLoad.getString(8);
                    item.startLocalId = String.valueOf(cursorLoad.getInt(9));
                    item.endLocalId = String.valueOf(cursorLoad.getInt(10));
                    item.statusByTimeDown = cursorLoad.getString(11).equals("1");
                    taskList.add(item);
                }
                if (cursorLoad != null && !cursorLoad.isClosed()) {
                    cursorLoad.close();
                }
                // For each segment, a task that ended on the shown row contributes end minus
                // start. Any other task contributes end minus the shown value. Example: segment 2
                // with start 4 and end 7, ending on row 5 and viewed at row 5, gives "3". Viewed
                // at row 6 with value 6 it gives "1". A later task on the same segment overwrites
                // an earlier one.
                for (int i = 0; i < 8; i++) {
                    // Формируем row показателей данных со стартовыми итоговыми значениями
                    for (TaskItem task : taskList) {
                        if (task.title == i) {
                            scoreValues.set(i, dataHistory.get(dataHistory.size() - 1)[0].equals(task.endLocalId) ?
                                    String.valueOf(task.endValue - task.startValue) :
                                    String.valueOf(task.endValue - Integer.parseInt(dataHistory.get(dataHistory.size() - 1)[i + 1])));
                        }
                    }
                }
                // All-zero deltas stay unbound; otherwise they are bound to the shown row's id.
                scoreValues.set(8, (areScoresZero() ? null : dataHistory.get(dataHistory.size() - 1)[0]));
            } else cursorLoad = null;
            hasLoadedTasks = true;
        } else if (mode == -1 || mode == 1 || mode == -11 || mode == -111
                || mode == -2 || mode == 2 || mode == -22 || mode == -222) {
            if (mode == -1 || mode == 1 || mode == -11 || mode == -111) {
                if (mode == -1) {
                    cursorLoad = db.query("users", null, "_id = ? ",
                            new String[]{userId}, null, null, null);
                    // Loading a user makes it current, resets the activity's page stack to this
                    // user row and shows or hides the adult text from isadult.
                    if (cursorLoad.moveToFirst()) {
                        String[] newRow = new String[7];
                        newRow[0] = String.valueOf(cursorLoad.getLong(0));
                        currentUserId = newRow[0];
                        for (int i = 1; i < newRow.length; i++) {
                            newRow[i] = cursorLoad.getString(i);
                        }
                        newRow[5] = newRow[5].equals("") ? null : newRow[5];

                        if (c.pageStack.size() > 0)
                            c.pageStack.clear();
                        c.pageStack.add(newRow.clone());

                        // isadult must be numeric text, or parseInt throws.
                        MainActivity.ownerAdultFlag = Integer.parseInt(newRow[3]);
                        if (MainActivity.ownerAdultFlag == 1) {
                            WheelYourHappy.showAdultText();
                        } else {
                            WheelYourHappy.hideAdultText();
                        }
                        cursorLoad.close();
                    } else {
                        c.showMessage(R.string.mistakereaduser,
                                8, false);
                        cursorLoad.close();
                        db.close();
                        // Пользователь не найден: строки не загружаются
                        mode = 100;
                    }
                }
                if (mode == -1) {
                    // Checks that any row exists, finds the highest localid and then reads that
                    // full row. The aggregate is only run on a user who has rows.
                    cursorLoad = db.query("userdatas", new String[]{"localid"}, "userid = ? ", new String[]{currentUserId}, null, null, null);
                    if (cursorLoad.moveToFirst()) {
                        cursorLoad.close();
                        cursorLoad = db.query("userdatas", new String[]{"MAX(localid)", "userid"}, "userid = ? ", new String[]{currentUserId}, null, null, null);
                        if (cursorLoad.moveToFirst()) {
                            String local_id = String.valueOf(cursorLoad.getInt(0));
                            cursorLoad.close();
                            cursorLoad = db.query("userdatas", null, "userid = ? AND localid = ? ", new String[]{currentUserId, local_id}, null, null, null);
                        } else cursorLoad.close();
                    } else cursorLoad.close();
                } else if (mode == 1 && filter) {
                    // Filter true steps to the previous id and false to the next. A missing
                    // neighbour leaves the shown row unchanged.
                    cursorLoad = db.query("userdatas", null, "userid = ? AND localid = ? ", new String[]{currentUserId, String.valueOf(Integer.parseInt(dataHistory.get(dataHistory.size() - 1)[0]) - 1)}, null, null, null);
                } else if (mode == 1 && !filter) {
                    cursorLoad = db.query("userdatas", null, "userid = ? AND localid = ? ", new String[]{currentUserId, String.valueOf(Integer.parseInt(dataHistory.get(dataHistory.size() - 1)[0]) + 1)}, null, null, null);
                } else if (mode == -11) {
                    cursorLoad = db.query("userdatas", new String[]{"localid"}, "userid = ? ", new String[]{currentUserId}, null, null, null);
                    if (cursorLoad.moveToFirst()) {
                        cursorLoad.close();
                        cursorLoad = db.query("userdatas", new String[]{"MIN(localid)", "userid"}, "userid = ? ", new String[]{currentUserId}, null, null, null);
                        if (cursorLoad.moveToFirst()) {
                            String local_id = String.valueOf(cursorLoad.getInt(0));
                            cursorLoad.close();
                            cursorLoad = db.query("userdatas", null, "userid = ? AND localid = ? ", new String[]{currentUserId, local_id}, null, null, null);
                        } else cursorLoad.close();
                    } else cursorLoad.close();
                } else if (mode == -111) {
                    cursorLoad = db.query("userdatas", new String[]{"localid"}, "userid = ? ", new String[]{currentUserId}, null, null, null);
                    if (cursorLoad.moveToFirst()) {
                        cursorLoad.close();
                        // The bare localid comes from the row with the latest date at or before
                        // maxTime.
                        cursorLoad = db.query("userdatas", new String[]{"MAX(date)", "userid", "localid"}, "userid = ? AND date <= ?", new String[]{currentUserId, String.valueOf(maxTime)}, null, null, null);
                        if (cursorLoad.moveToFirst()) {
                            String local_id = String.valueOf(cursorLoad.getInt(2));
                            cursorLoad.close();
                            cursorLoad = db.query("userdatas", null, "userid = ? AND localid = ? ", new String[]{currentUserId, local_id}, null, null, null);
                        } else cursorLoad.close();
                    } else cursorLoad.close();
                }
                // Replaces only the last history row, so earlier undo rows remain below the loaded
                // one.
                if (cursorLoad.moveToFirst()) {
                    // Viewing a user other than the owner resets the deltas to zero, since tasks
                    // and their deltas are loaded only for the owner.
                    if (!currentUserId.equals(c.getOwnerId()) && scoreValues.size() > 0)
                        scoreValues = Arrays.asList("0", "0", "0", "0", "0", "0", "0", "0", null);
                    String[] newRow = new String[12];

                    // userdatas columns by position: 1 localid, 2..9 d0..d7, 10 date in
                    // milliseconds (turned into display text), 11 userid, 12 note.
                    newRow[0] = String.valueOf(cursorLoad.getInt(1));
                    for (int i = 1; i < 9; i++) {
                        newRow[i] = String.valueOf(cursorLoad.getString(i + 1));
                    }
                    newRow[9] = formatDate(new Date(cursorLoad.getLong(10)));
                    for (int i = 10; i < 12; i++) {
                        // An empty stored note becomes null, matching what saveDataRow turns into
                        // empty text.
                        if (i == 11 && cursorLoad.getString(i + 1).equals("")) {
                            newRow[i] = null;
                        } else {
                            newRow[i] = String.valueOf(cursorLoad.getString(i + 1));
                        }
                    }
                    if (dataHistory.size() > 0) dataHistory.set(dataHistory.size() - 1, newRow);
                    else dataHistory.add(newRow);
                    cursorLoad.close();
                } else if (mode == -1) {
                    Log.d("TESTUSER: ", "movetofirst NO загрузка шаблона userDatas");
                    cursorLoad.close();
                    c.setDataChanging(true);
                    if (dataHistory.size() > 0)
                        dataHistory.set(dataHistory.size() - 1, defaultRow.clone());
                    else dataHistory.add(defaultRow.clone());
                }
                // No data found for previous date or next date
                else if (mode == 1 && filter) {
                    cursorLoad.close();
                    Log.d("TESTUSER: ", "movetofirst NO влево");
                } else if (mode == 1 && !filter) {
                    cursorLoad.close();
                }

                hasLoadedData = true;

                if (!cursorLoad.isClosed()) {
                    cursorLoad.close();
                }
            }
            // Mood loading also follows the data modes, so a moved data row always brings its own
            // mood. It runs only on the main screen.
            if (screenMode == 0 && !MainActivity.isDestroyedFlag()) {
                String local_data_id = dataHistory.get(dataHistory.size() - 1)[0];
                // Without a stored data row, there is no link to load moods for, so the default
                // mood row is shown.
                if (local_data_id == null) {
                    // Стандартная строка настроения, если записи данных ещё нет
                    String[] newMoodRow = new String[14];
                    newMoodRow[0] = null;
                    for (int i = 1; i < defaultRow.length; i++) {
                        newMoodRow[i] = defaultRow[i];
                    }
                    newMoodRow[12] = null;
                    newMoodRow[13] = "20";
                    if (moodHistory.size() > 0)
                        moodHistory.set(moodHistory.size() - 1, newMoodRow);
                    else moodHistory.add(newMoodRow);
                } else {
                    // Data moves and mode -2 show the mood with the highest localid in the current
                    // data row.
                    if (mode == -1 || mode == 1 || mode == -2 || mode == -11 || mode == -111) {
                        cursorLoad = db.query("usermood", new String[]{" MAX(localid) "},
                                "userid = ? AND localuserdatasid = ? ", new String[]{currentUserId, local_data_id}, null, null, null);
                        if (cursorLoad.moveToFirst()) {
                            String mood_local_id = String.valueOf(cursorLoad.getInt(0));
                            cursorLoad.close();
                            cursorLoad = db.query("usermood", null,
                                    "userid = ? AND localid = ? AND localuserdatasid = ? ",
                                    new String[]{currentUserId, mood_local_id, local_data_id},
                                    null, null, null);
                        } else cursorLoad.close();
                    } else if (mode == -22) {
                        cursorLoad = db.query("usermood", new String[]{" MIN(localid) "},
                                "userid = ? AND localuserdatasid = ? ",
                                new String[]{currentUserId, local_data_id}, null, null, null);
                        if (cursorLoad.moveToFirst()) {
                            String mood_local_id = String.valueOf(cursorLoad.getInt(0));
                            cursorLoad.close();
                            cursorLoad = db.query("usermood", null,
                                    "userid = ? AND localid = ? AND localuserdatasid = ? ",
                                    new String[]{currentUserId, mood_local_id, local_data_id},
                                    null, null, null);
                        } else cursorLoad.close();
                    } else if (mode == -222) {
                        // Загрузка последней записи не позже заданного времени
                        cursorLoad = db.query("usermood", new String[]{" MAX(date) ", "userid", "localid"},
                                "userid = ? AND localuserdatasid = ? AND date <= ?",
                                new String[]{currentUserId, local_data_id, String.valueOf(maxTime)}, null, null, null);

                        // With SQLite's bare-column rule, the localid comes from the mood with the
                        // latest date not after maxTime.
                        if (cursorLoad.moveToFirst()) {
                            String mood_local_id = String.valueOf(cursorLoad.getInt(2));
                            cursorLoad.close();
                            cursorLoad = db.query("usermood", null,
                                    "userid = ? AND localid = ? AND localuserdatasid = ? ",
                                    new String[]{currentUserId, mood_local_id, local_data_id},
                                    null, null, null);
                        } else cursorLoad.close();
                    } else if (mode == 2 && filter) {
                        // Steps to the previous or next mood id within the same data row. If none
                        // exists, the shown mood stays.
                        cursorLoad = db.query("usermood", null, "userid = ? AND localid = ? AND localuserdatasid = ? ",
                                new String[]{currentUserId, String.valueOf(Integer.parseInt(moodHistory.get(moodHistory.size() - 1)[0]) - 1), local_data_id}, null, null, null);
                    } else if (mode == 2 && !filter) {
                        cursorLoad = db.query("usermood", null, "userid = ? AND localid = ? AND localuserdatasid = ? ",
                                new String[]{currentUserId, String.valueOf(Integer.parseInt(moodHistory.get(moodHistory.size() - 1)[0]) + 1), local_data_id}, null, null, null);
                    }

                    // A mode that selects no mood, or finds none, leaves the shown mood row as it
                    // was.
                    if (cursorLoad.moveToFirst()) {
                        String[] newRow = new String[14];
                        // usermood columns by position: 1 localid, 2..9 m0..m7, 10 date, 11
                        // userid, 12 note, 13 localuserdatasid, 14 color.
                        newRow[0] = String.valueOf(cursorLoad.getInt(1));
                        for (int i = 1; i < 9; i++) {
                            newRow[i] = String.valueOf(cursorLoad.getString(i + 1));
                        }
                        newRow[9] = formatDate(new Date(cursorLoad.getLong(10)));
                        for (int i = 10; i < 12; i++) {
                            if (i == 11 && cursorLoad.getString(i + 1).equals("")) {
                                newRow[i] = null;
                            } else newRow[i] = cursorLoad.getString(i + 1);
                        }
                        newRow[12] = String.valueOf(cursorLoad.getInt(13));
                        newRow[13] = cursorLoad.getString(14);
                        if (moodHistory.size() > 0)
                            moodHistory.set(moodHistory.size() - 1, newRow);
                        else moodHistory.add(newRow);
                    }
                    cursorLoad.close();
                }
            }
            hasLoadedMood = true;
        }

        if (cursorLoad != null && !cursorLoad.isClosed()) {
            cursorLoad.close();
        }
        if (db.isOpen()) {
            db.close();
        }
        c.setDataChanging(false);
        return true;
    }

    /**
     * Returns the average and the evenness of the eight segments after adding each score delta.
     * The average divides by 8 (12 fields minus 4). Evenness is 100 minus the rounded sum of each
     * segment's distance from the average times 1.25. Example: four segments at 8 and four at 4
     * with zero deltas give an average of 6.0 and an evenness of 100 − 8·2·1.25 = 80.
     */
    public String[] getDataStats() {
        String[] values = new String[2];
        float[] value = new float[2];
        float avg = 0;
        float range = 0;
        // Считаем среднее значение
        for (int i = 1; i < getCurrentDataRow().length - 3; i++) {
            // Each segment counts as its stored value plus its delta; both must parse as integers.
            avg = avg + (Integer.parseInt(getCurrentDataRow()[i]) + Integer.parseInt(getDataScores()[i - 1]));
        }
        value[0] = avg / (getCurrentDataRow().length - 4);
        // Считаем диапазон
        for (int i = 1; i < getCurrentDataRow().length - 3; i++) {
            range = (float) (range + Math.abs((value[0] - (Integer.parseInt(getCurrentDataRow()[i]) + Integer.parseInt(getDataScores()[i - 1]))) * 12.5 / 10));
        }
        // With eight segments spread from 0 to 10, the sum can exceed 100, and then the evenness
        // is negative.
        value[1] = 100 - Math.round(range);
        values[0] = String.format(Resources.getSystem().getConfiguration().locale, "%.1f", value[0]);
        values[1] = String.format(Resources.getSystem().getConfiguration().locale, "%d", (int) value[1]);
        return values;
    }

    /**
     * Same average and evenness as getDataStats over the eight mood values, without deltas. The
     * divisor is 14 − 6 = 8.
     */
    public String[] getMoodStats() {
        String[] values = new String[2];
        float[] value = new float[2];
        float avg = 0;
        float range = 0;
        // Считаем среднее значение
        for (int i = 1; i < getCurrentMoodRow().length - 5; i++) {
            avg = avg + Integer.parseInt(getCurrentMoodRow()[i]);
        }
        value[0] = avg / (getCurrentMoodRow().length - 6);
        // Считаем диапазон
        for (int i = 1; i < getCurrentMoodRow().length - 5; i++) {
            range = (float) (range + Math.abs((value[0] - Integer.parseInt(getCurrentMoodRow()[i])) * 12.5 / 10));
        }
        value[1] = 100 - Math.round(range);
        values[0] = String.format(Resources.getSystem().getConfiguration().locale, "%.1f", value[0]);
        values[1] = String.format(Resources.getSystem().getConfiguration().locale, "%d", (int) value[1]);
        return values;
    }

    /**
     * Same as getDataStats without the score deltas, for the stored values alone.
     */
    public String[] getDataStatsSimple() {
        String[] values = new String[2];
        float[] value = new float[2];
        float avg = 0;
        float range = 0;
        // Считаем среднее значение
        for (int i = 1; i < getCurrentDataRow().length - 3; i++) {
            avg = avg + Integer.parseInt(getCurrentDataRow()[i]);
        }
        value[0] = avg / (getCurrentDataRow().length - 4);
        // Считаем диапазон
        for (int i = 1; i < getCurrentDataRow().length - 3; i++) {
            range = (float) (range + Math.abs((value[0] - Integer.parseInt(getCurrentDataRow()[i])) * 12.5 / 10));
        }
        value[1] = 100 - Math.round(range);
        values[0] = String.format(Resources.getSystem().getConfiguration().locale, "%.1f", value[0]);
        values[1] = String.format(Resources.getSystem().getConfiguration().locale, "%d", (int) value[1]);
        return values;
    }

    /**
     * getDataInts returns nine entries whose last is a 0 placeholder, so only the eight real
     * segments are flagged.
     */
    public void updateSegmentFlags() {
        int[] scores = getDataInts();
        for (int i = 0; i < scores.length - 1; i++) {
            segmentFlags[i] = scores[i] != 0;
        }
    }

    public String getDataDate() {
        return dataHistory.get(dataHistory.size() - 1)[9];
    }

    /**
     * Sets positions 0..length−2 and leaves the binding entry [8] alone when a 9-element array is
     * passed.
     */
    public void setScoresFromInts(int[] values) {
        ((MainActivity) appContext).setDataChanging(true);
        for (int i = 0; i < values.length - 1; i++) {
            scoreValues.set(i, String.valueOf(values[i]));
        }
        ((MainActivity) appContext).setDataChanging(false);
    }

    public String getMoodDate() {
        return moodHistory.get(moodHistory.size() - 1)[9];
    }

    /**
     * Returns the later of two display dates, the other one when either is null, the first when
     * they are equal, and null when either fails to parse.
     */
    public String getLaterDate(String first, String second) {
        if (first == null) return second;
        if (second == null) return first;
        try {
            if (!DateFormat.getDateTimeInstance().parse(first).before(DateFormat.getDateTimeInstance().parse(second))) {
                return first;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return second;
    }

    /**
     * The first call fills the empty snapshot with add, and later calls overwrite it with set.
     * After restoreScores empties it, the next call adds again.
     */
    public void copyScores() {
        ((MainActivity) appContext).setDataChanging(true);
        if (savedScores.size() == 0)
            for (int i = 0; i < scoreValues.size(); i++) {
                savedScores.add(i, scoreValues.get(i));
            }
        else
            for (int i = 0; i < scoreValues.size(); i++) {
                savedScores.set(i, scoreValues.get(i));
            }
        ((MainActivity) appContext).setDataChanging(false);
    }

    /**
     * Same as getDataInts with float results. The trailing entry is 0, not the bound row id.
     */
    public float[] getDataFloats() {
        float[] res = new float[9];
        for (int i = 0; i < getDataScores().length - 1; i++) {
            res[i] = Integer.parseInt(getDataScores()[i]);
        }
        res[8] = 0;
        return res;
    }

    /**
     * Parses deltas 0..7 from getDataScores, so each must be integer text. Position 8 is set to 0.
     */
    public int[] getDataInts() {
        int[] res = new int[9];
        for (int i = 0; i < getDataScores().length - 1; i++) {
            res[i] = Integer.parseInt(getDataScores()[i]);
        }
        res[8] = 0;
        return res;
    }

    /**
     * Copies into a fresh 9-element array; if scoreValues is shorter, the rest stays null.
     */
    public String[] getDataScores() {
        String[] result = new String[9];
        for (int i = 0; i < scoreValues.size(); i++) {
            result[i] = scoreValues.get(i);
        }
        return result;
    }

    /**
     * Returns the internal array, so callers see later updateSegmentFlags results and can write
     * into it.
     */
    public boolean[] getSegmentFlags() {
        return segmentFlags;
    }

    /**
     * Replaces the whole data history with the given user's latest row, or the default row when
     * the user has none. It does not change currentUserId, the mood history or the scores.
     */
    public void loadDataForUser(Context context, String userId) {
        SQLiteDatabase db = context instanceof MainActivity ? ((MainActivity) context).getDbHelper().openDatabase() : ((MainActivityUserChose) context).getDbHelper().openDatabase();
        Cursor cursorDbMax = db.query("userdatas", new String[]{"localid"}, "userid = ? ", new String[]{userId}, null, null, null);
        Cursor cursorLoad;
        if (cursorDbMax.moveToFirst()) {
            cursorDbMax.close();
            cursorDbMax = db.query("userdatas", new String[]{"MAX(localid)", "userid"}, "userid = ? ", new String[]{userId}, null, null, null);
            if (cursorDbMax.moveToFirst()) {
                String local_id = String.valueOf(cursorDbMax.getInt(0));
                cursorDbMax.close();
                cursorLoad = db.query("userdatas", null, "userid = ? AND localid = ? ", new String[]{userId, local_id}, null, null, null);
            } else {
                cursorDbMax.close();
                cursorLoad = null;
            }
        } else {
            cursorDbMax.close();
            cursorLoad = null;
        }
        // The column layout matches the one in loadData: 1 localid, 2..9 values, 10 date, 11
        // userid, 12 note.
        if (cursorLoad != null && !cursorLoad.isClosed() && cursorLoad.moveToFirst()) {
            if (dataHistory.size() > 0) dataHistory.clear();
            String[] newRow = new String[12];
            newRow[0] = String.valueOf(cursorLoad.getInt(1));
            for (int i = 1; i < 9; i++) {
                newRow[i] = String.valueOf(cursorLoad.getString(i + 1));
            }
            newRow[9] = formatDate(new Date(cursorLoad.getLong(10)));
            for (int i = 10; i < 12; i++) {
                if (i == 11 && cursorLoad.getString(i + 1).equals("")) {
                    newRow[i] = null;
                } else {
                    newRow[i] = String.valueOf(cursorLoad.getString(i + 1));
                }
            }
            dataHistory.add(newRow);
            cursorLoad.close();
        } else {
            if (cursorLoad != null && !cursorLoad.isClosed()) cursorLoad.close();
            if (dataHistory.size() > 0) dataHistory.clear();
            // The template itself is stored, not a clone.
            dataHistory.add(defaultRow);
        }
        db.close();
    }

    /**
     * Reads values 1..8 of the shown data row into positions 0..7 and sets position 8 to 0. This
     * is the array layout updateDataFromScores accepts.
     */
    public int[] getWheelInts() {
        int[] res = new int[9];
        for (int i = 1; i < getCurrentDataRow().length - 3; i++) {
            res[i - 1] = Integer.parseInt(getCurrentDataRow()[i]);
        }
        res[8] = 0;
        return res;
    }

    public float[] getWheelFloats() {
        float[] res = new float[9];
        for (int i = 1; i < getCurrentDataRow().length - 3; i++) {
            res[i - 1] = Integer.parseInt(getCurrentDataRow()[i]);
        }
        res[8] = 0;
        return res;
    }

    /**
     * Values 1..8 of the shown mood row go into positions 0..7, with 0 at 8 and the color at 9:
     * the layout updateMoodFromScores reads back.
     */
    public int[] getMoodIntsWithColor() {
        int[] res = new int[10];
        for (int i = 1; i < getCurrentMoodRow().length - 5; i++) {
            res[i - 1] = Integer.parseInt(getCurrentMoodRow()[i]);
        }
        res[8] = 0;
        res[9] = Integer.parseInt(getCurrentMoodRow()[13]);
        return res;
    }

    public float[] getMoodFloatsWithColor() {
        float[] res = new float[10];
        for (int i = 1; i < getCurrentMoodRow().length - 5; i++) {
            res[i - 1] = Integer.parseInt(getCurrentMoodRow()[i]);
        }
        res[8] = 0;
        res[9] = Integer.parseInt(getCurrentMoodRow()[13]);
        return res;
    }

    /**
     * Turns score deltas into tasks and writes them through saveTask. Day 0..7 handles that one
     * segment, and any other day handles all eight. A nonzero delta updates one open task of the
     * segment, or creates one, with the shown value as start and value plus delta as end. A zero
     * delta closes every open task of the segment with state -1.
     */
    public void applyScores(Context context, int day) {
        // Only day 100 loads the open tasks of all segments. Any other day outside 0..7 matches no
        // task, so every nonzero segment then gets a new task.
        Map filterTasksMap = filterTasks(day, 0);
        int[] scores = getDataInts();
        int[] values = getWheelInts();
        int segmentIndex;
        // Nine entries minus the placeholder gives 8, so the all-segments pass visits segments
        // 0..7.
        int endSegment = scores.length - 1;
        // Один день или все дни
        if (day > -1 && day < 8) {
            endSegment = day + 1;
            segmentIndex = day;
        } else {
            segmentIndex = 0;
        }
        while (segmentIndex < endSegment) {
            // Example: segment 2 with value 6 and delta +3 and no open task gets a new task with
            // start 6, end 9 and both row ids set to the shown row.
            if (scores[segmentIndex] != 0) {
                TaskItem item = null;
                if (filterTasksMap.size() > 0) {
                    Iterator it = filterTasksMap.keySet().iterator();
                    int pos;
                    while (it.hasNext()) {
                        pos = (Integer) it.next();
                        // Only the first matching task in the map's iteration order is updated. It
                        // is written back to its taskList index before the save is posted.
                        if (((TaskItem) filterTasksMap.get(pos)).getTitle() == segmentIndex) {
                            item = (TaskItem) filterTasksMap.get(pos);
                            item.setStartValue(values[segmentIndex]);
                            item.setEndValue(values[segmentIndex] + scores[segmentIndex]);
                            item.setEndLocalId(Integer.parseInt(dataHistory.get(dataHistory.size() - 1)[0]));
                            taskList.set(pos, item);
                            saveTask(context, item, pos, false);
                            break;
                        }
                    }
                }
                // The new task is added to taskList before the posted save runs, so saveTask later
                // finds it by identity.
                if (item == null) {
                    TaskItem new_task = new TaskItem(segmentIndex, 0);
                    new_task.setTitle(segmentIndex);
                    new_task.setStartValue(values[segmentIndex]);
                    new_task.setEndValue(values[segmentIndex] + scores[segmentIndex]);
                    new_task.setUserId(currentUserId);
                    new_task.setStartLocalId(Integer.parseInt(dataHistory.get(dataHistory.size() - 1)[0]));
                    new_task.setEndLocalId(Integer.parseInt(dataHistory.get(dataHistory.size() - 1)[0]));
                    taskList.add(new_task);
                    saveTask(context, new_task, 100, true);
                    filterTasksMap.put(taskList.size() - 1, new_task);
                }
            } else {
                // Every open task of the segment is closed. Once the posted save runs, saveTask
                // removes each of them from taskList in the owner's live view.
                if (filterTasksMap.size() > 0) {
                    for (Object position : filterTasksMap.keySet()) {
                        if (((TaskItem) filterTasksMap.get(position)).getTitle() == segmentIndex) {
                            TaskItem task = (TaskItem) filterTasksMap.get(position);
                            task.setState(-1);
                            taskList.set((Integer) position, task);
                            saveTask(context, task, (Integer) position, false);
                        }
                    }
                }
            }
            segmentIndex++;
        }
    }

    /**
     * Collapses the data history to a clone of the given row, which ends any undo steps.
     */
    public void replaceDataRows(String[] tempDataRow) {
        if (dataHistory.size() > 0) dataHistory.clear();
        dataHistory.add(tempDataRow.clone());
    }

    /**
     * Collapses the mood history to the given array itself, not a clone.
     */
    public void replaceMoodRows(String[] tempMoodRow) {
        if (moodHistory.size() > 0) moodHistory.clear();
        moodHistory.add(tempMoodRow);
    }

    /**
     * Returns null when the text does not parse, including null input, because the catch takes
     * every exception. saveDataRow and saveMoodRow call getTime on the result.
     */
    public Date parseDate(String s) {
        Date date = null;
        try {
            date = DateFormat.getDateTimeInstance().parse(s);
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * Pushes a copy of the shown mood row with the next id, keeping values, date and color,
     * clearing the note and linking it to the shown data row. A row without an id becomes id "0"
     * in place, and isFirstMoodRow makes saveMoodRow insert it.
     */
    public void addMoodRow() {
        String[] newRow = moodHistory.get(moodHistory.size() - 1).clone();

        isFirstMoodRow = (newRow[0] == null);
        if (isFirstMoodRow) {
            newRow[0] = "0";
        } else {
            newRow[0] = String.valueOf(Integer.parseInt(newRow[0]) + 1);
        }
        newRow[9] = moodHistory.get(moodHistory.size() - 1)[9];
        newRow[10] = newRow[10] == null ?
                currentUserId : moodHistory.get(moodHistory.size() - 1)[10];
        newRow[11] = null;
        newRow[12] = String.valueOf(dataHistory.get(dataHistory.size() - 1)[0]);
        if (isFirstMoodRow) {
            moodHistory.set(0, newRow.clone());
        } else {
            moodHistory.add(newRow.clone());
        }
    }

    /**
     * Merges the incoming rows held in cloudUserLinks into userdatas and usermood for each matched
     * linked user, then refreshes the shown view if that user's rows changed. Both link maps are
     * cleared when anything was merged. loadFirebaseLinks must have filled cloudUserLinks first.
     */
    public void syncCloud(Context context) {
        // Recorded before the merge, so that afterwards only a newly appeared later mood triggers
        // a mood reload.
        boolean couldIncreaseMoodBefore = canIncreaseData(2);
        SQLiteDatabase database;
        if (context instanceof MainActivity)
            database = ((MainActivity) context).getDbHelper().openDatabase();
        else database = ((MainActivityUserChose) context).getDbHelper().openDatabase();
        Map<String, List<String[]>> newData = new HashMap<>();
        // Ключом новых данных служит второе совпадение "WH<цифры>" в ключе ссылки
        Pattern linkPartPattern = Pattern.compile("WH\\d+");
        // The second "WH" plus digits match in each link key becomes the key of the split rows. A
        // key with fewer than two matches contributes nothing.
        if (cloudUserLinks.size() > 0) {
            for (String link : (Set<String>) cloudUserLinks.keySet()) {
                Matcher matcher = linkPartPattern.matcher(link);
                // Example: in a key like "xWH12yWH34", the first match is "WH12" and the second,
                // "WH34", is kept.
                for (int i = 0; i < 2; i++) {
                    if (matcher.find()) {
                        if (i == 1) {
                            if (matcher.group() != null) {
                                // Формируем map новых данных
                                List splitRows = new ArrayList();
                                List rows = (List) cloudUserLinks.get(link);
                                for (String row : (List<String>) rows) {
                                    // Each row is split on "WH". A null or empty row is kept as a
                                    // null entry, which the checks below refuse.
                                    if (row != null && !row.equals("")) splitRows.add(row.split("WH"));
                                    else splitRows.add(null);
                                }
                                newData.put(matcher.group(), splitRows);
                            }
                        }
                    }
                }
            }
            // Keys are swapped for user ids when a cloud-on non-owner user's stored link equals
            // the key. A key with no such user keeps its text, and its rows are stored under that
            // text as userid.
            if (newData.size() > 0) {
                // Ключи ссылок заменяются на id пользователей из локальной базы
                Map<String, List<String[]>> newData_copy = new HashMap<>(newData);
                // The loop runs over a copy of the keys, so newData can be changed while it is
                // walked.
                Cursor cursorUser = database.query("users",
                        new String[]{"_id", "firebaselink"},
                        "isowner = ? AND firebaselink != ? AND iscloudon = ? ",
                        new String[]{"0", "", "1"}, null, null, null);
                if (cursorUser != null && cursorUser.getCount() > 0) {
                    try {
                        while (cursorUser.moveToNext()) {
                            for (String link : newData_copy.keySet()) {
                                if (link.equals(cursorUser.getString(1))) {
                                    newData.put(String.valueOf(cursorUser.getLong(0)), newData.get(link));
                                    newData.remove(link);
                                    break;
                                }
                            }
                        }
                    } finally {
                        cursorUser.close();
                    }
                    // Проверка строк: 19 полей, оценки 0..10, цвет 0..22, даты — числа
                    for (String link : new HashSet<>(newData.keySet())) {
                        // Walks a copy of each list, so rows can be removed from the real list
                        // during the walk. A key whose list becomes empty is dropped.
                        for (String[] row : new ArrayList<>(newData.get(link))) {
                            int index;
                            // Only 19-field rows pass, the layout buildCloudPayloads sends: values
                            // 0..7 and 9..16 must be integers 0..10, color 17 an integer 0..22,
                            // and dates 8 and 18 longs.
                            if (row != null && row.length == 19) {
                                for (int i = 0; i < row.length; i++) {
                                    // The first failing field removes the row and stops checking
                                    // it.
                                    if (i == 17) {
                                        try {
                                            index = Integer.parseInt(row[i]);
                                        } catch (Exception e) {
                                            newData.get(link).remove(row);
                                            if (newData.get(link).size() == 0) newData.remove(link);
                                            break;
                                        }
                                        if (!(index > -1 && index < 23)) {
                                            newData.get(link).remove(row);
                                            if (newData.get(link).size() == 0) newData.remove(link);
                                            break;
                                        }
                                    } else if (i == 8 || i == 18) {
                                        try {
                                            Long.parseLong(row[i]);
                                        } catch (Exception e) {
                                            newData.get(link).remove(row);
                                            if (newData.get(link).size() == 0) newData.remove(link);
                                            break;
                                        }
                                    } else {
                                        try {
                                            index = Integer.parseInt(row[i]);
                                        } catch (Exception e) {
                                            newData.get(link).remove(row);
                                            if (newData.get(link).size() == 0) newData.remove(link);
                                            break;
                                        }
                                        if (!(index > -1 && index < 11)) {
                                            newData.get(link).remove(row);
                                            if (newData.get(link).size() == 0) newData.remove(link);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                newData.get(link).remove(row);
                                if (newData.get(link).size() == 0) newData.remove(link);
                            }
                        }
                    }
                    // Сортировка
                    for (String link : newData.keySet()) {
                        // Rows are sorted by the mood date text. That text order matches time
                        // order only while all timestamps have the same number of digits.
                        List<String[]> list_to_sort = new ArrayList<>(newData.get(link));
                        Collections.sort(list_to_sort, new Comparator<String[]>() {
                            @Override
                            public int compare(String[] c1, String[] c2) {
                                return c1[18].compareTo(c2[18]);
                            }
                        });
                        newData.put(link, list_to_sort);
                    }
                    // Запись новых строк в локальную базу
                    if (newData.size() > 0) {
                        // local_id and new_data_local_id persist across a user's rows. Each row
                        // starts from the values the previous row left.
                        for (String user_id : newData.keySet()) {
                            String local_id = "0";
                            String new_data_local_id = "0";
                            for (String[] row : newData.get(user_id)) {
                                // Set when this row's data is found to be stored already.
                                boolean dataRowExists = false;
                                // Looks up the newest stored data row for the user to decide
                                // whether this incoming data row is new. A user without stored
                                // rows keeps id "0".
                                Cursor cursorDbMax = database.query("userdatas", new String[]{"localid"}, "userid = ? ", new String[]{user_id}, null, null, null);
                                if (cursorDbMax != null && cursorDbMax.getCount() > 0)
                                    try {
                                        if (cursorDbMax.moveToFirst()) {
                                            cursorDbMax.close();
                                            cursorDbMax = database.query("userdatas", new String[]{"localid", " MAX( date ) "}, "userid = ? ", new String[]{user_id}, null, null, null);
                                            if (cursorDbMax != null && cursorDbMax.getCount() > 0)
                                                try {
                                                    if (cursorDbMax.moveToFirst()) {
                                                        local_id = String.valueOf(cursorDbMax.getInt(0));
                                                        // A later incoming date gets the next id after the
                                                        // newest row's localid. Otherwise the row counts as
                                                        // stored already. Example: newest row id 7 at date
                                                        // 5000; an incoming date of 6000 is inserted as row
                                                        // 8, while 4000 is skipped and refers to row 7.
                                                        if (Long.parseLong(row[8]) > cursorDbMax.getLong(1)) {
                                                            //если дата новее на удалённой стороне, добавить запись
                                                            new_data_local_id = String.valueOf(cursorDbMax.getInt(0) + 1);
                                                        } else if (Long.parseLong(row[8]) <= cursorDbMax.getLong(1)) {
                                                            //иначе запись уже есть, не добавляем
                                                            new_data_local_id = String.valueOf(cursorDbMax.getInt(0));
                                                            dataRowExists = true;
                                                        }
                                                    }
                                                } finally {
                                                    cursorDbMax.close();
                                                }
                                        }
                                    } finally {
                                        if (cursorDbMax != null && !cursorDbMax.isClosed()) {
                                            cursorDbMax.close();
                                        }
                                    }
                                // Inserted rows have an empty note, which loadData shows as no
                                // note.
                                if (!dataRowExists) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("localid", new_data_local_id);
                                    cv.put("d0", row[0]);
                                    cv.put("d1", row[1]);
                                    cv.put("d2", row[2]);
                                    cv.put("d3", row[3]);
                                    cv.put("d4", row[4]);
                                    cv.put("d5", row[5]);
                                    cv.put("d6", row[6]);
                                    cv.put("d7", row[7]);
                                    cv.put("date", row[8]);
                                    cv.put("userid", user_id);
                                    cv.put("note", "");
                                    database.insert("userdatas", null, cv);
                                }
                                // The mood id starts at "0". It is raised from the latest mood of
                                // the data row found above, and from that of the row the mood will
                                // link to.
                                String mood_local_id = "0";
                                boolean moodRowExists = false;
                                Cursor cursorMood = database.query("usermood", new String[]{"localid"}, "userid = ? AND localuserdatasid = ? ", new String[]{user_id, local_id},
                                        null, null, null);
                                if (cursorMood != null && cursorMood.getCount() > 0)
                                    try {
                                        if (cursorMood.moveToFirst()) {
                                            cursorMood.close();
                                            Cursor cursorMoodMax = database.query("usermood", new String[]{"localid", " MAX( date ) "}, "userid = ? AND localuserdatasid = ? ", new String[]{user_id, local_id}, null, null, null);
                                            if (cursorMoodMax != null && cursorMoodMax.getCount() > 0)
                                                try {
                                                    if (cursorMoodMax.moveToFirst())
                                                        mood_local_id = String.valueOf(cursorMoodMax.getInt(0));
                                                } finally {
                                                    cursorMoodMax.close();
                                                }
                                            // When moods already exist under the target data row,
                                            // their latest date decides the mood: a later date
                                            // gets the next id, and an equal date is already
                                            // stored.
                                            cursorMood = database.query("usermood", new String[]{"localid"}, "userid = ? AND localuserdatasid = ? ", new String[]{user_id, new_data_local_id},
                                                    null, null, null);
                                            if (cursorMood != null && cursorMood.getCount() > 0 && cursorMood.moveToFirst()) {
                                                cursorMood.close();
                                                cursorMood = database.query("usermood", new String[]{"localid", " MAX( date ) "}, "userid = ? AND localuserdatasid = ? ", new String[]{user_id, new_data_local_id},
                                                        null, null, null);
                                                if (cursorMood != null && cursorMood.getCount() > 0) {
                                                    try {
                                                        if (cursorMood.moveToFirst()) {
                                                            // A later mood timestamp gets the next mood id. An
                                                            // equal timestamp means the mood row is already
                                                            // stored, so moodRowExists skips the insert.
                                                            if (Long.parseLong(row[18]) > cursorMood.getLong(1)) {
                                                                mood_local_id = String.valueOf(cursorMood.getInt(0) + 1);
                                                            } else if (Long.parseLong(row[18]) == cursorMood.getLong(1)) {
                                                                mood_local_id = String.valueOf(cursorMood.getInt(0));
                                                                moodRowExists = true;
                                                            }
                                                        }
                                                    } finally {
                                                        cursorMood.close();
                                                    }
                                                } else {
                                                    mood_local_id = String.valueOf(Integer.parseInt(mood_local_id) + 1);
                                                }
                                            }
                                        }
                                    } finally {
                                        if (cursorMood != null && !cursorMood.isClosed()) {
                                            cursorMood.close();
                                        }
                                    }
                                // The mood is linked to new_data_local_id, which is the data row
                                // just inserted or the stored row found above.
                                if (!moodRowExists) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("localid", mood_local_id);
                                    cv.put("m0", row[9]);
                                    cv.put("m1", row[10]);
                                    cv.put("m2", row[11]);
                                    cv.put("m3", row[12]);
                                    cv.put("m4", row[13]);
                                    cv.put("m5", row[14]);
                                    cv.put("m6", row[15]);
                                    cv.put("m7", row[16]);
                                    cv.put("date", row[18]);
                                    cv.put("userid", user_id);
                                    cv.put("note", "");
                                    cv.put("localuserdatasid", new_data_local_id);
                                    cv.put("color", row[17]);
                                    database.insert("usermood", null, cv);
                                }
                            }
                        }
                    }
                }
                if (cursorUser != null && !cursorUser.isClosed()) {
                    cursorUser.close();
                }
            }
        }
        database.close();
        // Only a merge that produced data leads to a view refresh and clears the link maps.
        if (newData.size() > 0) {
            if (context instanceof MainActivity) {
                for (String userId : newData.keySet()) {
                    if (((MainActivity) context).getShownUserId().equals(userId)) {
                        // On the wheel page in history view, or when no newer data row exists,
                        // only the mood of the current row is reloaded. Otherwise the latest data
                        // row is loaded and the title refreshed.
                        if (WheelPage.getMode() == 0) {
                            if (((MainActivity) context).isHistory() || !canIncreaseData(0))
                                loadData(context, userId, -2, false, 0);
                            else {
                                loadData(context, userId, -1, false, 0);
                                ((MainActivity) context).updateTitle(0);
                            }
                        } else if (WheelPage.getMode() == 2 && !((MainActivity) context).isHistory()) {
                            // On the mood page, mood is reloaded only when the merge created a
                            // newer mood than the one shown.
                            if (!couldIncreaseMoodBefore && canIncreaseData(2)) {
                                loadData(context, userId, -2, false, 0);
                                ((MainActivity) context).updateTitle(2);
                            }
                        }
                        break;
                    }
                }
            } else if (MainActivityUserChose.listMode == 1) ((MainActivityUserChose) context).refreshUserList();
            // Cleared only here, so when nothing was merged, the maps still hold the rows for a
            // later call.
            cloudUserLinks.clear();
            cloudOffUserLinks.clear();
        }
    }

    /**
     * Returns the latest end date among tasks that have both a start and an end date, formatted
     * with the default date-time format, or null when none qualifies. Example: end dates of March
     * 1 and March 5 give the March 5 text.
     */
    public String getLatestEndDate(Map filterTasksMap) {
        String res = null;
        Date latest = null;
        for (int i : (Set<Integer>) filterTasksMap.keySet()) {
            // A task missing either date is skipped; the first qualifying task seeds the latest
            // value.
            if (latest == null && ((TaskItem) filterTasksMap.get(i)).getEndDate() != null && ((TaskItem) filterTasksMap.get(i)).getStartDate() != null ||
                    latest != null && ((TaskItem) filterTasksMap.get(i)).getEndDate() != null && ((TaskItem) filterTasksMap.get(i)).getStartDate() != null &&
                            latest.before(((TaskItem) filterTasksMap.get(i)).getEndDate()))
                latest = ((TaskItem) filterTasksMap.get(i)).getEndDate();
        }
        if (latest != null) res = DateFormat.getDateTimeInstance().format(latest);
        return res;
    }

    /**
     * These getters return the live lists, not copies, so a caller's changes edit this manager's
     * state directly.
     */
    public List getDataRows() {
        return dataHistory;
    }
    public List getMoodRows() {
        return moodHistory;
    }
    public List getTasks() {
        return taskList;
    }
    public List getScores() {
        return scoreValues;
    }
}
