package ru.elravio.wheelofhappines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.elravio.wheelofhappines.TestApp.click;
import static ru.elravio.wheelofhappines.WheelPageZeroTest.fill;
import static ru.elravio.wheelofhappines.WheelPageZeroTest.rows;
import static ru.elravio.wheelofhappines.WheelPageZeroTest.snack;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;

import app.wheel.binding.TaskAdapter;
import app.wheel.binding.WheelPage;

/** Page 1: targets per area, choosing a target, and planning and finishing its task. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TargetsTest {

    MainActivity activity;
    WheelYourHappy wheel;
    WheelDataManager data;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        activity = TestApp.start();
        wheel = activity.findViewById(R.id.wheel);
        data = WheelDataManager.getInstance();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Two saved wheels, then targets +3 on area 0 and +2 on area 1, saved on page 1. */
    void targets() throws Exception {
        fill(activity, 0, -5);
        fill(activity, 1, -4);
        activity.scrollPagerTo(1);
        TestApp.idle();
        click(activity.findViewById(R.id.button1));
        TestApp.wait(1000);
        TestApp.drag(wheel, 0, 3);
        TestApp.drag(wheel, 1, 2);
        click(activity.findViewById(R.id.button2));
        TestApp.wait(500);
    }

    /** Enters target choosing and taps the area; its task row opens. */
    void choose(int area) throws Exception {
        click(activity.findViewById(R.id.button2));
        for (int i = 0; i < 6; i++) {
            TestApp.wait(100);
            TestApp.pass(wheel);
        }
        TestApp.tap(wheel, area, 0.6f);
        TestApp.wait(300);
    }

    static Calendar in(int hours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        return c;
    }

    /** Answers the date and then the time picker. */
    static void pick(Calendar when) {
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.wait(300);
    }

    /** The OK action of the snackbar that asks before a date is changed. */
    void snackOk() {
        TextView snackText = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        ((ViewGroup) snackText.getParent()).getChildAt(1).performClick();
        TestApp.idle();
    }

    WheelDataManager.TaskItem task() {
        return ((TaskAdapter) activity.getActivePanel()).getCurrentTask();
    }

    /** Start in an hour, end in three: the task is in progress. */
    void plan() throws Exception {
        click(activity.findViewById(R.id.startdatetime));
        pick(in(1));
        click(activity.findViewById(R.id.enddatetime));
        pick(in(3));
    }

    /** Chooses a state of a task in progress: 0 extend, 1 done, 2 cancel. */
    void state(int item) {
        click(activity.findViewById(R.id.stateready));
        AlertDialog states = (AlertDialog) ShadowDialog.getLatestDialog();
        states.getListView().performItemClick(null, item, item);
        states.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    @Test
    public void setTargetsCreatesOneTaskPerChangedArea() throws Exception {
        activity.scrollPagerTo(1);
        TestApp.idle();
        click(activity.findViewById(R.id.button1));
        assertEquals(activity.getString(R.string.headerdatetext211), snack(activity));
        assertEquals(false, WheelPage.isToggled());
        activity.scrollPagerTo(0);
        targets();
        assertEquals("[3, 2, 0, 0, 0, 0, 0, 0, 0]", java.util.Arrays.toString(data.getDataInts()));
        assertEquals("1,0,5,8,-1,-1,0,1,1;1,1,6,8,-1,-1,0,1,1;",
                rows(activity, "select iduser,title,startvalue,endvalue,startdate,enddate,stateready,startlocaluserdatasid,endlocaluserdatasid from tasks"));

        click(activity.findViewById(R.id.button1));
        TestApp.wait(1000);
        TestApp.drag(wheel, 2, 4);
        click(activity.findViewById(R.id.button1));
        assertEquals("[3, 2, 0, 0, 0, 0, 0, 0, 0]", java.util.Arrays.toString(data.getDataInts()));
        assertEquals("1", data.getCurrentDataRow()[0]);
        click(activity.findViewById(R.id.button1));
        click(activity.findViewById(R.id.button2));
        assertEquals(activity.getString(R.string.headerdatetext213), snack(activity));
        assertEquals("1", data.getCurrentDataRow()[0]);
    }

    @Test
    public void tappingAChangedAreaOpensItsTaskRow() throws Exception {
        fill(activity, 0, -5);
        activity.scrollPagerTo(1);
        TestApp.idle();
        data.clearScoreCell();
        click(activity.findViewById(R.id.button2));
        assertEquals(activity.getString(R.string.headerdatetext21set2), snack(activity));
        activity.scrollPagerTo(0);
        targets();
        choose(1);
        assertEquals(1, WheelYourHappy.getIdTarget());
        assertEquals(activity.getString(R.string.business_adult), text(R.id.tasktitle));
        assertEquals("Target: increase 6 to 8 points --> (+2) ", text(R.id.noteswheeltarget));
        assertEquals("Choose a target: Owner", activity.getSupportActionBar().getTitle().toString());

        click(activity.findViewById(R.id.noteswheeltarget));
        TextView explanation = ShadowDialog.getLatestDialog().findViewById(R.id.notetext);
        assertEquals(activity.getString(R.string.notetargetexplain), explanation.getText().toString());
    }

    @Test
    public void datesFollowTheRulesOfTheTaskRow() throws Exception {
        targets();
        choose(0);
        click(activity.findViewById(R.id.enddatetime));
        assertEquals(activity.getString(R.string.taskstartdatenull), snack(activity));
        click(activity.findViewById(R.id.startdatetime));
        pick(in(-3));
        assertEquals(activity.getString(R.string.taskstartdatebefore), snack(activity));
        assertTrue(Math.abs(task().getStartDate().getTime() - System.currentTimeMillis()) < 60000);
        click(activity.findViewById(R.id.stateready));
        assertEquals(activity.getString(R.string.notestatechange), snack(activity));
        click(activity.findViewById(R.id.enddatetime));
        pick(in(-1));
        assertEquals(activity.getString(R.string.taskenddatebeforecurrent), snack(activity));
        assertNull(task().getEndDate());

        click(activity.findViewById(R.id.startdatetime));
        snackOk();
        pick(in(4));
        click(activity.findViewById(R.id.enddatetime));
        pick(in(2));
        assertEquals(activity.getString(R.string.taskendbeforestartdate), snack(activity));
        click(activity.findViewById(R.id.enddatetime));
        pick(in(6));
        assertEquals(1, task().getState());
        assertTrue(text(R.id.titletext).startsWith(activity.getString(R.string.willplan)));

        // A start moved into the past keeps the task's length: two hours from now.
        long length = task().getEndDate().getTime() - task().getStartDate().getTime();
        click(activity.findViewById(R.id.startdatetime));
        snackOk();
        pick(in(-2));
        assertEquals(length, task().getEndDate().getTime() - task().getStartDate().getTime());
        assertTrue(task().getEndDate().after(new Date()));

        // An ask dismissed by a tap on its text changes nothing; the next pick is the end's alone.
        Date start = task().getStartDate();
        click(activity.findViewById(R.id.startdatetime));
        click(activity.findViewById(com.google.android.material.R.id.snackbar_text));
        click(activity.findViewById(R.id.enddatetime));
        snackOk();
        pick(in(9));
        assertEquals(start, task().getStartDate());
    }

    @Test
    public void stateOfATaskInProgress() throws Exception {
        targets();
        choose(0);
        plan();
        state(0);
        snackOk();
        Calendar extended = in(8);
        pick(extended);
        assertEquals(extended.get(Calendar.HOUR_OF_DAY), task().getEndDate().getHours());
        state(2);
        assertEquals(-1, task().getState());
        assertEquals(activity.getString(R.string.snackcancelstatesaved), snack(activity));
    }

    @Test
    public void saveAllStoresTheTasksAndTheValueReached() throws Exception {
        targets();
        choose(1);
        plan();
        click(activity.findViewById(R.id.tasktitle));
        assertEquals(View.GONE, activity.findViewById(R.id.startdatetime).getVisibility());
        ((EditText) activity.findViewById(R.id.taskedit)).setText("run 3 km");
        click(activity.findViewById(R.id.tasktitle));
        state(1);
        AlertDialog values = (AlertDialog) ShadowDialog.getLatestDialog();
        values.getListView().performItemClick(null, 9, 9);
        values.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(2, task().getState());
        click(activity.findViewById(R.id.button2));
        TestApp.wait(500);
        assertEquals("0,5,8,0,0,0,,1,2;1,6,9,1,1,2,run 3 km,1,1;",
                rows(activity, "select title,startvalue,endvalue,startdate>0,enddate>0,stateready,tasktext,startlocaluserdatasid,endlocaluserdatasid from tasks"));
        assertEquals("2,5,9,10;", rows(activity, "select localid,d0,d1,d2 from userdatas where localid=2"));
        assertNull(activity.getActivePanel());
    }
}
