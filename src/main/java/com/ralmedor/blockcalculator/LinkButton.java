package com.ralmedor.blockcalculator;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * Link-styled button that recolors its text while pressed. The listener returns false so the
 * Button keeps its own touch handling.
 */
public class LinkButton extends Button implements View.OnTouchListener {
    static final int TEXT_COLOR = Color.parseColor("#33b5e5"); //holo blue_light
    static final int TEXT_COLOR_PRESSED = Color.parseColor("#fa9b3c"); //holo orange_light

    public LinkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(TEXT_COLOR);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int maskedAction = event.getActionMasked();
        final int index = event.getActionIndex();
        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                view.setPressed(true);
                setTextColor(TEXT_COLOR_PRESSED);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                setTextColor(TEXT_COLOR);
                // One click when the last finger is lifted while the button is still pressed, that
                // is inside it; a cancelled gesture gives none.
                if (maskedAction == MotionEvent.ACTION_UP && view.isPressed()) view.performClick();
                view.setPressed(false);
                break;
            }
        }
        //in order to receive following, must return false
        return false;
    }
}
