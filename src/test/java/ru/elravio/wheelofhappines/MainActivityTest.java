package ru.elravio.wheelofhappines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsOwnersWheel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getOwnerId());
        assertEquals(activity.getOwnerId(), activity.getShownUserId());
        TextView title = activity.findViewById(R.id.titletext);
        assertEquals(activity.getString(R.string.headerdatetext11set), title.getText().toString());
        assertEquals(activity.getString(R.string.app_name) + ": " + activity.getString(R.string.name_owner),
                activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void secondStartFindsTheSameOwner() {
        String first = Robolectric.buildActivity(MainActivity.class).setup().get().getOwnerId();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(first, again.getOwnerId());
        int owners = 0;
        for (String[] user : WheelDataManager.getInstance().users)
            if (user[4].equals("1")) {
                owners++;
                assertTrue(user[5], user[5].matches("WH\\d+"));
            }
        assertEquals(1, owners);
    }
}
