/*
 * A Button that carries one operation, as a class name, an options string and an alter method, and
 * hands it on either as a press or as a drag-and-drop payload. Instances come from XML inflation
 * through the two-argument constructor, or from fromXML, which inflates the same kind of button
 * and then overwrites its fields. Each draw rescales the label to the button's current size.
 * Touches go through onTouch to one static OperationListener shared by all buttons, so
 * setOperationListener has to run before the first touch arrives.
 */
package com.ralmedor.blockcalculator;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class OperationButton extends Button implements View.OnTouchListener, View.OnLongClickListener {

    private Context mContext = null;

    public String operationClass = "";
    public String operationShiftClass = "";
    public String operationOptions = "";
    public String operationShiftOptions = "";
    public int alterMethod = 0;
    public boolean displayText = true;

    public static final String TAG_DESIGNATION = "des";
    public static final String TAG_OPERATION = "op";

    /**
     * Inflating R.layout.operation_button runs the XML constructor, so the layout's attributes are
     * applied first; the fields passed in and the HTML-parsed text then replace them, while
     * operationShiftClass keeps whatever the constructor gave it.
     */
    public static OperationButton fromXML(Context context, String op_class, String op_options, String op_shift_options, int alter_method, boolean disp_text, String text) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        OperationButton ob = (OperationButton) inflater.inflate(R.layout.operation_button, null, false);
        ob.mContext = context;
        ob.operationClass = op_class;
        ob.operationOptions = op_options;
        ob.operationShiftOptions = op_shift_options;
        ob.alterMethod = alter_method;
        ob.displayText = disp_text;
        ob.setText(Html.fromHtml(text));
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium-Modified.ttf");
        ob.setTypeface(typeFace);
        ob.setOnTouchListener(ob);
        return ob;

    }

    public OperationButton(Context context, AttributeSet attrs) {

        // Uses operationButtonStyle as the default style attribute, so a theme can style every
        // such button at once.
        super(context, attrs, R.attr.operationButtonStyle);
        mContext = context;
        applyCustomAttributes(context, attrs);
        setOnTouchListener(this);

    }

    private void applyCustomAttributes(Context context, AttributeSet attrs) {

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.OperationButton);
        // getString returns null for an attribute that is not set.
        operationClass = ta.getString(R.styleable.OperationButton_blockClass);
        operationShiftClass = ta.getString(R.styleable.OperationButton_blockClassShift);
        operationOptions = ta.getString(R.styleable.OperationButton_options);
        operationShiftOptions = ta.getString(R.styleable.OperationButton_optionsShift);
        alterMethod = ta.getInt(R.styleable.OperationButton_alterMethod, 0);
        ta.recycle();
        // Not very proper but still usable
        ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.layout_width});
        // The label may contain HTML markup, which is parsed before it is shown.
        setText(Html.fromHtml(ta.getString(0)));
        ta.recycle();
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium-Modified.ttf");
        setTypeface(typeFace);

    }

    /**
     * Picks one side as the reference: w / h is integer division, so the width is used while w is
     * less than twice h, else the height. The size is that side over the standard button size,
     * times the standard font size, divided by the square root of the label length, then passed
     * through the density helper. Example: a 150 x 80 button gives 150 / 80 = 1, so 150 is used;
     * if operation_button_size were 150, a 4-character label would get half the standard font
     * size.
     */
    public static void autoTextScale(Button toScaleText, Context context, int w, int h) {

        float fixed_dim;
        if (w / h < 1.9f) { // width reduced at maximum compared to height
            fixed_dim = w;
        } else {
            fixed_dim = h;
        }
        float ref_text_size = (float) ((fixed_dim / context.getResources().getDimension(R.dimen.operation_button_size))
                * context.getResources().getDimension(R.dimen.operation_button_fontsize)
                / Math.sqrt(toScaleText.getText().length()));
        ref_text_size = GeneralViewUtility.getDensityScaledTextSize(ref_text_size, context);
        toScaleText.setTextSize(ref_text_size);
    }

    /**
     * Rescaling before super.onDraw lets the label follow both size changes and text changes
     * without a separate layout hook.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        autoTextScale(this, mContext, getWidth(), getHeight());
        super.onDraw(canvas);

    }

    /**
     * One listener for every OperationButton; each call to setOperationListener replaces it for
     * all buttons at once.
     */
    private static OperationListener classOperationListener;
    /**
     * onOperationPress fires when the finger lifts, and onOperationDrag right after a drag has
     * been started; both receive the button's class, options and alter method.
     */
    public interface OperationListener {
        public void onOperationPress(String op_class, String op_options, int alter_method);
        public void onOperationDrag(String op_class, String op_options, int alter_method);
    }

    public static void setOperationListener(OperationListener list) {
        classOperationListener = list;
    }

    float firstX;
    float firstY = 0f;
    long touchDownMilis = 0;

    /**
     * Receivers read the ClipData by position: item 0 is TAG_DESIGNATION or TAG_OPERATION, then
     * class, options and alterMethod as a string. The description label depends on alterMethod:
     * DEFINE gives define, APPEND gives append, any other value gives operation.
     */
    void initDrag() {
        ClipData data;
        // Variable and function designations always travel with TAG_DESIGNATION and the define
        // label, whatever their alterMethod.
        if (operationClass.equals(MathBlock.VariableDesignation.class.getName())
                || operationClass.equals(MathBlock.FunctionDesignation.class.getName())) {
            data = new ClipData(
                    new ClipDescription(GeneralViewUtility.DRAG_MOTIVATION_INTRO + GeneralViewUtility.DRAG_OPERATION_DEFINE, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}),
                    new ClipData.Item(TAG_DESIGNATION));
        } else {
            if (alterMethod == MathBlock.AlterMethod.DEFINE) {
                data = new ClipData(
                        new ClipDescription(GeneralViewUtility.DRAG_MOTIVATION_INTRO + GeneralViewUtility.DRAG_OPERATION_DEFINE, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}),
                        new ClipData.Item(TAG_OPERATION));
            } else if (alterMethod == MathBlock.AlterMethod.APPEND) {
                data = new ClipData(
                        new ClipDescription(GeneralViewUtility.DRAG_MOTIVATION_INTRO + GeneralViewUtility.DRAG_OPERATION_APPEND, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}),
                        new ClipData.Item(TAG_OPERATION));
            } else {
                data = new ClipData(
                        new ClipDescription(GeneralViewUtility.DRAG_MOTIVATION_INTRO + GeneralViewUtility.DRAG_OPERATION, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}),
                        new ClipData.Item(TAG_OPERATION));
            }
        }
        data.addItem(new ClipData.Item(operationClass));
        data.addItem(new ClipData.Item(operationOptions));
        data.addItem(new ClipData.Item(String.valueOf(alterMethod)));
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(this);
        // No local state and no flags are passed, so drop targets learn everything from the
        // ClipData items and its description label.
        startDrag(data, shadowBuilder, null, 0);
        classOperationListener.onOperationDrag(operationClass, operationOptions, alterMethod);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getActionMasked();
        // Down and extra-pointer down both reset the origin; other actions, such as
        // ACTION_POINTER_UP, are consumed without effect.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                v.setPressed(true);
                // Records where pointer 0 is now. ACTION_MOVE measures its distance from this
                // point.
                firstX = event.getX(0);
                firstY = event.getY(0);
                touchDownMilis = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                // The last finger lifted reports one press.
                classOperationListener.onOperationPress(operationClass, operationOptions, alterMethod);
                break;
            case MotionEvent.ACTION_MOVE:
                // Uses pointer 0, as firstX and firstY do.
                final double dx = event.getX() - firstX;
                final double dy = event.getY() - firstY;
                // Squared distance, so the test needs no square root: 2500 is 50 squared. Example:
                // a move of 30 px right and 40 px down gives 900 + 1600 = 2500, which does not
                // start a drag, while 31 and 40 give 2561, which does.
                final double h = Math.pow(dx, 2) + Math.pow(dy, 2);
                // Start dragging once the finger moved farther than 50 px
                if (h > 2500) {
                    initDrag();
                    v.setPressed(false);
                }
                break;
        }
        // Consuming every event keeps the gesture coming to this listener and stops the view's own
        // onTouchEvent, with its click and long-press detection, from handling it.
        return true;
    }

    /**
     * A long click starts the same drag as moving past the distance threshold.
     */
    @Override
    public boolean onLongClick(View v) {
        initDrag();
        return true;
    }
}
