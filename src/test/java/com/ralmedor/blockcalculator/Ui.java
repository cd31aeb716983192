package com.ralmedor.blockcalculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/** Touches on the calculator screen, with the screen settling and drawing between them. */
class Ui {
    static void frame(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A tap on an operation button: the press is reported when the finger is lifted. */
    static void tap(Activity activity, int id) {
        View button = activity.findViewById(id);
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        frame(activity);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        frame(activity);
    }

    static Bundle formula(MainActivity activity, int i) {
        return activity.ff.getFormulaeInfo().getBundle("formula-" + i);
    }

    static double result(MainActivity activity, int i) {
        MathBlock.ResultFormat r = formula(activity, i).getBundle("result").getParcelable("value");
        return r.value.getReal();
    }
}
