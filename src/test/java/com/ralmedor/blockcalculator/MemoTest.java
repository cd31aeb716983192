/*
 * Tests that move blocks between the canvas, the three memo stores and the trash by long press and
 * drop, with helpers that show a store and name a formula before keeping it. Store 0 takes plain
 * formulas, 1 variables and 2 functions, as each test counts after a drop. Checks read store
 * sizes, canvas formula bundles and computed results, including after the canvas is cleared and
 * after the activity is destroyed and rebuilt, and which of canvas or memo the delete key acts on.
 */
package com.ralmedor.blockcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The memo beside the canvas: drag and drop between canvas, memo and trash. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MemoTest extends ScreenTest {

    private void showMemo(int index) {
        // The child index picks the store: these tests use 0 for formulas, 1 for variables and 2
        // for functions.
        RadioGroup selecter = (RadioGroup) activity.findViewById(R.id.memo_panel_selecter);
        tap(selecter.getChildAt(index));
    }

    /**
     * Names the selected formula with var_button or func_button, the name typed as the soft
     * keyboard does, then drags its name into the memo store of that kind.
     */
    private void nameAndKeep(int designationButton, String name, int store) {
        press(R.id.advanced_op_button, designationButton);
        for (char c : name.toCharArray()) {
            // Only lowercase letters map: 'x' - 'a' is 23, added to KEYCODE_A.
            canvas().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A + c - 'a'));
            frame(activity);
        }
        showMemo(store);
        // The long press at (5, 5) picks up the selected formula and the drop at (20, 20) lands in
        // the store just shown.
        drop(longPress(canvas(), 5, 5), memo(), 20, 20);
    }

    @Test
    public void formulaGoesToTheMemoAndBackAsACopy() {
        start();
        press(R.id.op_1, R.id.op_2);
        drop(longPress(canvas(), 5, 5), memo(), 20, 20);
        assertEquals(1, stored(0));
        assertEquals(1, activity.ff.countDisplayedFormulas());

        // Dragged from the memo onto the canvas, the entry adds a second formula as a copy: the
        // memo still holds one entry and the trial counter reads 2 of 5.
        drop(longPress(memo(), 15, 20), canvas(), 150, 200);
        assertEquals(2, activity.ff.countDisplayedFormulas());
        assertEquals("12", activity.ff.getFormulaeInfo().getBundle("formula-1").getBundle("formula").getString("digits-chain"));
        assertEquals(1, stored(0));
        assertEquals("Formulas: 2 / 5", ((TextView) activity.findViewById(R.id.trial_blocks)).getText().toString());
    }

    @Test
    public void variableAndFunctionFromTheMemoCompute() {
        start();
        press(R.id.op_4);
        nameAndKeep(R.id.var_button, "x", 1);
        assertEquals(1, stored(1));

        // x, taken from the memo onto the canvas, times 3
        drop(longPress(memo(), 15, 20), canvas(), 150, 200);
        // x from the memo times 3 gives 12.
        press(R.id.basic_op_button, R.id.mult_button, R.id.digits_panel_button, R.id.op_3, R.id.equal_button);
        assertEquals(12.0, result(1), 1e-12);

        // that formula named f and kept in the function memo, then applied: f(x) with x = 4
        press(R.id.delete_button);
        nameAndKeep(R.id.func_button, "f", 2);
        assertEquals(1, stored(2));
        // The function is dropped at y 350, below the others, and = gives f(x) at x = 4, 12 again.
        drop(longPress(memo(), 15, 20), canvas(), 150, 350);
        press(R.id.equal_button);
        assertEquals(12.0, result(2), 1e-12);

        // f, kept in the memo, computes with its parameter once the canvas no longer defines it,
        // and again after a restart
        for (int run = 0; run < 2; run++) {
            activity.ff.clearFormulae(true);
            showMemo(2);
            drop(longPress(memo(), 15, 20), canvas(), 150, 200);
            press(R.id.equal_button);
            assertEquals("f(x)", formula(0).getBundle("formula").getString("signature"));
            assertEquals(12.0, result(0), 1e-12);
            controller.pause().stop().destroy();
            start();
        }
    }

    @Test
    public void deletedMemoVariableIsForgotten() {
        start();
        press(R.id.op_4);
        nameAndKeep(R.id.var_button, "x", 1);
        press(R.id.digits_panel_button, R.id.op_5);
        nameAndKeep(R.id.var_button, "y", 1);
        activity.ff.clearFormulae(true);
        // With the canvas cleared, the first variable entry, x, is dropped back and computes to 4.
        drop(longPress(memo(), 15, 20), canvas(), 30, 40);
        press(R.id.equal_button);
        assertEquals(4.0, result(0), 1e-12);

        // x deleted from the memo: the formula using it no longer computes, and a new x is kept beside y
        touch(memo(), MotionEvent.ACTION_DOWN, 15, 20);
        touch(memo(), MotionEvent.ACTION_UP, 15, 20);
        press(R.id.delete_button, R.id.equal_button);
        // One variable is left and the formula using x now computes to NaN.
        assertEquals(1, stored(1));
        assertTrue(Double.isNaN(result(0)));
        press(R.id.digits_panel_button, R.id.op_6);
        nameAndKeep(R.id.var_button, "x", 1);
        // A new x kept beside y makes two entries.
        assertEquals(2, stored(1));
    }

    @Test
    public void deleteFollowsTheFocus() {
        start();
        press(R.id.op_1, R.id.op_2);
        drop(longPress(canvas(), 5, 5), memo(), 20, 20);
        // Focus is on the canvas after the drop, so ⌫ takes the 6 of 56 and the memo keeps its
        // entry.
        press(R.id.op_5, R.id.op_6, R.id.delete_button);
        assertEquals(1, stored(0));
        assertEquals("5", activity.ff.getFormulaeInfo().getBundle("formula-1").getBundle("formula").getString("digits-chain"));

        // the memo entry tapped, then =: the canvas acts and takes the focus, so ⌫ acts there too
        touch(memo(), MotionEvent.ACTION_DOWN, 15, 20);
        touch(memo(), MotionEvent.ACTION_UP, 15, 20);
        press(R.id.equal_button, R.id.delete_button);
        assertEquals(1, stored(0));
        // ⌫ after = cleared the shown result of the canvas formula instead of deleting the memo
        // entry.
        assertFalse(formula(1).getBoolean("display-result"));

        touch(memo(), MotionEvent.ACTION_DOWN, 15, 20);
        touch(memo(), MotionEvent.ACTION_UP, 15, 20);
        press(R.id.delete_button);
        // Tapped again with no = after it, the memo holds focus and ⌫ removes its entry; the
        // canvas formula keeps 5.
        assertEquals(0, stored(0));
        assertEquals("5", activity.ff.getFormulaeInfo().getBundle("formula-1").getBundle("formula").getString("digits-chain"));
    }

    @Test
    public void blockDroppedOnTheTrashIsRemoved() {
        start();
        press(R.id.op_1);
        View trash = activity.findViewById(R.id.delete_button);
        // The delete key is also the trash target; the lone formula dropped there leaves the
        // canvas empty.
        drop(longPress(canvas(), 5, 5), trash, 5, 5);
        assertEquals(0, activity.ff.countDisplayedFormulas());

        // the 8 of 7+8 goes alone
        press(R.id.op_7, R.id.basic_op_button, R.id.plus_button, R.id.digits_panel_button, R.id.op_8);
        // The 8 is selected last, so only it is dropped and 7 stays.
        drop(longPress(canvas(), 5, 5), trash, 5, 5);
        assertEquals(1, activity.ff.countDisplayedFormulas());
        assertEquals("7", formula(0).getBundle("formula").getString("digits-chain"));
    }

    @Test
    public void entriesBeyondAPageOpenAnother() {
        start();
        for (int i = 0; i < 4; i++) {
            // Each 7 is dropped into the memo and then ended with =, so the next 7 starts a new
            // formula.
            press(R.id.op_7);
            drop(longPress(canvas(), 5, 5), memo(), 20, 20);
            press(R.id.equal_button);
        }
        TextView current = (TextView) activity.findViewById(R.id.current_page);
        TextView total = (TextView) activity.findViewById(R.id.total_pages);
        // Four entries make two pages; the page buttons move between 1 and 2.
        assertEquals("/2", total.getText().toString());
        press(R.id.button_prev_page);
        assertEquals("1", current.getText().toString());
        press(R.id.button_next_page);
        assertEquals("2", current.getText().toString());
    }
}
