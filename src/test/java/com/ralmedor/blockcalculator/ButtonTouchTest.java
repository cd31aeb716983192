/*
 * Robolectric tests that feed raw MotionEvents to a digit key and to a LinkButton and count what
 * comes out: one typed digit or one click per two-finger tap, and none for a finger that slides
 * off the view or is cancelled.
 */
package com.ralmedor.blockcalculator;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A button answers the last finger lifted on it: a second finger or one slid off adds no press. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ButtonTouchTest extends ScreenTest {

    /** A two-finger tap: both down, the second lifted, then the first. */
    private static void twoFingerTap(View v) {
        // Both pointer events share this time as down and event time; finger ids 0 and 1 sit 10 px
        // apart, at x 5 and 15, y 5.
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            coords[i].x = 5 + 10 * i;
            coords[i].y = 5;
        }
        // Putting 1 in the action's pointer-index bits makes the POINTER_DOWN and POINTER_UP below
        // refer to the second finger, index 1, not the first.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(v, MotionEvent.ACTION_DOWN, 5, 5);
        // pointerCount is 2 with both sets of props and coords, so the view sees two fingers down;
        // meta and button state are zero and both precisions are 1.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | second, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_UP | second, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The first finger, lifted last, ends the gesture; only this ACTION_UP should produce the
        // press.
        touch(v, MotionEvent.ACTION_UP, 5, 5);
    }

    @Test
    public void digitTappedWithTwoFingersIsTypedOnce() {
        start();
        twoFingerTap(activity.findViewById(R.id.op_5));
        frame(activity);
        // Exactly one 5 in the digits chain shows the second finger's pointer-up typed nothing.
        assertEquals("5", formula(0).getBundle("formula").getString("digits-chain"));
    }

    @Test
    public void linkClicksOnceAndNotWhenLeft() {
        start();
        LinkButton link = new LinkButton(activity, null);
        // Laid out by hand at 200 by 100 px, so a touch at (5, 5) is inside and one at (500, 500)
        // is outside.
        link.layout(0, 0, 200, 100);
        // An array so the lambda can bump the count.
        int[] clicks = {0};
        link.setOnClickListener(v -> clicks[0]++);

        twoFingerTap(link);
        assertEquals(1, clicks[0]);

        touch(link, MotionEvent.ACTION_DOWN, 5, 5);
        // The finger slides out of the 200 by 100 bounds before lifting, and the next touch is
        // cancelled; the count must stay at 1 after both.
        touch(link, MotionEvent.ACTION_MOVE, 500, 500);
        touch(link, MotionEvent.ACTION_UP, 500, 500);
        touch(link, MotionEvent.ACTION_DOWN, 5, 5);
        touch(link, MotionEvent.ACTION_CANCEL, 5, 5);
        assertEquals(1, clicks[0]);
        // Once the gestures end, the pressed look is gone and the text is back at TEXT_COLOR.
        assertEquals(LinkButton.TEXT_COLOR, link.getCurrentTextColor());
    }
}
