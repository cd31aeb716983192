/*
 * Shared view helpers: classifying drag-and-drop labels into a DragSourceType, grouping those
 * types with predicates, fitting a parenthesis glyph to a text box's height, and scaling text size
 * by screen density. getDragSourceType maps a label string to one enum value by the DRAG_* text it
 * contains, and the is* predicates then tell callers which family the drag came from. Every member
 * except mDragSourceType is static.
 */
package com.ralmedor.blockcalculator;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

public class GeneralViewUtility {
    /**
     * Unknown is the result for a label matching none of the DRAG_* texts.
     */
    public enum DragSourceType {
        FragmentBlock, FragmentBlockStandalone, FragmentEquation, FragmentVariable, FragmentFunction,
        FragmentVariableDesignation, FragmentFunctionDesignation,
        StorageBlock, StorageEquation, StorageVariable, StorageFunction,
        Operation, OperationAppend, OperationDefine,
        Unknown
    }
    public static final String DRAG_MOTIVATION_INTRO = "Block Calculator - ";
    public static final String DRAG_OPERATION = "Operation";
    public static final String DRAG_OPERATION_APPEND = "Append Op";
    public static final String DRAG_OPERATION_DEFINE = "Define Op";
    public static final String DRAG_FRAGMENT_BLOCK = "Canvas Block";
    public static final String DRAG_FRAGMENT_BLOCK_COMPLETE = "Canvas Standalone Block";
    public static final String DRAG_FRAGMENT_EQUATION = "Canvas Equation";
    public static final String DRAG_FRAGMENT_FUNCTION = "Canvas Function Definition";
    public static final String DRAG_FRAGMENT_FUNCTION_DESIGNATION = "Canvas Function Designation";
    public static final String DRAG_FRAGMENT_VARIABLE = "Canvas Variable Definition";
    public static final String DRAG_FRAGMENT_VARIABLE_DESIGNATION = "Canvas Variable Designation";
    public static final String DRAG_STORAGE_BLOCK = "Memo Block";
    public static final String DRAG_STORAGE_EQUATION = "Memo Equation";
    public static final String DRAG_STORAGE_FUNCTION = "Memo Function Definition";
    public static final String DRAG_STORAGE_VARIABLE = "Memo Variable Definition";

    DragSourceType mDragSourceType;

    /**
     * scale is 1.45 times the bounds height, and scaleX is text_scale divided by that scale; a
     * scaleX below 1 is replaced by its square root, which moves it toward 1. E.g. height 20 gives
     * scale 29, and text_scale 14.5 gives 0.5, raised to about 0.707. With bounds.bottom 10,
     * offsetY is (int)(10 + 1.45) = 11. A zero height gives scale 0 and, for a positive
     * text_scale, an infinite scaleX.
     */
    public static ParentheseFitting fitParenthseToHeight(Rect bounds, float text_scale) {
        ParentheseFitting pf = new ParentheseFitting();
        pf.scale = 1.45f * bounds.height();
        pf.scaleX = text_scale / pf.scale;
        if (pf.scaleX < 1f) {
            pf.scaleX = (float) Math.sqrt(pf.scaleX);
        }
        pf.offsetY = (int) ((bounds.bottom + text_scale/10f));
        return pf;
    }

    /**
     * Plain result holder filled by fitParenthseToHeight: scale from the box height, scaleX as the
     * horizontal factor, offsetY as the baseline.
     */
    public static class ParentheseFitting {
        public float scale;
        public float scaleX;
        public int offsetY;
    }

    public interface FocusNotifier {
        public void notifyGotFocus();
    }

    /**
     * Tests the label against each DRAG_* text in the order written and returns the first match.
     * Matching is by substring, so extra text around it, such as a prefix, doesn't change the
     * result.
     */
    public static DragSourceType getDragSourceType(String label) {
        return label.contains(DRAG_FRAGMENT_BLOCK) ? DragSourceType.FragmentBlock :
                label.contains(DRAG_OPERATION) ? DragSourceType.Operation :
                        label.contains(DRAG_OPERATION_APPEND) ? DragSourceType.OperationAppend :
                                label.contains(DRAG_OPERATION_DEFINE) ? DragSourceType.OperationDefine :
                            label.contains(DRAG_STORAGE_BLOCK) ? DragSourceType.StorageBlock :
                                    label.contains(DRAG_STORAGE_VARIABLE) ? DragSourceType.StorageVariable :
                                            label.contains(DRAG_FRAGMENT_VARIABLE) ? DragSourceType.FragmentVariable :
                                            label.contains(DRAG_FRAGMENT_VARIABLE_DESIGNATION) ? DragSourceType.FragmentVariableDesignation :
                                        label.contains(DRAG_STORAGE_FUNCTION) ? DragSourceType.StorageFunction :
                                                label.contains(DRAG_FRAGMENT_FUNCTION) ? DragSourceType.FragmentFunction :
                                                        label.contains(DRAG_FRAGMENT_FUNCTION_DESIGNATION) ? DragSourceType.FragmentFunctionDesignation :
                                            label.contains(DRAG_STORAGE_EQUATION) ? DragSourceType.StorageEquation :
                                                    label.contains(DRAG_FRAGMENT_EQUATION) ? DragSourceType.FragmentEquation :
                                                            label.contains(DRAG_FRAGMENT_BLOCK_COMPLETE) ?
                                                                DragSourceType.FragmentBlockStandalone :
                                                                DragSourceType.Unknown;
    }

    /**
     * True for all seven Fragment* types.
     */
    public static boolean isFromFormulaFragment(DragSourceType dst) {
        return dst == DragSourceType.FragmentBlock || dst == DragSourceType.FragmentEquation ||
                dst == DragSourceType.FragmentFunction || dst == DragSourceType.FragmentVariable ||
                dst == DragSourceType.FragmentFunctionDesignation ||
                dst == DragSourceType.FragmentVariableDesignation || dst == DragSourceType.FragmentBlockStandalone;
    }

    /**
     * True for the four Storage* types only.
     */
    public static boolean isFromFormulaStorage(DragSourceType dst) {
        return dst == DragSourceType.StorageBlock || dst == DragSourceType.StorageEquation ||
                dst == DragSourceType.StorageFunction || dst == DragSourceType.StorageVariable;
    }

    /**
     * An equation and the two canvas definitions count as complete; designations and plain or
     * standalone blocks don't.
     */
    public static boolean isCompleteEquation(DragSourceType dst) {
        return dst == DragSourceType.FragmentEquation || dst == DragSourceType.FragmentFunction ||
                dst == DragSourceType.FragmentVariable;
    }

    /**
     * The isCompleteEquation set plus FragmentBlockStandalone.
     */
    public static boolean isStandaloneCompleteBlock(DragSourceType dst) {
        return dst == DragSourceType.FragmentEquation || dst == DragSourceType.FragmentFunction ||
                dst == DragSourceType.FragmentVariable || dst == DragSourceType.FragmentBlockStandalone;
    }

    /**
     * True for the three operation types: plain, append and define.
     */
    public static boolean isOperationDrag(DragSourceType dst) {
        return dst == DragSourceType.Operation || dst == DragSourceType.OperationAppend ||
                dst == DragSourceType.OperationDefine;
    }

    /**
     * Divides by scaledDensity relative to 1.5. A 1.5 screen returns factor unchanged, and a 3.0
     * screen halves it, e.g. 30 becomes 15.
     */
    public static float getDensityScaledTextSize(float factor, Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return factor/(dm.scaledDensity/1.5f);
    }
}
