/*
 * Provides a RadioButton styled by computeOptionButtonStyle, with a bundled font and a text size
 * chosen by UI mode. It also offers a touch listener that lets a checked button be unchecked by
 * tapping it again.
 */
package com.ralmedor.blockcalculator;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ComputeOptionButton extends RadioButton {
	
    public ComputeOptionButton(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.computeOptionButtonStyle);
        applyCustomAttributes(context,attrs);
    }
    
    private void applyCustomAttributes(Context context, AttributeSet attrs) 
    { 
    	// The font is loaded from assets on every construction.
    	final String Font = "fonts/Roboto-Medium-Modified.ttf";
    	Typeface typeFace = Typeface.createFromAsset(context.getAssets(), Font);
    	setTypeface(typeFace);   
        
        float text_size;
        
        // Smartphone modes use half of operation_button_fontsize, and other modes use it divided
        // by 1.5. For example, 30 px gives 15 or 20 before density scaling.
        if(StylesBank.modeUI == StylesBank.UImode.SMARTPHONE_PORTRAIT || 
        	StylesBank.modeUI == StylesBank.UImode.SMARTPHONE_LANDSCAPE) {
        	text_size = context.getResources().getDimension(R.dimen.operation_button_fontsize)/2;
        }
        else
        	text_size = context.getResources().getDimension(R.dimen.operation_button_fontsize)/ 1.5f;

        text_size = GeneralViewUtility.getDensityScaledTextSize(text_size, context);	

    	setTextSize(text_size);
    }
    
    /**
     * Attach this to rbs itself. On press of an already-checked button it clears the group and
     * returns true, consuming the touch so the click cannot re-check it. Otherwise it returns
     * false and normal checking proceeds.
     */
    public static View.OnTouchListener unckeckableListener(final RadioButton rbs, final RadioGroup rg) {
    	 
        OnTouchListener otc = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) { 
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (rbs.isChecked()) {
                    	rg.clearCheck();
                        return true;
                    }
                }
                return false;
            }
        };
 
        return otc;
    }
}
