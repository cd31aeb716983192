package com.ralmedor.blockcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

/** The memo beside the canvas: drag and drop between canvas, memo and trash. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MemoTest {
    private MainActivity activity;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.frame(activity);
    }

    private void showMemo(int index) {
        RadioGroup selecter = (RadioGroup) activity.findViewById(R.id.memo_panel_selecter);
        selecter.getChildAt(index).performClick();
        Ui.frame(activity);
    }

    private View canvas() {
        return activity.ff.getView();
    }

    private View memo() {
        return ((ViewGroup) activity.findViewById(R.id.memo_panel_fragment)).getChildAt(0);
    }

    /** A long press at (x, y) of the view; returns what the drag it starts carries. */
    private ClipData longPress(View v, float x, float y) {
        ShadowWindowManagerGlobal.clearLastDragClipData();
        Ui.touch(v, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        assertNotNull("a drag started", clip);
        return clip;
    }

    private DragEvent event(int action, ClipData clip, float x, float y) {
        return DragEventBuilder.newBuilder().setAction(action).setClipData(clip)
                .setClipDescription(clip.getDescription()).setX(x).setY(y).build();
    }

    /** The drag goes to every view that listens, and is dropped on the target at (x, y). */
    private void drop(ClipData clip, View target, float x, float y) {
        View[] listeners = {canvas(), memo(), activity.findViewById(R.id.delete_button)};
        for (View v : listeners) v.dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED, clip, 0, 0));
        target.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENTERED, clip, x, y));
        target.dispatchDragEvent(event(DragEvent.ACTION_DRAG_LOCATION, clip, x, y));
        target.dispatchDragEvent(event(DragEvent.ACTION_DROP, clip, x, y));
        for (View v : listeners) v.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED, clip, 0, 0));
        Ui.frame(activity);
    }

    private int stored(int store) {
        return activity.stores[store].getStoredBlocks().getInt("n-stored");
    }

    /** Types a name into the selected designation, as the soft keyboard does. */
    private void type(String name) {
        for (char c : name.toCharArray()) {
            canvas().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A + c - 'a'));
            Ui.frame(activity);
        }
    }

    @Test
    public void formulaGoesToTheMemoAndBackAsACopy() {
        start();
        Ui.tap(activity, R.id.op_1);
        Ui.tap(activity, R.id.op_2);
        drop(longPress(canvas(), 5, 5), memo(), 20, 20);
        assertEquals(1, stored(0));
        assertEquals(1, activity.ff.countDisplayedFormulas());

        drop(longPress(memo(), 15, 20), canvas(), 150, 200);
        assertEquals(2, activity.ff.countDisplayedFormulas());
        assertEquals("12", activity.ff.getFormulaeInfo().getBundle("formula-1").getBundle("formula").getString("digits-chain"));
        assertEquals(1, stored(0));
    }

    @Test
    public void variableAndFunctionFromTheMemoCompute() {
        start();
        Ui.tap(activity, R.id.op_4);
        Ui.click(activity, R.id.advanced_op_button);
        Ui.tap(activity, R.id.var_button);
        type("x");
        showMemo(1);
        drop(longPress(canvas(), 5, 5), memo(), 20, 20);
        assertEquals(1, stored(1));

        // x, taken from the memo onto the canvas, times 3
        drop(longPress(memo(), 15, 20), canvas(), 150, 200);
        Ui.click(activity, R.id.basic_op_button);
        Ui.tap(activity, R.id.mult_button);
        Ui.click(activity, R.id.digits_panel_button);
        Ui.tap(activity, R.id.op_3);
        Ui.click(activity, R.id.equal_button);
        assertEquals(12.0, Ui.result(activity, 1), 1e-12);

        // that formula named f and kept in the function memo, then applied: f(x) with x = 4
        Ui.click(activity, R.id.delete_button);
        Ui.click(activity, R.id.advanced_op_button);
        Ui.tap(activity, R.id.func_button);
        type("f");
        showMemo(2);
        drop(longPress(canvas(), 5, 5), memo(), 20, 20);
        assertEquals(1, stored(2));
        drop(longPress(memo(), 15, 20), canvas(), 150, 350);
        Ui.click(activity, R.id.equal_button);
        assertEquals(12.0, Ui.result(activity, 2), 1e-12);
    }

    @Test
    public void deleteFollowsTheFocus() {
        start();
        Ui.tap(activity, R.id.op_1);
        Ui.tap(activity, R.id.op_2);
        drop(longPress(canvas(), 5, 5), memo(), 20, 20);
        Ui.tap(activity, R.id.op_5);
        Ui.tap(activity, R.id.op_6);
        Ui.click(activity, R.id.delete_button);
        assertEquals(1, stored(0));
        assertEquals("5", activity.ff.getFormulaeInfo().getBundle("formula-1").getBundle("formula").getString("digits-chain"));

        Ui.touch(memo(), MotionEvent.ACTION_DOWN, 15, 20);
        Ui.touch(memo(), MotionEvent.ACTION_UP, 15, 20);
        Ui.click(activity, R.id.delete_button);
        assertEquals(0, stored(0));
        assertEquals("5", activity.ff.getFormulaeInfo().getBundle("formula-1").getBundle("formula").getString("digits-chain"));
    }

    @Test
    public void blockDroppedOnTheTrashIsRemoved() {
        start();
        Ui.tap(activity, R.id.op_1);
        View trash = activity.findViewById(R.id.delete_button);
        drop(longPress(canvas(), 5, 5), trash, 5, 5);
        assertEquals(0, activity.ff.countDisplayedFormulas());
    }

    @Test
    public void entriesBeyondAPageOpenAnother() {
        start();
        for (int i = 0; i < 4; i++) {
            Ui.tap(activity, R.id.op_7);
            drop(longPress(canvas(), 5, 5), memo(), 20, 20);
            Ui.click(activity, R.id.equal_button);
        }
        TextView current = (TextView) activity.findViewById(R.id.current_page);
        TextView total = (TextView) activity.findViewById(R.id.total_pages);
        assertEquals("/2", total.getText().toString());
        Ui.click(activity, R.id.button_prev_page);
        assertEquals("1", current.getText().toString());
        Ui.click(activity, R.id.button_next_page);
        assertEquals("2", current.getText().toString());
    }
}
