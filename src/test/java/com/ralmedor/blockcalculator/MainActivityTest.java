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
        press(R.id.op_1, R.id.op_2, R.id.basic_op_button, R.id.plus_button, R.id.digits_panel_button, R.id.op_3, R.id.equal_button);
        assertEquals(15.0, result(0), 1e-12);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void typedSumIsComputedInPhoneLandscape() {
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
        press(R.id.basic_op_button, R.id.sqrt_button, R.id.digits_panel_button, R.id.op_1, R.id.op_6, R.id.equal_button);
        assertEquals(4.0, result(0), 1e-12);

        press(R.id.op_2, R.id.basic_op_button, R.id.pi_button, R.id.equal_button);
        assertEquals(2 * Math.PI, result(1), 1e-12);

        press(R.id.constants_panel_button, R.id.magnetic_permeability_button, R.id.equal_button);
        assertEquals(1.25663706212e-6, result(2), 1e-18);
    }

    @Test
    public void trialRefusesTheSixthFormula() {
        start();
        for (int i = 0; i < 6; i++) {
            press(R.id.op_7, R.id.equal_button);
        }
        assertEquals(5, activity.ff.countDisplayedFormulas());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hint_container).getVisibility());

        // taps down the hint's text stay in its box: neither the memo nor a key under it acts
        String[] actions = activity.tm.getActionsList();
        View text = activity.findViewById(R.id.hint_text);
        int[] at = new int[2];
        text.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        for (int y = at[1]; y < at[1] + text.getHeight(); y += 20) {
            touch(window, MotionEvent.ACTION_DOWN, at[0] + text.getWidth() / 2f, y);
            touch(window, MotionEvent.ACTION_UP, at[0] + text.getWidth() / 2f, y);
            frame(activity);
        }
        assertArrayEquals(actions, activity.tm.getActionsList());
        assertFalse(activity.memoFocused);

        // with nothing selected, a name is refused as well
        touch(canvas(), MotionEvent.ACTION_DOWN, 300, 140);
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
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("navigation_buttons", true).commit();
        start();
        press(R.id.op_4, R.id.basic_op_button, R.id.plus_button, R.id.digits_panel_button, R.id.op_5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.highlight_navigate).getVisibility());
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
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("navigation_buttons", true).commit();
        start();
        press(R.id.op_4, R.id.basic_op_button, R.id.plus_button, R.id.digits_panel_button, R.id.op_5,
                R.id.basic_op_button, R.id.mult_button, R.id.digits_panel_button, R.id.op_6, R.id.equal_button,
                R.id.op_7, R.id.op_1, R.id.next_button);
        for (int i = 0; i < 10; i++) frame(activity); // the canvas scrolls to the selected formula
        View prev = activity.findViewById(R.id.prev_button), next = activity.findViewById(R.id.next_button);
        Bitmap drawn = drawCanvas();
        // the selection frame's ends on the row through the buttons' middle; a theme used before may widen it a little
        int frameColor = activity.getResources().getColor(R.color.circle_stroke_color, null);
        int y = (int) (prev.getY() + prev.getHeight() / 2), left = -1, right = -1;
        for (int x = 0; x < drawn.getWidth(); x++) {
            if (drawn.getPixel(x, y) != frameColor) continue;
            if (left < 0) left = x;
            right = x + 1;
        }
        assertEquals(prev.getX() + prev.getWidth(), left, 10);
        assertEquals(next.getX(), right, 10);
        assertTrue(prev.getX() >= 0 && next.getX() + next.getWidth() <= canvas().getWidth());
    }

    /** The selected block and the caret inside it. */
    private String selection() {
        Bundle canvas = activity.ff.getFormulaeInfo();
        return canvas.getInt("highlighted-block") + "@" + canvas.getInt("highlighted-pseudo");
    }

    @Test
    public void deleteRemovesTheSelectedDigit() {
        start();
        press(R.id.op_1, R.id.op_2, R.id.delete_button);
        assertEquals("1", formula(0).getBundle("formula").getString("digits-chain"));
    }
}
