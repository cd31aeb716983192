/*
 * A Button whose main label is auto-scaled like OperationButton's and which can draw up to three
 * small captions along its top edge: right, left and center. The right caption can come from the
 * upperRightText XML attribute; all three can be set at run time, and each setter triggers a
 * redraw. Both paints and their colors are fixed in the constructor from StylesBank.
 */
package com.ralmedor.blockcalculator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class OperationStyledButton extends Button {

    private Context mContext;
    private String mUpperRightText;
    private String mUpperLeftText;
    private String mUpperCenterText;

    private Paint textPaint;
    private Paint boxPaint;

    private Rect textBounds;

    /**
     * Caption size is the scaled main text size divided by this and by the square root of the
     * caption length; with text size 40 and the default 2, a 2-character caption gets 20 / 1.41,
     * about 14.1 px.
     */
    public float fontSizeDivider = 2f;

    //constructor
    public OperationStyledButton(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.customFontButtonStyle);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        boxPaint = new Paint();
        textBounds = new Rect();
        mContext = context;
        applyCustomAttributes(context, attrs);
        textPaint.setColor(StylesBank.UIMainColor);
        boxPaint.setColor(StylesBank.highlightColor(StylesBank.UIMainColor));
    }

    private void applyCustomAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.OperationStyledButton);
        mUpperRightText = ta.getString(R.styleable.OperationStyledButton_upperRightText);
        ta.recycle();
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium-Modified.ttf");
        setTypeface(typeFace);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Scaling before super.onDraw also sets getTextSize(), from which the captions below are
        // derived.
        OperationButton.autoTextScale(this, mContext, getWidth(), getHeight());
        super.onDraw(canvas);

        if (mUpperRightText != null) {
            textPaint.setTextSize((float) (getTextSize() / fontSizeDivider / Math.sqrt(mUpperRightText.length())));
            // textBounds is shared by the three captions and refilled here; measured bounds have
            // their origin at the baseline, so top is negative.
            textPaint.getTextBounds(mUpperRightText, 0, mUpperRightText.length(), textBounds);
            // Moves the box about 10 px in from the right edge and puts its top at y = 10; drawing
            // with bounds.bottom as the baseline then puts the glyph tops at y = 10 for text
            // without descenders.
            textBounds.offset(getWidth() - textBounds.width() - 10, 10 - textBounds.top);
            canvas.drawText(mUpperRightText, textBounds.left,
                    textBounds.bottom, textPaint);
        }
        if (mUpperLeftText != null) {
            textPaint.setTextSize((float) (getTextSize() / fontSizeDivider / Math.sqrt(mUpperLeftText.length())));
            textPaint.getTextBounds(mUpperLeftText, 0, mUpperLeftText.length(), textBounds);
            textBounds.offset(0 + 10, 10 - textBounds.top);
            canvas.drawText(mUpperLeftText, textBounds.left,
                    textBounds.bottom, textPaint);
        }
        if (mUpperCenterText != null) {
            textPaint.setTextSize((float) (getTextSize() / fontSizeDivider / Math.sqrt(mUpperCenterText.length())));
            textPaint.getTextBounds(mUpperCenterText, 0, mUpperCenterText.length(), textBounds);
            // Centers the measured width horizontally, with the same 10 px top margin as the other
            // captions.
            textBounds.offset((getWidth() - textBounds.width()) / 2, 10 - textBounds.top);
            canvas.drawText(mUpperCenterText, textBounds.left,
                    textBounds.bottom, textPaint);
        }
    }

    /**
     * Passing null hides the caption, since onDraw skips null captions.
     */
    public void setUpperRightText(String txt) {
        mUpperRightText = txt;
        invalidate();
    }

    public void setUpperCenterText(String txt) {
        mUpperCenterText = txt;
        invalidate();
    }

    public void setUpperLeftText(String txt) {
        mUpperLeftText = txt;
        invalidate();
    }
}
