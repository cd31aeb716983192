/*
 * Lays out and paints mathematical formulas that arrive as nested Bundle trees, one Bundle per
 * block with its children under "sub0", "sub1" and so on. recursiveFormulaDraw walks the tree
 * depth first and turns each block into a BlockInstructions: text pieces, polylines ("snakes") and
 * optional coloured backgrounds. Each is placed in a frame whose y = 0 is the text baseline, using
 * the BlockBounds append and fit helpers. A parent shifts its children's already built pieces into
 * place and merges them. toplevelDrawInstructionForFormulaFragment chains designation, formula,
 * result and reference into one equation line, and the draw methods paint such instructions onto a
 * Canvas, skipping pieces outside a given area. All text measuring goes through the static
 * mCanPaint, and per-block offsets, scales and flags land in static maps keyed by block ID, so
 * every instance shares this state.
 */
package com.ralmedor.blockcalculator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

//Abstract superclass for views which display a formula
@SuppressWarnings("FieldCanBeLocal")
public abstract class FormulaView extends View {

    /**
     * Policy ids compared only for equality against SettingsActivity.parenthesesPolicy in
     * getParType; any value outside these four makes getParType pick type 1.
     */
    public static final int PARENTHESES_POLICY_CYCLE = 83526785;
    public static final int PARENTHESES_POLICY_3LEVELS = 83526786;
    public static final int PARENTHESES_POLICY_UNIQUELY_PARENTHESIS = 83526787;
    public static final int PARENTHESES_POLICY_UNIQUELY_BRACKETS = 83526788;

    /**
     * Shared by every FormulaView and by the static layout code. mCanPaint both measures text
     * (getTextBounds) and draws it, and each layout step changes its text size and horizontal
     * scale, so any code measuring with it sets the size first.
     */
    public static Paint mCanPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    public static Paint mBlockPaint = new Paint();
    /**
     * Replaced by a fresh gradient for every background rectangle in drawBlockBackgrounds, because
     * each rectangle spans its own y range.
     */
    public static LinearGradient mBlockGradient;
    public static Matrix mBlockGradientMatrix = new Matrix();
    public static Paint mBlockStrokePaint = new Paint();
    public static Paint mLinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static Paint mErrorTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    public static Paint mHelpTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    public static Paint mHighlightPaint = new Paint();
    public static Paint mPseudoHighlightPaint = new Paint();
    public static Paint mInPlacePaint = new Paint();
    public static Paint mHelpTextBoxPaint = new Paint();
    public static Paint mErrorTextBoxPaint = new Paint();
    public static Paint mComplementaryPaint1 = new Paint();
    static Rect mMultCharBounds = new Rect();
    static Rect mDivCharBounds = new Rect();
    static Rect mAddCharBounds = new Rect();
    static Rect mSubCharBounds = new Rect();
    static Rect mComplementaryBounds1 = new Rect();
    static Rect mComplementaryBounds3 = new Rect();
    static Rect mParenthesisBounds1 = new Rect();
    static Rect mParenthesisBounds2 = new Rect();

    public static Canvas mReuseableCanvas;
    /**
     * Guards the one-time setup in the constructor: the first FormulaView built configures all
     * static paints from StylesBank, and later instances skip it, so StylesBank values changed
     * afterwards do not reach these paints.
     */
    static boolean static_helper_obj_initialized = false;
    static DecimalFormat mValueFormat;
    /**
     * Filled per block ID at the end of each recursiveFormulaDraw: X holds where the block's own
     * content starts after any prepended sign or parenthesis, Y the distance from the block's top
     * edge down to its baseline. SparseIntArray.append replaces an earlier entry for the same ID,
     * so the values always reflect the latest layout.
     */
    static SparseIntArray mBlocksXOffset = new SparseIntArray();
    static SparseIntArray mBlocksYOffset = new SparseIntArray();
    /**
     * Scale each block ID was last laid out at, as passed to recursiveFormulaDraw in localScale.
     */
    static SparseArray<Float> mBlocksScales = new SparseArray<>();
    /**
     * Per block ID, true when the latest layout applied the feature. A block is set back to false
     * only if it already has an entry, so an absent key means the feature was never applied to it.
     */
    protected static Map<Integer, Boolean> mBlocksWithForcedParentheses = new HashMap<>();
    protected static Map<Integer, Boolean> mBlocksWithNegativeEnabled = new HashMap<>();
    protected static Map<Integer, Boolean> mBlocksWithDegreesEnabled = new HashMap<>();
    protected static Map<Integer, Boolean> mBlocksWithFractionalPart = new HashMap<>();
    /**
     * Set by every BlockDragShadowBuilder constructor, so it always refers to the most recently
     * created shadow builder.
     */
    protected static BlockDragShadowBuilder blockDragShadowInstance;
    /**
     * Scratch point that appendRight, appendDown and fitIn fill with the shift they applied to an
     * incoming rect. Every caller reads it right after the call, because the next call overwrites
     * it; all recursive calls finish before any parent uses it.
     */
    static Point subBlockAppliedOffset;
    GeneralViewUtility.DragSourceType mDragSourceType;

    /**
     * Only the first construction configures the static paints; all instances then share them.
     */
    public FormulaView(Context context) {
        super(context);
        if (!static_helper_obj_initialized) {
            mReuseableCanvas = new Canvas();
            mCanPaint.setStyle(Paint.Style.FILL);
            mCanPaint.setColor(StylesBank.equationColor);
            mCanPaint.setTextAlign(Paint.Align.LEFT);
            mCanPaint.setTextSize(StylesBank.std_text_size);
            mCanPaint.setTypeface(StylesBank.typeFace);

            mBlockPaint.setStyle(Paint.Style.FILL);
            mBlockPaint.setDither(true);

            mBlockStrokePaint.setStyle(Paint.Style.STROKE);
            mBlockStrokePaint.setColor(StylesBank.blocks_outline_color);

            mLinesPaint.setStyle(Paint.Style.STROKE);
            mLinesPaint.setColor(StylesBank.equationColor);

            mErrorTextPaint.setStyle(Paint.Style.FILL);
            mErrorTextPaint.setColor(StylesBank.errorTextColor);
            mErrorTextPaint.setTextAlign(Paint.Align.LEFT);
            mErrorTextPaint.setTextSize(StylesBank.error_font_size);
            mErrorTextPaint.setTypeface(StylesBank.typeFace);

            mHelpTextPaint.setStyle(Paint.Style.FILL);
            mHelpTextPaint.setColor(StylesBank.infoTextColor);
            mHelpTextPaint.setTextAlign(Paint.Align.LEFT);
            mHelpTextPaint.setTextSize(StylesBank.error_font_size);
            mHelpTextPaint.setTypeface(StylesBank.typeFace);

            mHighlightPaint.setStyle(Paint.Style.STROKE);
            mHighlightPaint.setColor(StylesBank.highlightColor);
            mHighlightPaint.setStrokeWidth(StylesBank.circle_stroke_width);

            mPseudoHighlightPaint.setStyle(Paint.Style.STROKE);
            mPseudoHighlightPaint.setColor(StylesBank.pseudoHighlightColor);
            mPseudoHighlightPaint.setStrokeWidth(StylesBank.pseudo_circle_stroke_width);

            mInPlacePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mInPlacePaint.setStrokeWidth(StylesBank.inplace_stroke_width);
            mInPlacePaint.setColor(StylesBank.inPlaceBlendedColor);

            mHelpTextBoxPaint.setStyle(Paint.Style.FILL);
            mHelpTextBoxPaint.setColor(Color.GRAY);

            mErrorTextBoxPaint.setStyle(Paint.Style.FILL);
            mErrorTextBoxPaint.setColor(StylesBank.errorBoxColor);

            mComplementaryPaint1.setStyle(Paint.Style.FILL);
            mComplementaryPaint1.setColor(StylesBank.equationColor);
            mComplementaryPaint1.setTextAlign(Paint.Align.LEFT);
            mComplementaryPaint1.setTextSize(StylesBank.std_text_size);
            mComplementaryPaint1.setTypeface(StylesBank.typeFace);

            Rect symb_bounds = new Rect();
            mCanPaint.getTextBounds(StylesBank.blank_char, 0, 1, symb_bounds);
            // Formats with at most two decimals and English symbols, so the decimal separator is
            // '.' whatever the device locale; 3.14159 becomes "3.14" and 2.0 becomes "2".
            mValueFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
            subBlockAppliedOffset = new Point();

            static_helper_obj_initialized = true;
        }
    }

    //*** function drawing instructions, with background block information ***/
    protected static BlockInstructions recursiveFormulaDraw(Bundle formulaStructure, boolean topLevel,
                                                            SparseArray<Rect> outSubBlockBounds,
                                                            boolean request_parenthesis, float localScale) {

        // Lays out one block and, first, all of its children, returning its instructions in a
        // frame where x = 0 is near the block's left edge and y = 0 its baseline, with ascending
        // parts at negative y. Children are built in their own frames and then moved by the shifts
        // the BlockBounds calls report. If outSubBlockBounds is given, the final rects of all
        // descendants are added to it by block ID. request_parenthesis asks for a wrapping pair,
        // and localScale multiplies every size and border.
        BlockInstructions block = new BlockInstructions();
        FormulaView.initBlockInstructions(block);
        int blockID = formulaStructure.getInt("blockID");
        Class blockType = (Class) formulaStructure.getSerializable("type");
        //Concrete functions are drawn as generic functions
        if (blockType.getSuperclass() == MathBlock.Function.class) {
            blockType = MathBlock.Function.class;
        }
        // Running rectangle of this block; every piece and child placed below grows it.
        BlockBounds block_bounds = new BlockBounds();
        int subs = formulaStructure.getInt("subs");
        List<BlockInstructions> subBlocks = new ArrayList<>();
        List<SparseArray<Rect>> subBlocksBounds = null;
        List<Float> subBlocksScales = new ArrayList<>();

        // Default: every child inherits the block's scale; the branches below replace this list
        // for types whose children are drawn smaller.
        for (int i = 0; i < subs; i++) subBlocksScales.add(localScale);

        // Power and Root have two children: base or radicand at full scale, then the exponent or
        // degree at exponents_scale.
        if (blockType.toString().equals(MathBlock.Power.classname)) {
            subBlocksScales.clear();
            subBlocksScales.add(localScale);
            subBlocksScales.add(localScale * StylesBank.exponents_scale);
        } else if (blockType.toString().equals(MathBlock.Root.classname)) {
            subBlocksScales.clear();
            subBlocksScales.add(localScale);
            subBlocksScales.add(localScale * StylesBank.exponents_scale);
        } else if (blockType.toString().equals(MathBlock.Function.classname)) {
            subBlocksScales.clear();
            int i = 0;
            int nsubs = formulaStructure.getInt("exponents");
            for (; i < nsubs; i++) subBlocksScales.add(localScale * StylesBank.exponents_scale);
            nsubs += formulaStructure.getInt("indices");
            for (; i < nsubs; i++) subBlocksScales.add(localScale * StylesBank.indices_scale);
            nsubs += formulaStructure.getInt("parameters");
            for (; i < nsubs; i++) subBlocksScales.add(localScale);
        }


        // In the blocks theme each background holds a reference to its block's bounds Rect, so
        // descendants' Rects have to move with their text. That is why nested rect lists are
        // gathered and shifted there even when the caller asked for none.
        boolean collectSubBounds = outSubBlockBounds != null;
        boolean offsetSubBounds = collectSubBounds || (StylesBank.theme == StylesBank.Theme.BLOCKS);
        if (offsetSubBounds) subBlocksBounds = new ArrayList<>();

        // Stops at the first missing "sub" key rather than using subs; each child gets its own
        // rect list, index aligned with subBlocks.
        for (int i = 0; formulaStructure.containsKey("sub" + i); i++) {
            if (offsetSubBounds) subBlocksBounds.add(new SparseArray<Rect>());
            boolean rqst = false;

            // Inside a product or quotient, sums and negative values need parentheses, as in
            // 2·(3+4) or 2·(−3).
            if (blockType == MathBlock.MultDiv.class) {
                if (formulaStructure.getBundle("sub" + i).getSerializable("type") == MathBlock.AddSub.class) {
                    rqst = true;
                } else if (formulaStructure.getBundle("sub" + i).getSerializable("type") == MathBlock.Value.class &&
                        formulaStructure.getBundle("sub" + i).getBoolean("negative")) {
                    rqst = true;
                }
            }
            // A compound base of a power is wrapped, giving (a+b)², (ab)² or (a/b)²; the exponent
            // (child 1) is never wrapped by this rule.
            if (blockType == MathBlock.Power.class && i == 0) {
                Class<?> subType = (Class<?>) formulaStructure.getBundle("sub" + i).getSerializable("type");
                if (subType == MathBlock.AddSub.class || subType == MathBlock.MultDiv.class ||
                    subType == MathBlock.Power.class || subType == MathBlock.Fraction.class) {
                    rqst = true;
                }
            }

            // A negative child is wrapped, overriding the rules above, except as the first term of
            // a sum (−a+b), as a function child, or under ExOp blocks; in those cases any earlier
            // request is also cleared.
            if (formulaStructure.getBundle("sub" + i).getBoolean("negative")) {
                if (i == 0 && blockType == MathBlock.AddSub.class) {
                    rqst = false;
                } else if (blockType == MathBlock.Function.class) {
                    rqst = false;
                } else if (blockType.getSuperclass() == MathBlock.ExOp2Sub.class ||
                        blockType.getSuperclass() == MathBlock.ExOp1Sub.class) {
                    rqst = false;
                } else {
                    rqst = true;
                }
            }

            // Passes this child's own rect list so that its descendants are recorded and can be
            // moved later by this level.
            if (offsetSubBounds)
                subBlocks.add(recursiveFormulaDraw(formulaStructure.getBundle("sub" + i), false, subBlocksBounds.get(i), rqst, subBlocksScales.get(i)));
            else
                subBlocks.add(recursiveFormulaDraw(formulaStructure.getBundle("sub" + i), false, null, rqst, subBlocksScales.get(i)));
        }

        //Collect the sub blocks' pieces into this block
        for (BlockInstructions subbi : subBlocks) {
            // The pieces are shared objects, not copies: later offsetAllBounds calls made through
            // a child's own lists still move the same TextPiece, Point and Rect entries held in
            // this block's lists.
            if (block.piecesBack != null) block.piecesBack.addAll(subbi.piecesBack);
            block.piecesText.addAll(subbi.piecesText);
            block.piecesSnake.addAll(subbi.piecesSnake);
        }

        // The recursive calls above changed mCanPaint's size and horizontal scale, so both are
        // reset to this block's values before measuring.
        float std_text_size_local = StylesBank.std_text_size * localScale;
        mCanPaint.setTextSize(std_text_size_local);
        mCanPaint.setTextScaleX(1.0f);

        // Starts at the last merged child piece, so it stays valid for types that place no text of
        // their own.
        int last_placed_piece_index = block.piecesText.size() - 1;
        List<BlockInstructions.TextPiece> blockPiecesText = block.piecesText;
        List<BlockInstructions.PieceSnake> blockPiecesSnake = block.piecesSnake;

        //Parentheses level: for functions with parameters only the parameters count
        short max_levels = 0;
        // With parameters, a function's level is the highest level among its parameters plus one,
        // because the function draws its own pair around them; a parameter at level 1 gives 2.
        // Other blocks take the highest child level, and a block with no children stays at 0.
        if (blockType.equals(MathBlock.Function.class) && formulaStructure.getInt("parameters") > 0) {
            int end = subs;
            int start = subs - formulaStructure.getInt("parameters");
            for (int i = start; i < end; i++) {
                if (subBlocks.get(i).parenthesesLevel > max_levels) {
                    max_levels = subBlocks.get(i).parenthesesLevel;
                }
            }
            max_levels++;
        } else {
            for (BlockInstructions bi : subBlocks) {
                if (bi.parenthesesLevel > max_levels) {
                    max_levels = bi.parenthesesLevel;
                }
            }
        }
        // Raised again below each time this block adds a pair of its own, and stored in
        // parenthesesLevel so the parent can choose the next symbol up.
        short level = max_levels;
        // The structure's "force-parentheses" flag wraps the block even when the parent did not
        // ask for it.
        boolean draw_parentheses = request_parenthesis || formulaStructure.getBoolean("force-parentheses");
        // Horizontal start of the block's own content. It is reported in mBlocksXOffset and later
        // used to move the direct children's rects past any sign or parenthesis prepended in front
        // of them.
        int content_offs_x = 0;

        switch(blockType.toString()) {
            // Renders as name(p0, p1, ...) with the parameter names joined into one text piece;
            // two names x and y become "x" + separator + "y" between the par1 characters.
            case MathBlock.FunctionDesignation.classname: {
                block_bounds.appendSpaceRight(StylesBank.function_lr_border * localScale);
                content_offs_x = block_bounds.getBounds().right;
                appendTextPiece(block, block_bounds, formulaStructure.getString("func_name"), std_text_size_local);
                appendTextPiece(block, block_bounds, StylesBank.par1_open_char, std_text_size_local);
                int n_parameters = formulaStructure.getInt("parameters");
                String parnames = "";
                for (int param = 0; param < n_parameters; param++) {
                    parnames = parnames.concat(formulaStructure.getString("param" + param));
                    if (param < n_parameters - 1) {
                        parnames = parnames.concat(StylesBank.parameters_separator);
                    }
                }
                appendTextPiece(block, block_bounds, parnames, std_text_size_local);
                appendTextPiece(block, block_bounds, StylesBank.par1_close_char, std_text_size_local);
                block_bounds.appendSpaceRight(StylesBank.function_lr_border * localScale);
                break;
            }

            // The digits string is a single piece with the value border on both sides. A
            // "decimals" value above -1 marks a fractional part, and the degree symbol is appended
            // only for the DEGREES unit.
            case MathBlock.Value.classname:
                block_bounds.appendSpaceRight((int)(StylesBank.value_lr_border * localScale));
                content_offs_x = block_bounds.getBounds().right;
                last_placed_piece_index = appendTextPiece(block, block_bounds,
                                                            formulaStructure.getString("digits-chain"),
                                                            std_text_size_local);
                if (formulaStructure.getInt("decimals") > -1) {
                    mBlocksWithFractionalPart.put(blockID, true);
                } else if (mBlocksWithFractionalPart.containsKey(blockID)) {
                    mBlocksWithFractionalPart.put(blockID, false);
                }
                int unit = formulaStructure.getInt("unit");
                if (unit == MathBlock.Units.DEGREES) {
                    last_placed_piece_index = appendTextPiece(block, block_bounds, StylesBank.degrees_char,
                            std_text_size_local);
                    mBlocksWithDegreesEnabled.put(blockID, true);
                } else if (mBlocksWithDegreesEnabled.containsKey(blockID)){
                    mBlocksWithDegreesEnabled.put(blockID, false);
                }
                block_bounds.appendSpaceRight((int)(StylesBank.value_lr_border * localScale));
                break;

            case MathBlock.VariableOrConstant.classname:
            case MathBlock.VariableDesignation.classname:
                block_bounds.appendSpaceRight(StylesBank.var_lr_border * localScale);
                content_offs_x = block_bounds.getBounds().right;
                String name = formulaStructure.getString("var_name");
                // Only the first underscore splits the name: "x_1" draws "x" and then "1" smaller
                // and shifted by indices_shift_y, "a_b_c" gives "a" and "b_c", and a trailing
                // underscore as in "x_" draws just "x".
                if (name.contains("_")) {
                    int ind = name.indexOf("_");
                    last_placed_piece_index = appendTextPiece(block, block_bounds,
                                                                name.substring(0, ind),
                                                                std_text_size_local);
                    if (ind < name.length() - 1) {
                        last_placed_piece_index = appendTextPiece(block, block_bounds,
                                                                    name.substring(ind + 1, name.length()),
                                                                    std_text_size_local * StylesBank.var_indice_scale,
                                                                    (int) (StylesBank.indices_shift_y * localScale));
                    }
                } else {
                    last_placed_piece_index = appendTextPiece(block, block_bounds,
                                                                name,
                                                                std_text_size_local);
                }
                block_bounds.appendSpaceRight(StylesBank.var_lr_border * localScale);
                break;

            case MathBlock.Blank.classname:
                block_bounds.appendSpaceRight((int) StylesBank.blank_lr_border * localScale);
                last_placed_piece_index = appendTextPiece(block, block_bounds, StylesBank.blank_char,
                                                            std_text_size_local);
                block_bounds.appendSpaceRight((int) StylesBank.blank_lr_border * localScale);
                break;

            // The base sits on the baseline; the exponent follows it, raised by an amount taken
            // from the base's top edge.
            case MathBlock.Power.classname:
                block_bounds.appendSpaceRight((int)(StylesBank.power_lr_border * localScale));
                block_bounds.appendRight(subBlocks.get(0).bounds, BlockBounds.VerticalAlignModes.BASELINE, 0, 0,
                        0, subBlockAppliedOffset);
                // appendRight only moved the child's bounding rect, so its text, snakes and
                // descendants' rects are shifted by the same applied offset; every child placement
                // below repeats these three steps.
                offsetAllBounds(subBlocks.get(0).piecesText, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                offsetAllPoints(subBlocks.get(0).piecesSnake, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                if (offsetSubBounds) offsetAllBounds(subBlocksBounds.get(0), subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                //Exponent shift (in relation to base) defined as fraction of base height
                int exponents_shift = (int) (subBlocks.get(0).bounds.top * StylesBank.power_exponent_shift_as_fraction_of_top);
                block_bounds.appendRight(subBlocks.get(1).bounds, BlockBounds.VerticalAlignModes.BASELINE,
                        (int)(StylesBank.power_exponent_shift_x * localScale), 0,
                        exponents_shift, subBlockAppliedOffset);
                offsetAllBounds(subBlocks.get(1).piecesText, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                offsetAllPoints(subBlocks.get(1).piecesSnake, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                if (offsetSubBounds) offsetAllBounds(subBlocksBounds.get(1), subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                block_bounds.appendSpaceRight((int)(StylesBank.power_lr_border * localScale));
                break;

            case MathBlock.MultDiv.classname:
                block_bounds.appendSpaceRight((int) StylesBank.mult_lr_border * localScale);
                int div_padding = (int)(StylesBank.div_char_padding * localScale);
                int mult_padding = (int)(StylesBank.mult_char_padding * localScale);
                for (int i = 0; i < subs; i++) {
                    block_bounds.appendRight(subBlocks.get(i).bounds, BlockBounds.VerticalAlignModes.BASELINE, 0, 0,
                                                0, subBlockAppliedOffset);
                    offsetAllBounds(subBlocks.get(i).piecesText, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                    offsetAllPoints(subBlocks.get(i).piecesSnake, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                    if (offsetSubBounds) offsetAllBounds(subBlocksBounds.get(i), subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                    if (i < subs - 1) {
                        // "over"+i marks a division between factor i and i+1; otherwise a
                        // multiplication sign may be drawn.
                        if (formulaStructure.getBoolean("over" + i)) {
                            block_bounds.appendSpaceRight(div_padding);
                            last_placed_piece_index = appendTextPiece(block, block_bounds, StylesBank.div_char,
                                                                        std_text_size_local);
                            block_bounds.appendSpaceRight(div_padding);
                        } else {
                            // Without the always-show setting the sign still appears before a
                            // Value or Blank (for a Power, its base counts), so 2·3 and x·2³ keep
                            // it while 2x does not, and between a concrete function and a
                            // following variable.
                            boolean showMultSign = SettingsActivity.alwaysShowMultSign;
                            if (!showMultSign) {
                                Class subClass1 = (Class) formulaStructure.getBundle("sub" + i).getSerializable("type");
                                Class subClass2 = (Class) formulaStructure.getBundle("sub" + (i + 1)).getSerializable("type");
                                if (subClass2.equals(MathBlock.Power.class))
                                    subClass2 = (Class) formulaStructure.getBundle("sub" + (i + 1)).getBundle("sub0").getSerializable("type");
                                if (subClass2.equals(MathBlock.Value.class) || subClass2.equals(MathBlock.Blank.class))
                                    showMultSign = true;
                                if (subClass1.getSuperclass().equals(MathBlock.Function.class) &&
                                    subClass2.equals(MathBlock.VariableOrConstant.class))
                                    showMultSign = true;
                            }
                            if (showMultSign) {
                                block_bounds.appendSpaceRight(mult_padding);
                                last_placed_piece_index = appendTextPiece(block, block_bounds, StylesBank.mult_char,
                                                                            std_text_size_local);
                                block_bounds.appendSpaceRight(mult_padding);
                            }
                        }
                    }
                }
                block_bounds.appendSpaceRight((int)(StylesBank.mult_lr_border * localScale));
                break;

            case MathBlock.AddSub.classname:
                block_bounds.appendSpaceRight((int)(StylesBank.addsub_lr_border * localScale));
                int add_padding = (int)(StylesBank.add_char_padding * localScale);
                int sub_padding = (int)(StylesBank.sub_char_padding * localScale);
                for (int i = 0; i < subs; i++) {
                    block_bounds.appendRight(subBlocks.get(i).bounds, BlockBounds.VerticalAlignModes.BASELINE, 0, 0,
                            0, subBlockAppliedOffset);
                    offsetAllBounds(subBlocks.get(i).piecesText, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                    offsetAllPoints(subBlocks.get(i).piecesSnake, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                    if (offsetSubBounds) offsetAllBounds(subBlocksBounds.get(i), subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                    if (i < subs - 1) {
                        // "minus"+i chooses the operator between term i and term i+1, each padded
                        // on both sides.
                        if (formulaStructure.getBoolean("minus" + i)) {
                            block_bounds.appendSpaceRight(sub_padding);
                            last_placed_piece_index = appendTextPiece(block, block_bounds, StylesBank.sub_char,
                                                                        std_text_size_local);
                            block_bounds.appendSpaceRight(sub_padding);
                        } else {
                            block_bounds.appendSpaceRight(add_padding);
                            last_placed_piece_index = appendTextPiece(block, block_bounds, StylesBank.add_char,
                                                                        std_text_size_local);
                            block_bounds.appendSpaceRight(add_padding);
                        }
                    }
                }
                block_bounds.appendSpaceRight((int)(StylesBank.addsub_lr_border * localScale));
                break;

            // Stacks numerator, a gap holding the divider line, and denominator, then moves the
            // whole stack so it sits centred around the text line.
            case MathBlock.Fraction.classname: {
                block_bounds.appendSpaceRight((int)(StylesBank.fraction_lr_border * localScale));
                int shift_divider = (int)(StylesBank.fraction_line_top_bottom_padding * localScale);
                //---numerator---
                block_bounds.appendDown(subBlocks.get(0).bounds, 0, 0, shift_divider, false, subBlockAppliedOffset);
                offsetAllBounds(subBlocks.get(0).piecesText, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                offsetAllPoints(subBlocks.get(0).piecesSnake, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                if (offsetSubBounds) offsetAllBounds(subBlocksBounds.get(0), subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                //---divider space---
                int divider_thick = (int)(StylesBank.fraction_line_thickness * localScale);
                int divider_padding = (int)(StylesBank.fraction_line_padding * localScale);
                // Computed before the gap is added, so it lands in the gap's middle: with bottom
                // 50, padding 4 and thickness 2 the line is at y 55 and the gap runs to 60.
                int divider_y = block_bounds.getBounds().bottom + divider_padding + divider_thick / 2;
                block_bounds.appendSpaceDown(divider_padding * 2 + divider_thick);
                //---denominator---
                block_bounds.appendDown(subBlocks.get(1).bounds, 0, shift_divider, 0, true, subBlockAppliedOffset);
                offsetAllBounds(subBlocks.get(1).piecesText, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                offsetAllPoints(subBlocks.get(1).piecesSnake, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                if (offsetSubBounds) offsetAllBounds(subBlocksBounds.get(1), subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                //Center the fraction vertically around the text line and center the numerator
                int offs_y = (int)(-block_bounds.getBounds().centerY() - 3.0f * std_text_size_local / 10.0f);
                int num_offs_x = block_bounds.getBounds().centerX() - subBlocks.get(0).bounds.centerX();
                int supp_offs_x = (int)(10.0f * localScale);
                subBlocks.get(0).bounds.offset(num_offs_x + supp_offs_x, offs_y);
                subBlocks.get(1).bounds.offset(supp_offs_x, offs_y);
                block_bounds.getBounds().offset(supp_offs_x, offs_y);
                divider_y += offs_y;
                offsetAllBounds(subBlocks.get(0).piecesText, num_offs_x + supp_offs_x, offs_y);
                offsetAllPoints(subBlocks.get(0).piecesSnake, num_offs_x + supp_offs_x, offs_y);
                offsetAllBounds(subBlocks.get(1).piecesText, supp_offs_x, offs_y);
                offsetAllPoints(subBlocks.get(1).piecesSnake, supp_offs_x, offs_y);
                if (offsetSubBounds) {
                    offsetAllBounds(subBlocksBounds.get(0), num_offs_x + supp_offs_x, offs_y);
                    offsetAllBounds(subBlocksBounds.get(1), supp_offs_x, offs_y);
                }
                //---divider line---
                int line_ext = (int)(StylesBank.fraction_line_left_right_extension * localScale);
                // The divider runs line_ext past both sides of the block, and fitIn grows the
                // bounds to include its end points.
                BlockInstructions.PieceSnake ps = new BlockInstructions.PieceSnake();
                ps.thickness = StylesBank.fraction_line_thickness * localScale;
                ps.points.add(new Point(block_bounds.getBounds().left - line_ext, divider_y));
                ps.points.add(new Point(block_bounds.getBounds().right + line_ext, divider_y));
                block_bounds.fitIn(ps);
                blockPiecesSnake.add(ps);
                block_bounds.appendSpaceRight((int)(StylesBank.fraction_lr_border * localScale));
                break;
            }

            case MathBlock.ResultValue.classname: {
                block_bounds.appendSpaceRight((int) StylesBank.value_lr_border * localScale);
                MathBlock.ResultFormat res = (MathBlock.ResultFormat) formulaStructure.getParcelable("value");
                // The conversion list holds the real part at index 0 and the imaginary part at
                // index 1.
                List<ConversionUtility.NotationConversion> ncl = ConversionUtility.applyNotation(res,
                        formulaStructure.getInt("display_notation"));
                boolean realDrawn = false;
                //Part 0: real part, part 1: imaginary part
                for (int part = 0; part < 2; part++) {
                    ConversionUtility.NotationConversion nc = ncl.get(part);
                    // A part is drawn if its mantissa is non-zero, or if it is the real part and
                    // the imaginary part is zero, so 0+0i still shows "0". An imaginary NaN is
                    // never drawn. ncl.get(part + 1) is reached only for part 0.
                    if ((nc.mantissa != 0.0 || part % 2 == 0 && ncl.get(part + 1).mantissa == 0.0)
                            && (part % 2 != 1 || !Double.isNaN(nc.mantissa))) {
                        // Once a real part is drawn, the imaginary part starts with a spaced + or
                        // −; a part drawn alone only gets a leading minus when negative. 3−2i
                        // gives "3 − i2".
                        if (realDrawn) {
                            block_bounds.appendSpaceRight((int)(StylesBank.addsub_lr_border * localScale));
                            if (nc.negative) {
                                appendTextPiece(block, block_bounds, StylesBank.sub_char, std_text_size_local);
                            } else {
                                appendTextPiece(block, block_bounds, StylesBank.add_char, std_text_size_local);
                            }
                            block_bounds.appendSpaceRight((int)(StylesBank.addsub_lr_border * localScale));
                            realDrawn = false;
                        } else if (nc.negative) {
                            appendTextPiece(block, block_bounds, StylesBank.sub_char, std_text_size_local);
                        }
                        // The imaginary unit goes before the mantissa, followed by a
                        // multiplication sign only when that setting is on.
                        if (part % 2 == 1) {
                            block_bounds.appendSpaceRight((int)(StylesBank.var_lr_border * localScale));
                            appendTextPiece(block, block_bounds, StylesBank.imaginary_char, std_text_size_local);
                            block_bounds.appendSpaceRight((int)(StylesBank.var_lr_border * localScale));
                            if (SettingsActivity.isAlwaysShowMultSign()) {
                                block_bounds.appendSpaceRight((int)(StylesBank.mult_lr_border * localScale));
                                appendTextPiece(block, block_bounds, StylesBank.mult_char, std_text_size_local);
                                block_bounds.appendSpaceRight((int)(StylesBank.mult_lr_border * localScale));
                            }
                        }
                        String mant = null;
                        String num = null;
                        String den = null;
                        boolean fractionalized = false;
                        if (Double.isNaN(nc.mantissa)) {
                            mant = StylesBank.NaN_string;
                        } else if (nc.mantissa == Double.POSITIVE_INFINITY) {
                            mant = "+" + StylesBank.infinity_char;
                        } else if (nc.mantissa == Double.NEGATIVE_INFINITY) {
                            mant = "-" + StylesBank.infinity_char;
                        } else {
                            // Fraction display is tried only for non-degree results when
                            // "display_fraction" is set; a null conversion falls back to plain
                            // digits.
                            if (res.unit != MathBlock.Units.DEGREES && formulaStructure.getBoolean("display_fraction")) {
                                ConversionUtility.FractionConversion fc = ConversionUtility.convertToFraction(nc.mantissa);
                                if (fc != null) {
                                    num = ConversionUtility.valToDigitsChain(fc.numerator,
                                            SettingsActivity.decimals_displayed);
                                    den = ConversionUtility.valToDigitsChain(fc.denominator,
                                            SettingsActivity.decimals_displayed);
                                    fractionalized = true;
                                } else {
                                    fractionalized = false;
                                }
                            }
                            if (!fractionalized) {
                                mant = ConversionUtility.valToDigitsChain(nc.mantissa,
                                        formulaStructure.getInt("display_decimals"));
                                // In LAMBDA notation the digits are split into groups by
                                // separateDigitsGroups.
                                if (formulaStructure.getInt("display_notation") == SettingsActivity.LAMBDA_NOTATION) {
                                    mant = ConversionUtility.separateDigitsGroups(mant);
                                }
                            }
                        }
                        if (mant != null) {
                            block_bounds.appendSpaceRight((int)(StylesBank.value_lr_border * localScale));
                            appendTextPiece(block, block_bounds, mant, std_text_size_local);
                            block_bounds.appendSpaceRight((int)(StylesBank.value_lr_border * localScale));
                        }
                        // Same stacking and centring as the Fraction block, done on raw measured
                        // rects because a result has no child blocks.
                        if (num != null && den != null) {
                            //Result drawn as a fraction
                            block_bounds.appendSpaceRight((int)(StylesBank.fraction_lr_border * localScale));
                            BlockBounds fract_bounds = new BlockBounds();
                            Rect num_bounds = new Rect();
                            Rect den_bounds = new Rect();
                            Point num_insert = new Point();
                            Point den_insert = new Point();
                            int shift_divider = (int)(StylesBank.fraction_line_top_bottom_padding * localScale);
                            // The piece keeps references to num_bounds and num_insert, so
                            // measuring and offsetting them afterwards updates the piece itself.
                            blockPiecesText.add(new BlockInstructions.TextPiece(num, num_bounds, num_insert,
                                    std_text_size_local));
                            mCanPaint.getTextBounds(num, 0, num.length(), num_bounds);
                            fract_bounds.appendDown(num_bounds, 0, 0, shift_divider, false, num_insert);
                            int divider_thick = (int)(StylesBank.fraction_line_thickness * localScale);
                            int divider_y = fract_bounds.getBounds().bottom + divider_thick / 2;
                            fract_bounds.appendSpaceDown(divider_thick);
                            mCanPaint.getTextBounds(den, 0, den.length(), den_bounds);
                            blockPiecesText.add(new BlockInstructions.TextPiece(den, den_bounds, den_insert,
                                    std_text_size_local));
                            fract_bounds.appendDown(den_bounds, 0, shift_divider, 0, true, den_insert);
                            int offs_y = (int)(-fract_bounds.getBounds().centerY()
                                    - 3.0f * std_text_size_local / 10.0f);
                            int num_offs_x = fract_bounds.getBounds().centerX() - num_bounds.centerX();
                            int supp_offs_x = (int)(10.0f * localScale);
                            num_bounds.offset(num_offs_x + supp_offs_x, offs_y);
                            num_insert.offset(num_offs_x + supp_offs_x, offs_y);
                            den_bounds.offset(supp_offs_x, offs_y);
                            den_insert.offset(supp_offs_x, offs_y);
                            fract_bounds.getBounds().offset(supp_offs_x, offs_y);
                            divider_y += offs_y;
                            int line_ext = (int)(StylesBank.fraction_line_left_right_extension * localScale);
                            BlockInstructions.PieceSnake ps = new BlockInstructions.PieceSnake();
                            ps.thickness = StylesBank.fraction_line_thickness * localScale;
                            ps.points.add(new Point(fract_bounds.getBounds().left - line_ext, divider_y));
                            ps.points.add(new Point(fract_bounds.getBounds().right + line_ext, divider_y));
                            fract_bounds.fitIn(ps);
                            blockPiecesSnake.add(ps);
                            fract_bounds.appendSpaceRight((int)(StylesBank.fraction_lr_border * localScale));
                            block_bounds.appendRight(fract_bounds.getBounds(),
                                    BlockBounds.VerticalAlignModes.BASELINE, 0, 0, 0, subBlockAppliedOffset);
                            num_bounds.offset(subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                            num_insert.offset(subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                            den_bounds.offset(subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                            den_insert.offset(subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                            // The divider just added is the last snake, and it needs the same
                            // shift that appendRight gave the whole fraction.
                            int si = blockPiecesSnake.size() - 1;
                            for (int j = 0; j < blockPiecesSnake.get(si).points.size(); j++) {
                                blockPiecesSnake.get(si).points.get(j)
                                        .offset(subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                            }
                        }
                        // Power notation appends "· base" and then the exponent, drawn smaller at
                        // exponents_scale and shifted by power_exponent_shift_y.
                        if (nc.usePowerNotation) {
                            block_bounds.appendSpaceRight((int)(StylesBank.mult_lr_border * localScale));
                            appendTextPiece(block, block_bounds, StylesBank.mult_char, std_text_size_local);
                            block_bounds.appendSpaceRight((int)(StylesBank.mult_lr_border * localScale));
                            block_bounds.appendSpaceRight((int)(StylesBank.value_lr_border * localScale));
                            appendTextPiece(block, block_bounds, ConversionUtility.valToDigitsChain(nc.base, 0),
                                    std_text_size_local);
                            block_bounds.appendSpaceRight((int)(StylesBank.value_lr_border * localScale));
                            block_bounds.appendSpaceRight((int)(StylesBank.value_lr_border * localScale));
                            appendTextPiece(block, block_bounds, ConversionUtility.valToDigitsChain(nc.exponent, 0),
                                    StylesBank.exponents_scale * std_text_size_local,
                                    (int)(StylesBank.power_exponent_shift_y * localScale));
                            block_bounds.appendSpaceRight((int)(StylesBank.value_lr_border * localScale));
                        }
                        if (res != null && res.unit == MathBlock.Units.DEGREES) {
                            appendTextPiece(block, block_bounds, StylesBank.degrees_char, std_text_size_local);
                        }
                        if (part % 2 == 0) {
                            realDrawn = true;
                        }
                    }
                }
                block_bounds.appendSpaceRight((int)(StylesBank.value_lr_border * localScale));
                break;
            }

            // Name first, then exponents to its right raised by exponents_shift_y, then indices
            // starting again at the name's right edge under the exponents, then the parameters in
            // a pair of parentheses sized to them.
            case MathBlock.Function.classname: {
                block_bounds.appendSpaceRight((int)(StylesBank.function_lr_border * localScale));
                //---function name---
                last_placed_piece_index = appendTextPiece(block, block_bounds,
                                            formulaStructure.getString("name"), std_text_size_local);
                int name_right = block_bounds.getBounds().right;
                //---exponents---
                float exponents_scale = StylesBank.exponents_scale;
                mCanPaint.setTextSize(std_text_size_local * exponents_scale);
                int exponents_shift_y = (int) (StylesBank.exponents_shift_y * localScale);
                int n_exponents = formulaStructure.getInt("exponents");
                int i = 0;
                for (; i < n_exponents; i++) {
                    block_bounds.appendRight(subBlocks.get(i).bounds, BlockBounds.VerticalAlignModes.BASELINE, 0, 0,
                            exponents_shift_y, subBlockAppliedOffset);
                    offsetAllBounds(subBlocks.get(i).piecesText, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                    offsetAllPoints(subBlocks.get(i).piecesSnake, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                    if (offsetSubBounds) offsetAllBounds(subBlocksBounds.get(i), subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                    // Exponents are placed one after another with exponents_separator between
                    // neighbours; no separator follows the last one.
                    if (i < n_exponents - 1) {
                        last_placed_piece_index = appendTextPiece(block, block_bounds,
                                        StylesBank.exponents_separator,
                                        std_text_size_local * StylesBank.exponents_scale);
                    }
                }
                //---indices---
                float indices_scale = StylesBank.indices_scale;
                mCanPaint.setTextSize(std_text_size_local * indices_scale);
                int indices_shift_y = (int) (StylesBank.indices_shift_y * localScale);
                int n_indices = formulaStructure.getInt("indices");
                // Running right edge of the indices measured from name_right, so each index or
                // separator starts where the previous one ended.
                int ind_right_border = 0;
                for (; i < n_exponents + n_indices; i++) {
                    // fitIn places the index at a fixed position without aligning it to the
                    // block's right edge, so indices can sit under the exponents.
                    block_bounds.fitIn(subBlocks.get(i).bounds, name_right + ind_right_border, indices_shift_y, subBlockAppliedOffset);
                    offsetAllBounds(subBlocks.get(i).piecesText, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                    offsetAllPoints(subBlocks.get(i).piecesSnake, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                    if (offsetSubBounds) offsetAllBounds(subBlocksBounds.get(i), name_right + ind_right_border, indices_shift_y);
                    // The next index or separator goes after this one.
                    ind_right_border = subBlocks.get(i).bounds.right - name_right;
                    if (i < n_exponents + n_indices - 1) {
                        // The separator piece is built by hand because it is positioned with fitIn
                        // rather than appendRight; its measure covers the first two characters, so
                        // indices_separator must be at least two characters long.
                        last_placed_piece_index++;
                        blockPiecesText.add(new BlockInstructions.TextPiece(StylesBank.indices_separator, new Rect(), new Point(), StylesBank.indices_scale * std_text_size_local));
                        mCanPaint.getTextBounds(blockPiecesText.get(last_placed_piece_index).text, 0, 2,
                                blockPiecesText.get(last_placed_piece_index).bounds);
                        block_bounds.fitIn(blockPiecesText.get(last_placed_piece_index).bounds, name_right + ind_right_border,
                                            indices_shift_y, blockPiecesText.get(last_placed_piece_index).insert);
                        ind_right_border = blockPiecesText.get(last_placed_piece_index).bounds.right - name_right;
                    }
                }
                //---parameters---
                Rect predicted_bounds_with_parameters = new Rect();
                int n_parameters = formulaStructure.getInt("parameters");
                int params_end = i + n_parameters;
                GeneralViewUtility.ParentheseFitting pf;
                // Parentheses are fitted to the parameters' height; with no parameters an empty
                // pair at normal size and no horizontal stretch is still drawn.
                if (i < params_end) { //At least 1 parameter
                    for (int j = i; j < params_end; j++) {
                        Rect thisBounds = subBlocks.get(j).bounds;
                        if (thisBounds.top < predicted_bounds_with_parameters.top)
                            predicted_bounds_with_parameters.top = thisBounds.top;
                        if (thisBounds.bottom > predicted_bounds_with_parameters.bottom)
                            predicted_bounds_with_parameters.bottom = thisBounds.bottom;
                    }
                    pf = GeneralViewUtility.fitParenthseToHeight(predicted_bounds_with_parameters, std_text_size_local);
                } else {
                    pf = new GeneralViewUtility.ParentheseFitting();
                    pf.scale = std_text_size_local;
                    pf.scaleX = 1.0f;
                }
                // The horizontal stretch is set before appending so the measured width includes
                // it, copied to the piece so drawing reproduces it, and then reset.
                mCanPaint.setTextScaleX(pf.scaleX);
                // When this block is wrapped as well, its own pair is picked with level − 1;
                // otherwise with level.
                if (draw_parentheses) {
                    last_placed_piece_index = appendTextPiece(block, block_bounds, pickOpenParenthese(level - 1),
                            pf.scale, pf.offsetY);
                } else {
                    last_placed_piece_index = appendTextPiece(block, block_bounds, pickOpenParenthese(level),
                            pf.scale, pf.offsetY);
                }
                blockPiecesText.get(last_placed_piece_index).scaleX = pf.scaleX;
                mCanPaint.setTextScaleX(1.0f);
                block_bounds.appendSpaceRight(StylesBank.parameters_padding_after_parenthesis * localScale);
                for (; i < params_end; i++) {
                    block_bounds.appendRight(subBlocks.get(i).bounds, BlockBounds.VerticalAlignModes.BASELINE, 0,0,0, subBlockAppliedOffset);
                    offsetAllBounds(subBlocks.get(i).piecesText, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                    offsetAllPoints(subBlocks.get(i).piecesSnake, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                    if (offsetSubBounds) offsetAllBounds(subBlocksBounds.get(i), subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                    if (i < params_end - 1) {
                        last_placed_piece_index = appendTextPiece(block, block_bounds, StylesBank.parameters_separator,
                                std_text_size_local);
                    }
                }
                block_bounds.appendSpaceRight(StylesBank.parameters_padding_after_parenthesis * localScale);
                mCanPaint.setTextScaleX(pf.scaleX);
                if (draw_parentheses) {
                    last_placed_piece_index = appendTextPiece(block, block_bounds, pickCloseParenthese(level - 1),
                                                                pf.scale, pf.offsetY);
                } else {
                    last_placed_piece_index = appendTextPiece(block, block_bounds, pickCloseParenthese(level),
                                                                pf.scale, pf.offsetY);
                }
                blockPiecesText.get(last_placed_piece_index).scaleX = pf.scaleX;
                mCanPaint.setTextScaleX(1.0f);
                block_bounds.appendSpaceRight((int)(StylesBank.function_lr_border * localScale));
                break;
            }

            case MathBlock.Absolute.classname:
                block_bounds.appendSpaceRight((int)(StylesBank.absolute_lr_border * localScale));
                last_placed_piece_index = appendTextPiece(block, block_bounds, StylesBank.absolute_char,
                                            std_text_size_local);
                block_bounds.appendSpaceRight((int)(StylesBank.absolute_inner_padding * localScale));
                block_bounds.appendRight(subBlocks.get(0).bounds, BlockBounds.VerticalAlignModes.BASELINE, 0, 0,
                        0, subBlockAppliedOffset);
                offsetAllBounds(subBlocks.get(0).piecesText, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                offsetAllPoints(subBlocks.get(0).piecesSnake, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                if (offsetSubBounds) offsetAllBounds(subBlocksBounds.get(0), subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                block_bounds.appendSpaceRight((int)(StylesBank.absolute_inner_padding * localScale));
                last_placed_piece_index = appendTextPiece(block, block_bounds, StylesBank.absolute_char,
                                                            std_text_size_local);
                block_bounds.appendSpaceRight((int)(StylesBank.absolute_lr_border * localScale));
                break;

            case MathBlock.Factorial.classname:
                block_bounds.appendSpaceRight((int)(StylesBank.factorial_lr_border * localScale));
                block_bounds.appendRight(subBlocks.get(0).bounds, BlockBounds.VerticalAlignModes.BASELINE, 0, 0,
                        0, subBlockAppliedOffset);
                offsetAllBounds(subBlocks.get(0).piecesText, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                offsetAllPoints(subBlocks.get(0).piecesSnake, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                if (offsetSubBounds) offsetAllBounds(subBlocksBounds.get(0), subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                block_bounds.appendSpaceRight((int)(StylesBank.factorial_inner_padding * localScale));
                last_placed_piece_index = appendTextPiece(block, block_bounds, StylesBank.factorial_char,
                                                            std_text_size_local);
                block_bounds.appendSpaceRight((int)(StylesBank.factorial_lr_border * localScale));
                break;

            // Draws eqref_text and then the referenced number at index size, enclosed in
            // parentheses fitted to the number's height, all three shifted by
            // powind_indice_shift_y.
            case MathBlock.EquationReference.classname: {
                block_bounds.appendSpaceRight((int) (StylesBank.eqref_lr_border * localScale));
                last_placed_piece_index = appendTextPiece(block, block_bounds, StylesBank.eqref_text,
                        std_text_size_local);
                Rect ref_bounds = new Rect();
                String ref = String.valueOf(formulaStructure.getString("ref_eq"));
                mCanPaint.setTextSize(StylesBank.indices_scale * std_text_size_local);
                mCanPaint.getTextBounds(ref, 0, ref.length(), ref_bounds);
                mCanPaint.setTextSize(std_text_size_local);
                GeneralViewUtility.ParentheseFitting pf = GeneralViewUtility.fitParenthseToHeight(ref_bounds,
                        StylesBank.std_text_size * localScale);
                int parenthesis_space = (int) (StylesBank.parenthesis_lr_border * localScale);
                int indice_offset = (int) (StylesBank.powind_indice_shift_y * localScale);
                mCanPaint.setTextScaleX(pf.scaleX);
                last_placed_piece_index = appendTextPiece(block, block_bounds,
                                            pickOpenParenthese(0),
                                            pf.scale,
                                            indice_offset);
                blockPiecesText.get(last_placed_piece_index).scaleX = pf.scaleX;
                mCanPaint.setTextScaleX(1.0f);
                last_placed_piece_index = appendTextPiece(block, block_bounds,
                                            formulaStructure.getString("ref_eq"),
                                            StylesBank.indices_scale * std_text_size_local,
                                            indice_offset);
                mCanPaint.setTextScaleX(pf.scaleX);
                last_placed_piece_index = appendTextPiece(block, block_bounds,
                                            pickCloseParenthese(0),
                                            pf.scale,
                                            indice_offset);
                blockPiecesText.get(last_placed_piece_index).scaleX = pf.scaleX;
                block_bounds.appendSpaceRight((int) (StylesBank.eqref_lr_border * localScale));
                break;
            }

            case MathBlock.Root.classname: {
                block_bounds.appendSpaceRight((int)(StylesBank.root_lr_border * localScale));
                block_bounds.appendRight(subBlocks.get(0).bounds, BlockBounds.VerticalAlignModes.BASELINE,
                                            0,0,0, subBlockAppliedOffset);
                offsetAllBounds(subBlocks.get(0).piecesText, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                offsetAllPoints(subBlocks.get(0).piecesSnake, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                if (offsetSubBounds) offsetAllBounds(subBlocksBounds.get(0), subBlockAppliedOffset.x, subBlockAppliedOffset.y);
                // Subtracting the degree's width moves a wider degree further left, so the
                // degree's right side stays near root_degree_shift_x · scale, before the radicand.
                int degree_shift_x = (int) (localScale * StylesBank.root_degree_shift_x - subBlocks.get(1).bounds.width());
                int degree_shift_y = (int) (StylesBank.root_degree_shift_y * localScale);
                block_bounds.fitIn(subBlocks.get(1).bounds, degree_shift_x, degree_shift_y, null);
                offsetAllBounds(subBlocks.get(1).piecesText, degree_shift_x, degree_shift_y);
                offsetAllPoints(subBlocks.get(1).piecesSnake, degree_shift_x, degree_shift_y);
                if (offsetSubBounds) offsetAllBounds(subBlocksBounds.get(1), degree_shift_x, degree_shift_y);
                //Radical sign line
                BlockInstructions.PieceSnake ps = new BlockInstructions.PieceSnake();
                ps.thickness = StylesBank.radical_line_thickness * localScale;
                Point radical_p1 = new Point((int) (subBlocks.get(0).bounds.left + StylesBank.radical_p1_shift_x_from_radicand * localScale),
                                                (int) (StylesBank.radical_p1_shift_y_from_baseline * localScale));
                int blocks_bottom = Math.max(0, subBlocks.get(0).bounds.bottom);
                Point radical_p2 = new Point((int)(subBlocks.get(0).bounds.left + StylesBank.radical_p2_shift_x_from_radicand * localScale),
                                                blocks_bottom);
                Point radical_p3 = new Point((int)(subBlocks.get(0).bounds.left + StylesBank.radical_p3_shift_x_from_radicand * localScale),
                                                (int)(subBlocks.get(0).bounds.top + StylesBank.radical_p3_p4_shift_y_over_radicand * localScale));
                Point radical_p4 = new Point((int)(subBlocks.get(0).bounds.right + StylesBank.radical_p4_x_extension * localScale),
                        (int)(subBlocks.get(0).bounds.top + StylesBank.radical_p3_p4_shift_y_over_radicand * localScale));
                ps.points.add(radical_p1);
                ps.points.add(radical_p2);
                ps.points.add(radical_p3);
                ps.points.add(radical_p4);
                block_bounds.fitIn(ps);
                block.piecesSnake.add(ps);
                block_bounds.appendSpaceRight((int)(StylesBank.root_lr_border * localScale));
                break;
            }

            default:
                // Unknown types get the 1 px placeholder rectangle and no pieces.
                block_bounds.bounds.set(new Rect(0, -1, 1, 0));
                break;
        }


        if (formulaStructure.getBoolean("negative")) {
            // A negative sum is first wrapped in its own parentheses, counted as a real level, so
            // the minus sign prepended afterwards ends up outside: −(a+b).
            if (blockType.equals(MathBlock.AddSub.class)) {
                level++;
                GeneralViewUtility.ParentheseFitting pf = GeneralViewUtility.fitParenthseToHeight(block_bounds.getBounds(),
                                                            std_text_size_local);
                int par_space = (int) (StylesBank.parenthesis_lr_border * localScale);
                mCanPaint.setTextScaleX(pf.scaleX);
                last_placed_piece_index = prependTextPiece(block, block_bounds,
                                            pickOpenParenthese(level), //level = level + 1
                                                                    // as it simulates a real par
                                            pf.scale, par_space, par_space,
                                                                    subBlocksBounds);
                blockPiecesText.get(last_placed_piece_index).scaleX = pf.scaleX;
                block.piecesText.get(last_placed_piece_index).bounds.offset(0, pf.offsetY);
                mCanPaint.setTextScaleX(1.0f);
                // Each prepend shifts all existing content right by the piece width plus both
                // spacings; adding the same amount here keeps content_offs_x pointing at where the
                // original content now starts.
                content_offs_x += block.piecesText.get(last_placed_piece_index).bounds.width()
                                    + par_space * 2;
                block_bounds.appendSpaceRight(par_space);
                last_placed_piece_index = appendTextPiece(block, block_bounds,
                                            pickCloseParenthese(level), //level = level + 1
                                                                     // as it simulates a real par
                                            pf.scale);
                blockPiecesText.get(last_placed_piece_index).scaleX = pf.scaleX;
                block.piecesText.get(last_placed_piece_index).bounds.offset(0, pf.offsetY);
                block_bounds.appendSpaceRight(par_space);
            }
            int neg_space = (int) (StylesBank.negative_left_supp_border * localScale);
            // Prepended after any parentheses, so the minus sign is the leftmost piece.
            last_placed_piece_index = prependTextPiece(block, block_bounds, StylesBank.negative_char, std_text_size_local,
                                                        neg_space, neg_space, subBlocksBounds);
            mBlocksWithNegativeEnabled.put(blockID, true);
            content_offs_x += block.piecesText.get(last_placed_piece_index).bounds.width() + neg_space * 2;
        } else if (mBlocksWithNegativeEnabled.containsKey(blockID)) {
            mBlocksWithNegativeEnabled.put(blockID, false);
        }

        // A requested or forced pair wraps everything, including a minus sign added just above,
        // raises the level by one and records the flag for this block.
        if (draw_parentheses) {
            level++;
            mBlocksWithForcedParentheses.put(blockID, true);
            GeneralViewUtility.ParentheseFitting pf = GeneralViewUtility.fitParenthseToHeight(block_bounds.getBounds(),
                                                        std_text_size_local);
            int par_space = (int) (StylesBank.parenthesis_lr_border * localScale);
            mCanPaint.setTextScaleX(pf.scaleX);
            last_placed_piece_index = prependTextPiece(block, block_bounds,
                                        pickOpenParenthese(level), //level = level + 1
                                                                // as it simulates a real par
                                        pf.scale, par_space, pf.offsetY, par_space, subBlocksBounds);
            content_offs_x += blockPiecesText.get(last_placed_piece_index).bounds.width()
                                + par_space * 2;
            blockPiecesText.get(last_placed_piece_index).scaleX = pf.scaleX;
            block_bounds.appendSpaceRight(par_space);
            last_placed_piece_index = appendTextPiece(block, block_bounds, pickCloseParenthese(level),
                                        pf.scale, pf.offsetY);
            blockPiecesText.get(last_placed_piece_index).scaleX = pf.scaleX;
            block_bounds.appendSpaceRight(par_space);
            mCanPaint.setTextScaleX(1.0f);
        } else if (mBlocksWithForcedParentheses.containsKey(blockID)) {
            mBlocksWithForcedParentheses.put(blockID, false);
        }

        // Extra space above and below the content, applied after all pieces are in place.
        block_bounds.extendTop((int)(StylesBank.top_border * localScale));
        block_bounds.extendBottom((int)(StylesBank.bottom_border * localScale));

        // piecesBack is non-null only when coloured backgrounds are on. The background keeps a
        // reference to the same Rect as block.bounds, so when a parent later moves this block's
        // rect, the background moves with it.
        if (block.piecesBack != null) {
            float outline_thickness = StylesBank.blocks_outline_thickness * localScale;
            if (blockType.equals(MathBlock.MultDiv.class)) {
                block.piecesBack.add(new BlockInstructions.BlockBackground(StylesBank.block_colors[0], block_bounds.getBounds(), blockID, outline_thickness));
            } else if (blockType.equals(MathBlock.AddSub.class)) {
                block.piecesBack.add(new BlockInstructions.BlockBackground(StylesBank.block_colors[1], block_bounds.getBounds(), blockID, outline_thickness));
            } else if (blockType.equals(MathBlock.Value.class)) {
                block.piecesBack.add(new BlockInstructions.BlockBackground(StylesBank.block_colors[2], block_bounds.getBounds(), blockID, outline_thickness));
            } else if (blockType.equals(MathBlock.VariableOrConstant.class)) {
                // Constants and variables share a type but differ in colour, chosen by "kind".
                if (formulaStructure.getInt("kind") == MathBlock.VariableOrConstant.KIND_CONSTANT) {
                    block.piecesBack.add(new BlockInstructions.BlockBackground(StylesBank.block_colors[4], block_bounds.getBounds(), blockID, outline_thickness));
                } else {
                    block.piecesBack.add(new BlockInstructions.BlockBackground(StylesBank.block_colors[3], block_bounds.getBounds(), blockID, outline_thickness));
                }
            } else if (blockType.equals(MathBlock.VariableDesignation.class)) {
                block.piecesBack.add(new BlockInstructions.BlockBackground(StylesBank.block_colors[3], block_bounds.getBounds(), blockID, outline_thickness));
            } else if (blockType.getSuperclass().equals(MathBlock.ExOp2Sub.class) ||
                        blockType.getSuperclass().equals(MathBlock.ExOp1Sub.class)) {
                block.piecesBack.add(new BlockInstructions.BlockBackground(StylesBank.block_colors[5], block_bounds.getBounds(), blockID, outline_thickness));
            } else if (blockType.equals(MathBlock.Function.class) ||
                       blockType.equals(MathBlock.FunctionDesignation.class)) {
                block.piecesBack.add(new BlockInstructions.BlockBackground(StylesBank.block_colors[6], block_bounds.getBounds(), blockID, outline_thickness));
            } else if (blockType.equals(MathBlock.ResultValue.class)
                    || blockType.equals(MathBlock.EquationReference.class)) {
                block.piecesBack.add(new BlockInstructions.BlockBackground(StylesBank.block_colors[7], block_bounds.getBounds(), blockID, outline_thickness));
            } else {
                block.piecesBack.add(new BlockInstructions.BlockBackground(StylesBank.block_colors[8], block_bounds.getBounds(), blockID, outline_thickness));
            }
        }

        // Distance from the top edge down to the baseline: a top of -45 gives 45, and a top at or
        // below the baseline gives 0.
        int offs_y = block_bounds.getBounds().top;
        if (offs_y < 0) {
            offs_y = -offs_y;
        } else {
            offs_y = 0;
        }

        mBlocksXOffset.append(blockID, content_offs_x);
        mBlocksYOffset.append(blockID, offs_y);
        mBlocksScales.append(blockID, localScale);

        // Prepended signs and parentheses shifted the descendants' rects but not the direct
        // children's own rects, which are shifted here by content_offs_x; then the children and
        // their descendants are handed to the caller's list.
        if (offsetSubBounds) {
            for (int i = 0; i < subBlocks.size(); i++) {
                subBlocks.get(i).bounds.offset(content_offs_x, 0);
                if (collectSubBounds) {
                    outSubBlockBounds.append(subBlocks.get(i).blockID, subBlocks.get(i).bounds);
                    for (int j = 0; j < subBlocksBounds.get(i).size(); j++) {
                        outSubBlockBounds.append(subBlocksBounds.get(i).keyAt(j), subBlocksBounds.get(i).valueAt(j));
                    }
                }
            }
        }

        block.blockID = blockID;
        block.bounds = block_bounds.getBounds();
        block.parenthesesLevel = level;

        return block;
    }


    /**
     * Builds a whole equation line into formula_instr and formula_bounds: an optional designation
     * with a definition sign, the formula, an optional equals sign with the result, and an
     * optional reference in parentheses. The formula is laid out before the designation but
     * appended after it. formula_bounds is passed in so callers can start from a fresh
     * BlockBounds.
     */
    public static void toplevelDrawInstructionForFormulaFragment (
            BlockInstructions formula_instr, Bundle formula_structure, SparseArray<Rect> blockBounds, BlockBounds formula_bounds, boolean drawDesignation,
            boolean drawResult, boolean draw_reference, float scaleFactor) {
        // Records the indices of the definition and equals signs; drawInstructions paints these
        // again in a theme-dependent colour.
        formula_instr.textPiecesMayNeedingDifferentColor = new ArrayList<>();
        BlockInstructions forBlock = recursiveFormulaDraw(
                formula_structure.getBundle("formula"), true, blockBounds, false, scaleFactor);
        BlockInstructions desBlock = null;
        if (drawDesignation) {
            desBlock = recursiveFormulaDraw(
                    formula_structure.getBundle("designation"), true, null, false, scaleFactor);
            appendBlock(desBlock, formula_instr, formula_bounds);
            formula_bounds.appendSpaceRight(StylesBank.equal_sign_lr_border * scaleFactor);
            int piece_ind = appendTextPiece(formula_instr, formula_bounds, StylesBank.definition_sign,
                    StylesBank.std_text_size * scaleFactor);
            formula_instr.textPiecesMayNeedingDifferentColor.add(piece_ind);
            formula_bounds.appendSpaceRight(StylesBank.equal_sign_lr_border * scaleFactor);
        }
        appendBlock(forBlock, formula_instr, formula_bounds);
        // Only the formula's descendants are in blockBounds at this point, and they need the same
        // shift appendBlock just applied to the formula.
        if (blockBounds != null) {
            offsetAllBounds(blockBounds, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
        }

        BlockInstructions resBlock = null;
        if (drawResult) {
            formula_bounds.appendSpaceRight(StylesBank.equal_sign_lr_border * scaleFactor);
            int piece_ind = appendTextPiece(formula_instr, formula_bounds, StylesBank.equal_sign,
                    StylesBank.std_text_size * scaleFactor);
            formula_instr.textPiecesMayNeedingDifferentColor.add(piece_ind);
            formula_bounds.appendSpaceRight(StylesBank.equal_sign_lr_border * scaleFactor);
            resBlock = recursiveFormulaDraw(formula_structure.getBundle("result"), true, blockBounds, false, scaleFactor);
            appendBlock(resBlock, formula_instr, formula_bounds);
        }

        // The reference text comes from the "ref" parcelable's toString and is placed in level-0
        // parentheses fitted to its height.
        if (draw_reference) {
            formula_bounds.appendSpaceRight(StylesBank.ref_offset_x * scaleFactor);
            Rect ref_bounds = new Rect();
            String ref = formula_structure.getParcelable("ref").toString();
            mCanPaint.getTextBounds(ref, 0, ref.length(), ref_bounds);
            GeneralViewUtility.ParentheseFitting pf = GeneralViewUtility.fitParenthseToHeight(ref_bounds,
                    StylesBank.std_text_size * scaleFactor);
            int par_space = (int) (StylesBank.parenthesis_lr_border * scaleFactor);
            mCanPaint.setTextScaleX(pf.scaleX);
            int last_placed_piece_index = appendTextPiece(formula_instr, formula_bounds,
                    pickOpenParenthese(0),
                    pf.scale,
                    par_space);
            formula_instr.piecesText.get(last_placed_piece_index).scaleX = pf.scaleX;
            mCanPaint.setTextScaleX(1.0f);
            last_placed_piece_index = appendTextPiece(formula_instr, formula_bounds,
                    ref,
                    StylesBank.std_text_size * scaleFactor);
            mCanPaint.setTextScaleX(pf.scaleX);
            last_placed_piece_index = appendTextPiece(formula_instr, formula_bounds,
                    pickCloseParenthese(0),
                    pf.scale,
                    par_space);
            formula_instr.piecesText.get(last_placed_piece_index).scaleX = pf.scaleX;

        }

        // Top-level blocks' own rects are added last, after their descendants.
        if (blockBounds != null) {
            if (desBlock != null) blockBounds.append(desBlock.blockID, desBlock.bounds);
            blockBounds.append(forBlock.blockID, forBlock.bounds);
            if (resBlock != null) blockBounds.append(resBlock.blockID, resBlock.bounds);
        }

        // The baseline offset of the whole line is stored under the top-level block ID, as each
        // block does in recursiveFormulaDraw.
        formula_instr.blockID = formula_structure.getInt("blockID");
        int offs_y = formula_bounds.getBounds().top;
        if (offs_y < 0) {
            offs_y = -offs_y;
        } else {
            offs_y = 0;
        }
        mBlocksYOffset.append(formula_instr.blockID, offs_y);
        formula_instr.bounds = formula_bounds.getBounds();
    }

    //*** Instructions drawing functions ***//
    protected void drawBlockBackgrounds(BlockInstructions bi, Canvas canvas, int shiftX, int shiftY, int trunc_margin, Rect drawArea, int highlightedID) {
        // Walks backwards because a block's children add their backgrounds before the block adds
        // its own; reversed, outer blocks are painted first and inner ones on top. Only shift is
        // applied, not a baseline offset, and trunc_margin is taken off the right edge of the
        // visible area.
        if (bi.piecesBack != null) {
            for (int p = bi.piecesBack.size() - 1; p >= 0; p--) {
                // Rectangles lying wholly outside the draw area are skipped.
                if (bi.piecesBack.get(p).boundsRef.right + shiftX >= drawArea.left &&
                        bi.piecesBack.get(p).boundsRef.left + shiftX <= drawArea.right - trunc_margin &&
                        bi.piecesBack.get(p).boundsRef.top + shiftY <= drawArea.bottom &&
                        bi.piecesBack.get(p).boundsRef.bottom + shiftY >= drawArea.top) {
                    int color = bi.piecesBack.get(p).color;
                    // The highlighted block gets a colour mapped through StylesBank.highlightColor
                    // and a highlight outline; the outline colour is restored after drawing.
                    if (highlightedID == bi.piecesBack.get(p).blockID) {
                        color = StylesBank.highlightColor(color);
                        mBlockStrokePaint.setColor(StylesBank.highlightColor);
                    }
                    int color_darker = StylesBank.darkenColor(color);
                    int y1 = shiftY + bi.piecesBack.get(p).boundsRef.top;
                    int y2 = shiftY + bi.piecesBack.get(p).boundsRef.top + bi.piecesBack.get(p).boundsRef.height();
                    //Note: Gradients are not tied to their canvas, thus it is unnecessary to handle the gradient update
                    //differently for each shadow canvas
                    mBlockGradient = new LinearGradient(0, y1, 0, y2, new int[]{color, color_darker}, new float[]{0, 1}, Shader.TileMode.CLAMP);
                    mBlockPaint.setShader(mBlockGradient);
                    // The outline is four separate lines, with small circles drawn at the four
                    // corners where they meet.
                    float outline_corner_radius = bi.piecesBack.get(p).thickness / 12.0f;
                    mBlockStrokePaint.setStrokeWidth(bi.piecesBack.get(p).thickness);
                    canvas.drawRect(bi.piecesBack.get(p).boundsRef.left + shiftX,
                            bi.piecesBack.get(p).boundsRef.top + shiftY,
                            bi.piecesBack.get(p).boundsRef.right + shiftX,
                            bi.piecesBack.get(p).boundsRef.bottom + shiftY,
                            mBlockPaint);
                    canvas.drawLine(bi.piecesBack.get(p).boundsRef.left + shiftX,
                            bi.piecesBack.get(p).boundsRef.top + shiftY,
                            bi.piecesBack.get(p).boundsRef.left + shiftX,
                            bi.piecesBack.get(p).boundsRef.bottom + shiftY,
                            mBlockStrokePaint);
                    canvas.drawLine(bi.piecesBack.get(p).boundsRef.right + shiftX,
                            bi.piecesBack.get(p).boundsRef.top + shiftY,
                            bi.piecesBack.get(p).boundsRef.right + shiftX,
                            bi.piecesBack.get(p).boundsRef.bottom + shiftY,
                            mBlockStrokePaint);
                    canvas.drawLine(bi.piecesBack.get(p).boundsRef.left + shiftX,
                            bi.piecesBack.get(p).boundsRef.top + shiftY,
                            bi.piecesBack.get(p).boundsRef.right + shiftX,
                            bi.piecesBack.get(p).boundsRef.top + shiftY,
                            mBlockStrokePaint);
                    canvas.drawLine(bi.piecesBack.get(p).boundsRef.left + shiftX,
                            bi.piecesBack.get(p).boundsRef.bottom + shiftY,
                            bi.piecesBack.get(p).boundsRef.right + shiftX,
                            bi.piecesBack.get(p).boundsRef.bottom + shiftY,
                            mBlockStrokePaint);
                    canvas.drawCircle(bi.piecesBack.get(p).boundsRef.left + shiftX,
                            bi.piecesBack.get(p).boundsRef.bottom + shiftY,
                            outline_corner_radius / 2,
                            mBlockStrokePaint);
                    canvas.drawCircle(bi.piecesBack.get(p).boundsRef.left + shiftX,
                            bi.piecesBack.get(p).boundsRef.top + shiftY,
                            outline_corner_radius / 2,
                            mBlockStrokePaint);
                    canvas.drawCircle(bi.piecesBack.get(p).boundsRef.right + shiftX,
                            bi.piecesBack.get(p).boundsRef.bottom + shiftY,
                            outline_corner_radius / 2,
                            mBlockStrokePaint);
                    canvas.drawCircle(bi.piecesBack.get(p).boundsRef.right + shiftX,
                            bi.piecesBack.get(p).boundsRef.top + shiftY,
                            outline_corner_radius / 2,
                            mBlockStrokePaint);
                    if (highlightedID == bi.piecesBack.get(p).blockID) {
                        mBlockStrokePaint.setColor(StylesBank.blocks_outline_color);
                    }
                }
            }
        }
    }

    /**
     * Paints backgrounds, text and snakes. Text and snakes are placed at baseline plus shift,
     * backgrounds at shift only, and anything wholly outside drawArea is skipped. highlightedID
     * marks one block's background; -1 marks none in the calls here.
     */
    protected void drawInstructions(BlockInstructions bi, Canvas canvas, int baselineX, int baselineY,
                                    int shiftX, int shiftY, Rect drawArea, int highlightedID) {

        int offs_x = 0;
        offs_x += baselineX + shiftX;
        int offs_y = 0;
        offs_y += baselineY + shiftY;

        //--BLOCK BACKGROUNDS--

        drawBlockBackgrounds(bi, canvas, shiftX, shiftY, 0, drawArea, highlightedID);

        //--TEXT--
        int p;
        for (p = 0; p < bi.piecesText.size(); p++) {
            mCanPaint.setTextSize(bi.piecesText.get(p).size);
            mCanPaint.setTextScaleX(bi.piecesText.get(p).scaleX);
            if (bi.piecesText.get(p).bounds.right + offs_x >= drawArea.left &&
                    bi.piecesText.get(p).bounds.left + offs_x <= drawArea.right &&
                    bi.piecesText.get(p).bounds.top + offs_y <= drawArea.bottom &&
                    bi.piecesText.get(p).bounds.bottom + offs_y >= drawArea.top) {
                canvas.drawText(bi.piecesText.get(p).text,
                        bi.piecesText.get(p).insert.x + offs_x,
                        bi.piecesText.get(p).insert.y + offs_y,
                        mCanPaint);
            }
        }

        // In the blocks theme the recorded sign pieces are drawn again in a dark or light text
        // colour, picked by whether the fragment background is the light one.
        if (bi.textPiecesMayNeedingDifferentColor != null && StylesBank.theme == StylesBank.Theme.BLOCKS) {
            for (int i = 0; i < bi.textPiecesMayNeedingDifferentColor.size(); i++) {
                if (StylesBank.fragmentBackgroundColor == StylesBank.lightBackgroundColor) {
                    mCanPaint.setColor(ContextCompat.getColor(getContext(), R.color.Blocks_text_dark));
                } else {
                    mCanPaint.setColor(ContextCompat.getColor(getContext(), R.color.Blocks_text_light));
                }
                p = bi.textPiecesMayNeedingDifferentColor.get(i);
                mCanPaint.setTextSize(bi.piecesText.get(p).size);
                mCanPaint.setTextScaleX(bi.piecesText.get(p).scaleX);
                if (bi.piecesText.get(p).bounds.right + offs_x >= drawArea.left &&
                        bi.piecesText.get(p).bounds.left + offs_x <= drawArea.right &&
                        bi.piecesText.get(p).bounds.top + offs_y <= drawArea.bottom &&
                        bi.piecesText.get(p).bounds.bottom + offs_y >= drawArea.top) {
                    canvas.drawText(bi.piecesText.get(p).text,
                            bi.piecesText.get(p).insert.x + offs_x,
                            bi.piecesText.get(p).insert.y + offs_y,
                            mCanPaint);
                }
            }
        }

        //--SNAKES--

        for (int s = 0; s < bi.piecesSnake.size(); s++) {
            BlockInstructions.PieceSnake ps = bi.piecesSnake.get(s);
            mLinesPaint.setStrokeWidth(ps.thickness);
            float radius = ps.thickness / 2.0f;
            // Each snake is a polyline. Interior points get a filled circle of half the line
            // thickness so joins look round; the end points get none.
            for (p = 0; p < ps.points.size() - 1; p++) {
                canvas.drawLine(ps.points.get(p).x + offs_x, ps.points.get(p).y + offs_y,
                                ps.points.get(p + 1).x + offs_x, ps.points.get(p + 1).y + offs_y,
                                mLinesPaint);
                if (p != 0)
                    canvas.drawCircle(ps.points.get(p).x + offs_x, ps.points.get(p).y + offs_y,
                            radius, mCanPaint);
            }
        }
    }

    /**
     * Like drawInstructions but clipped at drawArea.right − trunc_margin: backgrounds stop at that
     * limit, text crossing it is cut down to the characters that fit, snakes are clamped, and a
     * truncation marker is drawn at the limit if any text was cut.
     */
    protected void drawInstructionsTruncated(BlockInstructions bi, Canvas canvas, int offsX, int offsY,
                                             Rect drawArea, int trunc_margin, float trunc_chars_scale) {

        int offs_x = 0;
        offs_x += offsX;
        int offs_y = 0;
        offs_y += offsY;
        //--BLOCK BACKGROUNDS--

        drawBlockBackgrounds(bi, canvas, offsX, offsY, trunc_margin, drawArea, -1);

        boolean truncated = false;
        //--TEXT--
        int p;
        for (p = 0; p < bi.piecesText.size(); p++) {
            mCanPaint.setTextSize(bi.piecesText.get(p).size);
            mCanPaint.setTextScaleX(bi.piecesText.get(p).scaleX);
            if (bi.piecesText.get(p).bounds.right + offs_x >= drawArea.left &&
                    bi.piecesText.get(p).bounds.left + offs_x <= drawArea.right &&
                    bi.piecesText.get(p).bounds.top + offs_y <= drawArea.bottom &&
                    bi.piecesText.get(p).bounds.bottom + offs_y >= drawArea.top) {
                if (bi.piecesText.get(p).bounds.right + offs_x >= drawArea.right - trunc_margin) {
                    //Piece crosses the truncation limit: draw only the characters that fit
                    truncated = true;
                    String piece = bi.piecesText.get(p).text;
                    Rect prog_bounds = new Rect();
                    int accepted_chars = 0;
                    // Grows the prefix until its right edge passes the limit plus 5 px, then drops
                    // one character. If "12345" first passes at 3 characters, "12" is drawn. If no
                    // prefix passes, the count reaches the full length and the decrement drops the
                    // last character.
                    for (; accepted_chars < piece.length(); accepted_chars++) {
                        mCanPaint.getTextBounds(piece.substring(0, accepted_chars), 0, accepted_chars, prog_bounds);
                        prog_bounds.offset(bi.piecesText.get(p).bounds.left, 0);
                        if (prog_bounds.right + offs_x >= drawArea.right - trunc_margin + 5) break;
                    }
                    if (--accepted_chars > 0) {
                        canvas.drawText(piece.substring(0, accepted_chars),
                                bi.piecesText.get(p).insert.x + offs_x,
                                bi.piecesText.get(p).insert.y + offs_y,
                                mCanPaint);
                    }
                } else {
                    canvas.drawText(bi.piecesText.get(p).text,
                            bi.piecesText.get(p).insert.x + offs_x,
                            bi.piecesText.get(p).insert.y + offs_y,
                            mCanPaint);
                }
            }
        }

        //--SNAKES--

        for (int s = 0; s < bi.piecesSnake.size(); s++) {
            BlockInstructions.PieceSnake ps = bi.piecesSnake.get(s);
            mLinesPaint.setStrokeWidth(ps.thickness);
            float radius = ps.thickness / 2.0f;
            for (p = 0; p < ps.points.size() - 1; p++) {
                int x1 = offs_x + ps.points.get(p).x ;
                // Only each segment's end x is clamped to the limit; the start point is drawn as
                // is.
                int x2 = Math.min(ps.points.get(p+1).x + offs_x, drawArea.right - trunc_margin);
                canvas.drawLine(x1, ps.points.get(p).y + offs_y,
                                x2, ps.points.get(p+1).y + offs_y,
                                mLinesPaint);
                if (p != 0)
                    canvas.drawCircle(ps.points.get(p).x + offs_x, ps.points.get(p).y + offs_y,
                            radius, mCanPaint);
            }
        }

        if (truncated) {
            mCanPaint.setTextSize(trunc_chars_scale);
            // The marker is drawn at the limit on the baseline (offs_y) at the size given in
            // trunc_chars_scale.
            canvas.drawText(StylesBank.truncate_formula_chars, drawArea.right - trunc_margin, offs_y, mCanPaint);
        }
    }

    //straight from BlockInstructions
    protected void drawInstructions(BlockInstructions bi, Canvas canvas, int offsX, int offsY) {
        // Draws the block with its top-left corner at (offsX, offsY). With bounds top -30, the
        // baseline lands 30 px below offsY. The draw area is the block's own size moved to the
        // origin.
        Rect drawArea =  new Rect(bi.bounds);
        int offs_y = offsY + -bi.bounds.top;
        int offs_x = offsX + -bi.bounds.left;
        drawArea.offsetTo(0, 0);

        drawInstructions(bi, canvas, 0, 0, offs_x, offs_y, drawArea, -1);
    }

    //*** Text append function with bounds update (draw instructions) ***//
    protected static int appendTextPiece(BlockInstructions bi, BlockBounds block_bounds, String piece, float size) {
        // Measures the text at the given size and appends it right of the block on the baseline.
        // Empty text is measured with empty_string_height_giver_char so it still has a height. The
        // shift applied to the rect is written into insert, which then is the drawText origin.
        // Returns the new piece's index.
        int pieces_ind = bi.piecesText.size();
        bi.piecesText.add(new BlockInstructions.TextPiece(piece, new Rect(), new Point(), size));
        mCanPaint.setTextSize(size);
        if (piece.length() > 0) {
            mCanPaint.getTextBounds(bi.piecesText.get(pieces_ind).text, 0, piece.length(), bi.piecesText.get(pieces_ind).bounds);
        } else {
            mCanPaint.getTextBounds(StylesBank.empty_string_height_giver_char, 0, 1, bi.piecesText.get(pieces_ind).bounds);
        }
        block_bounds.appendRight(bi.piecesText.get(pieces_ind).bounds, BlockBounds.VerticalAlignModes.BASELINE,
                0, 0,
                0, bi.piecesText.get(pieces_ind).insert);

        return pieces_ind;
    }

    /**
     * Same as the method above, with the piece moved vertically by offsY.
     */
    protected static int appendTextPiece(BlockInstructions bi, BlockBounds block_bounds, String piece, float size, int offsY) {
        int pieces_ind = bi.piecesText.size();
        bi.piecesText.add(new BlockInstructions.TextPiece(piece, new Rect(), new Point(), size));
        mCanPaint.setTextSize(size);
        if (piece.length() > 0) {
            mCanPaint.getTextBounds(bi.piecesText.get(pieces_ind).text, 0, piece.length(), bi.piecesText.get(pieces_ind).bounds);
        } else {
            mCanPaint.getTextBounds(StylesBank.empty_string_height_giver_char, 0, 1, bi.piecesText.get(pieces_ind).bounds);
        }
        block_bounds.appendRight(bi.piecesText.get(pieces_ind).bounds, BlockBounds.VerticalAlignModes.BASELINE,
                0, 0,
                offsY, bi.piecesText.get(pieces_ind).insert);

        return pieces_ind;
    }

    /**
     * Puts a piece in front of existing content. The piece is placed at the current left edge plus
     * pre_shift_x, the right edge grows, and all existing pieces, snakes and the given rect lists
     * move right by the same amount. With width 10 and 3 px on each side, content moves 16 px. The
     * piece is stored last, so the returned index is the list end.
     */
    protected static int prependTextPiece(BlockInstructions bi, BlockBounds block_bounds,
                                           String piece, float size,
                                           int pre_shift_x, int post_shift_x,
                                           List<SparseArray<Rect>> all_bounds) {
        BlockInstructions.TextPiece tp = new BlockInstructions.TextPiece();
        tp.text = piece;
        tp.size = size;
        Rect thisPieceBound = tp.bounds;
        mCanPaint.setTextSize(size);
        if (piece.length() > 0) {
            mCanPaint.getTextBounds(piece, 0, piece.length(), thisPieceBound);
        } else {
            mCanPaint.getTextBounds(StylesBank.empty_string_height_giver_char, 0, 1, thisPieceBound);
        }
        int additional_x = thisPieceBound.width() + pre_shift_x + post_shift_x;
        int shift_x = block_bounds.bounds.left + pre_shift_x;
        block_bounds.fitIn(thisPieceBound,
                shift_x, 0,
                tp.insert);
        block_bounds.appendSpaceRight(additional_x);
        offsetAllBounds(bi.piecesText, additional_x, 0);
        offsetAllPoints(bi.piecesSnake, additional_x, 0);
        if (all_bounds != null) {
            for (SparseArray<Rect> array : all_bounds) {
                offsetAllBounds(array, additional_x, 0);
            }
        }
        bi.piecesText.add(tp);
        return bi.piecesText.size() - 1;
    }

    /**
     * Same as the prepend above, with the new piece also moved vertically by shift_y.
     */
    protected static int prependTextPiece(BlockInstructions bi, BlockBounds block_bounds,
                                          String piece, float size,
                                          int pre_shift_x, int shift_y, int post_shift_x,
                                          List<SparseArray<Rect>> all_bounds) {
        BlockInstructions.TextPiece tp = new BlockInstructions.TextPiece();
        tp.text = piece;
        tp.size = size;
        Rect thisPieceBound = tp.bounds;
        mCanPaint.setTextSize(size);
        if (piece.length() > 0) {
            mCanPaint.getTextBounds(piece, 0, piece.length(), thisPieceBound);
        } else {
            mCanPaint.getTextBounds(StylesBank.empty_string_height_giver_char, 0, 1, thisPieceBound);
        }
        int additional_x = thisPieceBound.width() + pre_shift_x + post_shift_x;
        int shift_x = block_bounds.bounds.left + pre_shift_x;
        block_bounds.fitIn(thisPieceBound,
                shift_x, shift_y,
                tp.insert);
        block_bounds.appendSpaceRight(additional_x);
        offsetAllBounds(bi.piecesText, additional_x, 0);
        offsetAllPoints(bi.piecesSnake, additional_x, 0);
        if (all_bounds != null) {
            for (SparseArray<Rect> array : all_bounds) {
                offsetAllBounds(array, additional_x, 0);
            }
        }
        bi.piecesText.add(tp);
        return bi.piecesText.size() - 1;
    }
    //*** Recursive block instructions append function ***//
    protected static void appendBlock(BlockInstructions subBlock, BlockInstructions recBlock,
                                      BlockBounds recBounds) {
        // Places a finished block right of recBounds on the baseline and merges its pieces; rects
        // collected for its descendants are not moved here.
        recBounds.appendRight(subBlock.bounds, BlockBounds.VerticalAlignModes.BASELINE, 0, 0,
                0, subBlockAppliedOffset);
        offsetAllBounds(subBlock.piecesText, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
        offsetAllPoints(subBlock.piecesSnake, subBlockAppliedOffset.x, subBlockAppliedOffset.y);
        if (recBlock.piecesBack != null) {
            recBlock.piecesBack.addAll(subBlock.piecesBack);
        }
        recBlock.piecesText.addAll(subBlock.piecesText);
        recBlock.piecesSnake.addAll(subBlock.piecesSnake);
    }


    //*** Block instructions general tool functions ***/
    protected static void initBlockInstructions(BlockInstructions bi) {
        // Background lists exist only in the ROUNDED_COLOR_RECT style; elsewhere piecesBack stays
        // null, and every background step checks for that.
        if (StylesBank.useBackgroundBlocks == StylesBank.BlocksBackgrounds.ROUNDED_COLOR_RECT) {
            bi.piecesBack = new ArrayList<>();
        }
        bi.piecesText = new ArrayList<>();
        bi.piecesSnake = new ArrayList<>();
    }

    protected static void resetBlockInstructions(BlockInstructions bi) {
        if (bi.piecesBack != null) bi.piecesBack.clear();
        bi.piecesText.clear();
        bi.piecesSnake.clear();
        // Bounds go to null; callers lay the block out again, which sets them anew.
        bi.bounds = null;
    }

    /**
     * Maps a nesting level to symbol type 1–3. Cycle: 1→1, 2→2, 3→3, 4→1. Three levels: 5→3. Level
     * 0 gives 0 under both (Java % keeps the sign, so (0−1)%3+1 is 0), and the pick methods then
     * use the par1 symbols.
     */
    protected static short getParType(int level) {
        short par_type;
        switch (SettingsActivity.parenthesesPolicy) {
            case PARENTHESES_POLICY_CYCLE:
                par_type = (short) (((level - 1) % 3) + 1);
                break;
            case PARENTHESES_POLICY_3LEVELS:
                par_type = (short) Math.min(level, 3);
                break;
            case PARENTHESES_POLICY_UNIQUELY_PARENTHESIS:
                par_type = 1;
                break;
            case PARENTHESES_POLICY_UNIQUELY_BRACKETS:
                par_type = 2;
                break;
            default:
                par_type = 1;
        }
        return par_type;
    }

    protected static String pickCloseParenthese(int level) {
        String symbol;
        switch (getParType(level)) {
            case 1:
                symbol = StylesBank.par1_close_char;
                break;
            case 2:
                symbol = StylesBank.par2_close_char;
                break;
            case 3:
                symbol = StylesBank.par3_close_char;
                break;
            default:
                symbol = StylesBank.par1_close_char;
        }
        return symbol;
    }

    protected static String pickOpenParenthese(int level) {
        String symbol;
        switch (getParType(level)) {
            case 1:
                symbol = StylesBank.par1_open_char;
                break;
            case 2:
                symbol = StylesBank.par2_open_char;
                break;
            case 3:
                symbol = StylesBank.par3_open_char;
                break;
            default:
                symbol = StylesBank.par1_open_char;
        }
        return symbol;
    }

    protected static void offsetAllBounds(SparseArray<Rect> bounds, int dx, int dy) {
        for (int i = 0; i < bounds.size(); i++) {
            bounds.valueAt(i).offset(dx, dy);
        }
    }

    /**
     * Moves each rect together with its drawText origin so the two stay matched.
     */
    protected static void offsetAllBounds(List<BlockInstructions.TextPiece> bounds, int dx, int dy) {
        for (int i = 0; i < bounds.size(); i++) {
            bounds.get(i).bounds.offset(dx, dy);
            bounds.get(i).insert.offset(dx, dy);
        }
    }

    protected static void offsetAllPoints(List<BlockInstructions.PieceSnake> snakes, int dx, int dy) {
        for (int i = 0; i < snakes.size(); i++) {
            for (int j = 0; j < snakes.get(i).points.size(); j++) {
                snakes.get(i).points.get(j).offset(dx, dy);
            }
        }
    }

    /**
     * Scales each edge about the origin and truncates toward zero: -5 at scale 0.5 becomes -2.
     */
    protected static void resizeAllBounds(SparseArray<Rect> bounds, float scale_x, float scale_y) {
        for (int i = 0; i < bounds.size(); i++) {
            bounds.valueAt(i).left = (int)(bounds.valueAt(i).left * scale_x);
            bounds.valueAt(i).right = (int)(bounds.valueAt(i).right * scale_x);
            bounds.valueAt(i).top = (int)(bounds.valueAt(i).top * scale_y);
            bounds.valueAt(i).bottom = (int)(bounds.valueAt(i).bottom * scale_y);
        }
    }

    protected static void resizeAllBounds(List<Rect> bounds, float scale_x, float scale_y) {
        for (int i = 0; i < bounds.size(); i++) {
            bounds.get(i).left = (int)(bounds.get(i).left * scale_x);
            bounds.get(i).right = (int)(bounds.get(i).right * scale_x);
            bounds.get(i).top = (int)(bounds.get(i).top * scale_y);
            bounds.get(i).bottom = (int)(bounds.get(i).bottom * scale_y);
        }
    }

    protected static void resizeAllPoints(List<Point> bounds, float scale_x, float scale_y) {
        for (int i = 0; i < bounds.size(); i++) {
            bounds.get(i).x = (int)(bounds.get(i).x * scale_x);
            bounds.get(i).y = (int)(bounds.get(i).y * scale_y);
        }
    }

    /**
     * Inclusive test against the rect grown by extension on every side; with right 10 and
     * extension 3, x = 13 is inside.
     */
    protected static boolean extendedContains(Rect r, int x, int y, int extension) {
        return (r.left - extension <= x && r.right + extension >= x &&
               r.top - extension <= y && r.bottom + extension >= y);
    }

    /**
     * Both rects are grown by extension, so gaps up to twice that still count: r1.right 10,
     * r2.left 15 and extension 3 give 13 > 12, true. Touching edges alone do not count.
     */
    protected static boolean extendedIntersect(Rect r1, Rect r2, int extension) {
        return (r1.left - extension < r2.right + extension && r1.right + extension > r2.left - extension &&
                r1.top - extension < r2.bottom + extension && r1.bottom + extension > r2.top - extension);
    }

    protected static void extendRect(Rect bounds, int extension) {
        // A negative inset grows the rect outward by extension on each side.
        bounds.inset(-extension, -extension);
    }


    /**
     * Result of laying out a block. bounds and all piece coordinates use the baseline frame;
     * parenthesesLevel stays -1 until recursiveFormulaDraw sets it, and the colour index list is
     * only filled at top level.
     */
    public static class BlockInstructions {

        public Rect bounds;
        public List<TextPiece> piecesText;
        public List<BlockBackground> piecesBack;
        public List<PieceSnake> piecesSnake;
        public List<Integer> textPiecesMayNeedingDifferentColor;
        public int blockID;
        public short parenthesesLevel = -1;

        public static class BlockBackground {
            int color;
            /**
             * Holds the block's own bounds object, not a copy, so moving that rect moves the
             * background.
             */
            Rect boundsRef;
            int blockID;
            public float thickness;
            public BlockBackground(int col, Rect bounds, int block_id, float thick) {
                color = col;
                boundsRef = bounds;
                blockID = block_id;
                thickness = thick;
            }
        }

        /**
         * bounds is the measured text rect placed in the block's frame, insert the matching
         * drawText origin; size and scaleX restore the paint state for drawing.
         */
        public static class TextPiece {
            String text;
            Float size;
            Rect bounds;
            Point insert;
            Float scaleX;
            public TextPiece() {
                text = "";
                bounds = new Rect();
                insert = new Point();
                size = 1.0f;
                scaleX = 1.0f;
            }
            public TextPiece(String string, Rect rect, Point ins, float f) {
                text = string;
                bounds = rect;
                insert = ins;
                size = f;
                scaleX = 1.0f;
            }

            @Override
            public String toString() {
                return text + " " + insert.toString() + ", ";
            }
        }

        public static class PieceSnake {
            /**
             * Points of a polyline drawn with the given stroke thickness.
             */
            List<Point> points;
            float thickness;
            public PieceSnake() {
                points = new ArrayList<>();
                thickness = 1.0f;
            }
        }
    }

    /**
     * Running bounding rectangle used while placing pieces. The append methods move the incoming
     * rect in place and report the shift, so callers can move whatever belongs to it.
     */
    public static class BlockBounds {

        enum VerticalAlignModes {
            BASELINE,
            CENTER
        }
        Rect bounds;
        public boolean shiftLeftTo0 = true;
        public boolean shiftBottomTo0 = true;

        public BlockBounds() {
            // Starts as a 1 px box just above the baseline, so even a block with nothing placed
            // has a size.
            bounds = new Rect(0, -1, 1, 0);
        }

        void reset() {
            bounds.setEmpty();
        }

        void appendSpaceRight(float inc) {
            // The compound assignment truncates the float sum: right 10 plus 2.7 gives 12.
            bounds.right += inc;
        }

        void appendSpaceDown(int inc) {
            bounds.bottom += inc;
        }

        /**
         * Moves the rect by the given shift with no alignment to the current edges, then grows
         * these bounds to cover it; used for pieces placed over or under others.
         */
        void fitIn(Rect outFittedRect, int shiftX, int shiftY, Point outAppliedShift) {
            if (outAppliedShift != null) outAppliedShift.set(0, 0);
            outFittedRect.offset(shiftX, shiftY);
            if (outAppliedShift != null) {
                outAppliedShift.x += shiftX;
                outAppliedShift.y += shiftY;
            }
            if (this.bounds.right < outFittedRect.right) {
                this.bounds.right = outFittedRect.right;
            }
            if (this.bounds.top > outFittedRect.top) {
                this.bounds.top = outFittedRect.top;
            }
            if (this.bounds.bottom < outFittedRect.bottom) {
                this.bounds.bottom = outFittedRect.bottom;
            }
            if (this.bounds.left > outFittedRect.left) {
                this.bounds.left = outFittedRect.left;
            }
        }

        void fitIn(BlockInstructions.PieceSnake ps) {
            for (int s = 0; s < ps.points.size(); s++) {
                if (this.bounds.right < ps.points.get(s).x) {
                    this.bounds.right = ps.points.get(s).x;
                }
                if (this.bounds.top > ps.points.get(s).y) {
                    this.bounds.top = ps.points.get(s).y;
                }
                if (this.bounds.bottom < ps.points.get(s).y) {
                    this.bounds.bottom = ps.points.get(s).y;
                }
                if (this.bounds.left > ps.points.get(s).x) {
                    this.bounds.left = ps.points.get(s).x;
                }
            }
        }

        //Adds new bounds to the right
        //With possible starting shift (in order to make blocks not overlap for example)
        //Vertically: no adjustment for "baseline", centered for "center"
        //Horizontally aligned by shifting the left point of incoming bounds onto the right of this bounds
        void appendRight(Rect outAppendedRect, VerticalAlignModes vmode, int preShiftX,
                         int postShiftX, int shiftY, Point outAppliedShift) {
            // With bounds right at 50 and an incoming rect spanning 2 to 20, the rect is moved by
            // -2 and then by +50, ending at 50 to 68, and the applied x shift is 48. With
            // shiftLeftTo0 off the rect keeps its left offset, and that offset is also added as
            // space after it.
            if (outAppliedShift != null) outAppliedShift.set(0, 0);
            switch (vmode) {
                case BASELINE:
                    break;
                case CENTER:
                    if (outAppliedShift != null) outAppliedShift.y += this.bounds.centerY() - outAppendedRect.centerY();
                    outAppendedRect.offset(0, this.bounds.centerY() - outAppendedRect.centerY());
                    break;
            }
            if (shiftLeftTo0) {
                if (outAppliedShift != null) outAppliedShift.x -= outAppendedRect.left;
                outAppendedRect.offset(-outAppendedRect.left, 0);
            } else {
                postShiftX += outAppendedRect.left;
            }
            outAppendedRect.offset(preShiftX, shiftY);
            if (outAppliedShift != null) {
                outAppliedShift.x += preShiftX;
                outAppliedShift.y += shiftY;
            }
            outAppendedRect.offset(this.bounds.right, 0);
            if (outAppliedShift != null) outAppliedShift.x += this.bounds.right;

            if (this.bounds.right < outAppendedRect.right + postShiftX) {
                this.bounds.right = outAppendedRect.right + postShiftX;
            }
            if (this.bounds.top > outAppendedRect.top) {
                this.bounds.top = outAppendedRect.top;
            }
            if (this.bounds.bottom < outAppendedRect.bottom) {
                this.bounds.bottom = outAppendedRect.bottom;
            }
            if (this.bounds.left > outAppendedRect.left) {
                this.bounds.left = outAppendedRect.left;
            }
        }

        //Adds new bounds right below
        //If center_horizontally is true, outAppendedRect is centered on X with these bounds
        void appendDown(Rect outAppendedRect, int shiftX, int preShiftY, int postShiftY,
                        boolean center_horizontally, Point outAppliedShift) {
            // With bounds bottom at 0 and an incoming rect spanning -30 to 10, the rect first
            // drops 30 so its top is at 0, then gets preShiftY, then is moved below the current
            // bottom; postShiftY only extends the bounds.
            if (outAppliedShift != null) outAppliedShift.set(0,0);

            if (center_horizontally) {
                if (outAppliedShift != null) outAppliedShift.x += this.bounds.centerX() - outAppendedRect.centerX();
                outAppendedRect.offset(this.bounds.centerX() - outAppendedRect.centerX(), 0);
            }
            if (shiftBottomTo0 && outAppendedRect.top < 0) {
                if (outAppliedShift != null) outAppliedShift.y -= outAppendedRect.top;
                outAppendedRect.offset(0, -outAppendedRect.top);
            }
            outAppendedRect.offset(shiftX, preShiftY);
            if (outAppliedShift != null) {
                outAppliedShift.x += shiftX;
                outAppliedShift.y += preShiftY;
            }
            outAppendedRect.offset(0, this.bounds.bottom);
            if (outAppliedShift != null) outAppliedShift.y += this.bounds.bottom;
            if (this.bounds.right < outAppendedRect.right) {
                this.bounds.right = outAppendedRect.right;
            }
            if (this.bounds.top > outAppendedRect.top) {
                this.bounds.top = outAppendedRect.top;
            }
            if (this.bounds.bottom < outAppendedRect.bottom + postShiftY) {
                this.bounds.bottom = outAppendedRect.bottom + postShiftY;
            }
            if (this.bounds.left > outAppendedRect.left) {
                this.bounds.left = outAppendedRect.left;
            }
        }

        Rect getBounds() {
            return this.bounds;
        }

        void extendTop(int amount) {
            this.bounds.top -= amount;
        }

        void extendBottom(int amount) {
            this.bounds.bottom += amount;
        }
    }

    /**
     * Drag shadow showing a formula block or an equation line, laid out with the same static code
     * as the views. The constructors differ in source type, which decides how updateBounds lays
     * the content out again.
     */
    protected class BlockDragShadowBuilder extends View.DragShadowBuilder {

        Bundle formulaStruct;
        BlockInstructions block;
        GeneralViewUtility.DragSourceType mDragShadowType;
        boolean opt1 = false;
        boolean opt2 = false;
        boolean opt3 = false;

        /**
         * Single block from a fragment, laid out at the given scale.
         */
        public BlockDragShadowBuilder(int blockID, float scale) {
            super();
            formulaStruct = MathBlock.getFormulaStructure(blockID);
            block = recursiveFormulaDraw(formulaStruct, true, null, false, scale);
            mDragShadowType = GeneralViewUtility.DragSourceType.FragmentBlock;
            blockDragShadowInstance = this;
        }

        /**
         * Single block from storage, laid out at scale 1.
         */
        public BlockDragShadowBuilder(int blockID) {
            super();
            formulaStruct = MathBlock.getFormulaStructure(blockID);
            block = recursiveFormulaDraw(formulaStruct, true, null, false, 1.0f);
            mDragShadowType = GeneralViewUtility.DragSourceType.StorageBlock;
            blockDragShadowInstance = this;
        }

        /**
         * Whole equation from storage at scale 1; the three options are kept so updateBounds can
         * rebuild the same line.
         */
        public BlockDragShadowBuilder(int toplevelBlockID,
                                      boolean designation, boolean result, boolean reference) {
            super();
            formulaStruct = MathBlock.getFormulaStructure(toplevelBlockID);
            block = new BlockInstructions();
            initBlockInstructions(block);
            toplevelDrawInstructionForFormulaFragment(block, formulaStruct, null, new BlockBounds(),
                    designation, result, reference, 1.0f);
            mDragShadowType = GeneralViewUtility.DragSourceType.StorageEquation;
            opt1 = designation;
            opt2 = result;
            opt3 = reference;
            blockDragShadowInstance = this;
        }

        /**
         * Whole equation from a fragment at the given scale.
         */
        public BlockDragShadowBuilder(int toplevelBlockID,
                                      boolean designation, boolean result, boolean reference, float scale) {
            super();
            formulaStruct = MathBlock.getFormulaStructure(toplevelBlockID);
            block = new BlockInstructions();
            initBlockInstructions(block);
            toplevelDrawInstructionForFormulaFragment(block, formulaStruct, null, new BlockBounds(),
                    designation, result, reference, scale);
            mDragShadowType = GeneralViewUtility.DragSourceType.FragmentEquation;
            opt1 = designation;
            opt2 = result;
            opt3 = reference;
            blockDragShadowInstance = this;
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            super.onDrawShadow(canvas);
            // Draws the content with its top-left corner at the shadow canvas origin.
            drawInstructions(block, canvas, 0, 0);
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
            shadowSize.set(this.block.bounds.width(), this.block.bounds.height());
            // The touch point is the bottom centre, so the shadow sits above and centred on the
            // finger.
            shadowTouchPoint.set(this.block.bounds.width() / 2, this.block.bounds.height());
        }

        /**
         * Lays the shadow content out again at a new scale and returns its bounds. Block types
         * build a new instance, while equation types refill the cleared one; the empty case and
         * the equation case reach the next label by fall-through.
         */
        public Rect updateBounds(float scale) {
            resetBlockInstructions(block);
            switch (mDragShadowType) {
                case FragmentBlock:

                case StorageBlock:
                    block = recursiveFormulaDraw(formulaStruct, true, null, false, scale);
                    break;

                case FragmentEquation:

                case StorageEquation:
                    toplevelDrawInstructionForFormulaFragment(block, formulaStruct, null,
                                    new BlockBounds(), opt1, opt2, opt3, scale);

                default:
                    break;
            }
            return block.bounds;
        }

        public int getBlockYOffset() {
            // Returns the baseline offset recorded for this block in its latest layout;
            // SparseIntArray.get gives 0 for an ID that has no entry.
            return mBlocksYOffset.get(block.blockID);
        }

    }

}
