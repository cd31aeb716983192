/*
 * A plain View that takes its defaults from the customDrawableFillStyle theme attribute.
 */
package com.ralmedor.blockcalculator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CustomDrawableFillView extends View {
	
    public CustomDrawableFillView(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.customDrawableFillStyle);
   	}


}
