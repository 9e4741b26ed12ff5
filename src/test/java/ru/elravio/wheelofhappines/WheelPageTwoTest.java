/*
 * Robolectric tests of the mood page, page 2 of MainActivity's pager, drawn with native graphics
 * so pixel colours can be checked. A mood is made by pressing button1, dragging a spoke, picking a
 * palette cell and confirming with button2. The tests read the rows back through
 * WheelPageZeroTest's rows() and measure the drawn ring by counting pixels of one palette colour
 * in a frame. Most tests first fill a wheel with WheelPageZeroTest's fill(), because on an empty
 * wheel several actions only show a snackbar.
 */
package ru.elravio.wheelofhappines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.elravio.wheelofhappines.TestApp.click;
import static ru.elravio.wheelofhappines.WheelPageZeroTest.fill;
import static ru.elravio.wheelofhappines.WheelPageZeroTest.rows;
import static ru.elravio.wheelofhappines.WheelPageZeroTest.snack;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.wheel.binding.WheelPage;

/** Page 2, the mood: new mood with its colour, mood note, mood history arrows and replay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WheelPageTwoTest {

    /**
     * Each mood's values, wheel link, palette index and note, compared as one string.
     */
    static final String MOODS = "select localid,m0,m1,m2,m3,localuserdatasid,color,note from usermood";

    MainActivity activity;
    WheelDataManager data;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        activity = TestApp.start();
        data = WheelDataManager.getInstance();
    }

    WheelYourHappy wheel() {
        return activity.findViewById(R.id.wheel);
    }

    void page(int position) {
        activity.scrollPagerTo(position);
        TestApp.idle();
    }

    /** A view of the mood page's card. */
    View card(int id) {
        RecyclerView pager = activity.findViewById(R.id.pager);
        // findViewByPosition returns null unless position 2 is laid out.
        return pager.getLayoutManager().findViewByPosition(2).findViewById(id);
    }

    String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** Opens the palette and taps at x, y of the wheel. */
    void tapPalette(float x, float y) {
        click(activity.findViewById(R.id.colorchose));
        TestApp.tapAt(wheel(), x, y);
    }

    /** Picks palette cell i: five columns of four cells, a fifth of the width each. */
    void pick(int cell) {
        // Cells run down four rows, then across five columns, so cell 12 is column 3, row 0. With
        // a width of 500, side is 100 and the tap lands at (6 + 300 + 50, 7 + 0 + 50) = (356, 57).
        int side = wheel().getWidth() / 5;
        tapPalette(6 + (cell / 4) * side + side / 2f, 7 + (cell % 4) * side + side / 2f);
    }

    /** A new mood: the spoke lowered by the given steps from the last mood, in the colour of a cell. */
    void mood(int spoke, int steps, int cell) throws Exception {
        click(card(R.id.button1));
        // Gives the ring's blink, started by button1, time to end before the drag. The first test
        // shows the ring back within 1.2 s.
        TestApp.wait(1000);
        TestApp.drag(wheel(), spoke, steps);
        pick(cell);
        click(card(R.id.button2));
        TestApp.wait(1000);
    }

    /** Three moods in two colours on the first wheel, a second apart. */
    void threeMoods() throws Exception {
        fill(activity, 0, -3);
        page(2);
        // Spoke 1 down 4 in colour 3, spoke 2 down 2 in colour 12, then spoke 3 down 5 in colour
        // 3. Together with mood 0 from the fill, this makes moods 0 to 3.
        mood(1, -4, 3);
        // Real time, not only looper time, passes between the moods.
        Thread.sleep(1100);
        mood(2, -2, 12);
        Thread.sleep(1100);
        mood(3, -5, 3);
    }

    /** Pixels of the mood ring's outline in the colour of the index over white (a replay blends a little off). */
    static int ring(Bitmap bitmap, int index) {
        // The outline colour is the palette's second entry for the index, blended over white by
        // its alpha. With alpha 128 and red 200, r = round(200*0.502 + 255*0.498) = 227.
        int c = WheelDataManager.getColors(index)[1];
        float a = Color.alpha(c) / 255f;
        int r = Math.round(Color.red(c) * a + 255 * (1 - a)), g = Math.round(Color.green(c) * a + 255 * (1 - a)),
                b = Math.round(Color.blue(c) * a + 255 * (1 - a));
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int p = bitmap.getPixel(x, y);
                // A pixel counts when every channel is within 5 of the blend, which allows for the
                // slight drift during a replay.
                if (Math.abs(Color.red(p) - r) < 6 && Math.abs(Color.green(p) - g) < 6 && Math.abs(Color.blue(p) - b) < 6) n++;
            }
        return n;
    }

    @Test
    public void newMoodSavesValuesColourAndTimeOfTheWheel() throws Exception {
        page(2);
        // On a wheel that is not filled, a new mood is refused with a snackbar.
        click(card(R.id.button1));
        assertEquals(activity.getString(R.string.headerdatetext211), snack(activity));
        page(0);
        fill(activity, 0, -3);
        page(2);
        click(card(R.id.button1));
        assertEquals(activity.getString(R.string.noteforfillingmood), snack(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.colorchose).getVisibility());
        // The ring blinks: hidden on the second beat, back when the blink is over.
        TestApp.wait(200);
        assertEquals(0, ring(TestApp.frame(wheel()), 20));
        TestApp.wait(1000);
        assertTrue(ring(TestApp.frame(wheel()), 20) > 300);
        TestApp.drag(wheel(), 1, -4);
        pick(3);
        click(card(R.id.button2));
        // Mood 0 came from the fill, in colour 20. Mood 1 has m1 lowered from 10 to 6 by the -4
        // drag and colour 3, with an empty note.
        assertEquals("0,7,10,10,10,0,20,;1,7,6,10,10,0,3,;", rows(activity, MOODS));
        assertEquals(data.parseDate(data.getCurrentMoodRow()[9]).getTime() + ";", rows(activity, "select date from usermood where localid=1"));
        // The values 7, 6 and six 10s sum to 73, so the average is 73/8 = 9.125, shown as 9.1.
        assertEquals("Average 9.1 Balance 87 %", ((TextView) card(R.id.countertext)).getText().toString());
        Bitmap picture = TestApp.frame(wheel());
        // The ring is now drawn in colour 3, and nothing in colour 20 remains.
        assertTrue(ring(picture, 3) > 300);
        assertEquals(0, ring(picture, 20));

        // Cancel takes back values and colour; a mood without a change is not saved.
        click(card(R.id.button1));
        TestApp.drag(wheel(), 2, -2);
        pick(12);
        // Pressing button1 again during a new mood cancels it. Mood 1's values and colour 3 come
        // back even after the drag and the pick of cell 12.
        click(card(R.id.button1));
        assertEquals("[1, 7, 6, 10, 10, 10, 10, 10, 10]", java.util.Arrays.toString(java.util.Arrays.copyOf(data.getCurrentMoodRow(), 9)));
        assertEquals("3", data.getCurrentMoodRow()[13]);
        click(card(R.id.button1));
        // Starting and confirming without a change saves nothing and shows the no-change snackbar.
        click(card(R.id.button2));
        assertEquals(activity.getString(R.string.headerdatetext313), snack(activity));
        assertEquals("2;", rows(activity, "select count(*) from usermood"));
    }

    @Test
    public void moodNoteIsSavedShownAgainAndOnlyReadInHistory() throws Exception {
        page(2);
        // On a wheel that is not filled, the note button only shows a snackbar.
        click(card(R.id.button2));
        assertEquals(activity.getString(R.string.headerdatetext31set2), snack(activity));
        page(0);
        fill(activity, 0, -3);
        page(2);
        mood(1, -4, 3);
        click(card(R.id.button2));
        EditText field = activity.findViewById(R.id.notefield);
        assertTrue(field.isEnabled());
        field.setText("sunny");
        // The second press closes and saves the note, and the third reopens it with the saved
        // text.
        click(card(R.id.button2));
        click(card(R.id.button2));
        assertEquals("sunny", ((EditText) activity.findViewById(R.id.notefield)).getText().toString());
        click(card(R.id.button1));
        mood(2, -2, 12);
        // The note belongs to mood 1. Mood 2, with spoke 2 lowered from 10 to 8 and colour 12, has
        // no note.
        assertEquals("0,7,10,10,10,0,20,;1,7,6,10,10,0,3,sunny;2,7,6,8,10,0,12,;", rows(activity, MOODS));

        // On a past wheel the note of an earlier mood is only shown; closing it writes nothing.
        page(0);
        fill(activity, 4, -1);
        // fill() made a second wheel. The arrow on page 0 goes back to the first wheel, and page
        // 2's arrow then steps to an earlier mood.
        click(activity.findViewById(R.id.buttonleft));
        page(2);
        click(activity.findViewById(R.id.buttonleft));
        String before = rows(activity, "select * from usermood");
        click(card(R.id.button2));
        field = activity.findViewById(R.id.notefield);
        assertEquals("sunny", field.getText().toString());
        assertFalse(field.isEnabled());
        assertEquals(activity.getString(R.string.button24historytext), ((TextView) card(R.id.button2)).getText().toString());
        click(card(R.id.button2));
        // Closing the read-only note leaves the table unchanged and no panel open.
        assertEquals(before, rows(activity, "select * from usermood"));
        assertEquals(null, activity.getActivePanel());
    }

    @Test
    public void arrowsStepThroughTheMoodsOfTheLiveAndAPastWheelInTheirColours() throws Exception {
        threeMoods();
        View back = activity.findViewById(R.id.buttonleft), forward = activity.findViewById(R.id.buttonright);
        // From mood 3 back to mood 2, drawn in colour 12 under the history title.
        click(back);
        assertEquals("2", data.getCurrentMoodRow()[0]);
        assertEquals("Mood history: Owner", title());
        Bitmap picture = TestApp.frame(wheel());
        assertTrue(ring(picture, 12) > 300);
        assertEquals(0, ring(picture, 3));
        click(back);
        assertTrue(ring(TestApp.frame(wheel()), 3) > 300);
        // At mood 0 the back arrow hides and the start-of-history message shows.
        click(back);
        assertEquals("0", data.getCurrentMoodRow()[0]);
        assertEquals(activity.getString(R.string.thisisstartofhistoryforthecurrentwhell), snack(activity));
        assertEquals(View.INVISIBLE, back.getVisibility());
        click(forward);
        click(forward);
        click(forward);
        // Three forward taps reach the newest mood again, where the live title comes back and the
        // forward arrow hides.
        assertEquals("3", data.getCurrentMoodRow()[0]);
        assertEquals(activity.getString(R.string.thisisendofhistoryforthecurrentwhell), snack(activity));
        assertEquals("Mood: Owner", title());
        assertEquals(View.INVISIBLE, forward.getVisibility());

        // The first wheel in history: its own four moods, with the messages of a past wheel.
        page(0);
        fill(activity, 4, -1);
        // Back on the first wheel, the mood page opens at its last mood, 3, and shows the start
        // and end messages of a past wheel.
        click(back);
        page(2);
        assertEquals("3", data.getCurrentMoodRow()[0]);
        click(back);
        click(back);
        click(back);
        assertEquals(activity.getString(R.string.thisisstartofhistoryforthewhell), snack(activity));
        click(forward);
        click(forward);
        click(forward);
        assertEquals(activity.getString(R.string.thisisendofhistoryforthewhell), snack(activity));
        assertEquals("Mood history: Owner", title());
    }

    /** Runs the replay as the draw thread lets it run, counting frames with each colour's ring. */
    int[] play(boolean tapToStop) throws Exception {
        click(card(R.id.button_slideshow));
        int[] seen = new int[2];
        // At most 3000 steps of 10 ms of looper time, 30 s in all, ending sooner once the replay
        // stops.
        for (int i = 0; i < 3000 && WheelPage.slideshowActive; i++) {
            TestApp.wait(10);
            // With tapToStop, the wheel is tapped once, on spoke 0 at half the radius, at the
            // first finished frame.
            if (tapToStop && WheelPage.frameDone) {
                TestApp.tap(wheel(), 0, 0.5f);
                tapToStop = false;
            }
            if (WheelPage.frameDone) {
                Bitmap frame = TestApp.frame(wheel());
                if (ring(frame, 3) > 300) seen[0]++;
                if (ring(frame, 12) > 300) seen[1]++;
            }
            // frameDone is cleared after each step, so each frame is counted only once.
            TestApp.pass(wheel());
        }
        return seen;
    }

    @Test
    public void replayPlaysTheMoodsOfTheWheelInTheirColoursUntilATap() throws Exception {
        threeMoods();
        click(card(R.id.buttonhistory));
        click(card(R.id.button_slideshow));
        // Without a start chosen, replay only shows a snackbar. button_date then sets the start at
        // mood 0.
        assertEquals(activity.getString(R.string.thisisnohistoryformindateplay), snack(activity));
        click(card(R.id.button_date));
        assertEquals("0", data.getCurrentMoodRow()[0]);
        assertEquals(activity.getString(R.string.thisisstartofhistoryforthecurrentwhellplay), snack(activity));
        int[] seen = play(false);
        // Played to the end, the replay stops at the newest mood after showing frames in both
        // colour 3 and colour 12.
        assertEquals("3", data.getCurrentMoodRow()[0]);
        assertEquals(activity.getString(R.string.thisisendofhistoryforthecurrentwhell), snack(activity));
        assertTrue(seen[0] > 0 && seen[1] > 0);

        click(card(R.id.button_date));
        play(true);
        assertEquals(activity.getString(R.string.youstopplaythehistory), snack(activity));
        // The tap stopped the replay at mood 1.
        assertEquals("1", data.getCurrentMoodRow()[0]);
        click(card(R.id.button_keyboard_return));
        assertFalse(WheelPage.historyView);
        // Still the live wheel, at its second mood.
        assertFalse(activity.isHistory());
        assertEquals("Mood history: Owner", title());
        assertEquals(View.GONE, card(R.id.button_slideshow).getVisibility());
    }

    @Test
    public void colourStaysAPaletteIndexAndMoodsStayWithTheirWheel() throws Exception {
        fill(activity, 0, -3);
        page(2);
        click(card(R.id.button1));
        // Cell 19 is column 4, row 3: the last cell.
        pick(19);
        assertEquals("19", data.getCurrentMoodRow()[13]);
        int side = wheel().getWidth() / 5;
        // Two more palette taps must leave the colour alone. The second lands at y = 4*side + 10,
        // below the last row, which ends at 7 + 4*side.
        tapPalette(side + 1, side / 2f);
        tapPalette(side / 2f, 4 * side + 10);
        assertEquals("19", data.getCurrentMoodRow()[13]);
        assertTrue(ring(TestApp.frame(wheel()), 19) > 300);
        click(card(R.id.button2));
        assertEquals("19;", rows(activity, "select color from usermood where localid=1"));

        // The second wheel's moods start at its own first mood.
        page(0);
        fill(activity, 4, -1);
        page(2);
        // The second wheel has only its first mood, so there is no earlier mood to go back to.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonleft).getVisibility());
        Thread.sleep(1100);
        mood(5, -2, 7);
        // Moods 0 and 1 belong to wheel 0, and moods 2 and 3 to wheel 1.
        assertEquals("0,0;1,0;2,1;3,1;", rows(activity, "select localid,localuserdatasid from usermood"));
        click(activity.findViewById(R.id.buttonleft));
        assertEquals("2", data.getCurrentMoodRow()[0]);
        // Going back from mood 3 stops at mood 2, the second wheel's first mood, with the live
        // wheel's start message.
        assertEquals(activity.getString(R.string.thisisstartofhistoryforthecurrentwhell), snack(activity));
    }
}
