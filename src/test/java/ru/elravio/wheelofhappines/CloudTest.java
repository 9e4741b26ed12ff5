package ru.elravio.wheelofhappines;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import cloud.CloudDatabase;

/**
 * The cloud exchange between two installations run one after the other in this process: each
 * has its own database file, and only the cloud store is kept between them.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /** A's wheel 7,10,5,10,10,10,10,10 and mood 7,6,5,10,10,10,10,10 in colour 14, both at 1700000000000. */
    private static final String ROW = "7WH10WH5WH10WH10WH10WH10WH10WH1700000000000WH7WH6WH5WH10WH10WH10WH10WH10WH14WH1700000000000";

    @Before
    public void setUp() throws Exception {
        Field texts = CloudDatabase.class.getDeclaredField("texts");
        texts.setAccessible(true);
        ((Map) texts.get(null)).clear();
    }

    /** A fresh installation whose owner has the cloud code, with one other user. */
    private static MainActivity install(String code, String[] user) throws Exception {
        TestApp.reset();
        new File(RuntimeEnvironment.getApplication().getFilesDir().getPath() + "wyhdb.db").delete();
        MainActivity activity = TestApp.start();
        WheelDataManager data = WheelDataManager.getInstance();
        String[] owner = data.users.get(0).clone();
        owner[5] = code;
        data.saveUser(activity, owner, false);
        data.saveUser(activity, user, true);
        return activity;
    }

    /** The owner shares with every other user under the flag. */
    private static void share(MainActivity activity, String flag) {
        WheelDataManager data = WheelDataManager.getInstance();
        List rows = new ArrayList();
        for (String[] user : data.users)
            if (user[4].equals("0")) rows.add(new String[]{user[0], flag});
        data.updateOwnerFlags(activity, rows);
        data.reloadUsers(activity);
    }

    /** User 2's rows: "localid: values" of its wheels, "wheel's localid: values colour" of its moods. */
    private static List<String> rows(MainActivity activity, String table) {
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = activity.getDbHelper().openDatabase();
        Cursor c = db.query(table, null, "userid = ?", new String[]{"2"}, null, null, "date");
        while (c.moveToNext()) {
            boolean mood = table.equals("usermood");
            StringBuilder row = new StringBuilder(c.getString(mood ? 13 : 1) + ":");
            for (int i = 2; i < 10; i++) row.append(" ").append(c.getString(i));
            if (mood) row.append(" ").append(c.getString(14));
            list.add(row.toString());
        }
        c.close();
        db.close();
        return list;
    }

    @Test
    public void wheelAndMoodSavedOnOneInstallationReachTheOther() throws Exception {
        MainActivity a = install("WH1", new String[]{null, "B", "222", "1", "0", "WH2", "0"});
        // Invited by SMS, C has no cloud code yet: nothing is sent for C.
        WheelDataManager.getInstance().saveUser(a, new String[]{null, "C", "333", "1", "0", null, "0"}, true);
        share(a, "1");
        View page = ((RecyclerView) a.findViewById(R.id.pager)).getLayoutManager().findViewByPosition(0);
        WheelYourHappy wheel = a.findViewById(R.id.wheel);
        TestApp.click(page.findViewById(R.id.button1));
        TestApp.wait(1000);
        TestApp.drag(wheel, 0, -3);
        TestApp.drag(wheel, 2, -5);
        TestApp.click(page.findViewById(R.id.button2));
        // Rows are dated to the second; a person takes longer than that to enter the mood.
        Thread.sleep(1000);
        share(a, "2");
        a.scrollPagerTo(2);
        TestApp.idle();
        page = ((RecyclerView) a.findViewById(R.id.pager)).getLayoutManager().findViewByPosition(2);
        TestApp.click(page.findViewById(R.id.button1));
        TestApp.wait(1000);
        TestApp.drag(wheel, 1, -4);
        TestApp.click(a.findViewById(R.id.colorchose));
        TestApp.tap(wheel, 1, 0.5f);
        TestApp.click(page.findViewById(R.id.button2));
        assertEquals(0, CloudDatabase.read("WH1").size());

        install("WH2", new String[]{null, "A", "111", "1", "0", "WH1", "1"});
        MainActivity b = TestApp.start();
        assertEquals(Arrays.asList("0: 7 10 5 10 10 10 10 10"), rows(b, "userdatas"));
        assertEquals(Arrays.asList("0: 7 10 5 10 10 10 10 10 20", "0: 7 6 5 10 10 10 10 10 14"), rows(b, "usermood"));
    }

    @Test
    public void receivingRefusesEmptyAndMalformedRows() throws Exception {
        for (String row : new String[]{"", ROW.substring(0, ROW.lastIndexOf("WH")), ROW.replaceFirst("7", "11"),
                ROW.replace("WH14WH", "WH23WH"), ROW.replaceFirst("1700000000000", "x"), ROW})
            CloudDatabase.write("WH2WH1", row);
        install("WH2", new String[]{null, "A", "111", "1", "0", "WH1", "1"});
        MainActivity b = TestApp.start();
        assertEquals(Arrays.asList("0: 7 10 5 10 10 10 10 10"), rows(b, "userdatas"));
        assertEquals(Arrays.asList("0: 7 6 5 10 10 10 10 10 14"), rows(b, "usermood"));
    }

    @Test
    public void receivingTakesNewerRowsAfterStoredOnes() throws Exception {
        CloudDatabase.write("WH2WH1", ROW);
        MainActivity.receiveCloud(install("WH2", new String[]{null, "A", "111", "1", "0", "WH1", "1"}));
        CloudDatabase.write("WH2WH1", ROW.replace("1700000000000", "1700000600000").replaceFirst("7", "9"));
        MainActivity b = TestApp.start();
        assertEquals(Arrays.asList("0: 7 10 5 10 10 10 10 10", "1: 9 10 5 10 10 10 10 10"), rows(b, "userdatas"));
        assertEquals(Arrays.asList("0: 7 6 5 10 10 10 10 10 14", "1: 7 6 5 10 10 10 10 10 14"), rows(b, "usermood"));
    }

    @Test
    public void userListAsksForInternetThenReceives() throws Exception {
        CloudDatabase.write("WH2WH1", ROW);
        install("WH2", new String[]{null, "A", "111", "1", "0", "WH1", "1"});
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        MainActivityUserChose list = Robolectric.buildActivity(MainActivityUserChose.class).setup().get();
        TestApp.idle();
        View rowA = ((RecyclerView) list.findViewById(R.id.userlist)).getChildAt(1);
        assertEquals(list.getString(R.string.didnew) + " " + WheelDataManager.getInstance().formatDate(new Date(1700000000000L)),
                ((TextView) rowA.findViewById(R.id.headerdate3)).getText().toString());
        View bar = list.snackbar.getView();
        assertEquals(list.getString(R.string.needinternet), ((TextView) bar.findViewById(R.id.snackbar_text)).getText().toString());
        bar.findViewById(R.id.snackbar_action).performClick();
        assertEquals(7832, shadowOf(list).getLastRequestedPermission().requestCode);
    }
}
