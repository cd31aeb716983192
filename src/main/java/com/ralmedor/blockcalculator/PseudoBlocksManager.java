/*
 * Builds and queries per-character touch areas, called pseudo blocks, for function designation,
 * value and variable designation blocks, so that a tap inside their text can pick an insertion
 * point. Each block ID maps to one list: index 0 is an "r" box around the whole text, and the
 * entries after it are "@n" slots, each with a hit area and a zero-width insertCursor line.
 * activatePseudoBlocks rebuilds a block's list from its formula structure and must come before the
 * query methods for that block, which read the list directly. previousConcernedBlock,
 * previouslySelectedIndex and blocksSameAsBndref carry state from the last activation and tap
 * across calls.
 */
package com.ralmedor.blockcalculator;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class PseudoBlocksManager {

    /**
     * Both are returned in place of a list index: NOSELECTION when a tap hits no area,
     * SELECTIONLISTOVER when repeated taps or stepping run past the last candidate.
     */
    public static final int NOSELECTION = -1;
    public static final int SELECTIONLISTOVER = -4;
    private static Class<?>[] pseudoUsingBlockTypes = {MathBlock.FunctionDesignation.class, MathBlock.Value.class, MathBlock.VariableDesignation.class};
    /**
     * Keyed by block ID; once registered, a list is cleared and refilled in place rather than
     * replaced.
     */
    private SparseArray<List<PseudoBlock>> registeredPseudoBlocks = new SparseArray<List<PseudoBlock>>();

    public PseudoBlocksManager(Context context) {
        // default constructor
    }

    // Ensure that pseudo blocks does correspond to the newest block to be activated
    private int previousConcernedBlock = -1;
    // Ensure useful information for the selection loop
    private boolean blocksSameAsBndref = false;

    /**
     * Compares the block's class by equals against each entry, so subclasses of the listed classes
     * do not count.
     */
    public boolean usePseudoBlocks(int blockID) {

        Class<?> block_type = MathBlock.getBlockClass(blockID);
        boolean found = false;
        for (int i = 0; i < PseudoBlocksManager.pseudoUsingBlockTypes.length; i++) {
            if (PseudoBlocksManager.pseudoUsingBlockTypes[i].equals(block_type)) {
                found = true;
                break;
            }
        }
        return found;

    }

    public void activatePseudoBlocks(int blockID, Context context, float scale) {

        // Check the block type and input its specific options
        Class<?> block_type = MathBlock.getBlockClass(blockID);
        Bundle formulaStructure = MathBlock.getFormulaStructure(blockID);
        // Switching to another block forgets the tap-cycling position, so its first tap starts
        // again at the smallest area.
        if (previousConcernedBlock != blockID) {
            previouslySelectedIndex = -1;
            previousConcernedBlock = blockID;
        }
        List<PseudoBlock> linkedPseudoBlocks = registeredPseudoBlocks.get(blockID);
        // The first activation registers a new list; later ones empty the same list object and
        // refill it.
        if (linkedPseudoBlocks == null) {
            linkedPseudoBlocks = new ArrayList<PseudoBlock>();
            registeredPseudoBlocks.append(blockID, linkedPseudoBlocks);
        } else {
            linkedPseudoBlocks.clear();
        }

        int case_id = -1;
        switch (block_type.toString()) {
            case MathBlock.FunctionDesignation.classname:
                case_id = 0;
                break;
            case MathBlock.Value.classname:
                case_id = 1;
                break;
            case MathBlock.VariableDesignation.classname:
                case_id = 2;
                break;
        }
        // Function names set blocksSameAsBndref to false, values and variable names set it to
        // true; skipBlockSelectionOnListOver reports this flag.
        switch (case_id) {
            case 0:
                blocksAString(formulaStructure.getString("func_name"), scale, linkedPseudoBlocks);
                blocksSameAsBndref = false;
                break;
            case 1:
                blocksAString(formulaStructure.getString("digits-chain"), scale, linkedPseudoBlocks);
                blocksSameAsBndref = true;
                break;
            case 2:
                blocksAString(formulaStructure.getString("var_name"), scale, linkedPseudoBlocks);
                blocksSameAsBndref = true;
                break;
            // Other block types leave an empty but registered list, so arePseudoBlockActivated
            // still returns true for them.
            default:
                Log.w("debug : activatePseudoBlocks", block_type + " does not use pseudo blocks");
                break;
        }
    }

        private int blocksAString(String char_chain, float scale, List<PseudoBlock> pseudoBlocksList) {

            // Starts at the index of the current last entry, -1 for the emptied list, and is
            // bumped before each add so it names the entry just added.
            int pseudo_index = pseudoBlocksList.size() - 1;
            int cursor_pos;

            FormulaView.mCanPaint.setTextSize(StylesBank.std_text_size * scale);
            // Empty text still gets one slot, sized from the letter l, so the block keeps a
            // tappable area.
            if (char_chain.length() < 1) {
                // Using block to visually communicate the meaning of new bounds
                pseudo_index = pseudo_index + 1;
                pseudoBlocksList.add(new PseudoBlock("r"));
                Rect ref_bnd = pseudoBlocksList.get(pseudo_index).bounds;
                FormulaView.mCanPaint.getTextBounds("l", 0, 1, ref_bnd);
                // Using character processing to find different sensible area around for
                pseudo_index = pseudo_index + 1;
                pseudoBlocksList.add(new PseudoBlock("@" + String.valueOf(0)));
                Rect crt_bnd = pseudoBlocksList.get(pseudo_index).bounds;
                // The slot is the l box narrowed by one pixel on the right, with its cursor at the
                // left edge.
                crt_bnd.set(ref_bnd.left, ref_bnd.top, ref_bnd.right - 1, ref_bnd.bottom);
                pseudoBlocksList.get(pseudo_index).insertCursor = new Rect(crt_bnd.left, crt_bnd.top, crt_bnd.left, crt_bnd.bottom);
                pseudoBlocksList.get(pseudo_index).referenceBound = 0;
            } else {
                // Using block to visually communicate the meaning of new bounds
                pseudo_index = pseudo_index + 1;
                pseudoBlocksList.add(new PseudoBlock("r"));
                Rect ref_bnd = pseudoBlocksList.get(pseudo_index).bounds;
                FormulaView.mCanPaint.getTextBounds(char_chain, 0, char_chain.length(), ref_bnd);
                // Using character processing to find different sensible area around for
                pseudoBlocksList.get(pseudo_index).referenceBound = 0;
                int c = 0;
                Rect prev_bnd = new Rect();
                Rect prog_bnd = new Rect();
                pseudo_index = pseudo_index + 1;
                pseudoBlocksList.add(new PseudoBlock("@" + String.valueOf(c)));
                Rect crt_bnd = pseudoBlocksList.get(pseudo_index).bounds;
                FormulaView.mCanPaint.getTextBounds(char_chain, 0, c + 1, prog_bnd);
                crt_bnd.set(ref_bnd.left, ref_bnd.top, prog_bnd.right / 2, ref_bnd.bottom);
                pseudoBlocksList.get(pseudo_index).insertCursor = new Rect(crt_bnd.left, crt_bnd.top, crt_bnd.left, crt_bnd.bottom);
                pseudoBlocksList.get(pseudo_index).referenceBound = 0;
                cursor_pos = prog_bnd.right;
                prev_bnd.set(crt_bnd);

                for (c = 1; c < char_chain.length(); c++) {
                    pseudo_index = pseudo_index + 1;
                    pseudoBlocksList.add(new PseudoBlock("@" + String.valueOf(c)));
                    crt_bnd = pseudoBlocksList.get(pseudo_index).bounds;
                    FormulaView.mCanPaint.getTextBounds(char_chain, 0, c + 1, prog_bnd);
                    // Each middle slot spans from the previous slot's end to halfway between the
                    // previous and the current character ends, with its cursor at the end of the
                    // previous character.
                    crt_bnd.set(prev_bnd.right, ref_bnd.top, (prog_bnd.right + cursor_pos) / 2, ref_bnd.bottom);
                    pseudoBlocksList.get(pseudo_index).insertCursor = new Rect(cursor_pos, crt_bnd.top, cursor_pos, crt_bnd.bottom);
                    pseudoBlocksList.get(pseudo_index).referenceBound = 0;
                    cursor_pos = prog_bnd.right;
                    prev_bnd.set(crt_bnd);
                }
                pseudo_index = pseudo_index + 1;
                pseudoBlocksList.add(new PseudoBlock("@" + String.valueOf(c)));
                crt_bnd = pseudoBlocksList.get(pseudo_index).bounds;
                // After the loop c equals the text length, so the last slot reaches the right edge
                // of the text and puts its cursor after the final character.
                crt_bnd.set(prev_bnd.right, ref_bnd.top, ref_bnd.right, ref_bnd.bottom);
                pseudoBlocksList.get(pseudo_index).insertCursor = new Rect(crt_bnd.right, crt_bnd.top, crt_bnd.right, crt_bnd.bottom);
                pseudoBlocksList.get(pseudo_index).referenceBound = 0;
            }
            return pseudo_index;
        }

        public int getPseudoBlockAt(int blockID, int block_x, int block_y) {
            List<PseudoBlock> linkedPseudoBlocks = registeredPseudoBlocks.get(blockID);
            SparseArray<Integer> pseudoSizes = new SparseArray<Integer>();
            for (int i = 0; i < linkedPseudoBlocks.size(); i++) {
                if (linkedPseudoBlocks.get(i).bounds.contains(block_x, block_y)) {
                    int area = 0;
                    area = linkedPseudoBlocks.get(i).bounds.width() * linkedPseudoBlocks.get(i).bounds.height();
                    pseudoSizes.append(i, area);
                }
            }
            int retained_index = NOSELECTION;
            if (pseudoSizes.size() > 0) {
                List<Integer> sortedPseudoBlocks = new ArrayList<Integer>();
                // Order the indexes from smallest area to greatest, from highest priority to least priority
                int area_min = Integer.MAX_VALUE;
                int area_min_index = 0;
                // Selection sort on the candidates; strict < keeps the lower pseudo index first
                // when areas tie, since SparseArray keeps its keys in ascending order.
                while (pseudoSizes.size() > 0) {
                    area_min = Integer.MAX_VALUE;
                    for (int i = 0; i < pseudoSizes.size(); i++) {
                        if (pseudoSizes.valueAt(i) < area_min) {
                            area_min = pseudoSizes.valueAt(i);
                            area_min_index = i;
                        }
                    }
                    sortedPseudoBlocks.add(pseudoSizes.keyAt(area_min_index));
                    pseudoSizes.removeAt(area_min_index);
                }
                // If the last previously selected index is amongst the detected indices, looking for the next one
                int new_selected_index = 0;
                // A previous index that is not among the hits, NOSELECTION included, restarts at
                // the smallest area.
                if (sortedPseudoBlocks.contains(previouslySelectedIndex)) {
                    new_selected_index = sortedPseudoBlocks.indexOf(previouslySelectedIndex) + 1;
                    if (new_selected_index < sortedPseudoBlocks.size())
                        previouslySelectedIndex = sortedPseudoBlocks.get(new_selected_index);
                    else return SELECTIONLISTOVER;
                } else previouslySelectedIndex = sortedPseudoBlocks.get(0);
                retained_index = previouslySelectedIndex;
            }
            return retained_index;
        }

        public boolean arePseudoBlockActivated(int blockID) {
            return (registeredPseudoBlocks.get(blockID) != null);
        }

        public PseudoBlock getPseudoBlock(int blockID, int pseudo_index) {
            return registeredPseudoBlocks.get(blockID).get(pseudo_index);
        }

        /**
         * Steps through the list for cursor movement. From no selection, forward lands on 1 and
         * backward on the last slot; from the r box, forward skips to 2 when the text is
         * non-empty. Any result outside the list becomes SELECTIONLISTOVER. Example: for "ab" (4
         * entries), -1 backward gives 3, and 3 forward gives SELECTIONLISTOVER.
         */
        public int nextPseudoBlockIndex(int blockID, int current, int direction) {
            int index = -1;
            if (current == -1) {
                if (direction > 0) index = 1;
                else {
                    index = registeredPseudoBlocks.get(blockID).size() - 1;
                }
            } else if (current == 0) {
                if ((registeredPseudoBlocks.get(blockID).size() > 2) && (direction > 0))
                    index = 2;
                else index = current + direction;
            } else {
                index = current + direction;
            }
            if ((index >= registeredPseudoBlocks.get(blockID).size()) || (index < 0)) {
                index = SELECTIONLISTOVER;
            }
            return index;
        }

        /**
         * Index 2 is the slot after the first character when the text is non-empty; 1 is the only
         * slot of empty text.
         */
        public int getOnNewlyCreatedPseudoBlockIndex(int blockID) {
            return ((registeredPseudoBlocks.get(blockID).size() > 2) ? 2 : 1);
        }

        /**
         * Empties the last activated block's list but leaves it registered, so
         * arePseudoBlockActivated still returns true for that block; previousConcernedBlock is
         * kept.
         */
        public void resetLastConcernedBlock() {
            MathBlock.ensureViabilityOn(previousConcernedBlock);
            if (registeredPseudoBlocks.get(previousConcernedBlock) != null)
                registeredPseudoBlocks.get(previousConcernedBlock).clear();
            previouslySelectedIndex = NOSELECTION;
        }

        public void reset() {
            for (int i = 0; i < registeredPseudoBlocks.size(); i++) {
                registeredPseudoBlocks.valueAt(i).clear();
            }
            registeredPseudoBlocks.clear();
            previouslySelectedIndex = NOSELECTION;
        }

        /**
         * Ignores blockID and reports the flag set by the most recent activatePseudoBlocks call.
         */
        public boolean skipBlockSelectionOnListOver(int blockID) {

            return blocksSameAsBndref;

        }

        /**
         * One entry of a block's list: options is "r" for the whole-text box, or "@" plus the
         * character position for a slot. insertCursor stays null for the r box, and every entry
         * built here has referenceBound 0, the index of the r box.
         */
        public static class PseudoBlock {

            public Rect bounds = new Rect();
            // assumption that there is some data to which we want to refer ⇒ options! ^^
            public String options;
            public Rect insertCursor;
            public int referenceBound;

            public PseudoBlock(String opts) {
                options = opts;
                insertCursor = null;
            }

        }

        /**
         * Index of the entry that getPseudoBlockAt last returned, or NOSELECTION;
         * activatePseudoBlocks writes -1, the same value, when the block changes.
         */
        int previouslySelectedIndex = NOSELECTION;

    }
