package ru.elravio.wheelofhappines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.elravio.wheelofhappines.TestApp.click;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Area names: the settings opened from the menu name the wheel's areas. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AreaNamesTest {

    MainActivity activity;
    WheelYourHappy wheel;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        activity = TestApp.start();
        wheel = activity.findViewById(R.id.wheel);
    }

    /** The item of the action bar's menu. */
    void openSettings() {
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(R.id.areanames, 0);
        TestApp.idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void customNamesGoOnTheWheelDefaultBringsThemBackAndBackKeepsThem() {
        Bitmap before = TestApp.frame(wheel);
        openSettings();
        assertEquals(View.GONE, shown(R.id.mainpanel));
        assertEquals(View.VISIBLE, shown(R.id.settings));
        assertEquals(activity.getString(R.string.family_adult), text(R.id.family_default));
        click(activity.findViewById(R.id.radioButtonCustom));
        ((EditText) activity.findViewById(R.id.social_circle_custom)).setText("Pals");
        ((EditText) activity.findViewById(R.id.family_custom)).setText("Kin");
        TestApp.wait(30);
        List<String> named = new ArrayList<>(MainActivity.defaultAdultTitles);
        named.set(0, "Pals");
        named.set(6, "Kin");
        assertEquals(named, WheelYourHappy.adultList);
        assertEquals("Kin", WheelYourHappy.teenList.get(6));
        Bitmap custom = TestApp.frame(wheel);
        assertFalse(before.sameAs(custom));

        click(activity.findViewById(R.id.radioButtonDefault));
        TestApp.wait(30);
        assertEquals(MainActivity.defaultAdultTitles, WheelYourHappy.adultList);
        assertEquals(MainActivity.defaultTeenTitles, WheelYourHappy.teenList);
        assertTrue(before.sameAs(TestApp.frame(wheel)));

        click(activity.findViewById(R.id.radioButtonCustom));
        TestApp.wait(30);
        activity.onBackPressed();
        TestApp.wait(30);
        assertFalse(MainActivity.inSettingsMode);
        assertEquals(View.VISIBLE, shown(R.id.mainpanel));
        assertEquals(View.GONE, shown(R.id.settings));
        assertEquals(named, WheelYourHappy.adultList);
        assertTrue(custom.sameAs(TestApp.frame(wheel)));
    }

    @Test
    public void namesChosenAreThereAtTheNextStartUntilDefaultIsChosen() throws Exception {
        openSettings();
        click(activity.findViewById(R.id.radioButtonCustom));
        ((EditText) activity.findViewById(R.id.business_custom)).setText("Work");
        ((EditText) activity.findViewById(R.id.health_custom)).setText("Body");
        TestApp.wait(30);
        activity.onBackPressed();
        TestApp.reset();
        activity = TestApp.start();
        List<String> named = new ArrayList<>(MainActivity.defaultAdultTitles);
        named.set(1, "Work");
        named.set(4, "Body");
        assertEquals(named, WheelYourHappy.adultList);
        openSettings();
        assertTrue(((RadioButton) activity.findViewById(R.id.radioButtonCustom)).isChecked());
        assertEquals("Work", text(R.id.business_custom));
        assertEquals("Body", text(R.id.health_custom));
        click(activity.findViewById(R.id.radioButtonDefault));
        TestApp.wait(30);
        activity.onBackPressed();
        TestApp.reset();
        activity = TestApp.start();
        assertEquals(MainActivity.defaultAdultTitles, WheelYourHappy.adultList);
    }

    @Test
    public void teenOwnerGetsTeenDefaultsAndTheUpArrowLeaves() throws Exception {
        SQLiteDatabase db = activity.getDbHelper().openDatabase();
        db.execSQL("update users set isadult = 0");
        db.close();
        activity = TestApp.start();
        openSettings();
        assertEquals(activity.getString(R.string.group_communication_teen), text(R.id.social_circle_default));
        click(activity.findViewById(R.id.radioButtonCustom));
        ((EditText) activity.findViewById(R.id.family_custom)).setText("Kin");
        TestApp.wait(30);
        activity.onSupportNavigateUp();
        TestApp.wait(30);
        assertEquals(View.VISIBLE, shown(R.id.mainpanel));
        assertEquals("Kin", WheelYourHappy.teenList.get(6));
        assertEquals(activity.getString(R.string.app_name) + ": " + activity.getString(R.string.name_owner),
                activity.getSupportActionBar().getTitle().toString());
    }
}
