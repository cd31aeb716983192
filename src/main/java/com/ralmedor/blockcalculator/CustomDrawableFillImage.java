/*
 * An ImageView whose default style comes from the customDrawableFillStyle theme attribute.
 */
package com.ralmedor.blockcalculator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomDrawableFillImage extends ImageView {
	
    public CustomDrawableFillImage(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.customDrawableFillStyle);
   	}


}
