/*
 * Robolectric tests of the main screen that press keys through ScreenTest helpers, then read the
 * canvas state as bundles from the formula fragment, pixels of the drawn canvas, or view
 * positions. They cover typing and computing, the trial cap of five formulas, the simple keypad,
 * the ‹ and › navigation buttons with the zoom they bring in landscape, and where the caret and
 * the selection frame land. Several tests repeat one body under other screen qualifiers, so the
 * same key sequence runs in phone landscape and tablet layouts.
 */
package com.ralmedor.blockcalculator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The calculator screen driven through its buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends ScreenTest {

    @Test
    public void typedSumIsComputed() {
        start();
        // Keys switch panels as a user does: 1, 2, the basic panel for +, then back to digits for
        // 3, so 12 + 3 gives 15.
        press(R.id.op_1, R.id.op_2, R.id.basic_op_button, R.id.plus_button, R.id.digits_panel_button, R.id.op_3, R.id.equal_button);
        assertEquals(15.0, result(0), 1e-12);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void typedSumIsComputedInPhoneLandscape() {
        // The same body again; only the @Config qualifiers change the layout it runs on.
        typedSumIsComputed();
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-port-mdpi")
    public void typedSumIsComputedOnATablet() {
        typedSumIsComputed();
    }

    @Test
    public void wrappingButtonAndConstants() {
        start();
        // √ is pressed before any digit, so the 16 typed next goes under it and the result is 4.
        press(R.id.basic_op_button, R.id.sqrt_button, R.id.digits_panel_button, R.id.op_1, R.id.op_6, R.id.equal_button);
        assertEquals(4.0, result(0), 1e-12);

        // A second formula: 2, then π from the basic panel, makes 2π, read as result(1).
        press(R.id.op_2, R.id.basic_op_button, R.id.pi_button, R.id.equal_button);
        assertEquals(2 * Math.PI, result(1), 1e-12);

        press(R.id.constants_panel_button, R.id.magnetic_permeability_button, R.id.equal_button);
        // The constant alone; the 1e-18 tolerance fits a value near 1e-6.
        assertEquals(1.25663706212e-6, result(2), 1e-18);
    }

    @Test
    public void trialRefusesTheSixthFormula() {
        start();
        // Six formulas are started, but the count stays at 5 and the hint shows, so the sixth was
        // refused.
        for (int i = 0; i < 6; i++) {
            press(R.id.op_7, R.id.equal_button);
        }
        assertEquals(5, activity.ff.countDisplayedFormulas());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hint_container).getVisibility());

        // taps down the hint's text stay in its box: neither the memo nor a key under it acts
        String[] actions = activity.tm.getActionsList();
        // Taps go down the centre column of the hint text every 20 px, sent to the decor view in
        // window coordinates so they reach whatever is drawn on top.
        View text = activity.findViewById(R.id.hint_text);
        int[] at = new int[2];
        text.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        for (int y = at[1]; y < at[1] + text.getHeight(); y += 20) {
            touch(window, MotionEvent.ACTION_DOWN, at[0] + text.getWidth() / 2f, y);
            touch(window, MotionEvent.ACTION_UP, at[0] + text.getWidth() / 2f, y);
            frame(activity);
        }
        // An unchanged tutorial actions list and no memo focus show that no tap went through the
        // hint.
        assertArrayEquals(actions, activity.tm.getActionsList());
        assertFalse(activity.memoFocused);

        // with nothing selected, a name is refused as well
        touch(canvas(), MotionEvent.ACTION_DOWN, 300, 140);
        // A tap on empty canvas first clears the selection; var must then add no formula.
        press(R.id.advanced_op_button, R.id.var_button);
        assertEquals(5, activity.ff.countDisplayedFormulas());
    }

    @Test
    public void simpleLayoutWithoutScientificMode() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("scientific_mode", false).commit();
        start();
        assertNull(activity.findViewById(R.id.advanced_op_button));
        assertNotNull(activity.findViewById(R.id.op_doublezero));
        press(R.id.op_doublezero);
        assertEquals("00", formula(0).getBundle("formula").getString("digits-chain"));
    }

    @Test
    public void navigationButtonsMoveTheSelection() {
        startWithNavigationButtons();
        press(R.id.op_4, R.id.basic_op_button, R.id.plus_button, R.id.digits_panel_button, R.id.op_5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.highlight_navigate).getVisibility());
        // selection() gives block id and caret slot, so prev and then next must leave and come
        // back to the same pair.
        String selected = selection();
        press(R.id.prev_button);
        String moved = selection();
        assertNotEquals(selected, moved);
        press(R.id.next_button);
        assertEquals(selected, selection());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void navigationButtonsStandBesideTheSelectedFormula() {
        startWithNavigationButtons();
        // Two formulas: 4+5×6 computed, then 71; › then moves the selection.
        press(R.id.op_4, R.id.basic_op_button, R.id.plus_button, R.id.digits_panel_button, R.id.op_5,
                R.id.basic_op_button, R.id.mult_button, R.id.digits_panel_button, R.id.op_6, R.id.equal_button,
                R.id.op_7, R.id.op_1, R.id.next_button);
        for (int i = 0; i < 10; i++) frame(activity); // the canvas scrolls to the selected formula
        View prev = activity.findViewById(R.id.prev_button), next = activity.findViewById(R.id.next_button);
        // the selection frame's ends on the row through the buttons' middle; drawn circle_stroke_extend
        // outside the block, the frame runs under the buttons by that and half its stroke, 10 px here
        int[] ends = frameEnds((int) (prev.getY() + prev.getHeight() / 2));
        int left = ends[0], right = ends[1];
        // The frame's left end meets prev's right edge and its right end meets next's left edge,
        // each within the 10 px the comment above works out.
        assertEquals(prev.getX() + prev.getWidth(), left, 10);
        assertEquals(next.getX(), right, 10);
        // Both buttons stay inside the canvas width.
        assertTrue(prev.getX() >= 0 && next.getX() + next.getWidth() <= canvas().getWidth());
    }

    /** The selected block and the caret inside it. */
    private String selection() {
        Bundle canvas = activity.ff.getFormulaeInfo();
        // Joined as id@slot, block and caret compare as one string.
        return canvas.getInt("highlighted-block") + "@" + canvas.getInt("highlighted-pseudo");
    }

    @Test
    public void deleteRemovesTheSelectedDigit() {
        start();
        // ⌫ takes the last typed digit, the selected one, leaving 1.
        press(R.id.op_1, R.id.op_2, R.id.delete_button);
        assertEquals("1", formula(0).getBundle("formula").getString("digits-chain"));
    }

    /**
     * In phone landscape ‹ zooms a formula that runs off the canvas to the canvas height; then a
     * digit typed into a block in view, zoomed, leaves the view where the user put it.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void navigationZoomsInPhoneLandscapeAndTypingInViewKeepsTheView() {
        startWithNavigationButtons();
        press(R.id.op_4, R.id.basic_op_button, R.id.plus_button, R.id.digits_panel_button);
        // Twenty 7s after 4+ make the formula wider than the landscape canvas.
        for (int i = 0; i < 20; i++) press(R.id.op_7);
        press(R.id.prev_button);
        for (int i = 0; i < 10; i++) frame(activity);
        FormulaFragment.FormulaCanvas zoomed = (FormulaFragment.FormulaCanvas) canvas();
        // ‹ zoomed the canvas: its scale grew past 2.
        assertTrue(zoomed.scaleFactor > 2);

        // the canvas moved 100 px left by a finger on empty grid, the 4 tapped and an 8 typed into it
        long t = SystemClock.uptimeMillis();
        // A drag from x 400 to 300 in ten 10 px steps, 10 ms apart, over empty grid pans the view.
        canvas().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 40, 0));
        for (int k = 1; k <= 10; k++) {
            canvas().dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, 400 - k * 10, 40, 0));
        }
        canvas().dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 300, 40, 0));
        frame(activity);
        // The shift after the pan; tapping the 4 at (130, 245) and typing 8 must leave both
        // exactly equal, tolerance 0.
        float x = zoomed.shiftX, y = zoomed.shiftY;
        touch(canvas(), MotionEvent.ACTION_DOWN, 130, 245);
        touch(canvas(), MotionEvent.ACTION_UP, 130, 245);
        press(R.id.op_8);
        for (int i = 0; i < 10; i++) frame(activity);
        // sub0 is the first operand of the sum, now 48.
        assertEquals("48", formula(0).getBundle("formula").getBundle("sub0").getString("digits-chain"));
        assertEquals(x, zoomed.shiftX, 0);
        assertEquals(y, zoomed.shiftY, 0);
    }

    /** ± puts a minus before the number; the caret stays right after its last digit. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void caretStaysAfterTheDigitsOfANegatedNumber() {
        start();
        press(R.id.op_5, R.id.op_5);
        // Distance from caret to frame end before ±; the same distance after means the minus went
        // in front and the caret kept its place after the digits.
        int plain = caretToFrameEnd();
        press(R.id.op_posneg);
        assertEquals(plain, caretToFrameEnd());
    }

    /**
     * A tap between two digits of 8888 puts the caret at the nearer digit end: each inner slot
     * ends halfway to the next caret.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void caretSlotsEndHalfwayBetweenCarets() {
        start();
        press(R.id.op_8, R.id.op_8, R.id.op_8, R.id.op_8);
        // The id of the selected number, whose caret slots are built afresh at scale 1.
        int value = activity.ff.getFormulaeInfo().getInt("highlighted-block");
        PseudoBlocksManager slots = new PseudoBlocksManager(activity);
        slots.activatePseudoBlocks(value, activity, 1f);
        // slot 0 is the whole number, then @0 … @4
        for (int i = 2; i <= 4; i++) {
            int caret = slots.getPseudoBlock(value, i).insertCursor.left;
            int next = slots.getPseudoBlock(value, i + 1).insertCursor.left;
            assertEquals((caret + next) / 2, slots.getPseudoBlock(value, i).bounds.right);
        }
    }

    /** Pixels from the caret to the right end of the selection frame, on the caret's middle row. */
    private int caretToFrameEnd() {
        View cursor = activity.findViewById(R.id.cursor);
        assertEquals(View.VISIBLE, cursor.getVisibility());
        // frameEnds gives one past the last frame pixel, so -1 makes it the last; the caret's x is
        // taken from its translationX.
        int lastFrameX = frameEnds((int) (cursor.getTranslationY() + cursor.getHeight() / 2))[1] - 1;
        return lastFrameX - (int) cursor.getTranslationX();
    }

    /** First and one past the last x of the selection frame's colour on row y of the canvas as drawn. */
    private int[] frameEnds(int y) {
        Bitmap drawn = drawCanvas();
        int frameColor = activity.getResources().getColor(R.color.circle_stroke_color, null);
        int left = -1, right = -1;
        // The scan keeps the first match as left and moves right past each later match; with no
        // frame pixel on the row both stay -1. Only the exact colour counts, so blended edge
        // pixels are passed over.
        for (int x = 0; x < drawn.getWidth(); x++) {
            if (drawn.getPixel(x, y) != frameColor) continue;
            if (left < 0) left = x;
            right = x + 1;
        }
        return new int[] {left, right};
    }

    /** Starts with ‹ and › turned on in the settings. */
    private void startWithNavigationButtons() {
        // commit writes synchronously, so the preference is set before start builds the screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("navigation_buttons", true).commit();
        start();
    }
}
