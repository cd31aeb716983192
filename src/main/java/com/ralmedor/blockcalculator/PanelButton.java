/*
 * A RadioButton that gets the app font and a text size fixed once at construction from the UI mode
 * in StylesBank.
 */
package com.ralmedor.blockcalculator;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class PanelButton extends RadioButton {

    Context mContext;

    public PanelButton(Context context, AttributeSet attrs) {

        super(context, attrs, R.attr.panelButtonCustomStyle);
        applyCustomAttributes(context, attrs);
        mContext = context;

    }

    private void applyCustomAttributes(Context context, AttributeSet attrs) {

        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium-Modified.ttf");
        setTypeface(typeFace);
        float text_size;
        // Smartphone modes divide the base font dimension by 2.3 and other modes by 1.7; a 46 px
        // base gives 20 px or about 27.1 px before density scaling. The mode is read only here, so
        // later mode changes do not resize existing buttons.
        if((StylesBank.modeUI == StylesBank.UImode.SMARTPHONE_PORTRAIT) || (StylesBank.modeUI == StylesBank.UImode.SMARTPHONE_LANDSCAPE))
            text_size = context.getResources().getDimension(R.dimen.operation_button_fontsize) / 2.3f;
        else
            text_size = context.getResources().getDimension(R.dimen.operation_button_fontsize) / 1.7f;
        text_size = GeneralViewUtility.getDensityScaledTextSize(text_size, context);
        setTextSize(text_size);
    }

}
