/*
 * Robolectric tests drive the main activity's wheel page through its buttons, arrows, dialogs and
 * radios, then check the SQLite tables, the snackbar text, the counter and title texts, static
 * flags of the wheel view and the replay, and drawn bitmaps. Every test starts in setUp. The
 * helpers build on one another: fill runs one new-wheel-and-save cycle, threeRows calls fill three
 * times, and play and run step the replay by hand while it is active. The rows helper flattens a
 * query into one string so tables can be compared exactly. NATIVE graphics mode gives real pixels,
 * which the bitmap comparisons of frames need.
 */
package ru.elravio.wheelofhappines;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.elravio.wheelofhappines.TestApp.click;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.wheel.binding.WheelPage;

/** Page 0, the wheel: fill in, note, history arrows, history view and replay, drawing styles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WheelPageZeroTest {

    /**
     * Set anew by setUp before each test; data is the singleton the page's buttons change, so
     * tests read the current row from it rather than from the views.
     */
    MainActivity activity;
    WheelYourHappy wheel;
    WheelDataManager data;

    @Before
    public void setUp() throws Exception {
        // reset comes before start, and the tests rely on it leaving no rows: the first row saved
        // in each test gets id 0.
        TestApp.reset();
        activity = TestApp.start();
        wheel = activity.findViewById(R.id.wheel);
        data = WheelDataManager.getInstance();
    }

    /**
     * Joins each row's columns with "," and ends each row with ";", so one row holding a and b
     * gives "a,b;" and an empty result gives ""; a NULL column comes out as "null" through
     * getString and StringBuilder.
     */
    static String rows(MainActivity activity, String sql) {
        SQLiteDatabase db = activity.getDbHelper().openDatabase();
        Cursor c = db.rawQuery(sql, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "," : "").append(c.getString(i));
            sb.append(";");
        }
        c.close();
        db.close();
        return sb.toString();
    }

    /**
     * Null when no snackbar text view is in the activity's views, so a test can assert that no
     * message is shown.
     */
    static String snack(MainActivity activity) {
        TextView t = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    /**
     * Throws if the id is absent or not a TextView; used for the counter, the title and the note
     * field.
     */
    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Fills in a new wheel: spoke lowered by the given steps from the last row. */
    static void fill(MainActivity activity, int spoke, int steps) throws Exception {
        // button1 opens a new wheel and button2 saves it; each negative step lowers the spoke by
        // one, so steps -3 on a spoke at 10 saves 7, as the first test shows.
        click(activity.findViewById(R.id.button1));
        // The value ring blinks first; a person drags once it shows again.
        TestApp.wait(1000);
        TestApp.drag(activity.findViewById(R.id.wheel), spoke, steps);
        click(activity.findViewById(R.id.button2));
        TestApp.wait(1000);
    }

    /** Three rows a second apart, so that each has a time of its own. */
    void threeRows() throws Exception {
        // Each fill starts from the row before, so the three rows hold spoke 0 at 9, then spoke 1
        // at 8, then spoke 2 at 7, with every other spoke at 10.
        fill(activity, 0, -1);
        Thread.sleep(1100);
        fill(activity, 1, -2);
        Thread.sleep(1100);
        fill(activity, 2, -3);
    }

    @Test
    public void fillInSavesTheRowAndItsMood() throws Exception {
        // The hint shows as soon as a new wheel opens, before any drag.
        click(activity.findViewById(R.id.button1));
        assertEquals(activity.getString(R.string.noteforfillingwheel), snack(activity));
        TestApp.wait(1000);
        TestApp.drag(wheel, 0, -3);
        TestApp.drag(wheel, 2, -5);
        click(activity.findViewById(R.id.button2));
        // d0 is 10-3=7 and d2 is 10-5=5; untouched spokes stay at 10, and userid is 1.
        assertEquals("0,7,10,5,10,10,10,10,10,1;", rows(activity, "select localid,d0,d1,d2,d3,d4,d5,d6,d7,userid from userdatas"));
        // The mood row copies the same eight values and links to data row 0 through
        // localuserdatasid.
        assertEquals("0,7,10,5,10,10,10,10,10,0,20;", rows(activity, "select localid,m0,m1,m2,m3,m4,m5,m6,m7,localuserdatasid,color from usermood"));
        assertTrue(text(R.id.titletext).startsWith(activity.getString(R.string.didnew) + " "));
        // The average is the mean of the eight values: (7+10+5+5×10)/8 = 72/8 = 9.0.
        assertEquals("Average 9.0 Balance 85 %", text(R.id.countertext));
    }

    @Test
    public void cardCounterFollowsTheDragBeforeSave() throws Exception {
        fill(activity, 0, -1);
        click(activity.findViewById(R.id.button1));
        TestApp.wait(1000);
        // The new wheel opens on the saved row, spoke 0 at 9 and seven at 10: 79/8 = 9.875, shown
        // as 9.9.
        assertEquals("Average 9.9 Balance 98 %", text(R.id.countertext));
        TestApp.drag(wheel, 4, -6);
        TestApp.pass(wheel);
        TestApp.wait(200);
        // Spoke 4 lowered by 6 from 10 gives 4, so (9+4+6×10)/8 = 73/8 = 9.125, shown as 9.1, with
        // nothing saved yet.
        assertEquals("Average 9.1 Balance 87 %", text(R.id.countertext));
    }

    @Test
    public void cancelShowsTheLastRowAgainAndNoChangeSavesNothing() throws Exception {
        fill(activity, 0, -3);
        fill(activity, 1, -2);
        click(activity.findViewById(R.id.button1));
        TestApp.wait(1000);
        TestApp.drag(wheel, 4, -2);
        // A second click on button1 while filling cancels, and the drag on spoke 4 is dropped.
        click(activity.findViewById(R.id.button1));
        // The first nine entries are the id and the eight values: row 1, with spoke 0 at 7 and
        // spoke 1 at 8.
        assertEquals("[1, 7, 8, 10, 10, 10, 10, 10, 10]", java.util.Arrays.toString(java.util.Arrays.copyOf(data.getCurrentDataRow(), 9)));
        click(activity.findViewById(R.id.button1));
        // A new wheel saved with no drag leaves the table at two rows and the current row at id 1.
        click(activity.findViewById(R.id.button2));
        assertEquals(activity.getString(R.string.headerdatetext113), snack(activity));
        assertEquals("2;", rows(activity, "select count(*) from userdatas"));
        assertEquals("1", data.getCurrentDataRow()[0]);

        // New right after a cancel: the switch-off that the cancel asked for is dropped.
        click(activity.findViewById(R.id.button1));
        // Three clicks: new, cancel, then new again at once.
        click(activity.findViewById(R.id.button1));
        click(activity.findViewById(R.id.button1));
        TestApp.wait(1000);
        WheelYourHappy.blinkDone = false; // the draw thread clears it once it posts the blink's end
        TestApp.wait(100);
        // drawBaseWheel is static, so it is read straight from the class once the draw thread has
        // had time to act.
        assertTrue(WheelYourHappy.drawBaseWheel);
    }

    @Test
    public void templateRowsStampedOrNotedStillTakeTheFirstId() {
        data.updateDataTime();
        data.setDataNote("n");
        data.updateMoodTime();
        data.setMoodNote("m");
        data.addDataRow();
        data.addMoodRowFromData();
        // Stamping times and notes on the templates first does not move the id: with no rows
        // saved, both new rows still get "0".
        assertEquals("0", data.getCurrentDataRow()[0]);
        assertEquals("0", data.getCurrentMoodRow()[0]);
    }

    @Test
    public void noteIsSavedShownAgainAndDroppedOnCancel() throws Exception {
        // With no row yet, button2 shows a message and opens no note panel.
        click(activity.findViewById(R.id.button2));
        assertEquals(activity.getString(R.string.headerdatetext11set2), snack(activity));
        assertNull(activity.getActivePanel());
        fill(activity, 0, -3);
        // After a save, button2 opens the note panel; the next click stores the field in the row
        // and closes the panel.
        click(activity.findViewById(R.id.button2));
        ((EditText) activity.findViewById(R.id.notefield)).setText("calm week");
        click(activity.findViewById(R.id.button2));
        assertEquals("calm week;", rows(activity, "select note from userdatas"));
        assertNull(activity.getActivePanel());
        click(activity.findViewById(R.id.button2));
        EditText field = activity.findViewById(R.id.notefield);
        assertEquals("calm week", field.getText().toString());
        field.setText("changed");
        // button1 cancels the edit: the table keeps the old text, and the field shows it again
        // when reopened.
        click(activity.findViewById(R.id.button1));
        assertEquals("calm week;", rows(activity, "select note from userdatas"));
        click(activity.findViewById(R.id.button2));
        assertEquals("calm week", text(R.id.notefield));
    }

    @Test
    public void arrowsStepThroughTheHistory() throws Exception {
        threeRows();
        // On the latest row the forward arrow is hidden.
        View back = activity.findViewById(R.id.buttonleft), forward = activity.findViewById(R.id.buttonright);
        assertEquals(View.INVISIBLE, forward.getVisibility());
        // Each back click moves the current row one id down, and the title takes the history
        // prefix while the row is not the latest.
        click(back);
        assertEquals("1", data.getCurrentDataRow()[0]);
        assertEquals("History: Owner", activity.getSupportActionBar().getTitle().toString());
        // The card follows: no new wheel in the past.
        assertEquals(View.GONE, activity.findViewById(R.id.button1).getVisibility());
        click(back);
        assertEquals("0", data.getCurrentDataRow()[0]);
        assertEquals(activity.getString(R.string.thisisstartofhistory), snack(activity));
        // At id 0 the back arrow hides and a start-of-history message shows.
        assertEquals(View.INVISIBLE, back.getVisibility());
        click(forward);
        // Two forward clicks reach id 2, the latest: the normal title returns and isHistory is
        // false.
        click(forward);
        assertEquals("2", data.getCurrentDataRow()[0]);
        assertEquals(activity.getString(R.string.thisisendofhistory), snack(activity));
        assertEquals("Wheel of happiness: Owner", activity.getSupportActionBar().getTitle().toString());
        assertFalse(activity.isHistory());
        assertEquals(View.INVISIBLE, forward.getVisibility());
    }

    /** Runs the replay the way the draw thread lets it run; a tap on the wheel may stop it. */
    void play(boolean tapToStop) throws Exception {
        click(activity.findViewById(R.id.button_slideshow));
        run(tapToStop);
    }

    /**
     * Up to 2000 rounds of a 10 ms wait, about 20 s at most, ending as soon as slideshowActive
     * goes false; the cap keeps a replay that never ends from hanging the test. With tapToStop,
     * one tap is sent in the first round where frameDone is set, and no more.
     */
    void run(boolean tapToStop) throws Exception {
        for (int i = 0; i < 2000 && WheelPage.slideshowActive; i++) {
            TestApp.wait(10);
            if (tapToStop && WheelPage.frameDone) {
                TestApp.tap(wheel, 0, 0.5f);
                tapToStop = false;
            }
            TestApp.pass(wheel);
        }
    }

    @Test
    public void historyViewPicksADateAndReplays() throws Exception {
        threeRows();
        click(activity.findViewById(R.id.buttonhistory));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_slideshow).getVisibility());
        click(activity.findViewById(R.id.button_date));
        // Five minutes before now lies before all three rows, saved seconds ago; only the hour and
        // minute reach the time picker, and dropping the seconds keeps the time earlier still.
        Calendar before = Calendar.getInstance();
        before.add(Calendar.MINUTE, -5);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(before.get(Calendar.YEAR), before.get(Calendar.MONTH), before.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the date dialog's positive click open the time dialog before it is fetched as
        // the latest dialog.
        TestApp.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(before.get(Calendar.HOUR_OF_DAY), before.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.wait(300);
        // A time earlier than every row selects the first row, id 0.
        assertEquals("0", data.getCurrentDataRow()[0]);
        assertEquals(activity.getString(R.string.thisisstartofhistoryplay), snack(activity));

        click(activity.findViewById(R.id.button_slideshow));
        TestApp.wait(1000);
        for (int i = 0; i < 5; i++) {
            TestApp.wait(10);
            TestApp.pass(wheel);
        }
        // While the frames of a step run, the row shown is still the one the step starts from.
        assertEquals("0", data.getCurrentDataRow()[0]);
        // Runs the replay to its end with no tap.
        run(false);
        assertEquals("2", data.getCurrentDataRow()[0]);
        assertEquals(activity.getString(R.string.thisisendofhistory), snack(activity));
        // The replay's last frames draw the value ring at the latest values.
        assertEquals(7f, WheelPage.wheelFrame[2], 0.1f);
        // The return button leaves the history view and hides the replay button again.
        click(activity.findViewById(R.id.button_keyboard_return));
        assertFalse(WheelPage.historyView);
        assertEquals(View.GONE, activity.findViewById(R.id.button_slideshow).getVisibility());
    }

    @Test
    public void tapOnTheWheelStopsTheReplayAndTheSeekBarSetsItsSpeed() throws Exception {
        threeRows();
        // Two back clicks put the current row at id 0 before the history view opens.
        click(activity.findViewById(R.id.buttonleft));
        click(activity.findViewById(R.id.buttonleft));
        click(activity.findViewById(R.id.buttonhistory));
        android.widget.SeekBar bar = activity.findViewById(R.id.historyseekbar);
        assertEquals(20, bar.getMax());
        // Calls the bar's listener directly with progress 18 and fromUser true, so the duration
        // text updates as it would for a user's move.
        org.robolectric.Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 18, true);
        assertEquals("18\nseconds", text(R.id.durationtext));
        play(true);
        assertEquals(activity.getString(R.string.youstopplaythehistory), snack(activity));
        // The tap stops the replay at row 1, one step on from row 0, where it started.
        assertEquals("1", data.getCurrentDataRow()[0]);
    }

    @Test
    public void radiosAndMiddleToggleChangeTheDrawing() throws Exception {
        fill(activity, 0, -4);
        // Frame drawn with the default styles, kept for the comparisons below.
        Bitmap stroke = TestApp.frame(wheel);
        click(activity.findViewById(R.id.radiobuttongreen));
        assertFalse(WheelYourHappy.getBaseStyleStroke());
        TestApp.wait(1000);
        // Turning the base stroke off changes the drawn frame.
        assertFalse(stroke.sameAs(TestApp.frame(wheel)));
        click(activity.findViewById(R.id.radiobuttongreen));
        assertTrue(WheelYourHappy.getBaseStyleStroke());
        TestApp.wait(1000);
        // The second click brings the stroke back, and the frame matches the first one pixel for
        // pixel.
        assertTrue(stroke.sameAs(TestApp.frame(wheel)));

        click(activity.findViewById(R.id.radiobuttonred));
        assertFalse(WheelYourHappy.getChangiesStyleStroke());
        // The red radio still turns its stroke flag off and shows this message.
        assertEquals(activity.getString(R.string.notargetsatthemomentreal), snack(activity));

        click(activity.findViewById(R.id.middletoggle));
        assertFalse(WheelYourHappy.getMiddleOn());
        // Compared with the first frame, this one differs in the middle flag and in the red
        // radio's style flag.
        assertFalse(stroke.sameAs(TestApp.frame(wheel)));
    }
}
