/*
 * Draws an eight-spoke, ten-ring wheel on a SurfaceView from a background DrawThread and lets the
 * user drag each spoke's value to a ring by touch. Static flags hold the state that the UI thread
 * and the draw thread share. Handler-driven blink routines and the setters flip these flags and
 * set reDraw; the draw loop paints a frame when reDraw or a history frame is pending, then clears
 * reDraw, frameDone and blinkDone. drawWheel lays out the grid and labels, rebuilds the per-spoke
 * hit rectangles and rotation matrices when layoutDirty is set, and then calls the value, target,
 * mood or history ring drawers according to WheelPage's mode and history flags. Touch handling
 * maps a finger into a spoke's unrotated frame, moves the right edge of that spoke's rectangle and
 * snaps it to a ring on release; the next frame reads the edge back as a whole value and writes it
 * to WheelDataManager.
 */
package ru.elravio.wheelofhappines;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.wheel.binding.WheelPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class WheelYourHappy extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Label sets for the eight spokes. drawWheel reads entries 0 to 7 of whichever list
     * isAdultText selects, so each list needs at least eight strings. The setters store a new
     * ArrayList built from the given list.
     */
    static List adultList;
    static List teenList;

    /**
     * volatile because the draw thread polls it while Handler callbacks and touch events on the UI
     * thread set it. The draw loop clears it just before drawing a frame, so a request made during
     * drawing gets a frame of its own.
     */
    private static volatile boolean reDraw;
    /**
     * While set, onTouchEvent ignores every event but still returns true, so the gesture stays
     * with this view.
     */
    private static boolean touchLocked;
    /**
     * baseBlinking, moodBlinking and redBlinking stay true for the whole run of their blink
     * routine. The matching ...BlinkOn flag is the current phase, and drawWheel reads that phase
     * to hide or mark the ring on each frame.
     */
    static boolean baseBlinking;
    static boolean moodBlinking;
    static boolean redBlinking;
    static boolean targetsAnimating;
    static boolean baseBlinkOn;
    static boolean moodBlinkOn;
    static boolean redBlinkOn;
    /**
     * Set by the red blink's first tick, and by drawTargetRing whenever it sees redBlinkOn. While
     * it is set, drawTargetRing draws its inner outline even when no spoke has a change. It is
     * cleared only when the red blink ends or when a view is constructed.
     */
    static boolean blinkLatched;
    /**
     * Raised when any blink or the target animation ends. The draw thread clears it after posting
     * the next frame, and the delayed switch-offs in the setDraw...Wheel methods wait until it is
     * clear.
     */
    static boolean blinkDone;
    static boolean baseStyleStroke = true;
    static boolean changiesStyleStroke = true;
    /**
     * Turns the circle drawn at the average value on or off in the value, fixed, mood and
     * interpolated rings.
     */
    static boolean middleOn = true;
    static boolean targetsBlinkRed;
    static boolean targetsBlinkGreen;
    static boolean targetsChose;
    /**
     * Spoke chosen by a tap while targetsChose is set. resetIdTarget stores 100 here, and so does
     * a tap on a spoke that has no stored change.
     */
    static int idTarget;
    /**
     * Index passed to WheelDataManager.getColors for the mood ring. drawMoodRing reloads it from
     * entry 9 of the mood array on every draw, and a palette tap stores the tapped cell, which is
     * 0 to 19.
     */
    static int indexUserMoodColor;
    /**
     * Set by the ring drawers after they write values into WheelDataManager. Outside code polls it
     * through isPageRefreshPending and resets it with clearPageRefreshPending.
     */
    static boolean pageRefreshPending;
    /**
     * While set, the next drawWheel rebuilds every spoke rectangle and matrix from the stored
     * data. Between rebuilds the rectangles keep the edges the user has dragged.
     */
    static boolean layoutDirty;
    /**
     * When one of these is false, the matching ring is drawn from the stored data instead of from
     * the dragged rectangles, and nothing is written back to WheelDataManager.
     */
    static boolean drawBaseWheel = true;
    static boolean drawChangiesWheel = true;
    static boolean drawMoodWheel = true;
    // Counts the switches of each ring, so a delayed switch-off that a later call overtook is dropped.
    static int baseRingSwitches, changiesRingSwitches, moodRingSwitches;
    /**
     * While set, drawMoodRing replaces the wheel with the 5 by 4 colour palette. The next
     * ACTION_DOWN picks a colour and clears the flag. setChoseColorMode does not request a redraw,
     * so the change shows on the next frame that something else requests.
     */
    static boolean choseColorMode;
    static boolean initialized;
    private static boolean adultText = true;
    private static CountDownTimer countDownTimer;
    /**
     * Assigned from activity.shownIds by drawTargetRing in the live view, and cleared there in the
     * history view. startTargetsAnimation blinks green only when this list has entries.
     */
    static List targetIds;

    /**
     * Each blink routine calls this when it ends, so the first frame after a blink rebuilds the
     * rectangles from the stored data.
     */
    public static void markLayoutDirty() {
        layoutDirty = true;
        reDraw = true;
    }

    public static void unlockTouch() {
        touchLocked = false;
    }

    public static void lockTouch() {
        touchLocked = true;
    }

    public static void clearPageRefreshPending() {
        pageRefreshPending=false;
    }

    public static void requestRedraw() {
        reDraw = true;
    }
    public static void hideAdultText() {
        adultText = false;
    }
    public static  boolean isAdultText(){
        return adultText;
    }
    /**
     * Splits a label into at most two lines at spaces. One word stays on the first line, two words
     * go one per line, and three or more words put the first two on the first line and the rest on
     * the second. For example, "a b c d" splits into "a", "b" and "c d", which gives "a b" and "c
     * d". A null second entry makes drawLabels skip that line.
     */
    public static String[] splitLabel(String txt) {
        // The limit of 3 caps the parts at three, and any further words stay inside the third
        // part.
        String[] parts = txt.split(" ", 3);
        String[] result = new String[2];

        if (parts.length == 1) {
            // Только одно слово — вернуть как было
            result[0] = txt;
            result[1] = null;

        } else if (parts.length == 2) {
            // Два слова по отдельности
            result[0] = parts[0];
            result[1] = parts[1];

        } else if (parts.length == 3) {
            // Три слова — склеить первые два в result[0]
            result[0] = parts[0] + " " + parts[1];
            result[1] = parts[2];

        } else {
            result[0] = parts[0];
            result[1] = parts[1];
        }

        return result;
    }

    /**
     * Splits the same way as splitLabel, except that a single word with tip true goes to the
     * second line and the first line is left null. drawWheel uses it for the labels of the top and
     * bottom spokes.
     */
    public static String[] splitLabelFlip(String txt, boolean tip) {
        String[] parts = txt.split(" ", 3);
        String[] result = new String[2];

        if (parts.length == 1 && tip){
            result[0] = null;
            result[1] = txt;
        } else if (parts.length == 1 && !tip){
            result[0] = txt;
            result[1] = null;
        } else if (parts.length == 2) {
            // Два слова по отдельности
            result[0] = parts[0];
            result[1] = parts[1];

        } else if (parts.length == 3) {
            // Три слова — склеить первые два в result[0]
            result[0] = parts[0] + " " + parts[1];
            result[1] = parts[2];

        } else {
            result[0] = parts[0];
            result[1] = parts[1];
        }

        return result;
    }

    public static  void setListTypeAdult(List value){
        // The list is copied, so later changes to the caller's list are not seen until this is
        // called again.
        adultList = new ArrayList(value);
        reDraw = true;
    }

    public static  void setListTypeTeen(List value){
        teenList = new ArrayList(value);
        reDraw = true;
    }

    public static void showAdultText() {
        adultText = true;
        reDraw = true;
    }

    /**
     * Toggles baseBlinkOn four times 170 ms apart: on at 0 ms, off at 170, on at 340, then off at
     * 510, when it ends. The value ring is hidden while the flag is on. new Handler() binds to the
     * calling thread's looper, so this must be called from a looper thread such as the UI thread.
     */
    public static    void startBaseBlink() {
        baseBlinking=true;
        final Handler blinkHandler = new Handler();
        final int BLINK_DELAY = 170;

        Runnable blinkRunnable = new Runnable() {
            int ticks = 4;

            @Override
            public void run() {
                // If the flag is already on when the blink starts, the first tick turns it off.
                // The phases then run inverted, and the flag still ends false.
                if (ticks == 4 && !baseBlinkOn ) {
                    baseBlinkOn = true;
                } else {
                    baseBlinkOn = !baseBlinkOn;
                }

                reDraw = true;

                ticks--;

                if (ticks > 0) {
                    blinkHandler.postDelayed(this, BLINK_DELAY);
                } else {
                    // После завершения мигания
                    baseBlinkOn = false;
                    blinkDone = true;
                    baseBlinking=false;
                    markLayoutDirty();
                }
            }
        };

        blinkHandler.post(blinkRunnable);
    }

    /**
     * Uses the same four-tick, 170 ms pattern as startBaseBlink, applied to moodBlinkOn. drawWheel
     * hides the mood ring during the on phases. Like startBaseBlink, it must be called on a looper
     * thread.
     */
    public static    void startMoodBlink() {
        moodBlinking=true;
        final Handler blinkHandler = new Handler();
        final int BLINK_DELAY = 170;

        Runnable blinkRunnable = new Runnable() {
            int ticks = 4;

            @Override
            public void run() {
                if (ticks == 4 && !moodBlinkOn) {
                    moodBlinkOn = true;
                } else {
                    moodBlinkOn = !moodBlinkOn;
                }

                reDraw = true;

                ticks--;

                if (ticks > 0) {
                    blinkHandler.postDelayed(this, BLINK_DELAY);
                } else {
                    // После завершения мигания
                    moodBlinkOn = false;
                    blinkDone = true;
                    moodBlinking=false;
                    markLayoutDirty();
                }
            }
        };

        blinkHandler.post(blinkRunnable);
    }

    /**
     * True only while all four animations run at the same time, or while a finished animation's
     * blinkDone has not yet been cleared by a drawn frame.
     */
    public static  boolean getFlagBlinkState() {
        return (baseBlinking && moodBlinking && redBlinking && targetsAnimating) || blinkDone;
    }

    /**
     * Passing true starts a four-tick red blink with ticks 170 ms apart. Passing false only clears
     * redBlinkOn and lets a running blink finish. In both cases redBlinkOn is assigned at the end
     * of this call, before any tick runs. Handler binds to the calling looper thread.
     */
    public static  void setFlagBlinkRed(boolean value) {

        if (value) {

            redBlinking = true;
            final Handler blinkHandler = new Handler();
            final int BLINK_DELAY = 170;

            Runnable blinkRunnable = new Runnable() {
                int ticks = 4;

                @Override
                public void run() {

                   // redBlinkOn already holds true from the assignment at the end of
                   // setFlagBlinkRed when this first tick runs, so the branch depends on
                   // blinkLatched. If unlatched, the flag stays on and becomes latched. If a
                   // drawTargetRing frame has latched it in between, the flag toggles off and the
                   // phases run inverted.
                   if (ticks == 4 && (!redBlinkOn || !blinkLatched)) {
                       redBlinkOn = true;
                       blinkLatched = true;
                   } else {
                       redBlinkOn = !redBlinkOn;
                   }

                    reDraw = true;

                    ticks--;

                    if (ticks > 0) {
                        blinkHandler.postDelayed(this, BLINK_DELAY);
                    } else {
                        // После завершения мигания
                        blinkLatched = false;
                        redBlinkOn = false;
                        blinkDone = true;
                        redBlinking=false;
                        markLayoutDirty();
                    }
                }
            };
            blinkHandler.post(blinkRunnable);

        }

        redBlinkOn = value;
    }

    /**
     * Runs until targetsChose turns false, which happens on a tap on a spoke with a change or on
     * setFlagTargetsChose(false). Four red ticks 170 ms apart come first. After that, each tick
     * either toggles targetsBlinkGreen every 200 ms when targetIds has entries, or holds all three
     * blink flags off every 170 ms. The stop check runs at the start of each tick, so the reset
     * happens on the first tick after targetsChose is cleared. Needs a looper thread.
     */
    public static  void startTargetsAnimation() {
        targetsChose = true;
        targetsAnimating = true;

        final Handler blinkHandler = new Handler();

        Runnable blinkRunnable = new Runnable() {
            int ticks = 0;
            final int NORMAL_DELAY = 170;

            @Override
            public void run() {
                // Stopping also clears targetsAnimating and raises blinkDone, which lets
                // drawTargetRing set pageRefreshPending again.
                if (!targetsChose) {
                    // Завершение анимации: всё сбрасываем
                    redBlinkOn = false;
                    targetsBlinkGreen = false;
                    targetsAnimating = false;

                    blinkDone = true;
                    reDraw = true;
                    return;
                }

                // Первые четыре тика — красное мигание
                if (ticks < 4) {
                    // Starting from off, ticks 0 to 3 give red on, off, on, off.
                    if (ticks == 0 && !targetsBlinkRed) {
                        targetsBlinkRed = true;
                    } else {
                        targetsBlinkRed = !targetsBlinkRed;
                    }
                    reDraw = true;
                    ticks++;
                    Log.d("FFFFFFFFFFFFFFFFF", "Base Targets");
                    blinkHandler.postDelayed(this, NORMAL_DELAY);
                }
                // Далее — "зелёные включения"
                else {
                    // targetIds holds whatever drawTargetRing last assigned, so the green phase
                    // depends on which view was drawn most recently.
                    if (targetIds.size() >0)
                    {
                        // Перед зелёным — вырубаем красное
                        redBlinkOn = false;
                        targetsBlinkRed = false;

                        // Зеленое включение
                        if (ticks == 4 && !targetsBlinkGreen) {
                            targetsBlinkGreen = true;
                        } else {
                            targetsBlinkGreen = !targetsBlinkGreen;
                        }
                        reDraw = true;
                        Log.d("FFFFFFFFFFFFFFFFF", "TARGETS_Time_Down_YES");
                        ticks++;

                        blinkHandler.postDelayed(this, NORMAL_DELAY + 30); // чуть дольше для зелёного
                    } else {
                        redBlinkOn = false;
                        targetsBlinkRed = false;
                        targetsBlinkGreen = false;
                        reDraw=true;
                        ticks++;
                        Log.d("FFFFFFFFFFFFFFFFF", "TARGETS_Time_Down_NO");
                        blinkHandler.postDelayed(this, NORMAL_DELAY);
                    }
                }
            }
        };

        blinkHandler.post(blinkRunnable);
    }

    public static    boolean getFlagTargetsChose() {
        return targetsChose;
    }

    public static  boolean getFlagTargetsBlinkRed() {
        return targetsBlinkRed;
    }

    /**
     * Setting false ends a running startTargetsAnimation on its next tick. Setting true does not
     * start one.
     */
    public static  void setFlagTargetsChose(boolean value) {
        targetsChose = value;
        reDraw = true;
    }

    public static    int getIdTarget() {
        return idTarget;
    }

    public static  void resetIdTarget() {
        idTarget=100;
    }

    public static  void setIndexUserMoodColor(int value) {
        indexUserMoodColor = value;
    }

    public static  int getIndexUserMoodColor() {
        return indexUserMoodColor;
    }

    public static  boolean isPageRefreshPending() {
        return pageRefreshPending;
    }

    public static  boolean getReDraw() {
        return reDraw;
    }

    public static  void setReDraw(boolean value) {
        reDraw = value;
    }

    public static  boolean getChoseColorMode() {
        return choseColorMode;
    }

    public static  void setChoseColorMode(boolean value) {
        choseColorMode = value;
    }

    public static  boolean getBaseStyleStroke() {
        return baseStyleStroke;
    }

    public static  void setBaseStyleStroke(boolean value) {
        baseStyleStroke = value;
        // The style setters skip the redraw request while WheelPage.slideshowActive is set, so the
        // new style appears on the next frame that something else requests.
        if(!WheelPage.slideshowActive){reDraw=true;}
    }

    public static  boolean getChangiesStyleStroke() {
        return changiesStyleStroke;
    }

    public static  void setChangiesStyleStroke(boolean value) {
        changiesStyleStroke = value;
        if(!WheelPage.slideshowActive){reDraw=true;}
    }

    public static  boolean getMiddleOn() {
        return middleOn;
    }

    public static  void setMiddleOn(boolean value) {
        middleOn = value;
        if(!WheelPage.slideshowActive){reDraw=true;}
    }

    /**
     * Switching the ring off is delayed at least 700 ms and then polled every 10 ms until the
     * base blink has ended and its blinkDone frame has been posted. Turning it on takes effect at
     * once, and a later call of any value drops a switch-off still waiting.
     */
    public static    void setDrawBaseWheel(final boolean value) {

        final int request = ++baseRingSwitches;
        if (!value) {
            final Handler blinkHandler = new Handler();
            Runnable blinkRunnable = new Runnable() {
                @Override
                public void run() {
                    if (request != baseRingSwitches) {
                        return;
                    } else if (!baseBlinking && !blinkDone) {
                        drawBaseWheel = value;
                        return;
                    } else {
                        blinkHandler.postDelayed(this, 10);
                    }
                }
            };
            blinkHandler.postDelayed(blinkRunnable,700);
        }else{
            drawBaseWheel = value;
        }
    }

    /**
     * Uses the same delayed switch-off as setDrawBaseWheel, but the poll waits for redBlinking,
     * the red blink, instead of the base blink.
     */
    public static  void setDrawChangiesWheel(final boolean value) {

        // The ticket is taken before branching, so a switch-on also cancels a pending switch-off.
        // For example, with false and then true 300 ms later, the ticket moves from n to n+1. At
        // 700 ms the runnable posted for n sees the mismatch and exits, and the ring stays on.
        final int request = ++changiesRingSwitches;
        if (!value) {
            final Handler blinkHandler = new Handler();
            Runnable blinkRunnable = new Runnable() {
                @Override
                public void run() {
                    if (request != changiesRingSwitches) {
                        return;
                    } else if (!redBlinking && !blinkDone) {
                        drawChangiesWheel = value;
                        return;
                    } else {
                        blinkHandler.postDelayed(this, 10);
                    }
                }
            };
            blinkHandler.postDelayed(blinkRunnable,700);
        }else{
            drawChangiesWheel = value;
        }

    }

    /**
     * Uses the same delayed switch-off as setDrawBaseWheel, but the poll waits for moodBlinking
     * instead of the base blink.
     */
    public static  void setDrawMoodWheel(final boolean value) {

        final int request = ++moodRingSwitches;
        if (!value) {
            final Handler blinkHandler = new Handler();
            Runnable blinkRunnable = new Runnable() {
                @Override
                public void run() {
                    if (request != moodRingSwitches) {
                        return;
                    } else if (!moodBlinking && !blinkDone) {
                        drawMoodWheel = value;
                        return;
                    } else {
                        blinkHandler.postDelayed(this, 10);
                    }
                }
            };
            blinkHandler.postDelayed(blinkRunnable,700);
        }else{
            drawMoodWheel = value;
        }

    }

    /**
     * Casts the Context to MainActivity, so the view can only be hosted there. It derives the
     * drawing scale, allocates the nine per-spoke slots and twenty palette cells, and resets every
     * static animation flag that it shares with any earlier instance of the view.
     */
    public    WheelYourHappy(Context context, AttributeSet attrs) {

        super(context, attrs);

        activity = (MainActivity) context;
        scale = MainActivity.screenDensity;
        // Ten times the density, truncated to an int, chooses the divisor. Density 1.5 gives 15,
        // so scale becomes 1.5 / 1.5 = 1.0. Density 3.0 gives 30, so scale becomes 3.0 / 1.15,
        // about 2.61. Because of the truncation, a density of 1.59 still counts as 15.
        int densityTimesTen = 10;
        densityTimesTen*=scale;


        if (densityTimesTen <=15){
            scale/=1.5f;

        }else{
            scale/=1.15f;
        }

        initSurfaceHolder();

        layoutDirty = true;        // first draw
        initialized = true;
        // Получаем синглтон
        if (wheelData == null) {
            wheelData = WheelDataManager.getInstance();
        }

        wheelMatrix = new Matrix();
        tempRect = new RectF();
        spacerPaint = new Paint();
        wheelPaint = new Paint();
        hitRect = new RectF();

        valueRects = new ArrayList<>(9);
        changeRects  = new ArrayList<>(9);

        // Dashes are 20 scaled pixels long with gaps of 5, and the pattern starts 50 pixels in.
        // Both target ring drawers use this effect.
        float[] intervals = {20.0f * scale, 5.0f * scale};


        dashEffect = new DashPathEffect(intervals, 50.0f);

        inverseMatrices = new ArrayList<>(9);
        matrices        = new ArrayList<>(9);
        valuePoints     = new ArrayList<>(9);
        outerPoints     = new ArrayList<>(9);
        innerPoints     = new ArrayList<>(9);
        paletteCells = new ArrayList<>(20);

        // Nine slots per list although only eight spokes are drawn, because drawWheel also lays
        // out a rectangle and matrices for index 8 from the ninth data entry.
        int i = 0;
        while(i < 9){
            valueRects.add(new RectF());
            changeRects.add(new RectF());

            matrices.add(new Matrix());
            inverseMatrices.add(new Matrix());
            valuePoints.add(new PointF());
            outerPoints.add(new PointF());
            innerPoints.add(new PointF());
            i++;
        }

        // Twenty cells match the 5 by 4 palette grid that layoutPaletteCells fills.
        int r = 0;
        while(r < 20){
            paletteCells.add(new RectF());
            r++;
        }


        tickPath = new Path();
        spokeTicksPath = new Path();
        tempPoints = new float[2];

        baseBlinkOn = false;
        moodBlinkOn = false;
        redBlinkOn = false;
        blinkLatched=false;
        blinkDone=false;
        baseBlinking = false;
        moodBlinking = false;
        redBlinking = false;
        targetsAnimating = false;

        targetsBlinkRed = false;
        targetsBlinkGreen =false;
        targetsChose =false;

        idTarget=100;
        pageRefreshPending = false;
        indexUserMoodColor = 20;

        choseColorMode = false;
        colorEvaluator = new ArgbEvaluator();        // evaluator for color
        colorCache = null;
        countDownTimer=null;

    }
    /**
     * surfaceReady stays false until surfaceCreated, so startDrawThread does not start drawing on
     * a surface that does not exist yet.
     */
    private void initSurfaceHolder() {
        holder = getHolder();
        holder.addCallback(this);
        surfaceReady = false; // меняется в surfaceCreated()
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;

        Log.d("FFFFFFFFFFFFFFFFF", "SURFACE CREATED");
        // The draw thread is started only from here, once the surface can be locked.
        startDrawThread();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("FFFFFFFFFFFFFFFFF", "SURFACE CHANGED");
        drawThread.resize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        surfaceReady = false;
        // stopDrawThread joins the loop before this callback returns, so no canvas is locked on a
        // surface that is being torn down.
        stopDrawThread();

        Log.d("FFFFFFFFFFFFFFFFF", "SURFACE DESTROYED");
    }

    public void stopDrawThread() {
        if (drawThread != null) {
            drawThread.stopAndJoin();
            // The field is nulled after the join so the next surfaceCreated builds a fresh thread,
            // because a Java Thread cannot be started twice.
            drawThread = null;
        }
    }

    public void startDrawThread() {
        if (drawThread == null) {
            drawThread = new DrawThread();
            if (surfaceReady) {
                drawThread.start();
            }
        }
    }

    /**
     * Picks a label colour for a history frame by mode. -1 keeps start, 0 is fully transparent, 1
     * fades start in from its transparent version, 2 fades it out, 3 blends start towards end, and
     * any other mode returns -100. The transparent version keeps start's RGB with alpha 0, so
     * fades change only the alpha. For opaque white with mode 2 and fraction 0.4, alpha drops to
     * about 153, which is 255 x 0.6.
     */
    private int blendColorMode(int start, int end, int mode, float fraction) {

        int resultColor = -100;                  // returned for an unknown mode
        Paint paint = new Paint();
        int sdkInt = Build.VERSION.SDK_INT; // Api Level
        paint.setColor(start);

        // Below Lollipop, modes 1 and 2 scale the alpha directly instead of using the evaluator.
        // For example, alpha 255 with mode 1 and fraction 0.25 gives 63.
        if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {

            if (mode == 2) {
                paint.setAlpha((int) (paint.getAlpha() * (1 - fraction)));
            } else if (mode == 1) {
                paint.setAlpha((int) (paint.getAlpha() * (fraction)));
            } else {
                paint.setAlpha(0);
            }
        } else {
            paint.setAlpha(0);
        }

        int transparent = paint.getColor();

        if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
            if (mode == -1) {
                resultColor = start;
            } else if (mode == 0) {
                resultColor = Color.TRANSPARENT;
            } else if (mode == 1 || mode == 2) {
                resultColor = transparent;
            } else if (mode == 3) {
                if (start == end) {
                    resultColor = start;
                } else {

                    resultColor = (int) colorEvaluator.evaluate(fraction, start, end);
                }
            }
        } else {
            if (mode == -1) {
                resultColor = start;
            } else if (mode == 0) {
                resultColor = Color.TRANSPARENT;
            } else if (mode == 1) {
                resultColor = (int) colorEvaluator.evaluate(fraction, transparent, start);
            } else if (mode == 2) {
                resultColor = (int) colorEvaluator.evaluate(fraction, start, transparent);
            } else if (mode == 3) {
                if (start == end) {
                    resultColor = start;
                } else {
                    resultColor = (int) colorEvaluator.evaluate(fraction, start, end);
                }
            }
        }

        return resultColor;
    }

    /**
     * Blends linearly from from to to by fraction through ArgbEvaluator, so 0 gives from and 1
     * gives to.
     */
    private int interpolateColor(int from, int to, float fraction) {

        return (int) colorEvaluator.evaluate(fraction, from, to);
    }

    /**
     * Returns the touch x in the unrotated frame of spoke index, which is where a rectangle's
     * right edge is measured. inverseMatrices holds the same one-step inverse rotation for every
     * spoke after the first, so applying it index times undoes that spoke's accumulated rotation.
     * For index 0 the point is returned unchanged. Only x is returned because a drag moves only
     * the right edge.
     */
    private float mapPointToSegment(float inX, float inY, int index) {

        // tempMapPts is shared with findNearestSegment. Both run on the UI thread from
        // onTouchEvent.
        tempMapPts[0] = inX;
        tempMapPts[1] = inY;

        for (int i = 0; i < index; i++) {
            inverseMatrices.get(index).mapPoints(tempMapPts);
        }

        return tempMapPts[0];
    }

    /**
     * Returns the first palette cell that contains the point, numbered 0 to 19 in the
     * column-by-column order of layoutPaletteCells. It returns -1 for the 10-pixel gaps between
     * cells and for anywhere outside the grid.
     */
    private int findPaletteCell(float x, float y) {
        int i = 0;
        int len = paletteCells.size();
        while (i < len) {

            if (paletteCells.get(i).contains(x, y)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Tests the point against each of the eight spokes in turn, rotating it one more step back per
     * spoke so it is always compared with a horizontal band to the right of the centre. The band
     * is 110 scaled pixels tall and reaches past the rim by the width of "+9" plus 3, scaled.
     * Among the bands that contain the point, the one whose axis is vertically nearest and under
     * 55 pixels away wins. A result of 10 means no spoke was hit.
     */
    private int findNearestSegment(float x, float y) {
        tempMapPts[0] = x;
        tempMapPts[1] = y;

        Rect textBounds = new Rect();
        Paint paint = new Paint();
        paint.getTextBounds("+9", 0, 2, textBounds);
        float textWidth = (paint.measureText("+9") + 3.0f) * scale;


        int bestIndex = 10;                // default: nothing found
        float bestDist = 55.0f;            // max allowed vertical distance
        int arrSize = valueRects.size();

        // arrSize - 1 leaves out the ninth rectangle, which has no spoke.
        for (int i = 0; i < arrSize - 1; i++) {
            // переводим точку в локальные координаты сегмента i (поворот накапливается)
            inverseMatrices.get(i).mapPoints(tempMapPts);

            // One band serves every spoke because the point is rotated instead of the band.
            hitRect.set(centerX,
                    centerY - scale * 55.0f,
                    radius + centerX + textWidth,
                    centerY + scale * 55.0f);

            if (hitRect.contains(tempMapPts[0], tempMapPts[1])) {
                // вертикальное расстояние до центра прямоугольника
                float dist = Math.abs(hitRect.centerY() - tempMapPts[1]);
                if (dist < bestDist) {
                    bestDist = dist;
                    bestIndex = i;
                }
            }
        }

        return bestIndex;
    }

    /**
     * Writes into the shared labelOffsets array and the textWidth and textHeight fields. above
     * places the baseline above the axis; atLeftEdge places the text at the left edge of the
     * circle.
     */
    private float[] labelPosition(String text, boolean above, boolean atLeftEdge) {

        Rect rect = new Rect();
        wheelPaint.getTextBounds(text, 0, text.length(), rect);
        textWidth = wheelPaint.measureText(text);
        textHeight = rect.height();

        // Example with scale 1, centre (540, 960), radius 500 and text 100 wide: the right-edge x
        // is 540 + 400 - 4 = 936, the left-edge x is 47, and the baseline above the axis is at y =
        // 940.
        if (above) {
            labelOffsets[1] = centerY - 20.0f * scale;
        } else {
            labelOffsets[1] = centerY + textHeight + 18.0f * scale;
        }

        if (atLeftEdge) {
            labelOffsets[0] = centerX - radius + scale * 7.0f;
        } else {
            labelOffsets[0] = centerX + (radius - textWidth) - 4.0f * scale;
        }

        return labelOffsets;
    }

    /**
     * Rebuilds the 20 palette rectangles at the start of every drawWheel from the canvas width,
     * column by column, so cell index = column x 4 + row. Each cell is cellSize square less a
     * 10-pixel gap, and the grid starts at (6, 7). For width 1000, cellSize is 200: cell 0 spans
     * (6, 7) to (196, 197), cell 1 sits below it at (6, 207) to (196, 397), and cell 4 starts the
     * second column at (206, 7).
     */
    private void layoutPaletteCells(Canvas canvas) {

        // grid of 5 columns by 4 rows used as colour pick areas
        float cellSize = canvas.getWidth() / 5;
        RectF tempRect = new RectF();
        float cellY;
        float cellX = 6f;
        int index = 0;
        int i = 0;
        int columns = 5;
        int r;
        int rows = 4;
        while (i < columns) {
            cellY = 7f;
            r = 0;
            while (r < rows) {
                tempRect.left = cellX;
                tempRect.top = cellY;
                cellY += cellSize;
                tempRect.right = cellX + cellSize - 10f;
                tempRect.bottom = cellY - 10f;
                // Each cell gets a new RectF because tempRect is reused for every cell.
                paletteCells.set(index, new RectF(tempRect));
                index++;
                r++;
            }
            cellX += cellSize;
            i++;
        }
    }

    /**
     * Strokes every palette cell with Color.TRANSPARENT, so under the default blend mode the cells
     * leave no visible mark. The visible palette comes from drawPatternPath.
     */
    private void drawPaletteCells(Canvas canvas) {

        int i = 0;
        while (i < 20) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.0f * scale);
            paint.setColor(Color.TRANSPARENT);
            canvas.drawRect(paletteCells.get(i), paint);

            i++;
        }
    }

    /**
     * Draws the wheel path twenty times at 17 % size, one copy per palette cell in that cell's
     * colour. The scale is applied before the translate, so the offsets are in shrunken units. A
     * step of (width / 5) / 0.17 therefore becomes exactly one cell on screen, and the start of 50
     * becomes 8.5 pixels. The stroke width of 29.41 x scale shrinks to 5 x scale on screen. The
     * caller's colour and alpha are replaced for every copy.
     */
    private void drawPatternPath(Canvas canvas, Path path, Paint paint) {

        // How many row and col in pattern
        int col = 5;
        int row = 4;

        float ratio = 0.17f;
        float step = canvas.getWidth() / col / ratio;

        paint.setStrokeWidth(29.411764f * scale);

        float cordX = 50.0f;
        float cordY;
        int index = 0;

        int i = 0;
        while (i < col) {

            cordY = 50.0f;
            int r = 0;
            while (r < row) {
                canvas.save();

                canvas.scale(ratio, ratio);
                canvas.translate(cordX, cordY);
                // Colours run column by column, in the same order as the cells from
                // layoutPaletteCells, so cell k shows colour k.
                paint.setColor(WheelDataManager.getColors(index)[1]);
                canvas.drawPath(path, paint);
                canvas.restore();

                cordY += step;
                index++;
                r++;
            }

            cordX += step;

            i++;
        }
    }

    /**
     * Paints one full frame: a white background, the rim, nine inner rings with ticks and eight
     * spokes, the spoke labels, and then the data rings selected by WheelPage's history and mode
     * flags. It is called only from the draw thread, with the surface's locked canvas. The canvas
     * size is read on every frame, so the layout follows a resized surface.
     */
    protected void drawWheel(Canvas canvas) {

        layoutPaletteCells(canvas);

        width = canvas.getWidth();
        height = canvas.getHeight();

        centerX = width / 2;
        centerY = height / 2;

        // For a 1080 x 1920 canvas at scale 2.6, radius = 540 - 52 = 488 and ringStep = 48.8, so
        // ring n sits 48.8 x n pixels from the centre.
        if (width < height) {
            radius = width / 2 - 20.0f * scale;
        } else {
            radius = height / 2 - 20.0f * scale;
        }

        ringStep = radius / 10;
        tickSpacing = (centerX + radius) / 11;

        tickPath.reset();
        // Builds ten short radial ticks along the positive x axis, one per ring at distances
        // radius/10 to radius, each 6 scaled pixels tall, and then moves them to the centre. Each
        // spoke draws them through the rotated canvas.
        tickPath.moveTo(radius / 10, -3.0f * scale);
        tickPath.lineTo(radius / 10, 3.0f * scale);

        spokeTicksPath.reset();
        for (int i = 0; i < 10; i++) {
            spokeTicksPath.addPath(tickPath);
            tickPath.offset(radius / 10, 0);   // move to next ring tick
        }

        spokeTicksPath.offset(centerX, centerY);

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(3f * scale);
        tickPaint.setColor(Color.DKGRAY);



        labelOffsets = new float[2];

        // drawLabels negates these two flags to reach the four corner slots.
        labelTop = true;
        labelLeft = true;

        tempPoints = new float[2];

        // Filling the whole canvas white clears the previous frame, because a canvas locked from a
        // SurfaceView may still hold old pixels.
        wheelPaint.setStyle(Paint.Style.FILL);
        wheelPaint.setColor(Color.WHITE);
        canvas.drawPaint(wheelPaint);

        wheelPaint.setStyle(Paint.Style.STROKE);
        wheelPaint.setAntiAlias(true);
        wheelPaint.setColor(Color.DKGRAY);
        wheelPaint.setStrokeWidth(3 * scale);
        wheelPaint.setPathEffect(null);
        canvas.drawCircle(centerX, centerY, radius, wheelPaint);//draw big circle

        wheelPaint.setColor(Color.RED);
        canvas.drawCircle(centerX, centerY, 4 * scale, wheelPaint);//draw small circle in center

        wheelPaint.setPathEffect(null);

        wheelPaint.setColor(Color.LTGRAY);
        wheelPaint.setStrokeWidth(1 * scale);

        float ringRadius = ringStep;
        // Draws nine inner circles at 1 to 9 ring steps; the rim at 10 steps is drawn above. The
        // fifth circle, at half the radius, is drawn in translucent red.
        for (int i = 0; i < 9; i++) {

            if (i == 4) {
                wheelPaint.setStrokeWidth(1.2f * scale);
                wheelPaint.setColor(Color.RED);
                wheelPaint.setAlpha(50);
                canvas.drawCircle(centerX, centerY, ringRadius, wheelPaint);

            } else {
                wheelPaint.setStrokeWidth(1 * scale);
                wheelPaint.setColor(Color.LTGRAY);
            }

            canvas.drawCircle(centerX, centerY, ringRadius, wheelPaint);
            ringRadius += ringStep;
        }

        wheelPaint.setPathEffect(null);
        wheelPaint.setColor(Color.DKGRAY);
        wheelPaint.setStrokeWidth(3 * scale);
        wheelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        wheelPaint.setColor(Color.DKGRAY);

        // For Arabic in an RTL layout the spoke labels use 28 scaled pixels instead of 19.
        if ((MainActivity.isRtlLayout) && Resources.getSystem().getConfiguration().locale.getLanguage().equals("ar")) {
            wheelPaint.setTextSize(28.0f * scale);
        } else {
            wheelPaint.setTextSize(19.0f * scale);
        }

        wheelPaint.setStrokeWidth(1 * scale);
        wheelPaint.setShadowLayer(1f * scale, 1f * scale, 1f * scale, Color.LTGRAY);

        canvas.save();

        // Each pair of entries shares one axis through the centre: entry k labels the spoke k x 45
        // degrees counter-clockwise from east, and entry k + 4 labels the opposite end. The canvas
        // turns -45 twice for entries 1/5 and 2/6, then +135 onto the +45 axis. On that axis entry
        // 3 takes the left end and entry 7 the right, which match spokes 3 and 7.
        if (adultText) {
            labelParts = splitLabel((String) adultList.get(0));
            drawLabels(canvas, labelParts[0], labelParts[1], null, null);
            labelParts = splitLabel((String) adultList.get(4));
            drawLabels(canvas, null, null, labelParts[0], labelParts[1]);
            canvas.rotate(-45, centerX, centerY);
            labelParts = splitLabel((String) adultList.get(1));
            drawLabels(canvas, labelParts[0], labelParts[1], null, null);
            labelParts = splitLabel((String) adultList.get(5));
            drawLabels(canvas, null, null, labelParts[0], labelParts[1]);
            canvas.rotate(-45, centerX, centerY);
            labelParts = splitLabelFlip((String) adultList.get(2), true);
            drawLabels(canvas, labelParts[0], labelParts[1], null, null);
            labelParts = splitLabelFlip((String) adultList.get(6), true);
            drawLabels(canvas, null, null, labelParts[0], labelParts[1]);
            canvas.rotate(135, centerX, centerY);
            labelParts = splitLabel((String) adultList.get(3));
            drawLabels(canvas, null, null, labelParts[0], labelParts[1]);
            labelParts = splitLabel((String) adultList.get(7));
            drawLabels(canvas, labelParts[0], labelParts[1], null, null);
        } else {
            labelParts = splitLabel((String) teenList.get(0));
            drawLabels(canvas, labelParts[0], labelParts[1], null, null);
            labelParts = splitLabel((String) teenList.get(4));
            drawLabels(canvas, null, null, labelParts[0], labelParts[1]);
            canvas.rotate(-45, centerX, centerY);
            labelParts = splitLabel((String) teenList.get(1));
            drawLabels(canvas, labelParts[0], labelParts[1], null, null);
            labelParts = splitLabel((String) teenList.get(5));
            drawLabels(canvas, null, null, labelParts[0], labelParts[1]);
            canvas.rotate(-45, centerX, centerY);
            labelParts = splitLabelFlip((String) teenList.get(2), true);
            drawLabels(canvas, labelParts[0], labelParts[1], null, null);
            labelParts = splitLabelFlip((String) teenList.get(6), true);
            drawLabels(canvas, null, null, labelParts[0], labelParts[1]);
            canvas.rotate(135, centerX, centerY);
            labelParts = splitLabel((String) teenList.get(3));
            drawLabels(canvas, null, null, labelParts[0], labelParts[1]);
            labelParts = splitLabel((String) teenList.get(7));
            drawLabels(canvas, labelParts[0], labelParts[1], null, null);

        }

        // The shadow layer is cleared so nothing drawn after the labels gets a shadow.
        wheelPaint.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);

        canvas.restore();

        wheelPaint.setStrokeWidth(3 * scale);
        wheelMatrix.reset();
        canvas.save();

        int i = 0;
        int len = 9;
        while (i < len) {

            // setRotate replaces the matrix, so wheelMatrix holds no rotation for spoke 0 and a
            // single -45 degree step for spokes 1 to 8. canvas.concat accumulates those steps, so
            // spoke i is drawn at -45 x i degrees. The stored matrices keep only the single step,
            // which is why the touch mapping applies them repeatedly.
            if (i == 0) {

                wheelMatrix.setRotate(0f, centerX, centerY);

            } else {

                wheelMatrix.setRotate(-45f, centerX, centerY);

            }

            // Rectangles are rebuilt from data only on a dirty frame; on other frames they keep
            // the edges set by touch, and the ring drawers read those edges back as values. Each
            // rectangle lies along the positive x axis from the centre, is 110 scaled pixels tall,
            // and has its right edge at value x ringStep. For example, value 4 with centre x 540
            // and ringStep 48.8 puts the edge at 735.2.
            if (layoutDirty) {
                switch (WheelPage.getMode()) {
                    case 0:
                    case 1:
                        valueRects.get(i).set(
                                centerX,
                                centerY - scale * 55.0f,
                                centerX
                                        + (wheelData.getWheelInts()[i]) * ringStep,
                                centerY + scale * 55.0f);
                        // для текущего пользователя — ещё и прямоугольник изменений
                        if (activity.getOwnerId().equals(activity.getShownUserId())) {
                            changeRects.get(i).set(
                                    centerX,
                                    centerY - scale * 55.0f,
                                    centerX
                                            + ((wheelData.getDataInts()[i] + wheelData.getWheelInts()[i]) * ringStep),
                                    centerY + scale * 55.0f);
                        }


                        break;

                    case 2:
                        valueRects.get(i).set(
                                centerX,
                                centerY - scale * 55.0f,
                                centerX
                                        + (wheelData.getMoodIntsWithColor()[i]) * ringStep,
                                centerY + scale * 55.0f);
                        break;
                }
                // Copies are stored because wheelMatrix is reused for every spoke.
                snapshotMatrix = new Matrix(wheelMatrix);
                matrices.set(i, snapshotMatrix);

                inverseMatrix = new Matrix(wheelMatrix);
                inverseMatrix.invert(inverseMatrix);
                inverseMatrices.set(i, inverseMatrix);
            }
            // Index 8 gets only its rectangle and matrices; only spokes 0 to 7 are drawn.
            if (i < 8) {

                // concat accumulates, so each spoke's ticks and line are drawn one more -45 degree
                // step round. The save and restore around the loop undo the total rotation.
                canvas.concat(wheelMatrix);

                canvas.drawPath(spokeTicksPath, tickPaint);

                wheelPaint.setStrokeWidth(1 * scale);
                wheelPaint.setColor(Color.DKGRAY);
                canvas.drawLine(centerX, centerY, centerX + radius, centerY, wheelPaint);

            }

            i++;
        }

        canvas.restore();



        // In the live view, mood mode draws only the mood ring, and the other modes draw the
        // target ring under the value ring. During a blink's on phase the blinked ring is skipped,
        // and that is what makes it flash.
        if (!WheelPage.historyView) {
            if (WheelPage.getMode() == 2) {

                if (!moodBlinkOn) {
                    canvas.save();
                    drawMoodRing(canvas, drawMoodWheel);
                    canvas.restore();
                }

            } else {

                // The target ring is skipped only when isScoreMissing is true and all four red and
                // target blink flags are set at once. Otherwise it is drawn whenever the owner's
                // wheel is shown.
                if  ((
                        !wheelData.isScoreMissing()
                                || !redBlinkOn
                                || !blinkLatched
                                || !targetsBlinkRed
                                || !targetsBlinkGreen)
                        && activity.getShownUserId().equals(activity.getOwnerId())){
                            canvas.save();
                            drawTargetRing(canvas, drawChangiesWheel);
                            canvas.restore();
                        }


                if (!baseBlinkOn) {
                    canvas.save();
                    drawValueRing(canvas, drawBaseWheel);
                    canvas.restore();
                }

            }
        } else {

            // In the history view, the live drawers run until WheelPage sets frameDone. Once it is
            // set, the interpolated ring is drawn from WheelPage's frame data, and the labels of
            // both history states are drawn with fades chosen by their delta modes.
            if (WheelPage.getMode() == 2) {
                //history mood mode
                if (!WheelPage.frameDone) {
                    canvas.save();
                    drawMoodRing(canvas, drawMoodWheel);
                    canvas.restore();
                } else {
                    //draw current frames
                    canvas.save();
                    drawInterpolatedRing(
                            canvas,
                            WheelPage.moodFrame,
                            WheelPage.fraction
                    );
                    canvas.restore();
                    i = 0;
                    while (i < 2) {
                        canvas.save();
                        // moodStates and moodDeltas hold one int array for each of the two history
                        // states, at index 0 and 1.
                        drawBlendedRing(canvas, (int[]) WheelPage.moodStates.get(i), (int[]) WheelPage.moodDeltas.get(i), WheelPage.fraction);
                        canvas.restore();
                        i++;
                    }
                }
            } else {

                if ((activity.getShownUserId().equals(activity.getOwnerId()))
                           && !WheelPage.frameDone) {
                            canvas.save();
                            drawTargetRing(canvas, drawChangiesWheel);
                            canvas.restore();
                } else
                if ((activity.getShownUserId().equals(activity.getOwnerId()))
                && WheelPage.frameDone) {
                    //history summary mode
                    canvas.save();
                    drawSummaryRing(canvas, WheelPage.combinedFrame);
                    canvas.restore();
                }

                // The draw thread clears frameDone after each posted frame, so these frame drawers
                // run once for every frame that WheelPage marks ready.
                if (WheelPage.frameDone) {
                    //draw current frames
                    canvas.save();
                    drawFixedRing(
                            canvas,
                            WheelPage.wheelFrame

                            );
                    canvas.restore();

                    for(i = 0;i<2;i++) {
                        canvas.save();
                        drawTwoToneRing(
                                canvas,
                                (int[]) WheelPage.wheelStates.get(i),
                                (int[]) WheelPage.wheelDeltas.get(i),
                                WheelPage.fraction
                        );
                        canvas.restore();
                    }

                } else {
                    canvas.save();
                    drawValueRing(canvas, drawBaseWheel);
                    canvas.restore();

                }

            }
        }

        // Cleared after the rings have read the rebuilt rectangles, so the next frame keeps any
        // drag.
        layoutDirty = false;
    }

    /**
     * Draws the value polygon through the eight spoke values, an optional circle at their average,
     * and each value as text. While isScoreMissing is true and drawBaseWheel is set outside
     * history, the values come from the dragged rectangle edges and are written back to
     * WheelDataManager. For the owner, the changes are then adjusted so that each value plus its
     * change stays where it was. In all other cases the stored values are drawn unchanged. The
     * points go into the shared valuePoints list.
     */
    public void drawValueRing(Canvas canvas, boolean drawBaseWheel) {

        Path path = new Path();
        fillPaint = new Paint();
        boolean[] segmentFlags;
        float[] valuePos = new float[2];
        Matrix valueTransform = new Matrix();
        int[] changes = new int[9];

        float average = 0;

        // Other users' wheels are drawn with no flags and no changes.
        if (activity.getShownUserId().equals(activity.getOwnerId())) {

            segmentFlags = wheelData.getSegmentFlags();
            // With an empty score cell the changes stay all zero. The adjusted changes are not
            // written back in that case either, because the write below checks the same cell.
            if(!wheelData.isScoreCellEmpty()){
                changes = wheelData.getDataInts();
            }

        } else {
            segmentFlags = new boolean[]{false, false, false, false, false, false, false, false, false};
            changes = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        }

        values = wheelData.getWheelInts();
        // The clone keeps the old values, which the adjustment below needs after values[i] has
        // been overwritten with the dragged value.
        int[] adjustedChanges = values.clone();

        int i = 0;
        int len = 8;

        // valueTransform is post-rotated one more -45 degree step per spoke, so point i lands on
        // spoke i.
        while (i < len) {

            if (i == 0) {

                valueTransform.postRotate(0f, centerX, centerY);
            } else {

                valueTransform.postRotate(-45f, centerX, centerY);
            }

            if (wheelData.isScoreMissing() && drawBaseWheel && !WheelPage.historyView) {

                // Rounding (edge - centre) / ringStep turns the snapped edge back into a ring
                // count. For example, an edge at centre x + 146.4 with ringStep 48.8 gives 3.
                values[i] = Math.round((valueRects.get(i).right - centerX) / ringStep);

                // A change keeps its end point: with old value 4 and change +3 the end is 7, and
                // dragging the value to 6 gives 3 + 4 - 6 = 1, so the end is still 7. A flagged
                // spoke with no change gets old minus new, for example 4 - 6 = -2, so its end
                // stays at the old value 4. Any other spoke gets 0.
                if (changes[i] != 0) {
                    adjustedChanges[i] = changes[i] + adjustedChanges[i] - values[i];
                } else if (changes[i] == 0 && segmentFlags[i]) {
                    adjustedChanges[i] -= values[i];
                } else {
                    adjustedChanges[i] = 0;
                }

                valuePos[0] = valueRects.get(i).right;
                valuePos[1] = centerY;
            } else {

                valuePos[0] = centerX + values[i] * ringStep;
                valuePos[1] = centerY;
            }

            valueTransform.mapPoints(valuePos);

            valuePoints.get(i).set(valuePos[0], valuePos[1]);

            i++;
        }
        // The write-back happens after all eight spokes are read, so WheelDataManager receives one
        // complete array per frame.
        if (wheelData.isScoreMissing() && drawBaseWheel && !WheelPage.historyView) {
            wheelData.updateDataFromScores(values);

            // The list item is not flagged for refresh while the base blink is running, so the
            // blink is not restarted by its own redraws.
            if (!baseBlinking) {
                pageRefreshPending = true;
            }

            if (activity.getShownUserId().equals(activity.getOwnerId())
                    && !wheelData.isScoreCellEmpty()) {
                wheelData.setScoresFromInts(adjustedChanges);
                wheelData.syncScoreCell();
            }
        }

        i = 0;
        while (i < 8) {

            float x = valuePoints.get(i).x;
            float y = valuePoints.get(i).y;

            if (i == 0) {

                path.moveTo(x, y);
            } else {

                path.lineTo(x, y);
            }

            i++;
        }

        path.close();

        int j = 0;
        // Averages every entry but the last. With values 4, 6, 8, 5, 7, 3, 9, 6 the sum 48 gives
        // 6, and the circle is drawn at 6 ring steps. It is skipped when the average truncates to
        // 10, where it would coincide with the rim.
        while (j < values.length - 1) {

            average += values[j];
            j++;
        }

        average /= (values.length - 1);

        // The stroke style uses 140 for the outline; the fill style draws the outline at 140 and
        // the fill at 51.
        int opacity = 140;     //opacity
        if (baseStyleStroke) {
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setColor(0xFF689F38);
            fillPaint.setStrokeWidth(5 * scale);
        } else {
            Paint tmpPaint = new Paint(fillPaint);
            tmpPaint.setStyle(Paint.Style.STROKE);
            tmpPaint.setColor(0xFF689F38);
            tmpPaint.setAntiAlias(true);
            tmpPaint.setStrokeWidth(5 * scale);
            tmpPaint.setAlpha(opacity);
            canvas.drawPath(path, tmpPaint);
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            fillPaint.setColor(Color.GREEN);
            opacity = 51;                             //opacity
        }
        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(opacity);

        canvas.drawPath(path, fillPaint);               //filling path

        if (middleOn) {

            Paint middlePaint = new Paint(fillPaint);
            //middle
            middlePaint.setStyle(Paint.Style.STROKE);
            middlePaint.setColor(0xFFF57C00);
            middlePaint.setAlpha(110);
            middlePaint.setAntiAlias(true);
            middlePaint.setStrokeWidth(4 * scale);

            if ((int) average != 10) {

                canvas.drawCircle(centerX, centerY, average * ringStep, middlePaint);
            }
        }
        Rect rect = new Rect();

        Paint textPaint = new Paint(fillPaint);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (!MainActivity.isRtlLayout) {
            textPaint.setTextSize(28.0f * scale);
        } else {
            textPaint.setTextSize(39.0f * scale);
        }
        textPaint.setAlpha(200);
        textPaint.setStrokeWidth(2 * scale);
        textPaint.setColor(0xFF387002);
        textPaint.setAntiAlias(true);

        // This white text is drawn first with a 6-pixel stroke, so it forms an outline around each
        // coloured digit drawn over it.
        Paint tPaint = new Paint(textPaint);    // white outline behind the value text
        tPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (!MainActivity.isRtlLayout) {
            tPaint.setTextSize(28.0f * scale);
        } else {
            tPaint.setTextSize(39.0f * scale);
        }
        tPaint.setStrokeWidth(6 * scale);
        tPaint.setColor(Color.WHITE);
        tPaint.setAntiAlias(true);


        String text;
        float textWidth;
        float textHeight;

        i = 0;
        while (i < 8) {
            // Formatting with %d and the system locale makes the digits follow the device
            // language.
            text = String.format(Resources.getSystem().getConfiguration().locale, "%d", values[i]);
            textPaint.getTextBounds(text, 0, text.length(), rect);
            textWidth = textPaint.measureText(text);
            textHeight = rect.height();

            if (values[i] == 10) {

                // The text is centred on the spoke point: x moves left by half the text width and
                // the baseline moves down by half the text height.
                canvas.drawText(text, valuePoints.get(i).x - textWidth / 2, valuePoints.get(i).y + textHeight / 2, tPaint);

                canvas.drawText(text, valuePoints.get(i).x - textWidth / 2, valuePoints.get(i).y + textHeight / 2, textPaint);

            } else {

                canvas.drawText(text, valuePoints.get(i).x - textWidth / 2, valuePoints.get(i).y + textHeight / 2, tPaint);

                canvas.drawText(text, valuePoints.get(i).x - textWidth / 2, valuePoints.get(i).y + textHeight / 2, textPaint);

            }

            i++;
        }
    }

    /**
     * Draws a history value ring from the float positions in ring, with the same polygon, style
     * and average circle as drawValueRing but without labels or write-back. It uses a local points
     * list, so the shared valuePoints keep what the live drawer set.
     */
    public void drawFixedRing(Canvas canvas, float[] ring) {

        Path path = new Path();
        fillPaint = new Paint();

        float[] valuePos = new float[2];
        Matrix valueTransform = new Matrix();

        final ArrayList<PointF> valuePoints = new ArrayList<>(9);

        int i = 0;
        while (i < 9) {
            valuePoints.add(new PointF());
            i++;
        }
        i = 0;
        while (i < 8) {

            if (i == 0) {

                valueTransform.postRotate(0f, centerX, centerY);
            } else {

                valueTransform.postRotate(-45f, centerX, centerY);
            }

            // Float values allow positions between rings; for example, 4.5 lies halfway between
            // rings 4 and 5.
            valuePos[0] = centerX + ring[i] * ringStep;
            valuePos[1] = centerY;

            valueTransform.mapPoints(valuePos);

            valuePoints.get(i).set(valuePos[0], valuePos[1]);
            i++;
        }

        i = 0;
        while (i < 8) {

            float x = valuePoints.get(i).x;
            float y = valuePoints.get(i).y;

            if (i == 0) {

                path.moveTo(x, y);
            } else {

                path.lineTo(x, y);
            }

            i++;
        }

        path.close();

        i = 0;
        float average = 0;
        while (i < ring.length - 1) {

            average += ring[i];
            i++;
        }

        average /= (ring.length - 1);

        int opacity = 140;     //opacity
        if (baseStyleStroke) {
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setColor(0xFF689F38);
            fillPaint.setStrokeWidth(5 * scale);
        } else {
            Paint tPaint = new Paint(fillPaint);
            tPaint.setStyle(Paint.Style.STROKE);
            tPaint.setColor(0xFF689F38);
            tPaint.setAntiAlias(true);
            tPaint.setStrokeWidth(5 * scale);
            tPaint.setAlpha(opacity);
            canvas.drawPath(path, tPaint);
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            fillPaint.setColor(Color.GREEN);
            opacity = 51;                             //opacity
        }
        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(opacity);

        canvas.drawPath(path, fillPaint);               //filling path

        if (middleOn) {

            Paint middlePaint = new Paint(fillPaint);
            //middle
            middlePaint.setStyle(Paint.Style.STROKE);
            middlePaint.setColor(0xFFF57C00);
            middlePaint.setAlpha(110);
            middlePaint.setAntiAlias(true);
            middlePaint.setStrokeWidth(4 * scale);

            if ((int) average != 10) {

                canvas.drawCircle(centerX, centerY, average * ringStep, middlePaint);
            }
        }


    }

    /**
     * Positions come from ring; each label's fade is chosen per segment by the mode in deltas.
     */
    public void drawTwoToneRing(Canvas canvas, int[] ring, int[] deltas, float fraction) {

        Path path = new Path();
        fillPaint = new Paint();

        float[] valuePos = new float[2];
        Matrix valueTransform = new Matrix();

        ArrayList<PointF> valuePoints = new ArrayList<>(9);
        int i =0;
        while (i < 9) {
            valuePoints.add(new PointF());
            i++;
        }
        i = 0;
        while (i < valueRects.size() - 1) {


            if (i == 0) {

                valueTransform.postRotate(0f, centerX, centerY);
            } else {

                valueTransform.postRotate(-45f, centerX, centerY);
            }

            valuePos[0] = centerX + ring[i] * ringStep;
            // y is the rectangle's vertical centre, which is centerY for every rectangle that
            // drawWheel lays out.
            valuePos[1] = valueRects.get(i).top + ((valueRects.get(i).bottom - valueRects.get(i).top) / 2);

            valueTransform.mapPoints(valuePos);

            valuePoints.get(i).set(valuePos[0], valuePos[1]);
            i++;
        }

        i = 0;
        while (i < valueRects.size() - 1) {

            float x = valuePoints.get(i).x;
            float y = valuePoints.get(i).y;

            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
            i++;
        }

        path.close();

        Rect rect = new Rect();

        Paint textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (!MainActivity.isRtlLayout) {
            textPaint.setTextSize(28.0f * scale);
        } else {
            textPaint.setTextSize(39.0f * scale);
        }
        textPaint.setAlpha(200);
        textPaint.setStrokeWidth(2 * scale);
        textPaint.setColor(0xFF387002);
        textPaint.setAntiAlias(true);

        Paint tPaint = new Paint();
        tPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (!MainActivity.isRtlLayout) {
            tPaint.setTextSize(28.0f * scale);
        } else {
            tPaint.setTextSize(39.0f * scale);
        }
        tPaint.setAlpha(200);
        tPaint.setStrokeWidth(6 * scale);
        tPaint.setColor(Color.WHITE);
        tPaint.setAntiAlias(true);

        String text;
        float textWidth;
        float textHeight;
        // The base colours are read once because the loop overwrites the paints' colours for each
        // spoke.
        int textColor = textPaint.getColor();
        int haloColor = tPaint.getColor();
        i = 0;
        while (i < valueRects.size() - 1) {
            // The end colour matters only for mode 3. With end 0, a mode 3 label blends towards
            // fully transparent black.
            tPaint.setColor(blendColorMode(haloColor, 0, deltas[i], fraction));
            textPaint.setColor(blendColorMode(textColor, 0, deltas[i], fraction));
            text = String.format(Resources.getSystem().getConfiguration().locale, "%d", ring[i]);
            textPaint.getTextBounds(text, 0, text.length(), rect);
            textWidth = textPaint.measureText(text);
            textHeight = rect.height();

            if (ring[i] == 10) {

                canvas.drawText(text, valuePoints.get(i).x - textWidth / 2, valuePoints.get(i).y + textHeight / 2, tPaint);

                canvas.drawText(text, valuePoints.get(i).x - textWidth / 2, valuePoints.get(i).y + textHeight / 2, textPaint);

            } else {

                canvas.drawText(text, valuePoints.get(i).x - textWidth / 2, valuePoints.get(i).y + textHeight / 2, tPaint);

                canvas.drawText(text, valuePoints.get(i).x - textWidth / 2, valuePoints.get(i).y + textHeight / 2, textPaint);

            }

            i++;
        }

    }

    /**
     * Draws the change ring on the owner's wheel. Each spoke's point sits at value plus change and
     * is outlined or filled, and every non-zero change gets a bubble and a signed number. While
     * isScoreMissing is false and drawChangiesWheel is set, the changes are read from the dragged
     * change rectangles and written to WheelDataManager; otherwise the stored changes are drawn.
     * The method also refreshes targetIds and targetMap, which startTargetsAnimation and the
     * bubble colouring read.
     */
    public void drawTargetRing(Canvas canvas, boolean drawChangiesWheel) {

        Path path = new Path();
        strokePaint = new Paint();

        float[] outerPos = new float[2];
        float[] innerPos = new float[2];
        // borderThickness is the offset of the inner outline. The fill style uses 0, so the inner
        // and outer points coincide.
        float borderThickness = 5 * scale;
        Matrix valueTransform = new Matrix();
        if (!changiesStyleStroke) {
            borderThickness = 0;
        }
        int[] mood = wheelData.getWheelInts();
        levelsTarget = wheelData.getDataInts();

        if (!WheelPage.historyView) {
            if (activity.getShownUserId().equals(activity.getOwnerId())
                    && !activity.isHistory()) {
                //today changies
                targetIds = activity.shownIds;
                // filterTasks gets different arguments in the live view and the history view. The
                // map is keyed by task id, and the bubble code compares each item's getTitle with
                // the spoke index.
                targetMap = wheelData.filterTasks(100, 0);

            } else if (activity.getShownUserId().equals(activity.getOwnerId())
                    && activity.isHistory()) {
                //history changies
                targetIds.clear();

                targetMap = wheelData.filterTasks(200, 2);
            }
        }

        int i = 0;
        int len = 8;

        while (i < len) {

            if (i == 0) {

                valueTransform.postRotate(0f, centerX, centerY);
            } else {
                valueTransform.postRotate(-45f, centerX, centerY);
            }

            if (!WheelPage.historyView) {
                if (!wheelData.isScoreMissing() && drawChangiesWheel) {
                    // The change is the gap between the change rect and the mood rect, in whole
                    // rings. For example, a value edge at 4 rings and a change edge at 7 rings
                    // gives +3.
                    levelsTarget[i] = Math.round((changeRects.get(i).right - centerX) / ringStep - (valueRects.get(i).right - centerX) / ringStep);

                    outerPos[0] = changeRects.get(i).right;
                    innerPos[0] = outerPos[0] - borderThickness;

                } else {

                    // An unflagged spoke with no change puts its point on the value rectangle's
                    // edge. Every other spoke uses the stored value plus its change.
                    if (levelsTarget[i] == 0 && !wheelData.getSegmentFlags()[i]) {
                        outerPos[0] = valueRects.get(i).right;
                        innerPos[0] = outerPos[0] - borderThickness;
                    } else {
                        outerPos[0] = centerX + (mood[i] + levelsTarget[i]) * ringStep;

                        innerPos[0] = outerPos[0] - borderThickness;
                    }

                    if (!wheelData.isScoreCellEmpty() && drawChangiesWheel) {
                        wheelData.syncScoreCell();
                    }

                }
            } else {
                if (!wheelData.isScoreMissing() && drawChangiesWheel) {
                    outerPos[0] = centerX + (mood[i] + levelsTarget[i]) * ringStep;
                    innerPos[0] = outerPos[0] - borderThickness;

                } else {

                    if (levelsTarget[i] == 0) {
                        outerPos[0] = centerX + (mood[i]) * ringStep;
                        innerPos[0] = outerPos[0] - borderThickness;


                    } else {
                        outerPos[0] = centerX + (mood[i] + levelsTarget[i]) * ringStep;
                        innerPos[0] = outerPos[0] - borderThickness;
                    }

                }

            }

            // The points are built on the centre line in the unrotated frame and then rotated onto
            // spoke i.
            outerPos[1] = centerY;
            innerPos[1] = centerY;

            valueTransform.mapPoints(outerPos);

            outerPoints.get(i).set(outerPos[0], outerPos[1]);

            valueTransform.mapPoints(innerPos);
            innerPoints.get(i).set(innerPos[0], innerPos[1]);

            i++;
        }
        // Only the live, non-history view writes changes back. pageRefreshPending is held back
        // while the red blink or the target animation is running.
        if (!WheelPage.historyView && !activity.isHistory()) {

            if (!wheelData.isScoreMissing() && drawChangiesWheel) {

                wheelData.setScoresFromInts(levelsTarget);

                if (!redBlinking && !targetsAnimating) {
                    pageRefreshPending = true;
                }

            }

            if (!wheelData.isScoreCellEmpty() && drawChangiesWheel) {
                wheelData.syncScoreCell();
            }
        }

        // In stroke style, an outer edge is drawn only between neighbouring spokes where at least
        // one has a change. With changes [0, 2, 0, 0, 0, 0, 0, 0], lines run from spoke 0 to 1 and
        // from 1 to 2, and every other step is a moveTo. The closing step from 7 back to 0 follows
        // the same rule. Nothing is added while redBlinkOn is set.
        if (changiesStyleStroke && !redBlinkOn) {

            i = 0;
            while (i < 8) {

                if (i != 0 && (levelsTarget[i - 1] != 0 || levelsTarget[i] != 0)) {

                    path.lineTo(outerPoints.get(i).x, outerPoints.get(i).y);
                } else {

                    path.moveTo(outerPoints.get(i).x, outerPoints.get(i).y);
                }

                if (i == 7) {

                    if (levelsTarget[7] != 0 || levelsTarget[0] != 0) {

                        path.lineTo(outerPoints.get(0).x, outerPoints.get(0).y);
                    } else {

                        path.moveTo(outerPoints.get(0).x, outerPoints.get(0).y);
                    }
                }

                i++;
            }
        }

        int changeTotal = 0;
        for (int change : levelsTarget) {

            changeTotal += Math.abs(change);
        }

        // Latching the red blink keeps the inner outline drawn on the blink's off phases.
        if (redBlinkOn) {
            blinkLatched = true;
        }

        // && binds before ||, so the inner outline is drawn in mode 1 on the owner's wheel,
        // whenever any change is non-zero, or while the red blink is latched.
        if (WheelPage.getMode() == 1
                && activity.getShownUserId().equals(activity.getOwnerId())
                || changeTotal != 0
                || blinkLatched) {

            if (changiesStyleStroke && !redBlinkOn) {

                // The inner edge uses the opposite rule: a line only where both neighbours have no
                // change. With the same changes [0, 2, 0, ...], the inner line runs from spoke 2
                // round to 7 and back to 0, while the outer line covers 0 to 2. Together they
                // trace the whole ring, with the changed part on the outside.
                i = 0;
                while (i < 8) {
                    if (i != 0 && levelsTarget[i - 1] == 0 && levelsTarget[i] == 0) {

                        path.lineTo(innerPoints.get(i).x, innerPoints.get(i).y);
                    } else {

                        path.moveTo(innerPoints.get(i).x, innerPoints.get(i).y);
                    }

                    if (i == 7) {

                        if (levelsTarget[7] != 0 || levelsTarget[0] != 0) {

                            path.moveTo(innerPoints.get(0).x, innerPoints.get(0).y);
                        } else {

                            path.lineTo(innerPoints.get(0).x, innerPoints.get(0).y);
                        }
                    }

                    i++;
                }
            }

            // In fill style, a polygon is closed through all eight inner points, which equal the
            // outer points here because the border is 0.
            if (!changiesStyleStroke && !redBlinkOn) {

                i = 0;
                while (i < 8) {
                    float x = innerPoints.get(i).x;
                    float y = innerPoints.get(i).y;

                    if (i == 0) {

                        path.moveTo(x, y);
                    } else {

                        path.lineTo(x, y);
                    }

                    if (i == 7) {

                        path.lineTo(innerPoints.get(0).x, innerPoints.get(0).y);
                    }

                    i++;
                }

                path.close();
            }

        }

        int opacity;
        // Stroke style draws one dashed outline at alpha 140. Fill style draws a dashed outline at
        // 140 and then fills the same path in red at 51.
        if (changiesStyleStroke) {

            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(0xFFC2185B);
            strokePaint.setStrokeWidth(5 * scale);
            opacity = 140;

        } else {

            Paint tPaint = new Paint(strokePaint);

            tPaint.setStyle(Paint.Style.STROKE);
            tPaint.setColor(0xFFC2185B);
            tPaint.setStrokeWidth(5 * scale);
            tPaint.setAntiAlias(true);
            tPaint.setPathEffect(dashEffect);
            tPaint.setAlpha(140);

            canvas.drawPath(path, tPaint);

            strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            strokePaint.setColor(Color.RED);
            opacity = 51;

        }

        strokePaint.setAntiAlias(true);
        strokePaint.setPathEffect(dashEffect);
        strokePaint.setAlpha(opacity);

        canvas.drawPath(path, strokePaint);  //filling path

        // Labels are drawn only when the red blink is not in an on phase.
        if (!redBlinkOn) {

            Rect rect = new Rect();

            strokePaint.setPathEffect(null);
            Paint textPaint = new Paint(strokePaint);

            Paint outPaint = new Paint(textPaint);                       //outside
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            if (!MainActivity.isRtlLayout) {
                textPaint.setTextSize(28.0f * scale);
            } else {
                textPaint.setTextSize(39.0f * scale);
            }

            textPaint.setStrokeWidth(2 * scale);
            textPaint.setAlpha(200);
            textPaint.setColor(0xFFB71C1C);
            textPaint.setAntiAlias(true);


            String text;
            float textWidth;
            float bubbleTextWidth;
            float textHeight;
            float bubbleOffsetX;
            float bubbleOffsetY;

            i = 0;

            // The text is the signed change: +3 or -2 in a left-to-right layout, and 3+ or 2- in
            // an RTL layout, with the sign after the digits. A zero change formats the stored
            // value instead.
            while (i < 8) {
                if (!MainActivity.isRtlLayout) {
                    if (levelsTarget[i] > 0) {
                        text = String.format(Resources.getSystem().getConfiguration().locale, "%d", levelsTarget[i]);
                        text = "+" + text;
                    } else {
                        if (levelsTarget[i] < 0) {
                            text = String.format(Resources.getSystem().getConfiguration().locale, "%d", levelsTarget[i]);
                        } else {
                            text = String.format(Resources.getSystem().getConfiguration().locale, "%d", mood[i]);
                        }
                    }
                } else {
                    if (levelsTarget[i] > 0) {

                        text = String.format(Resources.getSystem().getConfiguration().locale, "%d", levelsTarget[i]);
                        text = text + "+";

                    } else {
                        if (levelsTarget[i] >= 0) {

                            text = String.format(Resources.getSystem().getConfiguration().locale, "%d", mood[i]);

                        } else {

                            text = String.format(Resources.getSystem().getConfiguration().locale, "%d", -levelsTarget[i]);
                            text = text + "-";
                        }
                    }
                }

                textPaint.getTextBounds(text, 0, text.length(), rect);
                textWidth = textPaint.measureText(text);
                // The width of "+9" sets the bubble size, so every bubble is the same size
                // whatever its text.
                bubbleTextWidth = textPaint.measureText("+9");
                textHeight = rect.height();

                outPaint.setStyle(Paint.Style.FILL);
                outPaint.setColor(Color.WHITE);
                outPaint.setAlpha(90);
                outPaint.setAntiAlias(true);

                bubbleOffsetX = 0f;
                bubbleOffsetY = 0f;

                // a label whose ring value ends at zero is moved outwards from the centre
                if (i == 0 && levelsTarget[i] != 0 && levelsTarget[i] + mood[i] == 0) {    //E

                    bubbleOffsetX = ringStep * 1.7f;
                }

                if (i == 4) {

                    if (levelsTarget[i] != 0 && levelsTarget[i] + mood[i] == 0)//W
                    {

                        bubbleOffsetX = -ringStep * 1.7f;
                    }
                }

                // The shift is 1.7 ring steps along the spoke's own direction, with y negated for
                // screen coordinates. Spoke 1, at 45 degrees, moves right and up by 1.7 x ringStep
                // x 0.707 each, about 58.7 pixels for ringStep 48.8.
                if (i == 1) {

                    if (levelsTarget[i] != 0 && levelsTarget[i] + mood[i] == 0)
                    {
                        bubbleOffsetY = -(float) (Math.sin(Math.toRadians(45)) * ringStep * 1.7f);
                        bubbleOffsetX = (float) (Math.cos(Math.toRadians(45)) * ringStep * 1.7f);
                    }
                }

                if (i == 5) {

                    if (levelsTarget[i] != 0 && levelsTarget[i] + mood[i] == 0)
                    {
                        bubbleOffsetX = (float) (Math.cos(Math.toRadians(225)) * ringStep * 1.7f);
                        bubbleOffsetY = -(float) (Math.sin(Math.toRadians(225)) * ringStep * 1.7f);
                    }
                }

                if (i == 2) {

                    if (levelsTarget[i] != 0 && levelsTarget[i] + mood[i] == 0)
                    {

                        bubbleOffsetY = -ringStep * 1.7f;
                    }
                }

                if (i == 6) {

                    if (levelsTarget[i] != 0 && levelsTarget[i] + mood[i] == 0)
                    {

                        bubbleOffsetY = 1.7f * ringStep;
                    }
                }

                if (i == 3) {

                    if (levelsTarget[i] != 0 && levelsTarget[i] + mood[i] == 0)
                    {
                        bubbleOffsetX = (float) (Math.cos(Math.toRadians(135)) * ringStep * 1.7f);
                        bubbleOffsetY = -(float) (Math.sin(Math.toRadians(135)) * ringStep * 1.7f);
                    }
                }

                if (i == 7) {

                    if (levelsTarget[i] != 0 && levelsTarget[i] + mood[i] == 0)
                    {
                        bubbleOffsetX = (float) (Math.cos(Math.toRadians(315)) * ringStep * 1.7f);
                        bubbleOffsetY = -(float) (Math.sin(Math.toRadians(315)) * ringStep * 1.7f);
                    }
                }

                // Bubbles and text appear only for spokes with a change, and they vanish during
                // the red phases of the target animation.
                if (levelsTarget[i] != 0 && !targetsBlinkRed) {

                   // The bubble circles are drawn only while targetsChose is set, outside the
                   // history view.
                   if (targetsChose && !WheelPage.historyView){

                     outPaint.setColor(Color.WHITE);
                     outPaint.setAlpha(180);
                     outPaint.setAntiAlias(true);

                     canvas.drawCircle(
                            outerPoints.get(i).x + bubbleOffsetX,
                            outerPoints.get(i).y + bubbleOffsetY,
                            scale * 7f + (bubbleTextWidth / 2),
                            outPaint); //out circle

                     // tPaint starts as an opaque red fill, because setColor also replaces
                     // outPaint's alpha of 180. A spoke without a matching task keeps that paint.
                     Paint tPaint = new Paint(outPaint);
                     tPaint.setColor(Color.RED);
                     tPaint.setAntiAlias(true);

                     if (activity.getShownUserId().equals(activity.getOwnerId())
                                 && !activity.isHistory()){

                       // The first task in targetMap whose getTitle equals the spoke sets the
                       // inner circle. State 0 gives a translucent red ring 3 scaled pixels wide.
                       // State 1 gives a faint red fill, except for a task in targetIds while the
                       // green phase is on, which stays opaque; the green ticks of
                       // startTargetsAnimation make that alternation visible.
                       for (Object key : targetMap.keySet()) {
                         int id = (Integer) key;

                         if (( (WheelDataManager.TaskItem) targetMap.get(id)).getTitle() == i) {

                               if ( ( (WheelDataManager.TaskItem) targetMap.get(id)).getState() == 0){
                                 tPaint.setAlpha(140);
                                 tPaint.setStyle(Paint.Style.STROKE);
                                 tPaint.setStrokeWidth(scale*3f);
                               } else {
                                 if ( ( (WheelDataManager.TaskItem) targetMap.get(id)).getState() == 1
                                         && !targetIds.contains(id)
                                         || ( (WheelDataManager.TaskItem) targetMap.get(id)).getState() == 1
                                         && targetIds.contains(id)
                                         && !targetsBlinkGreen){
                                     tPaint.setAlpha(80);
                                     tPaint.setStyle(Paint.Style.FILL);
                                 }
                               }
                               break;
                           }
                         }
                       } else
                       if(activity.getShownUserId().equals(activity.getOwnerId())
                         && activity.isHistory()){

                       // In the history view, state 1 and state 2 both give the faint fill, and
                       // targetIds plays no part.
                       for (Object key : targetMap.keySet()) {
                             int id = (Integer) key;

                             if (( (WheelDataManager.TaskItem) targetMap.get(id)).getTitle() == i) {

                                 if ( ( (WheelDataManager.TaskItem) targetMap.get(id)).getState() == 0){
                                     tPaint.setAlpha(140);
                                     tPaint.setStyle(Paint.Style.STROKE);
                                     tPaint.setStrokeWidth(scale*3f);
                                 } else {
                                     if ( ( (WheelDataManager.TaskItem) targetMap.get(id)).getState() == 1
                                             || ( (WheelDataManager.TaskItem) targetMap.get(id)).getState() == 2){
                                         tPaint.setAlpha(80);
                                         tPaint.setStyle(Paint.Style.FILL);
                                     }
                                 }
                                 break;
                             }
                       }
                     }
                        // The inner circle's radius is half the width of "+9" plus 3 scaled
                        // pixels, which is 4 scaled pixels smaller than the white circle behind
                        // it.
                        canvas.drawCircle(
                            outerPoints.get(i).x + bubbleOffsetX,
                            outerPoints.get(i).y + bubbleOffsetY,
                            (bubbleTextWidth /2)+ 3f * scale,
                            tPaint); //out circle

                   }

                    outPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    if (!MainActivity.isRtlLayout) {
                        outPaint.setTextSize(28.0f * scale);
                    } else {
                        outPaint.setTextSize(39.0f * scale);
                    }
                    outPaint.setStrokeWidth(6 * scale);
                    outPaint.setColor(Color.WHITE);
                    outPaint.setAntiAlias(true);

                    canvas.drawText(text, outerPoints.get(i).x - textWidth / 2 + bubbleOffsetX, outerPoints.get(i).y + textHeight / 2 + bubbleOffsetY, outPaint);

                    canvas.drawText(text, outerPoints.get(i).x - textWidth / 2 + bubbleOffsetX, outerPoints.get(i).y + textHeight / 2 + bubbleOffsetY, textPaint);
                }

                 i++;
            }
        }

    }

    /**
     * Draws the history summary of changes. Outer edges come from ring and are joined between
     * neighbouring spokes only where at least one entry is non-zero, as in drawTargetRing. The
     * outline is drawn only when the first eight entries of WheelPage.scoreStates 0 and 1 have a
     * non-zero absolute total. Those entries go through Integer.parseInt, so each must be a
     * decimal integer string.
     */
    public void drawSummaryRing(Canvas canvas, float[] ring) {

        Path path = new Path();
        strokePaint = new Paint();

        float[] outerPos = new float[2];
        float[] innerPos = new float[2];
        float borderThickness = 5 * scale;
        Matrix valueTransform = new Matrix();
        if (!changiesStyleStroke) {
            borderThickness = 0;
        }

        int i = 0;
        int len = 8;

        while (i < len) {

            if (i == 0) {

                valueTransform.postRotate(0f, centerX, centerY);
            } else {
                valueTransform.postRotate(-45f, centerX, centerY);
            }

            // The ring entries are used directly as positions, so a spoke's point sits ring[i]
            // steps out.
            outerPos[0] = centerX + ring[i] * ringStep;

            innerPos[0] = outerPos[0] - borderThickness;

            outerPos[1] = centerY;
            innerPos[1] = centerY;

            valueTransform.mapPoints(outerPos);
            outerPoints.get(i).set(outerPos[0], outerPos[1]);

            valueTransform.mapPoints(innerPos);
            innerPoints.get(i).set(innerPos[0], innerPos[1]);

            i++;
        }

        i = 0;
        while (i < 8) {
            if (i == 0) {

                path.moveTo(outerPoints.get(i).x, outerPoints.get(i).y);
            } else {

                if (ring[i - 1] != 0 || ring[i] != 0) {

                    path.lineTo(outerPoints.get(i).x, outerPoints.get(i).y);
                } else {

                    path.moveTo(outerPoints.get(i).x, outerPoints.get(i).y);
                }
            }

            if (i == 7){
                if (ring[7] != 0 || ring[0] != 0) {

                    path.lineTo(outerPoints.get(0).x, outerPoints.get(0).y);
                } else {

                    path.moveTo(outerPoints.get(0).x, outerPoints.get(0).y);
                }
            }

            i++;
        }

        int changeTotal = 0;

        i = 0;
        // Counting stops at eight entries per list, so any ninth entry is ignored.
        for (String val : (List<String>) WheelPage.scoreStates.get(0)) {
            if(i == 8){
                break;
            }

            changeTotal += Math.abs(Integer.parseInt(val));
            i++;
        }

        int j = 0;
        for (String val : (List<String>) WheelPage.scoreStates.get(1)) {
            if(j == 8){
                break;
            }

            changeTotal += Math.abs(Integer.parseInt(val));
            j++;
        }

        if (changeTotal != 0) {

            int opacity;
            if (changiesStyleStroke) {

                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(0xFFC2185B);
                strokePaint.setStrokeWidth(5 * scale);
                opacity = 140;

            } else {

                Paint tPaint = new Paint(strokePaint);

                tPaint.setStyle(Paint.Style.STROKE);
                tPaint.setColor(0xFFC2185B);
                tPaint.setStrokeWidth(5 * scale);
                tPaint.setAntiAlias(true);
                tPaint.setPathEffect(dashEffect);
                tPaint.setAlpha(140);
                canvas.drawPath(path, tPaint);

                strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                strokePaint.setColor(Color.RED);
                opacity = 51;

            }

            strokePaint.setAntiAlias(true);
            strokePaint.setPathEffect(dashEffect);
            strokePaint.setAlpha(opacity);
            canvas.drawPath(path, strokePaint);  //filling path
        }

    }

    /**
     * Draws the mood polygon in the user's palette colour, or the colour palette itself while
     * choseColorMode is set. The mood array holds the colour index in entry 9; it is copied into
     * indexUserMoodColor and kept in ringValues for the palette tap in onTouchEvent. While
     * isMoodMissing is true and drawMoodWheel is set outside history, the spoke values come from
     * the dragged rectangles. The points go into the shared valuePoints list.
     */
    public void drawMoodRing(Canvas canvas, boolean drawMoodWheel) {

        Path path = new Path();
        fillPaint = new Paint();

        float[] moodPos = new float[2];
        Matrix moodTransform = new Matrix();
        ringValues = wheelData.getMoodIntsWithColor();
        indexUserMoodColor = ringValues[9];

        int i = 0;
        int len = 8;
        while (i < len) {

            if (i == 0) {

                moodTransform.postRotate(0f, centerX, centerY);
            } else {

                moodTransform.postRotate(-45f, centerX, centerY);
            }

            if (wheelData.isMoodMissing()
                    && drawMoodWheel
                    && !WheelPage.historyView) {

                // As in drawValueRing, rounding the edge distance by ringStep gives a whole ring
                // count.
                ringValues[i] = Math.round((valueRects.get(i).right - centerX) / ringStep);

                moodPos[0] = valueRects.get(i).right;
                moodPos[1] = centerY;
            } else {

                // установка координат для отрисовки базовой линии
                moodPos[0] = centerX + ringValues[i] * ringStep;
                moodPos[1] = centerY;
            }

            moodTransform.mapPoints(moodPos);

            valuePoints.get(i).set(moodPos[0], moodPos[1]);

            i++;
        }

        // Nothing is written back while the palette is shown. The palette tap in onTouchEvent
        // writes ringValues with the new colour index instead.
        if (wheelData.isMoodMissing() && drawMoodWheel && !choseColorMode && !WheelPage.historyView) {
            wheelData.updateMoodFromScores(ringValues);

            if (!moodBlinking){
                pageRefreshPending =true;}
        }

        i = 0;
        while (i < 8) {

            float x = valuePoints.get(i).x;
            float y = valuePoints.get(i).y;

            if (i == 0) {

                path.moveTo(x, y);
            } else {

                path.lineTo(x, y);
            }

            i++;
        }

        path.close();

        int j = 0;
        float average = 0;
        // Averages every entry but the last two. With a ten-entry array this leaves out entries 8
        // and 9, and entry 9 holds the colour index.
        while (j < ringValues.length - 2) {

            average += ringValues[j];
            j++;
        }

        average /= (ringValues.length - 2);

        Paint middlePaint = new Paint();
        //middle
        middlePaint.setStyle(Paint.Style.STROKE);
        middlePaint.setColor(0xFFF57C00);
        middlePaint.setAlpha(110);
        middlePaint.setAntiAlias(true);
        middlePaint.setStrokeWidth(4 * scale);

        if (middleOn && (int) average != 10) {

            canvas.drawCircle(centerX, centerY, average * ringStep, middlePaint);
        }

        // getColors(index) is read at three positions: [0] for the fill, [1] for the outline and
        // [2] for the label text.
        if (baseStyleStroke) {

            Paint tPaint = fillPaint;

            tPaint.setStyle(Paint.Style.STROKE);
            tPaint.setColor(WheelDataManager.getColors(indexUserMoodColor)[1]);
            tPaint.setStrokeWidth(5 * scale);

            int opacity = 140;     //opacity
            tPaint.setAntiAlias(true);
            tPaint.setAlpha(opacity);

            // Each save here is paired with the next restore, and the restore after the if/else
            // closes the last one, so the canvas state comes back unchanged.
            canvas.save();
            // in colour pick mode the ring shape is drawn as a palette
            if (choseColorMode) {

                // drawColor paints the whole canvas white, covering the wheel drawn so far, before
                // the palette goes on top.
                canvas.drawColor(Color.WHITE);

                canvas.restore();
                canvas.save();

                drawPaletteCells(canvas);

                canvas.restore();
                canvas.save();
                drawPatternPath(canvas, path, tPaint);

            } else {
                canvas.drawPath(path, tPaint);  //filling path
            }

        } else {

            Paint tPaint = new Paint(fillPaint);
            tPaint.setStyle(Paint.Style.STROKE);
            tPaint.setColor(WheelDataManager.getColors(indexUserMoodColor)[1]);
            tPaint.setStrokeWidth(5 * scale);
            tPaint.setAntiAlias(true);

            int opacity = 140;     //opacity
            tPaint.setAlpha(opacity);

            Paint oPaint = fillPaint;            //base fill Color mood
            oPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            oPaint.setColor(WheelDataManager.getColors(indexUserMoodColor)[0]);
            opacity = 51;                                   //opacity
            oPaint.setAntiAlias(true);
            oPaint.setAlpha(opacity);

            canvas.save();
            // in colour pick mode the ring shape is drawn as a palette
            if (choseColorMode) {
                canvas.drawColor(Color.WHITE);

                canvas.restore();
                canvas.save();

                drawPaletteCells(canvas);

                canvas.restore();
                canvas.save();
                drawPatternPath(canvas, path, tPaint);

                canvas.restore();
                canvas.save();

                // In fill style the pattern is drawn twice, but drawPatternPath sets the colour of
                // each copy itself, so only the two paints' styles differ.
                drawPatternPath(canvas, path, oPaint);
            } else {
                //mood base setting draw
                canvas.drawPath(path, tPaint);
                canvas.restore();
                canvas.save();
                canvas.drawPath(path, oPaint);  //filling path
            }

        }

        canvas.restore();

        // Labels are skipped while the palette is shown.
        if (!choseColorMode) {
            Rect rect = new Rect();

            Paint textPaint = new Paint(fillPaint);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            if (!MainActivity.isRtlLayout) {
                textPaint.setTextSize(28.0f * scale);
            } else {
                textPaint.setTextSize(39.0f * scale);
            }

            textPaint.setAlpha(200);
            textPaint.setStrokeWidth(2 * scale);
            textPaint.setColor(WheelDataManager.getColors(indexUserMoodColor)[2]);
            textPaint.setAntiAlias(true);

            Paint tPaint = new Paint(textPaint);
            tPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            if (!MainActivity.isRtlLayout) {
                tPaint.setTextSize(28.0f * scale);
            } else {
                tPaint.setTextSize(39.0f * scale);
            }
            tPaint.setStrokeWidth(6 * scale);
            tPaint.setColor(Color.WHITE);
            tPaint.setAntiAlias(true);

            String text;
            float textWidth;
            float textHeight;
            i = 0;

            while (i < 8) {
                text = String.format(Resources.getSystem().getConfiguration().locale, "%d", ringValues[i]);
                textPaint.getTextBounds(text, 0, text.length(), rect);
                textWidth = textPaint.measureText(text);
                textHeight = rect.height();

                if (ringValues[i] == 10) {
                    canvas.drawText(text, valuePoints.get(i).x - textWidth / 2, valuePoints.get(i).y + textHeight / 2, tPaint);

                    canvas.drawText(text, valuePoints.get(i).x - textWidth / 2, valuePoints.get(i).y + textHeight / 2, textPaint);

                } else {
                    canvas.drawText(text, valuePoints.get(i).x - textWidth / 2, valuePoints.get(i).y + textHeight / 2, tPaint);

                    canvas.drawText(text, valuePoints.get(i).x - textWidth / 2, valuePoints.get(i).y + textHeight / 2, textPaint);

                }

                i++;
            }
        }


    }

    /**
     * Draws the history mood polygon from float positions, with its colours blended between the
     * two history states. Entry 9 of each WheelPage.moodStates array is that state's colour index,
     * and fraction drives the blend. For example, fraction 0.25 puts the outline a quarter of the
     * way from the first state's colour to the second's. The average leaves out the last two
     * entries, as in drawMoodRing.
     */
    public void drawInterpolatedRing(Canvas canvas, float[] ring, float fraction) {

        Path path = new Path();
        Paint ringFill = new Paint();

        float[] valuePos = new float[2];
        Matrix valueTransform = new Matrix();
        int fromColorIndex = ((int[]) WheelPage.moodStates.get(0))[9];
        int toColorIndex = ((int[]) WheelPage.moodStates.get(1))[9];

        ArrayList<PointF> valuePoints = new ArrayList<>(9);
        int i = 0;
        while (i < 9) {
            valuePoints.add(new PointF());
            i++;
        }

        i = 0;
        while (i < 8) {

            if (i == 0) {

                valueTransform.postRotate(0f, centerX, centerY);
            } else {

                valueTransform.postRotate(-45f, centerX, centerY);
            }

            valuePos[0] = centerX + ring[i] * ringStep;
            valuePos[1] = centerY;

            valueTransform.mapPoints(valuePos);

            valuePoints.get(i).set(valuePos[0], valuePos[1]);
            i++;
        }

        i = 0;
        while (i < 8) {

            float x = valuePoints.get(i).x;
            float y = valuePoints.get(i).y;

            if (i == 0) {

                path.moveTo(x, y);
            } else {

                path.lineTo(x, y);
            }

            i++;
        }

        path.close();

        i = 0;
        float average = 0;
        while (i < ring.length - 2) {

            average += ring[i];
            i++;
        }

        average /= (ring.length - 2);


        if (baseStyleStroke) {
            ringFill.setStyle(Paint.Style.STROKE);
            ringFill.setStrokeWidth(5 * scale);
            ringFill.setAntiAlias(true);

            ringFill.setColor(interpolateColor(
                    WheelDataManager.getColors(fromColorIndex)[1],
                    WheelDataManager.getColors(toColorIndex)[1],
                    fraction));
        } else {
            Paint tPaint = new Paint();
            tPaint.setStyle(Paint.Style.STROKE);
            tPaint.setAntiAlias(true);
            tPaint.setStrokeWidth(5 * scale);

            tPaint.setColor(interpolateColor(
                    WheelDataManager.getColors(fromColorIndex)[1],
                    WheelDataManager.getColors(toColorIndex)[1],
                    fraction));

            canvas.drawPath(path, tPaint);


            ringFill = new Paint();
            ringFill.setStyle(Paint.Style.FILL_AND_STROKE);
            ringFill.setAntiAlias(true);

            ringFill.setColor(interpolateColor(
                    WheelDataManager.getColors(fromColorIndex)[0],
                    WheelDataManager.getColors(toColorIndex)[0],
                    fraction));
        }

        canvas.drawPath(path, ringFill);  //filling path


        if (middleOn) {

            // middlePaint is copied from the fillPaint field that the last drawer left, and then
            // its style, colour, alpha and width are set again.
            Paint middlePaint = new Paint(fillPaint);
            //middle
            middlePaint.setStyle(Paint.Style.STROKE);
            middlePaint.setColor(0xFFF57C00);
            middlePaint.setAlpha(110);
            middlePaint.setAntiAlias(true);
            middlePaint.setStrokeWidth(4 * scale);

            if ((int) average != 10) {

                canvas.drawCircle(centerX, centerY, average * ringStep, middlePaint);
            }
        }

    }

    /**
     * Draws the labels of one history mood state at the positions in ring, fading or blending each
     * label by the mode in deltas. The other state's colour index is found by comparing ring with
     * WheelPage.moodStates entry 0. If the contents are equal this is state 0, so the blend target
     * is state 1's colour; otherwise it is state 0's.
     */
    public void drawBlendedRing(Canvas canvas, int[] ring, int[] deltas, float fraction) {

        Path path = new Path();
        fillPaint = new Paint();

        float[] valuePos = new float[2];
        Matrix valueTransform = new Matrix();

        int ownColorIndex = ring[9];
        int otherColorIndex;
        if (Arrays.equals(ring, (int[]) WheelPage.moodStates.get(0))) {
            otherColorIndex = ((int[]) WheelPage.moodStates.get(1))[9];
        } else {
            otherColorIndex = ((int[]) WheelPage.moodStates.get(0))[9];
        }

        ArrayList<PointF> valuePoints = new ArrayList<>(9);
        int i = 0;
        while (i < 9) {
            valuePoints.add(new PointF());
            i++;
        }
        i = 0;
        while (i < 8) {

            if (i == 0) {

                valueTransform.postRotate(0f, centerX, centerY);
            } else {

                valueTransform.postRotate(-45f, centerX, centerY);
            }

            valuePos[0] = centerX + ring[i] * ringStep;
            valuePos[1] = centerY;

            valueTransform.mapPoints(valuePos);

            valuePoints.get(i).set(valuePos[0], valuePos[1]);
            i++;
        }

        i = 0;
        while (i < 8) {

            float x = valuePoints.get(i).x;
            float y = valuePoints.get(i).y;

            if (i == 0) {

                path.moveTo(x, y);
            } else {

                path.lineTo(x, y);
            }
            i++;
        }

        path.close();

        Paint textPaint = new Paint();

        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        if (!MainActivity.isRtlLayout) {
            textPaint.setTextSize(28.0f * scale);
        } else {
            textPaint.setTextSize(39.0f * scale);
        }
        textPaint.setStrokeWidth(2 * scale);
        textPaint.setAntiAlias(true);

        Paint haloPaint = new Paint();
        haloPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (!MainActivity.isRtlLayout) {
            haloPaint.setTextSize(28.0f * scale);
        } else {
            haloPaint.setTextSize(39.0f * scale);
        }
        haloPaint.setStrokeWidth(6 * scale);
        haloPaint.setColor(Color.WHITE);
        haloPaint.setAlpha(200);
        haloPaint.setAntiAlias(true);

        String text;
        float textWidth;
        float textHeight;

        int haloColor = haloPaint.getColor();

        i = 0;
        while (i < 8) {

            // The halo passes the same colour as both start and end, so mode 3 keeps it unchanged
            // while modes 1 and 2 fade it.
            haloPaint.setColor(blendColorMode(haloColor, haloColor, deltas[i], fraction));
            textPaint.setColor(blendColorMode(WheelDataManager.getColors(ownColorIndex)[2], WheelDataManager.getColors(otherColorIndex)[2], deltas[i], fraction));
            Rect rect = new Rect();

            text = String.format(Resources.getSystem().getConfiguration().locale, "%d", ring[i]);
            textPaint.getTextBounds(text, 0, text.length(), rect);
            textWidth = textPaint.measureText(text);
            textHeight = rect.height();

            if (ring[i] == 10) {

                canvas.drawText(text, valuePoints.get(i).x - textWidth / 2, valuePoints.get(i).y + textHeight / 2, haloPaint);

                canvas.drawText(text, valuePoints.get(i).x - textWidth / 2, valuePoints.get(i).y + textHeight / 2, textPaint);

            } else {

                canvas.drawText(text, valuePoints.get(i).x - textWidth / 2, valuePoints.get(i).y + textHeight / 2, haloPaint);

                canvas.drawText(text, valuePoints.get(i).x - textWidth / 2, valuePoints.get(i).y + textHeight / 2, textPaint);

            }

            i++;
        }


    }

    /**
     * The four slots are above-right, below-right, above-left and below-left of the axis; null
     * slots are skipped.
     */
    public void drawLabels(Canvas canvas, String aboveRight, String belowRight, String aboveLeft, String belowLeft) {

        // Both calls return the shared labelOffsets array, so posX and posY are the same array
        // holding this label's x and baseline y.
        if (aboveRight != null) {
            label = aboveRight;
            float[] posX = labelPosition(label, labelTop, !labelLeft);
            float[] posY = labelPosition(label, labelTop, !labelLeft);
            canvas.drawText(label, posX[0], posY[1], wheelPaint);
        }

        if (belowRight != null) {
            label = belowRight;
            float[] posX = labelPosition(label, !labelTop, !labelLeft);
            float[] posY = labelPosition(label, !labelTop, !labelLeft);
            canvas.drawText(label, posX[0], posY[1], wheelPaint);
        }

        if (aboveLeft != null) {
            label = aboveLeft;
            float[] posX = labelPosition(label, labelTop, labelLeft);
            float[] posY = labelPosition(label, labelTop, labelLeft);
            canvas.drawText(label, posX[0], posY[1], wheelPaint);
        }

        if (belowLeft != null) {
            label = belowLeft;
            float[] posX = labelPosition(label, !labelTop, labelLeft);
            float[] posY = labelPosition(label, !labelTop, labelLeft);
            canvas.drawText(label, posX[0], posY[1], wheelPaint);
        }

    }

    /**
     * Handles drags of a spoke's value or change edge, target selection and palette picks.
     * ACTION_DOWN decides what the gesture acts on, ACTION_MOVE shifts the chosen rectangle's
     * right edge, and ACTION_UP snaps that edge to a ring; the next frame reads the edge back into
     * the data. The method returns true for every event, so the gesture's MOVE and UP events keep
     * arriving.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){

        Log.d("FFFFFFFFFFFFFFFFF", "reDraw " + reDraw + " frameDone " + WheelPage.frameDone);

        if(!touchLocked) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_MOVE:
                // The edge moves only when a rectangle is chosen and a spoke was hit, with
                // targetsChose, choseColorMode and isHistory all false. WheelPage must also be
                // toggled, with no history frame or history view.
                if (activeRect != null && selectedIndex != 10 && !targetsChose && !activity.isHistory() && !choseColorMode
                        && WheelPage.isToggled() && !WheelPage.frameDone && !WheelPage.historyView) {

                    reDraw = true;
                    // mapped is the touch x in the spoke's unrotated frame, where the edge moves
                    // along the x axis. The first move after ACTION_DOWN finds dragStart at 0 and
                    // takes mapped as the start, so it adds nothing. Each later move adds the
                    // difference; for example, going from 600 to 630 moves the edge 30 pixels
                    // outward.
                    float mapped = mapPointToSegment(event.getX(), event.getY(), selectedIndex);
                    if ((int) dragStart == 0) {
                        dragStart = mapped;
                    }
                    activeRect.right += mapped - dragStart;
                    dragStart = mapPointToSegment(event.getX(), event.getY(), selectedIndex);

                    // The edge is clamped between the centre, which is value 0, and the rim, which
                    // is value 10.
                    if (activeRect.right < centerX) {
                        activeRect.right = centerX;
                    }
                    if (activeRect.right > centerX + radius) {
                        activeRect.right = centerX + radius;
                    }

                    // activeRect was taken from the same list on ACTION_DOWN, so the edge is
                    // already in place. Mode 2 uses valueRects because drawMoodRing reads mood
                    // values from them.
                    switch (WheelPage.getMode()) {
                        case 0:
                        case 2:
                            valueRects.set(selectedIndex, activeRect);
                            break;

                        case 1:
                            changeRects.set(selectedIndex, activeRect);
                            break;
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                if (activeRect != null && selectedIndex != 10 && !targetsChose && !choseColorMode
                        && WheelPage.isToggled() && !WheelPage.frameDone && !WheelPage.historyView) {


                    reDraw = true;
                    // snap the dragged edge to the nearest ring
                    float ringDistance = 0.0f;
                    for (int i = 0; i < 10; i++) {
                        ringDistance += ringStep;

                        if (activeRect.right - centerX < ringDistance) {

                            float snapped = centerX + ringDistance;
                            activeRect.right = activeRect.right - centerX < ringDistance - ringStep / 2.0f ? snapped - ringStep : snapped;
                            break;
                        }
                    }

                    switch (WheelPage.getMode()) {
                        case 0:
                        case 2:
                            valueRects.set(selectedIndex, activeRect);
                            break;

                        case 1:
                            if (!targetsChose) {
                                changeRects.set(selectedIndex, activeRect);
                            }

                            break;
                    }

                    // Clearing activeRect ends the gesture, so later MOVE events do nothing until
                    // the next ACTION_DOWN.
                    activeRect = null;
                    return true;
                }

                break;

            case MotionEvent.ACTION_DOWN:

                // Every touch first dismisses the activity's snackbar and drops any earlier
                // gesture.
                activity.dismissSnackbar();
                activeRect = null;
                if (choseColorMode) {

                    // The colour changes only while isMoodMissing is true and the touch is inside
                    // a cell. Any touch still leaves colour mode and scrolls the list. ringValues
                    // is the array from the last drawMoodRing, so the new index goes into entry 9
                    // next to the spoke values as last drawn.
                    if(wheelData.isMoodMissing() && findPaletteCell(event.getX(), event.getY()) != -1) {
                        indexUserMoodColor = findPaletteCell(event.getX(), event.getY());
                        ringValues[9] = indexUserMoodColor;
                        wheelData.updateMoodFromScores(ringValues);
                    }
                    activity.scrollListTo(1);
                    choseColorMode = false;

                    reDraw = true;
                } else {

                    // A result of 10 from findNearestSegment means no spoke was hit, and the touch
                    // does nothing more.
                    selectedIndex = findNearestSegment(event.getX(), event.getY());

                    if (selectedIndex != 10) {
                        if (targetsChose) {
                            // A target can be chosen only on spokes 0 to 7 that have a stored
                            // change. Choosing one clears targetsChose, which ends the target
                            // animation on its next tick.
                            if (wheelData.getDataInts()[selectedIndex] != 0 && selectedIndex < 8) {
                                 idTarget = selectedIndex;
                                 targetsChose = false;
                            } else {
                                idTarget = 100;
                            }
                        } else {

                        // A tap while a history frame is showing sets WheelPage.stopRequested
                        // instead of starting a drag.
                        if (WheelPage.frameDone) {
                            WheelPage.stopRequested = true;
                        } else {

                            switch (WheelPage.getMode()) {
                                case 0:
                                case 2:
                                    activeRect = valueRects.get(selectedIndex);
                                    break;

                                case 1:
                                    activeRect = changeRects.get(selectedIndex);
                                    break;
                            }
                        }
                        }

                        dragStart = 0f;
                    }

                }
        }
        }
        return true;
    }

    /**
     * Inner, non-static thread, so it calls drawWheel and uses holder directly. It loops until
     * stopAndJoin sets stopRequested and draws a frame whenever one is due.
     */
    public class DrawThread extends Thread {

        private final int frameInterval = 10;
        private long lastDrawMillis;
        private volatile boolean stopRequested = false;
        private long startMillis;

        private DrawThread() {

            // Requests a redraw so the first pass after the surface appears draws a frame.
            reDraw = true;
        }

        public long nowMillis() {

            // nanoTime is monotonic, so frame timing is not affected by changes to the wall clock.
            return System.nanoTime() / 1000000;
        }

        @Override
        public void run() {
            startMillis = nowMillis();

            while (!stopRequested) {
                long now = nowMillis();
                // Because && binds tighter than ||, the frame-interval check applies only while
                // the page is toggled for an edit on the wheel. A change of the data lists alone skips the pass, and
                // so does having no pending redraw with no history frame ready. A skipped pass
                // loops straight back without sleeping.
                if (now - lastDrawMillis < frameInterval && (WheelPage.isToggled() && WheelPage.isWheelEdit()) || activity.isDataChanging() ||
                        (!reDraw && !WheelPage.frameDone)) {
                    continue;
                }

                Canvas c = null;
                try {
                    // lockCanvas returns null when the surface cannot be drawn on.
                    c = holder.lockCanvas();
                    // Cleared before the frame is drawn, so a request made while drawing gets
                    // a frame of its own.
                    if (c != null) reDraw = false;
                    drawWheel(c);
                } catch (Exception ignored) {
                } finally {
                    // Flags are cleared only for a locked canvas. When lockCanvas gives null,
                    // drawWheel throws, the exception is swallowed and reDraw, frameDone and
                    // blinkDone stay set, so the next pass tries again. An exception thrown after
                    // the lock still posts the partly drawn canvas.
                    if (c != null) {

                        holder.unlockCanvasAndPost(c);
                        lastDrawMillis = now;
                        if (WheelPage.frameDone) {
                            WheelPage.frameDone = false;
                        }
                        if (blinkDone) {
                            blinkDone = false;
                        }
                    }
                }
            }
        }

        /**
         * Blocks the caller until run() returns. An interruption is swallowed and the join is
         * retried, so the method returns only after the thread has ended. It joins through the
         * outer drawThread field, which stopDrawThread nulls only after this returns.
         */
        private void stopAndJoin() {

            boolean retry = true;
            stopRequested = true;

            while (retry) {
                try {
                    drawThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Does nothing, because drawWheel reads the canvas size on every frame.
         */
        private void resize(int width, int height) {

        }
    }

    /**
     * The hosting MainActivity, which supplies user ids, the history state, the snackbar and list
     * scrolling.
     */
    MainActivity activity;
    Matrix wheelMatrix;
    Matrix snapshotMatrix;
    Matrix inverseMatrix;
    RectF tempRect;
    RectF hitRect;
    private Paint wheelPaint;
    private Paint spacerPaint;
    private Paint tickPaint;
    Path tickPath, spokeTicksPath;
    /**
     * scale is the adjusted density from the constructor. ringStep, the centre and radius are
     * recomputed by each drawWheel and read by the touch code between frames.
     */
    float scale, ringStep, centerX, centerY, radius;
    float width, height;
    float[] labelOffsets;
    /**
     * Scratch point for the touch mapping, overwritten on every call.
     */
    float[] tempMapPts = new float[2];
    boolean labelTop;     // label drawn in top corner if true and bottom if false
    boolean labelLeft;
    String label;
    float textWidth;
    float textHeight;
    float tickSpacing;
    PathEffect dashEffect;
    /**
     * Per spoke, matrices holds the rotation used when the rectangles were laid out and
     * inverseMatrices holds its inverse. Both are replaced on every dirty frame. For spokes 1 to 8
     * each is a single -45 degree step, not the accumulated rotation.
     */
    ArrayList<Matrix> inverseMatrices;
    ArrayList<Matrix> matrices;
    /**
     * Screen points of the last value or mood ring, written by drawValueRing and drawMoodRing.
     */
    ArrayList<PointF> valuePoints;
    /**
     * Points of the last target or summary ring. The inner points sit borderThickness inside the
     * outer ones along each spoke.
     */
    ArrayList<PointF> outerPoints;
    ArrayList<PointF> innerPoints;

    Map targetMap;
    /**
     * Spoke picked on ACTION_DOWN. 10 is findNearestSegment's no-hit result, and it blocks
     * dragging.
     */
    int selectedIndex = 10;
    float dragStart;            // Reset to 0 on ACTION_DOWN; each move stores the mapped touch position
    float[] tempPoints;
    /**
     * The RectF inside valueRects or changeRects that the current drag moves, or null between
     * gestures.
     */
    RectF activeRect;
    Paint fillPaint;
    Paint strokePaint;
    int[] values;
    /**
     * The changes last shown by drawTargetRing, one per spoke.
     */
    int[] levelsTarget;
    /**
     * The mood array from the last drawMoodRing, including the colour index in entry 9. The
     * palette tap in onTouchEvent writes to it.
     */
    int[] ringValues;
    String[] labelParts;

    /**
     * Per-spoke rectangles in the unrotated frame, with the left edge at the centre and the right
     * edge at value x ringStep. They are the touch targets, and while a value is being dragged
     * they are the source of the drawn value.
     */
    ArrayList<RectF> valueRects;
    /**
     * Same layout as valueRects, with the right edge at value plus change; used for dragging in
     * mode 1.
     */
    ArrayList<RectF> changeRects;
    ArrayList<RectF> paletteCells;

    public SurfaceHolder holder;
    /**
     * Null when no thread exists. surfaceCreated creates and starts the thread, and
     * surfaceDestroyed stops it.
     */
    public DrawThread drawThread;
    public boolean surfaceReady;

    WheelDataManager wheelData;

    ArgbEvaluator colorEvaluator; // blends colours between history frames
    int[] colorCache;

}
