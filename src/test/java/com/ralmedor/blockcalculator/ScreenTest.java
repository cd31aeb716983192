/*
 * Base for the calculator's screen tests: it builds MainActivity with Robolectric, drives it with
 * synthetic touches and drag events, and after each step calls frame(). frame() advances the main
 * looper by 50 ms and draws the whole window off-screen, so posted work and drawing code run
 * between steps as they would on a device. The helpers read state back through the bundles of
 * activity.ff and of the memo stores. start() sets controller and activity and must come before
 * any other helper; tests that recreate the activity reassign activity themselves.
 */
package com.ralmedor.blockcalculator;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

/** Touches and drags on the calculator screen, with the screen settling and drawing between them. */
abstract class ScreenTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        frame(activity);
    }

    static void frame(Activity activity) {
        // Runs the tasks that fall due within the next 50 ms of looper time, including delayed
        // ones, not only those already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View window = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a zero width or height, so frame() needs a window that
        // has been laid out.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, so a touch never looks held; x and y are in the
        // view's own coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A tap inside the view, as a user's finger gives it. */
    void tap(View v) {
        // Down and up at the same instant and place count as a tap, never as a long press.
        touch(v, MotionEvent.ACTION_DOWN, 5, 5);
        touch(v, MotionEvent.ACTION_UP, 5, 5);
        frame(activity);
    }

    /** Taps the views in turn. */
    void press(int... ids) {
        for (int id : ids) tap(activity.findViewById(id));
    }

    Bundle formula(int i) {
        // Formulas are keyed "formula-" plus their index, so formula(0) reads "formula-0".
        return activity.ff.getFormulaeInfo().getBundle("formula-" + i);
    }

    double result(int i) {
        MathBlock.ResultFormat r = formula(i).getBundle("result").getParcelable("value");
        return r.value.getReal();
    }

    View canvas() {
        return activity.ff.getView();
    }

    /** The canvas as it is drawn now. */
    Bitmap drawCanvas() {
        Bitmap b = Bitmap.createBitmap(canvas().getWidth(), canvas().getHeight(), Bitmap.Config.ARGB_8888);
        canvas().draw(new Canvas(b));
        return b;
    }

    View memo() {
        // The memo is the first child inside the memo panel fragment's container.
        return ((ViewGroup) activity.findViewById(R.id.memo_panel_fragment)).getChildAt(0);
    }

    int stored(int store) {
        return activity.stores[store].getStoredBlocks().getInt("n-stored");
    }

    /** A long press at (x, y) of the view; returns what the drag it starts carries. */
    ClipData longPress(View v, float x, float y) {
        // Cleared first, so a clip left over from an earlier drag cannot pass the assertion.
        ShadowWindowManagerGlobal.clearLastDragClipData();
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        // Advancing one second with the finger still down goes well past the long-press timeout;
        // no ACTION_UP is sent, and Robolectric records the clip of the drag the long press
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        assertNotNull("a drag started", clip);
        return clip;
    }

    private static DragEvent event(int action, ClipData clip, float x, float y) {
        return DragEventBuilder.newBuilder().setAction(action).setClipData(clip)
                .setClipDescription(clip.getDescription()).setX(x).setY(y).build();
    }

    /**
     * The drag goes to every view that listens, and is dropped on the target at (x, y); the screen
     * draws before the drag ends.
     */
    void drop(ClipData clip, View target, float x, float y) {
        View[] listeners = {canvas(), memo(), activity.findViewById(R.id.delete_button)};
        // Every listening view gets DRAG_STARTED, so each can decide whether to take part;
        // ENTERED, LOCATION and DROP then go only to the target.
        for (View v : listeners) v.dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED, clip, 0, 0));
        target.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENTERED, clip, x, y));
        target.dispatchDragEvent(event(DragEvent.ACTION_DRAG_LOCATION, clip, x, y));
        target.dispatchDragEvent(event(DragEvent.ACTION_DROP, clip, x, y));
        frame(activity);
        // DRAG_ENDED goes to all the listeners, just as STARTED did, so each can drop its drag
        // state.
        for (View v : listeners) v.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED, clip, 0, 0));
        frame(activity);
    }
}
