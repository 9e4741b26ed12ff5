/*
 * Shared helpers for the Robolectric tests. reset() puts the app's non-final statics back and
 * grants INTERNET, and start() builds MainActivity and drains the main looper; tests call reset()
 * first. The other methods act like a person on the paused main looper: taps are spaced by looper
 * time. The wheel gestures draw a frame, read the wheel's private centre and radius through
 * reflection, send touch events, then draw again.
 */
package ru.elravio.wheelofhappines;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helpers: the app keeps its state in statics, which Robolectric keeps from one test to the
 * next, so each test starts with reset(). The rest drives the screens the way a person does.
 */
public final class TestApp {

    /**
     * The classes whose non-final statics are saved and restored. Class.forName in reset() also
     * loads and initialises each one, and a class left off this list is never restored.
     */
    private static final String[] CLASSES = {"ru.elravio.wheelofhappines.MainActivity",
            "ru.elravio.wheelofhappines.MainActivityUserChose", "ru.elravio.wheelofhappines.WheelDataManager",
            "ru.elravio.wheelofhappines.WheelYourHappy", "app.wheel.binding.WheelPage", "app.wheel.binding.MoodRowBinder",
            "app.wheel.binding.TaskAdapter", "app.wheel.binding.MoodTextBinder", "app.wheel.binding.WheelTextBinder",
            "app.wheel.binding.ButtonRowBinder"};
    /**
     * Null until the first reset(). After that it holds each field's first-seen value for the rest
     * of the run.
     */
    private static Map<Field, Object> initial;

    private TestApp() {
    }

    /** Puts every static field of the app back to the value it had before the first test. */
    public static void reset() throws Exception {
        // The values are saved only on the first call. In these tests that call comes before any
        // activity starts, so it records the values the classes had right after loading.
        if (initial == null) {
            initial = new HashMap<>();
            for (String name : CLASSES)
                for (Field f : Class.forName(name).getDeclaredFields())
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        initial.put(f, f.get(null));
                    }
        }
        // Each field gets back the stored reference or boxed value; Field.set unboxes primitives.
        for (Map.Entry<Field, Object> e : initial.entrySet())
            e.getKey().set(null, e.getValue());
        // A device grants INTERNET, a normal permission, at install; Robolectric does not.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    public static MainActivity start() {
        // setup() takes the activity through create, start and resume. The idle call then runs
        // what those steps posted to the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, running what falls due. */
    public static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A person's tap: some time after the last one, then what it posts runs. */
    public static void click(View view) {
        // 600 ms of looper time pass first, so delayed work from earlier steps falls due and two
        // taps never share one instant.
        wait(600);
        // performClick runs the listener at once, and the idle afterwards runs what that listener
        // posted.
        view.performClick();
        idle();
    }

    public static float floatField(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getFloat(target);
    }

    /** Draws one frame of the wheel, as its draw thread does on a device. */
    public static Bitmap frame(WheelYourHappy wheel) {
        // The bitmap matches the view's current size. createBitmap throws when the view reports a
        // zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888);
        wheel.drawWheel(new Canvas(bitmap));
        return bitmap;
    }

    /** One pass of the wheel's draw thread: the redraw request taken, a frame, then the frame flag. */
    public static void pass(WheelYourHappy wheel) {
        // The redraw request is cleared before drawing and frameDone after it. That way the replay
        // loop in the mood tests sees each later raised flag as new.
        WheelYourHappy.setReDraw(false);
        frame(wheel);
        app.wheel.binding.WheelPage.frameDone = false;
    }

    /** Drags spoke i (0 points right, then counter-clockwise every 45 degrees) by the given steps. */
    public static void drag(WheelYourHappy wheel, int spoke, int steps) throws Exception {
        frame(wheel);
        float cx = floatField(wheel, "centerX");
        float cy = floatField(wheel, "centerY");
        float radius = floatField(wheel, "radius");
        // Spoke i lies at 45*i degrees. The gesture starts at half the radius and moves steps
        // tenths of the radius outward, or inward when steps is negative: steps -4 ends at 0.5r -
        // 0.4r = 0.1r.
        double angle = Math.toRadians(45 * spoke);
        float from = radius * 0.5f;
        float to = from + steps * radius / 10f;
        long now = SystemClock.uptimeMillis();
        // dy is negated because screen y grows downward, so spoke 2 points up.
        float dx = (float) Math.cos(angle), dy = (float) -Math.sin(angle);
        touch(wheel, now, MotionEvent.ACTION_DOWN, cx + from * dx, cy + from * dy);
        touch(wheel, now, MotionEvent.ACTION_MOVE, cx + from * dx, cy + from * dy);
        touch(wheel, now, MotionEvent.ACTION_MOVE, cx + to * dx, cy + to * dy);
        touch(wheel, now, MotionEvent.ACTION_UP, cx + to * dx, cy + to * dy);
        frame(wheel);
    }

    /** A tap on spoke i at the given share of the radius. */
    public static void tap(WheelYourHappy wheel, int spoke, float share) throws Exception {
        frame(wheel);
        double angle = Math.toRadians(45 * spoke);
        float distance = floatField(wheel, "radius") * share;
        // With share 0.5 on spoke 0, the tap lands at (centerX + radius/2, centerY).
        tapAt(wheel, floatField(wheel, "centerX") + (float) (distance * Math.cos(angle)),
                floatField(wheel, "centerY") - (float) (distance * Math.sin(angle)));
    }

    /** A tap at x, y of the wheel, between two frames. */
    public static void tapAt(WheelYourHappy wheel, float x, float y) {
        frame(wheel);
        long now = SystemClock.uptimeMillis();
        touch(wheel, now, MotionEvent.ACTION_DOWN, x, y);
        touch(wheel, now, MotionEvent.ACTION_UP, x, y);
        frame(wheel);
    }

    private static void touch(View view, long time, int action, float x, float y) {
        // Down time and event time are the same, and metastate is 0. The event is recycled after
        // dispatch because obtain() takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
