/*
 * Hosts a canvas of independent formulas, each a tree of MathBlock objects that is computed,
 * published into a shared MathSpace and placed at a position on a pannable, zoomable grid.
 * Operation buttons, key presses, taps, long presses, scrolls and drags all act on one selection
 * state (formula index, block id, pseudo block index) and edit the selected block through
 * MathBlock's static methods. After each edit the formula's actualizeStructure recomputes it and
 * marks its graphics stale, the listener is notified and the canvas invalidated; onDraw then
 * rebuilds stale layouts, pushes overlapping formulas apart and draws highlight, cursor, help and
 * error text. The formulas, view position and selection can be saved to a Bundle and restored. The
 * setters for the notifiers, listener and tutorial manager must be called before interaction and
 * drawing, because most paths use those fields without a null check.
 */
package com.ralmedor.blockcalculator;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The fragment owns the formula list, the MathSpace environment and the selection; the inner
 * FormulaCanvas reads and writes these fields directly, so a selection change made by either side
 * is seen by the other on the next draw.
 */
public class FormulaFragment extends Fragment {
	
	/**
	 * Formulas are identified by their index in this list (mHighlightedFormula,
	 * mLastHighligtedFormula, mInPlaceBlockEquation), so removing one shifts every later index
	 * down by one; code that deletes a formula must adjust or reset these indices.
	 */
	private ArrayList<FormulaInfo> mFormulae = new ArrayList<FormulaInfo>();
	
	/**
	 * The selected block is a global MathBlock id resolved through MathBlock's static lookups;
	 * mHighlightedFormula is the index of the formula it lies in, or -1 when nothing is selected.
	 */
	private int mHighlightedBlockID = MathBlock.NOSELECTIONID;
	private int mHighlightedFormula = -1;
	private int mLastHighligtedFormula = -1;
	/**
	 * Screen-space rectangle of the highlight, rebuilt by onDraw each time a block is highlighted.
	 */
	private Rect mHighlightedBounds;
	private MathSpace mEnvironment;
	
	/**
	 * Index of the selected pseudo block (an editing position inside the selected block, such as a
	 * digit slot), or PseudoBlocksManager.NOSELECTION when the block as a whole is selected.
	 */
	private int mHighlightedPseudoBlockIndex = PseudoBlocksManager.NOSELECTION;
	private Rect mHighlightedPseudoBlockBounds;
	private PseudoBlocksManager.PseudoBlock mHighlightedPseudoBlock;
	
	/**
	 * Source of the running drag: initDrag sets the block id and its formula index, onDraw paints
	 * a blended rectangle over that block, and ACTION_DRAG_ENDED resets both to -1.
	 */
	private int mInPlaceBlockID = -1;
	private int mInPlaceBlockEquation = -1;
	
	/**
	 * Outline of the dragged content in screen pixels, drawn while hovering empty space; block
	 * drags take it from the drag shadow on entry, operation drags from preProcessOperationDrag.
	 */
	private Rect mDropBounds;
	/**
	 * Distance from the top of the dragged content to its baseline, used to place the outline
	 * under the finger at ACTION_DRAG_LOCATION.
	 */
	private int mDraggedBlockBaselineOffset;
	/**
	 * Subtracted from the drop y before converting it to a formula offset; a block drag sets it to
	 * 0 each time it enters the canvas.
	 */
	private int mDraggedBlockBaselineOffsetRestored;
	private boolean mShowDropBounds = false;
	
	/**
	 * While true, onDraw shows mHighligthedHelpText above the highlighted block; it is set on drag
	 * hover and cleared on exit, drop and drag end.
	 */
	private boolean mHelpDisplay = false;
	private Rect mHelpTextBounds = new Rect();
	private String mHighligthedHelpText = "";
	
	/**
	 * Error text is drawn only while this is true; initDrag turns it off for the duration of a
	 * drag and the drop and drag-end handlers turn it back on.
	 */
	private boolean mErrorDisplay = false;
	private Rect mErrorTextBounds = new Rect();
	
	/**
	 * Height in pixels reserved at the top of the view by the tutorial instructor; focusing treats
	 * it as part of the top margin so a focused block is placed below it.
	 */
	private int mTutorialInstructerSize;
	
	private FormulaCanvas mFormulaCanvas;
	GeneralViewUtility.FocusNotifier mFocusNotifier;
	HighlightNotifier mHighlightNotifier;
	CalculatorActionListener mCalculatorActionListener;
	TutorialManager mTutorialManager;
	
	/**
	 * True from onCreate until the end of the first onCreateView, so saved state is restored only
	 * when the view is built for a newly created fragment, not for a view rebuilt on a retained
	 * one.
	 */
	boolean createdFlag = false;
	public boolean recoveredInstanceState = false;
	
	/**
	 * True while letters typed on the soft keyboard go into a variable or function name;
	 * onCheckIsTextEditor reports it and the canvas key listener ignores keys unless it is set.
	 */
	private boolean variableEditMode;
	
	private PseudoBlocksManager mPBM;
	
	/**
	 * Block built when an operation drag starts so its size can be outlined and it can become a
	 * new formula on drop; createEquationFromPreCreatedBlock takes ownership and nulls this field,
	 * otherwise ACTION_DRAG_ENDED deletes the block.
	 */
	private MathBlock preCreatedBlock = null;
	
	
	
	/** Formula Info: container for displayed and modeled formulas
	 */
	private class FormulaInfo {
		/**
		 * The model tree of the formula; structure holds the Bundle snapshot of it that drawing,
		 * saving and the environment use, and actualizeStructure refreshes that snapshot after
		 * each change.
		 */
		public MathBlock.TopLevel blocksHierarchy;
		public Bundle structure;
		/**
		 * Cached draw instructions; onDraw rebuilds them only when graphicsValid or scaleUpdated
		 * is false, so any change that affects layout must clear one of the two.
		 */
		public FormulaView.BlockInstructions savedGraphics;
		/**
		 * Formula position in unscaled canvas units; appliedOffsetX/Y are the same position in
		 * pixels at the current scale, recomputed in onDraw (baseline 100 at scale 1.5 gives 150).
		 */
		public int baselineOffsetX;
		public int baselineOffsetY = 0;
		public int appliedOffsetX;
		public int appliedOffsetY = 0;
		/**
		 * Drawing-order key: formulas with a smaller sum are drawn first. Only the constructors
		 * set it, so moving a formula later does not change its order.
		 */
		public int XYsum = 0;
		/**
		 * Bounding rectangle of the whole formula in scaled pixels before the view shift is added;
		 * used for hit testing, overlap resolution, visibility and placing help and error text.
		 */
		public Rect wrapper = new Rect();
		/**
		 * Recomputed on every draw; formulas flagged out of bounds are neither ordered nor drawn,
		 * and focusing treats them as needing a scroll.
		 */
		public boolean oob = false;   // out of bounds
		public boolean graphicsValid = false;
		public boolean scaleUpdated = false;
		/**
		 * Maps block id to its scaled rectangle for every drawn block, plus the top-level id
		 * mapped to the wrapper, so a touch anywhere in the formula can select the whole formula.
		 */
		public SparseArray<Rect> blockBounds = new SparseArray<Rect>();
		/**
		 * Whether the designation (name) part and the result are drawn; both also change which
		 * block is treated as the formula's entry point in navigation, deletion and dragging.
		 */
		public boolean dispalyDesignation = false;
		public boolean displayReference = false;
		public boolean displayResult = false;
		public MathBlock.Result result = new MathBlock.Result();                 // store the result of the equation
		/**
		 * True for a decimal result, false for an exact (fraction) one; the equal button shows the
		 * exact state and the value is saved under the key "exact-result" and read back into this
		 * same field.
		 */
		public boolean approximate = true;
		/**
		 * Id of the block the error text is attached to, or -1 when no error text should be drawn.
		 */
		public int errorBlockID = -1;
		public String errorText = "";
		public Boolean displayError = false;
		public boolean hasError = false;
		/**
		 * Operations applied through alterHighLighted, decremented by a plain backspace; a
		 * positive count lets processOperation start a new formula from the result at the next
		 * operation.
		 */
		public int nAppliedOperations = 0;
		
		
		/**
		 * Rebuilds the tree from a saved structure Bundle; createRecursive may throw on a
		 * malformed Bundle, so callers catch Exception and skip the formula.
		 */
		FormulaInfo(Bundle struct, int offs_x, int offs_y) throws Exception {
			baselineOffsetX = offs_x;
			baselineOffsetY = offs_y;
			XYsum = offs_x+offs_y;
			structure = struct;
			blocksHierarchy = (MathBlock.TopLevel) MathBlock.createRecursive(MathBlock.TOPLEVELID, structure, mEnvironment);
			
			savedGraphics = new FormulaView.BlockInstructions();
			FormulaView.initBlockInstructions(savedGraphics);
			
			// actualizeStructure does not touch savedGraphics, so it can run before or after the
			// instruction buffer is set up.
			actualizeStructure();
		}
		
		/**
		 * Wraps a subtree in a new top level of the given kind; the subtree becomes the formula
		 * body.
		 */
		FormulaInfo(MathBlock.Designation.Kind kind, MathBlock formulaHierarchy, int offs_x, int offs_y) {
			baselineOffsetX = offs_x;
			baselineOffsetY = offs_y;
			XYsum = offs_x+offs_y;
			blocksHierarchy = MathBlock.TopLevel.newBlockHierarchy(kind, formulaHierarchy, mEnvironment);
			actualizeStructure();
			
			savedGraphics = new FormulaView.BlockInstructions();
			FormulaView.initBlockInstructions(savedGraphics);
		}
		FormulaInfo(MathBlock.TopLevel tl, int offs_x, int offs_y) {
			baselineOffsetX = offs_x;
			baselineOffsetY = offs_y;
			XYsum = offs_x+offs_y;
			blocksHierarchy = tl;
			actualizeStructure();
			
			savedGraphics = new FormulaView.BlockInstructions();
			FormulaView.initBlockInstructions(savedGraphics);
		}
		
		/**
		 * Computes the result with unit options taken from the formula's result block, replaces
		 * the structure snapshot, publishes the formula into the environment under its designation
		 * and reference, and marks graphics stale. Every edit must end with a call to this, or
		 * drawing and other formulas keep using the old structure and value.
		 */
		public void actualizeStructure() {
			result = blocksHierarchy.compute(MathBlock.UnitsOptions.localOptions(blocksHierarchy.result.giveDegrees));
			structure = blocksHierarchy.formulaStructure();
			switch(blocksHierarchy.designation.getKind()) {
			case Equation :                                             
				// Equations publish their whole structure, variables their computed value and
				// functions only the "formula" sub-bundle of the structure.
				mEnvironment.updateEquation(blocksHierarchy.designation.getDesignation(), structure);
				break;
			case Variable :
				// A variable formula always shows its name, whatever the flag was before.
				dispalyDesignation = true;
				mEnvironment.updateVariable(blocksHierarchy.designation.getDesignation(), result);
				break;
			case Function :
				mEnvironment.updateFunction(blocksHierarchy.designation.getDesignation(), structure.getBundle("formula"));
				break;
			default:
				break;
			}
			
			// The result is also published under the formula's reference name for every kind, so
			// other formulas can refer to it.
			mEnvironment.updateReference(blocksHierarchy.reference.toString(), result);
			graphicsValid = false;
		}
		
		public MathBlock.Designation.Kind getKind() {
			return blocksHierarchy.designation.getKind();
		}
	}
	
	
	/**
	 * Withdraws the formula from the environment (null, or an empty ResultFormat for a variable),
	 * dereferences its blocks and removes it; an index outside the list is ignored. It does not
	 * touch the selection, so callers reset or adjust the highlighted indices themselves.
	 */
	public void deleteFormula(int index) {
		if(index<0 || index>=mFormulae.size()) return;
		FormulaInfo fi = mFormulae.get(index);
		// clear equation from environment
		switch (fi.blocksHierarchy.designation.getKind()) {
		case Equation :
			mEnvironment.updateEquation(fi.blocksHierarchy.designation.getDesignation(), null);
			break;
		case Variable :
			mEnvironment.updateVariable(fi.blocksHierarchy.designation.getDesignation(), new MathBlock.ResultFormat());
			break;
		case Function :
			mEnvironment.updateFunction(fi.blocksHierarchy.designation.getDesignation(), null);
			break;
		default:
			break;
		}
		mEnvironment.updateReference(fi.blocksHierarchy.reference.toString(), null);
		
		// dereference included blocks
		mFormulae.get(index).blocksHierarchy.dereferenceRecursive();
		
		// Every formula after this index moves down by one.
		mFormulae.remove(index);
	}

	/** Sets the required state for the fragment. Called at first fragment creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createdFlag = true;
		// Each fragment creation starts with an empty environment and a pseudo block manager bound
		// to the application context.
		mEnvironment = new MathSpace();
		mPBM = new PseudoBlocksManager(getActivity().getApplicationContext());
	}

	/**
	 * A new canvas is created on every call; the formulas kept in mFormulae survive view rebuilds,
	 * and saved state is loaded only on the first view after onCreate.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// create empty fragment
		mFormulaCanvas = new FormulaCanvas(getActivity());
		// recover image/objects on screen rotation
		if(createdFlag && savedInstanceState != null && savedInstanceState.containsKey("saved-formula-frag")) {
			recoveredInstanceState = true;
			Bundle canvasInfo = savedInstanceState.getBundle("saved-formula-frag");
			// true restores shift and scale as well as the formulas and selection.
			fillFormulaeInfo(canvasInfo, true);
			// ensure the highlighted block is correctly placed in smartphone landscape mode
			if(StylesBank.modeUI == StylesBank.UImode.SMARTPHONE_LANDSCAPE && mHighlightedFormula > -1 && mHighlightedFormula < mFormulae.size()) {
				mFormulaCanvas.forceNavigationButtonRedraw = true;
				focusOnHighlightedBlock(false, true, false);
			}
			
		}
		createdFlag = false;
		return mFormulaCanvas;
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * The key matches the one read back in onCreateView.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("saved-formula-frag", getFormulaeInfo());
	}
	
	
	public void setCalculatorActionListener(CalculatorActionListener cal) {
		mCalculatorActionListener = cal;
	}

	
	
	/**
	 * Toggles the highlighted formula between decimal and exact display: with fraction mode on and
	 * a result worth converting, the first press sets approximate to false, the next press back to
	 * true; with fraction mode off it always stays true. The result block is then selected, the
	 * error display enabled and the first error, if any, selected instead.
	 */
	public void displayResult() {
		if(this.mHighlightedFormula==-1) return;
		FormulaInfo fi = mFormulae.get(this.mHighlightedFormula);
		if (fi.approximate && SettingsActivity.fraction_mode == true
				&& ConversionUtility.makeSenseToBeConvertedToFraction(fi.result)) {
			fi.approximate = false;
		} else {
			fi.approximate = true;
		}
		mCalculatorActionListener.actualizeEqualButton(fi.approximate ? false : true);
		fi.displayResult = true;
		// Update result display and create a preview block
		fi.blocksHierarchy.result.actualizeComputeOptions(fi.approximate);
		fi.actualizeStructure();
		mHighlightedBlockID = mFormulae.get(mHighlightedFormula).blocksHierarchy.result.blockID;
		
		fi.displayError = true;
		showErrorOnHighlighted(true);
		
		onChangeSelection();
		mTutorialManager.notifyUserAction(TutorialManager.USER_ACTION_RESULT, MathBlock.getBlockClassname(mHighlightedBlockID), null, true);
	}
	
	
	/**
	 * Resetting approximate to true makes the next displayResult start the toggle from the decimal
	 * state again.
	 */
	public void hideResult() {
		if(this.mHighlightedFormula==-1 || !mFormulae.get(mHighlightedFormula).displayResult) return;
		FormulaInfo fi = mFormulae.get(mHighlightedFormula);
		fi.approximate = true;
		mCalculatorActionListener.actualizeEqualButton(fi.approximate ? false : true);
		fi.displayResult = false;
	}
	
	
	/**
	 * When the selection was cleared, the formula that was selected last is reused; all formulas
	 * are then recomputed so those referring to it see its new value.
	 */
	public void displayResultForHighlightedFormulaAndActualizeAll() {
		if(this.mHighlightedFormula==-1 && this.mLastHighligtedFormula!=-1) {
			this.mHighlightedFormula = this.mLastHighligtedFormula;
		}
		displayResult();
		computeAll();
		mFormulaCanvas.invalidate();
	}


	
	/**
	 * Applies an operation (class name oc, options oo, alter method am): with nothing, a result or
	 * a designation selected it creates a new formula at a free stack spot; otherwise it changes
	 * the designation or alters the selected block. The view is then scrolled only if the
	 * selection left the screen, and a designation operation enters name editing.
	 */
	public void processOperation(String oc, String oo, int am) {
		// The tutorial sees the class of the selection before the operation changes it.
		mTutorialManager.notifyPreUserAction(MathBlock.getBlockClass(mHighlightedBlockID));
		// on a second operation, if enabled, continue from the result of the selected formula
		if(mHighlightedFormula!=-1 && SettingsActivity.doesAutoCreateNewEquationAtSecondOperation()
		&& mFormulae.get(mHighlightedFormula).nAppliedOperations>0
		&& am!=MathBlock.AlterMethod.WRITE )
		{                                              
			// With auto-create enabled, a formula that already had an operation and a non-WRITE
			// method shows its result first and selects it, so the branch below starts a new
			// formula from that result.
			displayResult();
			mHighlightedBlockID = mFormulae.get(mHighlightedFormula).blocksHierarchy.result.blockID;
		}
		// select class object target to operation
		Class<?> target_class = MathBlock.getBlockClass(mHighlightedBlockID);
			// create new
			if( mHighlightedBlockID == MathBlock.NOSELECTIONID || target_class == MathBlock.ResultValue.class
				|| target_class.getSuperclass() == MathBlock.Designation.class) {
				// With nothing, a result or a designation selected, DEFINE creates nothing
				// unless the operation is a designation.
				if(am!=MathBlock.AlterMethod.DEFINE || oc.contains("Designation")) {
					// create new standalone
					Point stack_spot = findFreeEquationStackSpot();
					createEquationFromOP(oc, oo, stack_spot.x, stack_spot.y);
				}
			}
			else { 
				// append to existing
				if(oc.contains("Designation")) {
					alterDesignation(oc, oo, am);
				}
				else {
					// An operation on a selected top level is ignored.
					if(target_class != MathBlock.TopLevel.class) {
						alterHighLighted(oc, oo, am);
					}
				}
				
			}
		
		
		
		focusOnHighlightedBlock(true, false, true);
		if(oc.contains("Designation")) {
			focusOnHighlightedAlterableDesignation();
		}
	
		mTutorialManager.notifyUserAction(TutorialManager.USER_ACTION_OPERATION, oc, oo, true);
	}
	
	
	/**
	 * Runs once per operation drag (a second call is ignored while a block exists) and builds the
	 * block so its size is known before the drop. A designation is wrapped in a blank designated
	 * top level and measured with the designation shown; any other block is measured alone.
	 * Reflection failures are printed and leave preCreatedBlock null.
	 */
	public void preProcessOperationDrag(String oc, String oo, int am) {
		if(preCreatedBlock!=null) return;
		try {
			preCreatedBlock = MathBlock.createBlock(oc, oo, mEnvironment, null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		if(preCreatedBlock==null) return;
		FormulaView.BlockInstructions bi;
		if(oc.contains("Designation")) {
			preCreatedBlock = MathBlock.TopLevel.newDesignatedBlank((MathBlock.Designation) preCreatedBlock, mEnvironment);
			FormulaView.BlockBounds for_bounds = new FormulaView.BlockBounds();
			bi = new FormulaView.BlockInstructions();
			FormulaView.initBlockInstructions(bi);
			FormulaView.toplevelDrawInstructionForFormulaFragment(bi, preCreatedBlock.formulaStructure(), null, for_bounds,
	                true, false, false, mFormulaCanvas.scaleFactor);
		}
		else {
			bi = FormulaView.recursiveFormulaDraw(preCreatedBlock.formulaStructure(), true, null, false, mFormulaCanvas.scaleFactor);
		}
		// Width and baseline offset are recorded for centring the outline and the new formula
		// under the finger.
		mDropBounds = bi.bounds;
		mDropBoundsWidth = mDropBounds.width();
		mDraggedBlockBaselineOffset = FormulaView.mBlocksYOffset.get( bi.blockID );
	}
	
	
	public void preCopyStoredBlockDrag(Rect bounds ) {
	}
	
	
	/**
	 * Kept apart from mDropBounds, which the drag end sets to null, and used to centre the drop x
	 * of an operation drag.
	 */
	private int mDropBoundsWidth = 0;
	/**
	 * Creates a new formula from an operation at unscaled position (x, y). When a result is
	 * selected, the new formula starts either from a reference to that formula (setting on; the
	 * source then shows its reference) or from the result block extracted; when a designation is
	 * selected it starts from that designation; otherwise from nothing. Nothing happens when the
	 * trial limit is reached.
	 */
	public void createEquationFromOP(String op_class, String op_options, int x, int y) {
		// does not accept the formula if it would exceed the number of formulas allowed in the trial version
		if(checkTrialFormulasLimit()) {
		
				try {
					MathBlock newBlock;	
					if(mHighlightedBlockID != MathBlock.NOSELECTIONID && MathBlock.getBlockClass(mHighlightedBlockID).equals(MathBlock.ResultValue.class)) {
						// create new formula with previous result as initial block
						MathBlock.Designation designation = mFormulae.get(mHighlightedFormula).blocksHierarchy.designation;
						MathBlock prev_res;
						if( SettingsActivity.createResultReferenceOnAppendResult() ) {
							mFormulae.get(mHighlightedFormula).displayReference = true;
							mFormulae.get(mHighlightedFormula).graphicsValid = false;
							prev_res = MathBlock.EquationReference.newEquationReference(
		                    		mFormulae.get(mHighlightedFormula).blocksHierarchy.reference.toString(), mEnvironment);
		                }
		                else {
		                	prev_res = MathBlock.extractBlock(mHighlightedBlockID, mEnvironment, false);
		                }
						
						newBlock = MathBlock.createBlock(op_class, op_options, mEnvironment, 
														 prev_res);
					} else if(mHighlightedBlockID != MathBlock.NOSELECTIONID && MathBlock.getBlockClass(mHighlightedBlockID).getSuperclass().equals(MathBlock.Designation.class)) {
						// create new formula with the selected designation as initial block
						MathBlock blockToUse = MathBlock.extractBlock(mHighlightedBlockID, mEnvironment, false);
						newBlock = MathBlock.createBlock(op_class, op_options, mEnvironment, 
														 blockToUse);
						
					} else {
						newBlock = MathBlock.createBlock(op_class, op_options, mEnvironment, 
								 null);
					} 
					if(newBlock!=null) {
						// A designation operation makes a blank formula with that designation; any
						// other operation becomes the body of a new equation.
						if(op_class.contains("Designation")) {
							mFormulae.add(new FormulaInfo(MathBlock.TopLevel.newDesignatedBlank((MathBlock.Designation) newBlock, mEnvironment), x, y));
							mHighlightedBlockID = newBlock.blockID;
						}
						else {
							mFormulae.add(new FormulaInfo(MathBlock.Designation.Kind.Equation, newBlock, x, y));
						}
						
						setSelectionInsideNewlyCreatedBlock(newBlock.blockID);
						
						// Set after the selection helper, which only changes the block id and
						// pseudo index.
						mHighlightedFormula = mFormulae.size()-1;
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (java.lang.InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
		
			
			// These steps run even when creation failed, refreshing whatever formula index is
			// selected.
			mFormulaCanvas.invalidate();
			mFormulae.get(mHighlightedFormula).actualizeStructure();
			mCalculatorActionListener.notifyFormualeStructureActualized();
			mFocusNotifier.notifyGotFocus();
			displayTrialBlocksAmount();
		}
	}
	
	
	/**
	 * Turns the block from preProcessOperationDrag into a new formula at the drop position; it
	 * acts only when the drop was on empty space (no block selected). A designated top level is
	 * used as is with the selection moved inside it, any other block becomes an equation body.
	 */
	public void createEquationFromPreCreatedBlock(int x, int y) {
		// does not accept the formula if it would exceed the number of formulas allowed in the trial version
		if(checkTrialFormulasLimit()) {
		if(mHighlightedBlockID == MathBlock.NOSELECTIONID && preCreatedBlock!=null) {
			if(preCreatedBlock.getClass().equals(MathBlock.TopLevel.class)) {
				mFormulae.add(new FormulaInfo((MathBlock.TopLevel)preCreatedBlock, x, y));
				setSelectionInsideNewlyCreatedBlock(preCreatedBlock.blockID);
			} 
			else {
				mFormulae.add(new FormulaInfo(MathBlock.Designation.Kind.Equation, preCreatedBlock, x, y));
			}
			
			mHighlightedFormula = mFormulae.size()-1;
			mCalculatorActionListener.notifyFormualeStructureActualized();
			// The block now belongs to the canvas.
			preCreatedBlock = null;
		}
		displayTrialBlocksAmount();
		}
	}
	
	
	
	/**
	 * Chooses what to select after a block was created or altered: a block that nominated its own
	 * next highlight through MathBlock's saved fields wins; a block with pseudo blocks is selected
	 * with the pseudo position its manager gives for new blocks; otherwise the nominated inner
	 * block, or the neighbour one step forward.
	 */
	private void setSelectionInsideNewlyCreatedBlock(int new_block_ID) {
		boolean inside_block_provided = false;
		
		// check if a selection provided itself (useful when creating references)
		if(MathBlock.savedNextHighlightForBlock==new_block_ID && MathBlock.savedNextHighlightID!=-1 ) {
			inside_block_provided = true;
			new_block_ID = MathBlock.savedNextHighlightID;
			
		}
		
		// check if pseudo blocks are available, use interior blocks as default behavior
		if(mPBM.usePseudoBlocks(new_block_ID)) {
			
			mHighlightedBlockID = new_block_ID;
			mPBM.activatePseudoBlocks(mHighlightedBlockID, getActivity().getApplicationContext(), mFormulaCanvas.scaleFactor);
			mHighlightedPseudoBlockIndex = mPBM.getOnNewlyCreatedPseudoBlockIndex(mHighlightedBlockID);
		}
		else {
			if(inside_block_provided) {
				mHighlightedBlockID = new_block_ID;
				mHighlightedPseudoBlockIndex = PseudoBlocksManager.NOSELECTION;
				mPBM.resetLastConcernedBlock();
			}
			else {
				// select neighbor block on creation
				mHighlightedBlockID = MathBlock.neighbourBlock(new_block_ID, 1);
				mHighlightedPseudoBlockIndex = PseudoBlocksManager.NOSELECTION;
				mPBM.resetLastConcernedBlock();
			}
			
		}
		onChangeSelection();
	}

	
	/**
	 * Alters the selected block with operation oc, options oo and method am. Typing into a Value
	 * while a pseudo position is selected edits in place and moves the cursor; every other case
	 * replaces or extends the block, counts the operation and reselects. Both paths hide the
	 * result, then recompute, notify, redraw and update the error display.
	 */
	public void alterHighLighted(String oc, String oo, int am) {
		if(mHighlightedBlockID == MathBlock.NOSELECTIONID) return;
		try {
			// oc must appear in the string form of the Value class, so it names that class.
			if(MathBlock.getBlockClass(mHighlightedBlockID) == MathBlock.Value.class
					&& MathBlock.Value.class.toString().contains(oc)
					&& mHighlightedPseudoBlockIndex != PseudoBlocksManager.NOSELECTION ) {   // digits typed into a selected pseudo block of a value
				
				// The first character of oo is the action prefix, so "a12" counts 2 inserted
				// digits.
				int digits_inserted = oo.length() - 1;
				// append the options of the selected pseudo block to the typed digits
				oo += mPBM.getPseudoBlock(mHighlightedBlockID, mHighlightedPseudoBlockIndex).options;
				mHighlightedBlockID = MathBlock.alterBlock(mHighlightedBlockID, oc, oo, am, mEnvironment);
				// -1 if not found
				if(mHighlightedBlockID < 0) {
					mHighlightedPseudoBlockIndex = PseudoBlocksManager.NOSELECTION;
					mPBM.resetLastConcernedBlock();
					
				}
				else {
					mPBM.activatePseudoBlocks(mHighlightedBlockID, getActivity().getApplicationContext(), FormulaView.mBlocksScales.get(mHighlightedBlockID));
					// For an append ('a'), the cursor advances by the digits inserted; when the
					// text holds a '.' and the block already had a fractional part at the last
					// draw, the cursor stays where it is.
					if(oo.charAt(0) == 'a') {
						if(oo.contains(".")) {
							if(FormulaView.mBlocksWithFractionalPart.get(mHighlightedBlockID)==null 
								|| !FormulaView.mBlocksWithFractionalPart.get(mHighlightedBlockID)) {
								mHighlightedPseudoBlockIndex = mPBM.nextPseudoBlockIndex(
										mHighlightedBlockID, mHighlightedPseudoBlockIndex, digits_inserted);
							}
						} else {
							mHighlightedPseudoBlockIndex = mPBM.nextPseudoBlockIndex(
									mHighlightedBlockID, mHighlightedPseudoBlockIndex, digits_inserted);
						}
					}
					
				}
				
				hideResult();
			}
			else { // in all other cases
				
				int nID;
		
				nID = MathBlock.alterBlock(mHighlightedBlockID, oc, oo, am , mEnvironment);
				mFormulae.get(mHighlightedFormula).nAppliedOperations++;
				
				// highlight the result after mutation
				setSelectionInsideNewlyCreatedBlock(nID);
				mHighlightedBlockID = nID;
				hideResult();
			}
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Runs even if alterBlock threw, so the displayed state always matches the model.
		mFormulae.get(mHighlightedFormula).actualizeStructure();
		mCalculatorActionListener.notifyFormualeStructureActualized();
		mFormulaCanvas.invalidate();
		onChangeSelection();
		showErrorOnHighlighted(true);
	}


	/**
	 * When error display is on for the selected formula, selects the block of the first entry in
	 * its result's error array (SparseArray keeps keys in ascending order, so the lowest block id)
	 * and sets the matching localized message; otherwise clears hasError.
	 */
	public void showErrorOnHighlighted(boolean select_faulty_block) {
		if(mHighlightedFormula!=-1) {
			FormulaInfo fi = mFormulae.get(mHighlightedFormula);
			if(fi.displayError && fi.result!=null && fi.result.errors.size()>0) {
				fi.errorBlockID = fi.result.errors.keyAt(0);
				mHighlightedBlockID = fi.errorBlockID;
				MathBlock.Error err = fi.result.errors.valueAt(0);
				switch (err) {
				case BLANK_BLOCK :
					fi.errorText = getResources().getString(R.string.error_blank);
					break;
				case DIVIDE_BY_0 :
					fi.errorText = getResources().getString(R.string.error_divide0);
					break;
				case MISSING_CHILD_BLOCKS :
					fi.errorText = getResources().getString(R.string.error_missing);
					break;
				case NAN_VALUE :
					fi.errorText = getResources().getString(R.string.error_NaN);
					break;
				case UNDEFINED_VARIABLE :
					fi.errorText = getResources().getString(R.string.error_undefinedVar);
					break;
				case ZERO_ROOT :
					fi.errorText = getResources().getString(R.string.error_root0);
					break;
				case UNDEFINED_EQUATION:
					fi.errorText = getResources().getString(R.string.error_undefinedRef);
					break;
				case USER_FUNC_INTERNAL:
					fi.errorText = getResources().getString(R.string.error_funcIntern);
					break;
				case USER_FUNC_IN_FUNC:
					fi.errorText = getResources().getString(R.string.error_funcInFunc);
					break;
				default:
					fi.errorText = getResources().getString(R.string.error_unknown);
					break;
				}
				fi.hasError = true;
			}
			else {
				fi.hasError = false;
			}
		}
	}



	/**
	 * Designations belong to the top level, so the top-level block is altered and its returned id
	 * becomes the selection; the designation is forced visible and any pseudo selection dropped.
	 */
	public void alterDesignation(String oc, String oo, int am) {
		if(mHighlightedBlockID == MathBlock.NOSELECTIONID) return;
		mFormulae.get(mHighlightedFormula).dispalyDesignation = true;
		try {
			mHighlightedBlockID = MathBlock.alterBlock(mFormulae.get(mHighlightedFormula).blocksHierarchy.blockID,oc, oo, am, mEnvironment);
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		mHighlightedPseudoBlockIndex = PseudoBlocksManager.NOSELECTION;
		mPBM.resetLastConcernedBlock();
		onChangeSelection();
		mFormulae.get(mHighlightedFormula).actualizeStructure();
		mCalculatorActionListener.notifyFormualeStructureActualized();
		mFormulaCanvas.invalidate();
	}
	
	/**
	 * If the selection is a designation, enters name editing: shows the soft keyboard, forces the
	 * designation visible and, where pseudo blocks exist, puts the cursor at pseudo index 0.
	 */
	private void focusOnHighlightedAlterableDesignation() {
		if(mHighlightedBlockID == MathBlock.NOSELECTIONID) return;
		if( MathBlock.getBlockClass(mHighlightedBlockID).getSuperclass().equals(MathBlock.Designation.class)) {
			variableEditMode = true;
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mFormulaCanvas, InputMethodManager.SHOW_IMPLICIT);
			mFormulae.get(mHighlightedFormula).dispalyDesignation = true;
			
			if(mPBM.usePseudoBlocks(mHighlightedBlockID)) {
				mPBM.activatePseudoBlocks(mHighlightedBlockID, getActivity(), mFormulaCanvas.scaleFactor);
				mHighlightedPseudoBlockIndex = 0;
			
			}
		}
	}

	/**
	 * Only raises flags that the next onDraw consumes through checkForRedrawDueToHighlightShift;
	 * nothing scrolls until the canvas is redrawn, and a negative block id or no selected formula
	 * makes it a no-op.
	 */
	private void focusOnHighlightedBlock(boolean OOBonly, boolean scaleHeight, boolean smoothScroll) {
		if(mHighlightedFormula==-1 || mHighlightedBlockID<0){
			return;
		}
		
		// notify canvas to handle scrolling
		mFormulaCanvas.focusOnHighlighted = true;
		mFormulaCanvas.focusOnHighlightedOOBonly = OOBonly;
		mFormulaCanvas.focusOnHighlightedAndScale = scaleHeight;
		mFormulaCanvas.smoothScroll = smoothScroll;
	}

	
	
	/**
	 * Deletes according to the selection. A block without pseudo blocks that qualifies under
	 * checkFormulaForRemoval removes the whole formula and clears the selection. Otherwise it
	 * removes one pseudo element, hides the result (selecting the top level), resets the
	 * designation to a plain equation one, or backspaces a standard block; the formula is then
	 * recomputed and the returned id selected.
	 */
	public void deleteHighLighted() {
		Log.d("debug","mHighlightedBlockID = "+mHighlightedBlockID+" mHighlightedPseudoBlockIndex = "+mHighlightedPseudoBlockIndex+" mHighlightedFormula = "+mHighlightedFormula);
		if(mHighlightedBlockID == MathBlock.NOSELECTIONID) return;
		int nID;

		if(!mPBM.usePseudoBlocks(mHighlightedBlockID) && checkFormulaForRemoval(mHighlightedFormula, mHighlightedBlockID)) {
			// delete the whole formula
			mTutorialManager.notifyUserAction(TutorialManager.USER_ACTION_DELETE, MathBlock.getBlockClassname(mHighlightedBlockID), null, true);
			deleteFormula(mHighlightedFormula);
			// select nothing
			setEmptyHighlighted(false);
		}
		else {
			// follow a hierarchy
			mTutorialManager.notifyUserAction(TutorialManager.USER_ACTION_DELETE, MathBlock.getBlockClassname(mHighlightedBlockID), null, true);
			nID = -1;                                                                        
			if(mPBM.usePseudoBlocks(mHighlightedBlockID) 
					&& mHighlightedPseudoBlockIndex != PseudoBlocksManager.NOSELECTION  ) {
				// remove one pseudo block element
				nID = MathBlock.backspaceOnBlock(mHighlightedBlockID,
						mPBM.getPseudoBlock(mHighlightedBlockID, mHighlightedPseudoBlockIndex).options);
				// The cursor moves back one step but not below 1: index 1 deletes and stays at 1.
				mHighlightedPseudoBlockIndex--;
				if(mHighlightedPseudoBlockIndex<1) mHighlightedPseudoBlockIndex = 1;
				
				hideResult();
				
			}
			else if(MathBlock.getBlockClass(mHighlightedBlockID).equals(MathBlock.ResultValue.class)) {
				mFormulae.get(mHighlightedFormula).displayResult = false;
				mFormulae.get(mHighlightedFormula).displayError = false;
				nID = mFormulae.get(mHighlightedFormula).blocksHierarchy.blockID;
				hideResult();
			}
			else if( MathBlock.getBlockClass(mHighlightedBlockID).getSuperclass().equals(MathBlock.Designation.class)) {
				
				try {
					// Redefining with an empty EquationDesignation turns a named variable or
					// function back into an unnamed equation.
					nID = MathBlock.alterBlock(mFormulae.get(mHighlightedFormula).blocksHierarchy.blockID,
							  "com.ralmedor.blockcalculator.MathBlock$EquationDesignation", "", MathBlock.AlterMethod.DEFINE, mEnvironment);
				} catch (java.lang.InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				mFormulae.get(mHighlightedFormula).dispalyDesignation = false;
			}
			else {
				// else remove standard block
				nID = MathBlock.backspaceOnBlock(mHighlightedBlockID, "");
				mFormulae.get(mHighlightedFormula).nAppliedOperations--;
				hideResult();
			}
			
			mFormulae.get(mHighlightedFormula).actualizeStructure();
			mCalculatorActionListener.notifyFormualeStructureActualized();
			
			
			// A new pseudo layout is built for the returned block because the positions shift
			// after a deletion.
			mHighlightedBlockID = nID;
			// highlight pseudo blocks if they shift on deletion
			if(mPBM.usePseudoBlocks(mHighlightedBlockID)) {
				mPBM.activatePseudoBlocks(mHighlightedBlockID, getActivity().getApplicationContext(), FormulaView.mBlocksScales.get(mHighlightedBlockID));
			}
		}
		
		mFormulaCanvas.invalidate();
		showErrorOnHighlighted(true);
		displayTrialBlocksAmount();
	}
	
	
	/**
	 * True when the block has no parent (it is a top level) or is a direct child of the formula's
	 * top level while neither designation nor result is shown; deletion and trash drops remove the
	 * whole formula in that case.
	 */
	public boolean checkFormulaForRemoval(int formula, int next_highlighted_block) {
		return MathBlock.getParentID(next_highlighted_block) == -1 
				|| ( 
						( MathBlock.getParentID(next_highlighted_block)	   == mFormulae.get(formula).blocksHierarchy.blockID 
						&& !mFormulae.get(formula).dispalyDesignation
						&& !mFormulae.get(formula).displayResult )
						);
		
	}
	
	
	/**
	 * True only when the block is the formula's own top level; -1 for either argument gives false.
	 */
	private boolean isBlockCompleteEquation(int formula, int block_id) {
		boolean isComplete = false;
		if(formula!= -1 && block_id != -1) {
			FormulaInfo fi = mFormulae.get(formula);
			Class<?> block_class = MathBlock.getBlockClass(block_id);
			if(block_class.equals(MathBlock.TopLevel.class) && fi.blocksHierarchy.blockID == block_id ) {
				isComplete = true;
			}
		}
		return isComplete;
	}
	
	/**
	 * True for the formula's top level, or for its body block when the body's parent is the top
	 * level and the designation is hidden; -1 for either argument gives false.
	 */
	private boolean isBlockStandalone(int formula, int block_id) {
		boolean standalone = true;
		if(formula != -1 && block_id != -1) {
			FormulaInfo fi = mFormulae.get(formula);
			Class<?> block_class = MathBlock.getBlockClass(block_id);
			if(block_class.equals(MathBlock.TopLevel.class) && fi.blocksHierarchy.blockID == block_id) {
				// nothing to do
			}
			// standalone only if the block is the first block in the formula
			else if(MathBlock.getParentID(block_id) != fi.blocksHierarchy.blockID
					|| fi.dispalyDesignation 
					|| fi.blocksHierarchy.formula.blockID != block_id) {
					standalone = false;
			}
		}
		else {
			standalone = false;
		}
		return standalone;
	}
	
	/**
	 * True when the block's class directly extends Designation and its parent is this formula's
	 * top level.
	 */
	private boolean isBlockDesignation(int formula, int block_id) {
		boolean isDesignation = false;
		if(formula != -1 && block_id != -1) {
			FormulaInfo fi = mFormulae.get(formula);
			Class<?> block_class = MathBlock.getBlockClass(block_id);
			if( block_class.getSuperclass().equals(MathBlock.Designation.class) && (fi.blocksHierarchy.blockID == MathBlock.getParentID(block_id))) {
				isDesignation = true;
			}
		}
		return isDesignation;
	}
	
	/**
	 * False when a non-equation designation or the result is shown; tap cycling then keeps the top
	 * level among the blocks it cycles through.
	 */
	private boolean isFormulaStandalone(FormulaInfo fi) {
		return !(fi.dispalyDesignation && (fi.blocksHierarchy.designation.getKind() != MathBlock.Designation.Kind.Equation) ) && !fi.displayResult;
	}
	

	
	
	/**
	 * Removes a block dropped on the trash. It relies on mInPlaceBlockEquation still holding the
	 * drag source formula, which ACTION_DRAG_ENDED resets to -1.
	 */
	public void deleteDraggedOnTrash(int blockID) {
		// The source recorded at drag start decides whether the whole formula goes; its parent is
		// only known before it is deleted.
		boolean removeFormula = checkFormulaForRemoval(mInPlaceBlockEquation, mInPlaceBlockID);
		MathBlock.deleteBlock(blockID);
		
		if(removeFormula) {
			deleteFormula(mInPlaceBlockEquation);
			mInPlaceBlockEquation = -1;
			setEmptyHighlighted(false);
		}
		else {
			mFormulae.get(mInPlaceBlockEquation).actualizeStructure();
			mCalculatorActionListener.notifyFormualeStructureActualized();
			hideResult();
		}
		
		mFormulaCanvas.invalidate();
		showErrorOnHighlighted(true);
		displayTrialBlocksAmount();
	}
	

	/**
	 * Moves the selection by direction (+1 forward, -1 back): first through pseudo positions, then
	 * to the neighbour block, and when the formula runs out, into the next formula with
	 * wrap-around; hidden designations and results are skipped by calling itself again.
	 */
	public void nextHighlightedBlock(int direction) {
		if(this.mFormulae.size()==0) return;
		// highlight pseudo preceding and following blocks
		if(this.mPBM.usePseudoBlocks(this.mHighlightedBlockID)) {
			
			this.mPBM.activatePseudoBlocks(this.mHighlightedBlockID, getActivity().getApplicationContext(), FormulaView.mBlocksScales.get(this.mHighlightedBlockID));
		
			mHighlightedPseudoBlockIndex = mPBM.nextPseudoBlockIndex(mHighlightedBlockID, mHighlightedPseudoBlockIndex, direction);
			// SELECTIONLISTOVER means the cursor left the pseudo positions, so selection moves on
			// to the neighbouring block.
			if(mHighlightedPseudoBlockIndex==PseudoBlocksManager.SELECTIONLISTOVER) {                      // means not part of pseudo blocks    
				mHighlightedBlockID = MathBlock.neighbourBlock(mHighlightedBlockID, direction);
				mHighlightedPseudoBlockIndex = PseudoBlocksManager.NOSELECTION;
				mPBM.resetLastConcernedBlock();
			}
		} // else highlight interior blocks
		else {
			// The block being left is finalized (number edit, keyboard, error marker) before the
			// selection changes.
			todoBeforeChangeSelection();
			mHighlightedBlockID = MathBlock.neighbourBlock(mHighlightedBlockID, direction);
		}
		// highlight next formula if no neighbour block is left
		if(mHighlightedBlockID==MathBlock.NOSELECTIONID) {
			
			if(mHighlightedFormula == -1) {
				if(direction == 1) {
					mHighlightedFormula = 0;
				}
				else {
					mHighlightedFormula = mFormulae.size()-1;
				}
			}
			else {
				// loop over the formulas
				mHighlightedFormula = mHighlightedFormula+direction;
				if(mHighlightedFormula >= mFormulae.size()) {
					mHighlightedFormula = 0;
				}
				else if(mHighlightedFormula < 0) {
					mHighlightedFormula = mFormulae.size()-1;
				}
			}
			
			// A formula is entered at its body block, or at its top level when the designation or
			// result is shown.
			if(!mFormulae.get(mHighlightedFormula).dispalyDesignation && !mFormulae.get(mHighlightedFormula).displayResult) {  
				mHighlightedBlockID = mFormulae.get(mHighlightedFormula).blocksHierarchy.formula.blockID;
			}
			else {
				mHighlightedBlockID = mFormulae.get(mHighlightedFormula).blocksHierarchy.blockID;
			}
		}
		
		// skip hidden designations and results
		if( (MathBlock.getBlockClass(mHighlightedBlockID)
			.getSuperclass()
			.equals(MathBlock.Designation.class)
			&& !mFormulae.get(mHighlightedFormula).dispalyDesignation) 
			||
			(MathBlock.getBlockClass(mHighlightedBlockID)
			.equals(MathBlock.ResultValue.class)
			&& !mFormulae.get(mHighlightedFormula).displayResult)
			) 
		{
			nextHighlightedBlock(direction);
		}
		
		onChangeSelection();                     
		// Scrolls only when the selection left the screen; rescaling happens only in smartphone
		// landscape mode.
		focusOnHighlightedBlock(true, (StylesBank.modeUI == StylesBank.UImode.SMARTPHONE_LANDSCAPE), true); // auto scale only in smartphone landscape mode
		mFormulaCanvas.invalidate();
	}

	
	
	/**
	 * Clears the selection after letting the old block finalize its edit. With
	 * remember_last_formula the formula index is kept in mLastHighligtedFormula; otherwise that is
	 * reset too. Both notifier calls are null-checked, so this is callable before the setters run.
	 */
	public void setEmptyHighlighted(boolean remember_last_formula) {
		if(mCalculatorActionListener!=null)
			mCalculatorActionListener.actualizeEqualButton(false);
		MathBlock.ensureViabilityOn(mHighlightedBlockID);
		mHighlightedBlockID = MathBlock.NOSELECTIONID;
		mHighlightedPseudoBlockIndex = PseudoBlocksManager.NOSELECTION;
		mPBM.resetLastConcernedBlock();
		if(remember_last_formula) {
			if(mHighlightedFormula!=-1)
				mLastHighligtedFormula = mHighlightedFormula;
		}
		else {
			mLastHighligtedFormula = -1;
		}
		mHighlightedFormula = -1;
		if(mHighlightNotifier!=null)
			mHighlightNotifier.onEmptyHighlight();
	}

	
	/**
	 * Marks every formula stale and empties FormulaView's per-block flag maps; the draw requested
	 * here runs later on the UI thread and fills those maps again.
	 */
	public void forceCompleteRedraw() {
		Iterator<FormulaInfo> iterator = mFormulae.iterator();
        while (iterator.hasNext()) {
            FormulaInfo fi = iterator.next();
            fi.graphicsValid = false;
		}
        mFormulaCanvas.invalidate();
        FormulaView.mBlocksWithForcedParentheses.clear();
        FormulaView.mBlocksWithDegreesEnabled.clear();
        FormulaView.mBlocksWithFractionalPart.clear();
        FormulaView.mBlocksWithNegativeEnabled.clear();
	}

	
	public void forceRedraw() {
		mFormulaCanvas.invalidate();
	}


	/**
	 * Must run before the selection moves: remembers the formula, lets the block finalize its edit
	 * (recomputing if ensureViabilityOn reports a change), hides any keyboard and clears the error
	 * marker unless errors stay shown on the selected formula.
	 */
	private void todoBeforeChangeSelection() {
		if(mHighlightedFormula==-1) return;
		
		mLastHighligtedFormula = mHighlightedFormula;
		
		// ensure i.e. current numeric edition when moving away
		if(!MathBlock.ensureViabilityOn(mHighlightedBlockID)) {
			mFormulae.get(mHighlightedFormula).actualizeStructure();
		}
		
		// hide keyboards (variable name and standard)
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(variableEditMode || imm.isActive()) {
			variableEditMode = false;
			imm.hideSoftInputFromWindow(mFormulaCanvas.getWindowToken(), 0);
		}		
		
		// clear selection error except being set to stay on
		if(!SettingsActivity.alwaysShowErrorOnSelectedFormula && mFormulae.get(mHighlightedFormula).hasError) {
			mFormulae.get(mHighlightedFormula).errorBlockID = -1;
		}
		
	}
	
	
	private int mPrevButtonSize;
	/**
	 * Converts the highlighted block's rectangle to screen pixels and reports it; the returned
	 * size is kept as extra left margin for later focusing.
	 */
	private void redrawNavigationButtons() {
		if(SettingsActivity.useNavigationButtons ) {
			if(mHighlightedFormula!=-1 && mHighlightedBlockID != MathBlock.NOSELECTIONID) {
				// update highlighted bounds and call the highlight notifier
				Rect coord =  new Rect(mFormulae.get(mHighlightedFormula).blockBounds.get(mHighlightedBlockID));
				coord.offset((int)(mFormulaCanvas.shiftX*mFormulaCanvas.scaleFactor), (int)(mFormulaCanvas.shiftY*mFormulaCanvas.scaleFactor));
				mPrevButtonSize = mHighlightNotifier.onBlockHighlight(coord, mFormulaCanvas.width, mFormulaCanvas.height);
			}
		}
	}

	
	public void tutorialInstructerRedrawn(int size) {
		mTutorialInstructerSize = size;
	}

	/**
	 * Refreshes the equal button from the formula's exact/decimal state and asks the next draw to
	 * reposition the navigation buttons.
	 */
	private void onChangeSelection() {
		if(mHighlightedFormula!=-1 && mCalculatorActionListener!=null)
			mCalculatorActionListener.actualizeEqualButton(mFormulae.get(mHighlightedFormula).approximate
					? false : true);
		mFormulaCanvas.forceNavigationButtonRedraw = true;
	}



	/**
	 * Recomputes every formula in list order, republishing each into the environment.
	 */
	public void computeAll() {
		for(int f=0; f<mFormulae.size(); f++) {
			mFormulae.get(f).actualizeStructure();
		}
	}
	
	
	/**
	 * Lookups in the FormulaView flag maps may return null for blocks that have not been drawn
	 * with that flag; null is treated as false.
	 */
	public void actualizeOperationButtonsWithHighlighted() {
		if(mHighlightedBlockID!=MathBlock.NOSELECTIONID) {
			mCalculatorActionListener.actualizeOperationButtons(
					(FormulaView.mBlocksWithForcedParentheses.get(mHighlightedBlockID)!=null) ? FormulaView.mBlocksWithForcedParentheses.get(mHighlightedBlockID) : false, 
				    (FormulaView.mBlocksWithNegativeEnabled.get(mHighlightedBlockID)!=null) ?    FormulaView.mBlocksWithNegativeEnabled.get(mHighlightedBlockID)    : false, 
					(FormulaView.mBlocksWithDegreesEnabled.get(mHighlightedBlockID)!=null) ?     FormulaView.mBlocksWithDegreesEnabled.get(mHighlightedBlockID)     : false, 
					(FormulaView.mBlocksWithFractionalPart.get(mHighlightedBlockID)!=null) ?     FormulaView.mBlocksWithFractionalPart.get(mHighlightedBlockID)     : false
					);
			
		}
	}


	
	/** The formula canvas - display and handles the fragment in which formulas are typed in
	 */
	public class FormulaCanvas extends FormulaView implements View.OnTouchListener, View.OnDragListener,
																			GestureDetector.OnGestureListener {
		/**
		 * Coordinate rule used throughout: a content pixel p (already scaled) appears on screen at
		 * p + shift * scaleFactor, so touch points are mapped back with screen - shift *
		 * scaleFactor before hit testing against wrapper and blockBounds.
		 */
		public float shiftX;
		public float shiftY = 0;
		public float scaleFactor;
		/**
		 * Set by pinch zoom and cleared at the end of onDraw; while set, the highlighted block's
		 * pseudo positions are rebuilt at the new scale.
		 */
		public boolean scaleChanged = true;
		/**
		 * Focus request flags filled by focusOnHighlightedBlock and consumed once by onDraw.
		 */
		public boolean focusOnHighlighted = false;
		public boolean focusOnHighlightedOOBonly = false;
		public boolean focusOnHighlightedAndScale = false;
		public boolean smoothScroll = false;
		public boolean forceNavigationButtonRedraw = false;
		float gridSpacing;
		float gridLineWidth;
		float gridLineWidthFat = 0;
		int width = 0;
		int height = 0;
		int widthMode;
		int heightMode;
		
		/**
		 * Taps within 30 pixels in both axes of the previous tap count as the same spot, which
		 * cycles the selection instead of selecting anew.
		 */
		private static final float CLOSE_CLICK_DIST = 30f;
		private float mLastClickX;
		private float mLastClickY;
		/**
		 * Blocks under the last new touch, smallest first, and the position reached while cycling
		 * through them.
		 */
		private List<Integer> mClickSwitchBlocks = new ArrayList<Integer>();
		private short mCurrentSwitchBlockIndex = 0;
		
		private ScaleGestureDetector mScaleGestureDetector;
		private GestureDetector mGestureDetector;
		
		/**
		 * Indices of the formulas drawn in the current frame, sorted by XYsum; rebuilt in every
		 * onDraw.
		 */
		List<Integer> mOrderedFormulae = new ArrayList<Integer>();
		Rect drawArea = new Rect();
		Rect intersectArea = new Rect();
		Paint gridLinesPaint;
		
		private float scrollStartX;
		private float scrollStartY;
		private float scrollTargetX;
		private float scrollTargetY;
		/**
		 * Smooth scroll state: progress and duration in milliseconds, stepped every 20 ms at a
		 * speed of 4 unscaled units per millisecond.
		 */
		private long scrollProgression = 0;
		private long scrollDuration;
		private final float SCROLL_SPEED = 4;
		private final long SCROLL_REFRESH_PERIOD = 20;
		Handler scrollEffectHandler = new Handler();

		/**
		 * Cleared while a complete equation hovers over a formula, so the drop there is refused.
		 */
		private boolean canDrop = true;
		public boolean dropHandled = false;

		public FormulaCanvas(Context context) {
			super(context);
			shiftX = 0;
			shiftY = 0;
			scaleFactor = 1;
			gridSpacing = getResources().getDimension(R.dimen.grid_line_spacing);
			gridLineWidth = getResources().getDimension(R.dimen.grid_line_width);
			gridLineWidthFat = getResources().getDimension(R.dimen.grid_ruler_width);
			gridLinesPaint = new Paint();
			gridLinesPaint.setStyle(Paint.Style.STROKE);
			gridLinesPaint.setStrokeWidth(gridLineWidth);
			setOnTouchListener(this);
			setOnDragListener(this);
			setFocusableInTouchMode(true);
			// While editing a name, every key-down is consumed. Letter keys append the typed
			// character (prefix "a") at the pseudo cursor and advance it by one; backspace deletes
			// (prefix "d") and moves the cursor back but not below 0; enter leaves edit mode and
			// hides the keyboard. Only variable and function designations have a working class, so
			// letters and backspace do nothing for other blocks.
			setOnKeyListener( new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(event.getAction() == KeyEvent.ACTION_DOWN && variableEditMode) {
						String working_class = "";
						String options = "";
						if(MathBlock.getBlockClass(mHighlightedBlockID) == MathBlock.VariableDesignation.class ) {
							working_class = MathBlock.VariableDesignation.workingclass;
						}
						else if(MathBlock.getBlockClass(mHighlightedBlockID) == MathBlock.FunctionDesignation.class ) {
							working_class = MathBlock.FunctionDesignation.workingclass;
						}
						// if pseudo block selected, use its options
						if( mHighlightedPseudoBlockIndex != PseudoBlocksManager.NOSELECTION ) {
							options = mPBM.getPseudoBlock(mHighlightedBlockID, mHighlightedPseudoBlockIndex).options;
						}
						
						if(working_class.length()>0 && keyCode > 28 && keyCode < 55 ) { // alphabetical
							try {
								MathBlock.alterBlock(mHighlightedBlockID, working_class, "a"+String.copyValueOf(Character.toChars((event.getUnicodeChar()))) + options, MathBlock.AlterMethod.WRITE, mEnvironment);
							} catch (java.lang.InstantiationException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
							mPBM.activatePseudoBlocks(mHighlightedBlockID, getContext(), mBlocksScales.get(mHighlightedBlockID));
							mHighlightedPseudoBlockIndex = mPBM.nextPseudoBlockIndex(mHighlightedBlockID, mHighlightedPseudoBlockIndex, 1);
							mFormulae.get(mHighlightedFormula).actualizeStructure();
							mCalculatorActionListener.notifyFormualeStructureActualized();
							mFormulaCanvas.invalidate();
						}
						else if(working_class.length()>0 && keyCode == 67) { // backspace
							try {
								MathBlock.alterBlock(mHighlightedBlockID, working_class, "d"+options, MathBlock.AlterMethod.WRITE, mEnvironment);
							} catch (java.lang.InstantiationException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
							
							if(mHighlightedPseudoBlockIndex>0) mHighlightedPseudoBlockIndex--;
							mPBM.activatePseudoBlocks(mHighlightedBlockID, getContext(), mBlocksScales.get(mHighlightedBlockID));
						
							mFormulae.get(mHighlightedFormula).actualizeStructure();
							mCalculatorActionListener.notifyFormualeStructureActualized();
							mFormulaCanvas.invalidate();
						}
						
						else if(keyCode == 66) { // enter
								variableEditMode = false;
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(mFormulaCanvas.getWindowToken(), 0);
								mTutorialManager.notifyUserAction(TutorialManager.USER_ACTION_EXIT_NAME_EDIT, MathBlock.getBlockClassname(mHighlightedBlockID), null, true);
						}
						return true;
					}
					return false;
				}
			});
			mGestureDetector = new GestureDetector(context, this);
			mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
			
		}


		/**
		 * The measured size is kept for grid drawing, visibility tests and focus scaling.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			widthMode = MeasureSpec.getMode(widthMeasureSpec);
		    heightMode = MeasureSpec.getMode(heightMeasureSpec);

		    width = MeasureSpec.getSize(widthMeasureSpec);
		    height = MeasureSpec.getSize(heightMeasureSpec);

		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		
		/**
		 * Draws in stages: grid, layout rebuild for stale formulas, visibility and drawing order,
		 * overlap push, selection checks and focusing, formulas, highlight or cursor, help or
		 * error text, and the drag source marker.
		 */
		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			mOrderedFormulae.clear();
			// clear BACKGROUND
			canvas.drawColor(StylesBank.fragmentBackgroundColor);
			// SQUARES
			gridLinesPaint.setColor(StylesBank.gridColor);
			// Example with grid spacing 40, scale 2, width 400 and shiftX 30: spacing 80, startX =
			// 30*2 - 80 = -20, endX = 6*80 + 30 = 510, so lines fall at -20, 60, 140 and onward.
			float spacing = gridSpacing * scaleFactor;
			int startX = (int) ((shiftX % gridSpacing) * scaleFactor - spacing) ;
			int endX = (int) (Math.ceil((float)width/spacing + 1) * spacing + shiftX%spacing);
			int startY = (int) ((shiftY % gridSpacing) * scaleFactor - spacing) ;
			int endY = (int) (Math.ceil((float)height/spacing + 1) * spacing + shiftY%spacing);
			float grid_line_width = Math.max(1, gridLineWidth * scaleFactor);
			float grid_line_width_fat = Math.max(1, gridLineWidthFat * scaleFactor);
			gridLinesPaint.setStrokeWidth(grid_line_width);
			for(int x = startX; x<=endX; x+=spacing) {
				// The line within half a spacing of the canvas origin's screen position is drawn
				// thick as a ruler; in the example above that is x = 60, since shiftX*scale is 60.
				if(Math.abs(x-shiftX*scaleFactor) < spacing/2) {
					gridLinesPaint.setStrokeWidth(grid_line_width_fat);
				}
				canvas.drawLine(x, startY, x, endY, gridLinesPaint);
				if(Math.abs(x-shiftX*scaleFactor) < spacing/2) {
					gridLinesPaint.setStrokeWidth(grid_line_width);
				}
			}
			for(int y=startY; y<=endY; y+=spacing) {
				if(Math.abs(y-shiftY*scaleFactor) < spacing/2) {
					gridLinesPaint.setStrokeWidth(grid_line_width_fat);
				}
				canvas.drawLine(startX, y, endX, y, gridLinesPaint);
				if(Math.abs(y-shiftY*scaleFactor) < spacing/2) {
					gridLinesPaint.setStrokeWidth(grid_line_width);
				}
			}
			
			// recompute the graphics of every formula whose graphics are invalid or whose scale is not updated
			drawArea.set(0, 0, width, height);
			for(FormulaInfo fi : mFormulae) {
				// Only stale formulas are laid out; their block rectangles are rebuilt from the
				// structure at the current scale.
				if(fi.graphicsValid && fi.scaleUpdated) continue;
				
				fi.blockBounds.clear();
				FormulaView.BlockBounds formula_bounds = new FormulaView.BlockBounds();
				FormulaView.BlockInstructions formula_instr = fi.savedGraphics;
				resetBlockInstructions(formula_instr);
				toplevelDrawInstructionForFormulaFragment(formula_instr, fi.structure, fi.blockBounds , 
						         formula_bounds, fi.dispalyDesignation, fi.displayResult, fi.displayReference, scaleFactor);
				
				int offs_x = formula_bounds.getBounds().left;
				if(offs_x<0) offs_x = -offs_x;
				else offs_x = 0;
				// A negative top means the formula extends above its baseline; that distance is
				// stored as the top level's y offset, which focusing and drag outlines use.
				int offs_y = formula_bounds.getBounds().top;
				if(offs_y<0) offs_y = -offs_y;
				else offs_y = 0;
				
				fi.appliedOffsetX = (int) (fi.baselineOffsetX * scaleFactor);
				fi.appliedOffsetY = (int) (fi.baselineOffsetY * scaleFactor);
				
				// Block rectangles and the wrapper are moved from layout space to canvas space by
				// the scaled position; the wrapper is then added under the top-level id.
				offsetAllBounds(fi.blockBounds, fi.appliedOffsetX, fi.appliedOffsetY);			
				fi.wrapper.set(formula_bounds.getBounds().left, formula_bounds.getBounds().top, formula_bounds.getBounds().right, formula_bounds.getBounds().bottom);
				fi.wrapper.offset(fi.appliedOffsetX, fi.appliedOffsetY);
				
				mBlocksYOffset.append(fi.blocksHierarchy.blockID, offs_y);
				fi.blockBounds.append(fi.blocksHierarchy.blockID, fi.wrapper);
				
				fi.graphicsValid = true;
				fi.scaleUpdated = true;
			}
			for(int i=0; i<mFormulae.size(); i++) {
				FormulaInfo fi = mFormulae.get(i);
				// A formula is out of bounds when its left edge is past the right of the view, its
				// top past the bottom, or its right or bottom edge before 0.
				if(( (fi.baselineOffsetX+shiftX) * scaleFactor > width) || ((fi.baselineOffsetY + shiftY) * scaleFactor - fi.wrapper.height() > height)) {
					fi.oob = true;
				}
				else {
					if(  (fi.baselineOffsetX+shiftX) * scaleFactor + fi.wrapper.width() < 0   ) {
						fi.oob = true;
					}
					else if(((fi.baselineOffsetY+shiftY) * scaleFactor + fi.wrapper.height() < 0)) {
						fi.oob = true;
					}
					else
						fi.oob = false;
				}
				
				// Insertion by XYsum with a strict comparison, so formulas with equal sums keep
				// their list order.
				if((!fi.oob) && fi.graphicsValid) {
					// re order equations to avoid overdrawing
					int insert_index = mOrderedFormulae.size();
					for(int j=0; j<mOrderedFormulae.size(); j++) {
						if(mFormulae.get(i).XYsum < mFormulae.get(mOrderedFormulae.get(j)).XYsum) {insert_index = j; break;}
					}
					mOrderedFormulae.add(insert_index, i);
				}
			}
			// Each formula is compared with every formula drawn before it; on overlap it is pushed
			// right (shr), left (shl) or down (shy). Example with margin 10: earlier right 200,
			// current left 180 gives shr 30; with shy 30 and shl 260, neither horizontal push is
			// smaller than shy, so it moves down by 30. With shr 20 it would move right by 20
			// instead.
			for(int i=0; i<mOrderedFormulae.size(); i++) {
				// shift drawn equations to avoid overlapping
				FormulaInfo fi = mFormulae.get(mOrderedFormulae.get(i));
				for(int j=i-1; j>=0; j--) {
					if(extendedIntersect(fi.wrapper, mFormulae.get(mOrderedFormulae.get(j)).wrapper, (int)StylesBank.equations_intersect_margin)) {
						
								int margin = (int)(StylesBank.equations_intersect_margin*scaleFactor);
								int shr = mFormulae.get(mOrderedFormulae.get(j)).wrapper.right - fi.wrapper.left + margin;
								int shl = fi.wrapper.right - mFormulae.get(mOrderedFormulae.get(j)).wrapper.left + margin;
								int shy = mFormulae.get(mOrderedFormulae.get(j)).wrapper.bottom - fi.wrapper.top  + margin;
									int shx;
								if(!(shr < shy || shl < shy)) {
									 // vertical and not horizontal offset
									shx = 0;
								}
								else {
									shx = 0;
									shy = 0;
									if(shr < shl) {
										shx = shr;
									}
									else {
										shx = -shl;
									}
								}
								// downscale
								fi.baselineOffsetX += shx / scaleFactor;
								fi.baselineOffsetY += shy / scaleFactor;
								// avoid waiting for next scaling to eliminate overlap
								fi.appliedOffsetX += shx;
								fi.appliedOffsetY += shy;
								
								
								if(shx != 0 || shy != 0) offsetAllBounds(fi.blockBounds, shx, shy);
					}
				}
			}
			
			// A selected block that is no longer drawn in its formula clears the selection while
			// remembering the formula.
			if(mHighlightedFormula!=-1 
				&& mFormulae.get(mHighlightedFormula).blockBounds.get(mHighlightedBlockID)==null) {
				setEmptyHighlighted(true);
			}
			if(focusOnHighlighted) {
				focusOnHighlighted = false;
				// When focusing moved the view, the frame is abandoned and redrawn at once, so
				// formulas are never shown at the old position.
				if(checkForRedrawDueToHighlightShift()) {
					forceNavigationButtonRedraw = true;
					invalidate();
					return;
				}
			}
			// Navigation buttons are positioned after focusing so they use the final shift and
			// scale.
			if(forceNavigationButtonRedraw) {
				forceNavigationButtonRedraw = false;
				redrawNavigationButtons();
			}
			// draw formulas
			for(int i=0; i<mOrderedFormulae.size(); i++) {
				FormulaInfo fi = mFormulae.get(mOrderedFormulae.get(i));
				switch(fi.getKind()) {
				case Equation:
					mCanPaint.setColor(StylesBank.equationColor);
					mLinesPaint.setColor(StylesBank.equationColor);
					break;
				case Variable:
					mCanPaint.setColor(StylesBank.variableColor);
					mLinesPaint.setColor(StylesBank.variableColor);
					break;
				case Function:
					mCanPaint.setColor(StylesBank.functionColor);
					mLinesPaint.setColor(StylesBank.functionColor);
					break;
				default:
					break;
				}
				drawInstructions(fi.savedGraphics, canvas, fi.appliedOffsetX, fi.appliedOffsetY, (int) (shiftX*scaleFactor), (int) (shiftY*scaleFactor), drawArea , mHighlightedBlockID);
			}
			
			// draw only if there is a highlighted equation and the blocks have not been deleted
			if(mHighlightedFormula!=-1 && mHighlightedBlockID != MathBlock.NOSELECTIONID && mFormulae.size()>0 && 
					mFormulae.get(mHighlightedFormula).blockBounds.get(mHighlightedBlockID) != null ) {
				// A selected pseudo position is shown either as a text cursor reported to the
				// notifier or as a highlighted box drawn here; the box is painted by clipping to
				// it, adding the highlight colour, then restoring the full clip.
				if(mHighlightedPseudoBlockIndex != PseudoBlocksManager.NOSELECTION && mPBM.usePseudoBlocks(mHighlightedBlockID)) {
					// retrieve clicked pseudo block
					if(scaleChanged || !mPBM.arePseudoBlockActivated(mHighlightedBlockID)) {
						mPBM.activatePseudoBlocks(mHighlightedBlockID, getContext(), mBlocksScales.get(mHighlightedBlockID));
					}
					mHighlightedPseudoBlock = mPBM.getPseudoBlock(mHighlightedBlockID, mHighlightedPseudoBlockIndex); 
					if( mHighlightedPseudoBlock.insertCursor != null ){
						mHighlightedPseudoBlockBounds = new Rect(mHighlightedPseudoBlock.insertCursor);
						// Pseudo rectangles are relative to the block's inner origin, so the
						// block's left, its stored inner offset and the view shift are all added.
						int offs_x = mFormulae.get(mHighlightedFormula).blockBounds.get(mHighlightedBlockID).left 
									 + mBlocksXOffset.get(mHighlightedBlockID)
									 + (int)(shiftX*scaleFactor);
						int offs_y = mFormulae.get(mHighlightedFormula).blockBounds.get(mHighlightedBlockID).top 
									 + mBlocksYOffset.get(mHighlightedBlockID)
									 + (int)(shiftY*scaleFactor);
						mHighlightedPseudoBlockBounds.offset(offs_x, offs_y);
						mHighlightNotifier.onSetCursor(mHighlightedPseudoBlockBounds.left, mHighlightedPseudoBlockBounds.top , (int) (StylesBank.pseudo_circle_stroke_width*scaleFactor), mHighlightedPseudoBlockBounds.height());
					}
					
					else {
						mHighlightedPseudoBlockBounds = new Rect(mHighlightedPseudoBlock.bounds);
						int offs_x = mFormulae.get(mHighlightedFormula).blockBounds.get(mHighlightedBlockID).left 
									 + mBlocksXOffset.get(mHighlightedBlockID)
									 + (int)(shiftX*scaleFactor);
						int offs_y = mFormulae.get(mHighlightedFormula).blockBounds.get(mHighlightedBlockID).top 
									 + mBlocksYOffset.get(mHighlightedBlockID)
									 + (int)(shiftY*scaleFactor);
						extendRect(mHighlightedPseudoBlockBounds, (int)StylesBank.pseudo_box_extend);
						mHighlightedPseudoBlockBounds.offset(offs_x, offs_y);
						// draw Rect and apply highlight
						canvas.clipRect(mHighlightedPseudoBlockBounds, Region.Op.REPLACE);
						canvas.drawColor(StylesBank.pseudoHighlightColor, PorterDuff.Mode.ADD);
						canvas.clipRect(drawArea, Region.Op.REPLACE);
						mHighlightNotifier.onUnsetCursor();
					}
				}
				else {
					mHighlightNotifier.onUnsetCursor();
				}
				mHighlightedBounds = new Rect(mFormulae.get(mHighlightedFormula).blockBounds.get(mHighlightedBlockID));
				extendRect(mHighlightedBounds, (int)StylesBank.circle_stroke_extend);
				mHighlightedBounds.offset((int)(shiftX*scaleFactor), (int)(shiftY*scaleFactor));
				// The highlight frame is drawn when blocks have no backgrounds, or when a whole
				// top level is selected.
				if(StylesBank.useBackgroundBlocks == StylesBank.BlocksBackgrounds.NONE || MathBlock.getBlockClass(mHighlightedBlockID)==MathBlock.TopLevel.class ) {
					mHighlightPaint.setStrokeWidth(StylesBank.circle_stroke_width*scaleFactor);
					canvas.drawRect(mHighlightedBounds, mHighlightPaint);
				}
				actualizeOperationButtonsWithHighlighted();
			}
			else {
				// Without a selection the operation toggles are cleared, the drop outline may be
				// shown and the cursor is removed.
				mCalculatorActionListener.actualizeOperationButtons(false, false, false, false);
				if(mShowDropBounds && mDropBounds!=null) canvas.drawRect(mDropBounds, mHighlightPaint);
				mHighlightNotifier.onUnsetCursor();
			}
			// Help text goes above the formula, aligned with the highlighted block's left edge;
			// padding is added to the measured text bounds on the right and bottom and the text
			// baseline sits one padding above the box bottom.
			if(mHelpDisplay && mHighlightedFormula!=-1 && mHighligthedHelpText!=null) {
				FormulaInfo fi = mFormulae.get(mHighlightedFormula);
				mHelpTextPaint.setTextSize(StylesBank.error_font_size*scaleFactor);
				mHelpTextPaint.getTextBounds(mHighligthedHelpText, 0, mHighligthedHelpText.length(), mHelpTextBounds);
				int offs_x = fi.blockBounds.get(mHighlightedBlockID).left ;
				int around_padding = (int) (StylesBank.help_text_border*scaleFactor);
				mHelpTextBounds.right += around_padding*2;
				mHelpTextBounds.bottom += around_padding*2;
				int offs_y = (int) (fi.wrapper.top-mHelpTextBounds.height() - StylesBank.error_padding_with_formula*scaleFactor);
				mHelpTextBounds.offset((int)(shiftX*scaleFactor)+offs_x , (int)(shiftY*scaleFactor)+offs_y);
				
				canvas.drawRect(mHelpTextBounds, mHelpTextBoxPaint);
				canvas.drawText(mHighligthedHelpText, mHelpTextBounds.left + around_padding, mHelpTextBounds.bottom - around_padding, mHelpTextPaint);
				
			} else if(mErrorDisplay && mHighlightedFormula!=-1) {
				FormulaInfo fi = mFormulae.get(mHighlightedFormula);
				if(fi.hasError && fi.errorBlockID != -1 ) {
					mErrorTextPaint.setTextSize(getResources().getDimension(R.dimen.error_font_size)*scaleFactor);
					mErrorTextPaint.getTextBounds(fi.errorText, 0, fi.errorText.length(), mErrorTextBounds);
					// place the error text above or under the formula, on the side nearest to the faulty block
					int above_shift = Math.abs(fi.wrapper.top - fi.blockBounds.get(fi.errorBlockID).centerY());
					int under_shift = Math.abs(fi.wrapper.bottom - fi.blockBounds.get(fi.errorBlockID).centerY());
					
					int offs_x = fi.blockBounds.get(fi.errorBlockID).left ; 
					int around_padding = (int) (StylesBank.error_padding_around_text*scaleFactor);
					mErrorTextBounds.right += around_padding*2;
					mErrorTextBounds.bottom += around_padding*2;
					
					int offs_y;
					if(above_shift < under_shift) {
						offs_y = (int) (fi.wrapper.top-mErrorTextBounds.height() - StylesBank.error_padding_with_formula*scaleFactor);
					}
					else {
						offs_y = (int) (fi.wrapper.bottom+mErrorTextBounds.height() + StylesBank.error_padding_with_formula*scaleFactor);
					}
					mErrorTextBounds.offset((int)(shiftX*scaleFactor)+offs_x , (int)(shiftY*scaleFactor)+offs_y);
					extendRect(mErrorTextBounds, around_padding);
					canvas.drawRect(mErrorTextBounds, mErrorTextBoxPaint);
					canvas.drawText(fi.errorText, mErrorTextBounds.left + around_padding*2, mErrorTextBounds.bottom - around_padding*2, mErrorTextPaint);
				}
			}
			// draw block that moves
			if(mInPlaceBlockEquation != -1 && mInPlaceBlockID != -1 && mFormulae.get(mInPlaceBlockEquation).blockBounds.get(mInPlaceBlockID) != null ) {
				Rect inplace = new Rect(mFormulae.get(mInPlaceBlockEquation).blockBounds.get(mInPlaceBlockID));
				extendRect(inplace, (int)StylesBank.inplace_rect_extension);
				inplace.offset((int)(shiftX*scaleFactor), (int)(shiftY*scaleFactor));
				canvas.clipRect(inplace, Region.Op.REPLACE);
				canvas.drawColor(StylesBank.inPlaceBlendedColor , PorterDuff.Mode.ADD);
				canvas.clipRect(drawArea, Region.Op.REPLACE);
			}
			
			// Cleared only after the pseudo positions were rebuilt at the new scale above.
			scaleChanged = false;
		}


		/** Scrolls (and optionally scales) the view so that the highlighted block gets into view.
		 *  Returns true if the view has been moved.
		 */
		private boolean checkForRedrawDueToHighlightShift() {
			boolean focOOB = focusOnHighlightedOOBonly;
			focusOnHighlightedOOBonly = false;
			// scroll the view to fit selected formula
			float targetX = shiftX;
			float targetY = shiftY;
			float targetScale = scaleFactor;
			
			if(mHighlightedFormula != -1 && mHighlightedBlockID != MathBlock.NOSELECTIONID) {
				FormulaInfo fi = mFormulae.get(mHighlightedFormula);
				// check if in bounds or out (little part off the screen counts for out)
			
				boolean strictlyInBounds = true;
				
				if(focOOB && !fi.oob) {
					// get highlighted block coordinates
					int left = (int) (fi.blockBounds.get(mHighlightedBlockID).left + shiftX*scaleFactor);
					int top = (int) (fi.blockBounds.get(mHighlightedBlockID).top + shiftY*scaleFactor -mTutorialInstructerSize);
					int right = (int) (fi.blockBounds.get(mHighlightedBlockID).right + shiftX*scaleFactor);
					int down = (int) (fi.blockBounds.get(mHighlightedBlockID).bottom + shiftY*scaleFactor);
					if(left < 0) strictlyInBounds = false;
					else if(top < 0) strictlyInBounds = false;
					else if(right > width) strictlyInBounds = false;
					else if(down > height) strictlyInBounds = false;
				}
				else if(fi.oob) {
					strictlyInBounds = false;
				}
				
				if(focOOB && (!focOOB || (focOOB && strictlyInBounds)) ) {
					return false;
				}
				else {
					if(fi.blockBounds.get(mHighlightedBlockID) != null) {
						if(focusOnHighlightedAndScale) {
							// scale to fit the formula height
							float heightnormalized = fi.wrapper.height() / scaleFactor;
							float topnormalized = (fi.appliedOffsetY - fi.wrapper.top) / scaleFactor;
							// Fits the formula to 80% of the view height: an unscaled height of
							// 250 in a 1000-pixel view gives 3.2, then clamped to the allowed
							// range.
							targetScale = (height / heightnormalized) * 0.8f;
							if (targetScale > SettingsActivity.maxScale) targetScale = SettingsActivity.maxScale;
							else if(targetScale < SettingsActivity.minScale) targetScale = SettingsActivity.minScale;
							onChangeSelection();
							// The offsets are pixels on screen, so they count less at a larger scale.
							targetX = -fi.baselineOffsetX
									+ (getResources().getDimension(R.dimen.focus_on_highlighted_offset_x)
									+ mPrevButtonSize) / targetScale;
							// topnormalized is how far the formula extends above its baseline in
							// unscaled units, so its top lands at the vertical margin plus the
							// tutorial height.
							targetY = -(fi.baselineOffsetY - topnormalized)
									+ (getResources().getDimension(R.dimen.focus_on_highlighted_offset_y)
									+ mTutorialInstructerSize) / targetScale;
							focusOnHighlightedAndScale = false;
		
							// raise rescale to force redrawing of all formulas
							Iterator<FormulaInfo> iterator = mFormulae.iterator();
						    while (iterator.hasNext()) {
						        FormulaInfo fiGS = iterator.next();
						        fiGS.scaleUpdated = false;
							}
						}
						else {
							// apply the same scale as before, only move the view instead
							float top = (fi.appliedOffsetY - fi.wrapper.top) / scaleFactor;
							targetX = -fi.baselineOffsetX
									+ (getResources().getDimension(R.dimen.focus_on_highlighted_offset_x)
									+ mPrevButtonSize) / scaleFactor;
							targetY = -(fi.baselineOffsetY - top)
									+ (getResources().getDimension(R.dimen.focus_on_highlighted_offset_y)
									+ mTutorialInstructerSize) / scaleFactor;
						}
					}
					if(smoothScroll) {
						smoothScrollTo(targetX, targetY, targetScale);
					}
					else {
						shiftX = targetX;
						shiftY = targetY;
						scaleFactor = targetScale;
					}
					return true;
				}
			}
		return false;		
		}

		
		
		/**
		 * The duration is the shift distance divided by SCROLL_SPEED: 400 units take 100 ms,
		 * reached in five 20 ms steps.
		 */
		private void smoothScrollTo(float x, float y, float s){
			// The scale applies at once; the shift, in unscaled units, moves step by step.
			scaleFactor = s;
			scrollProgression = 0;
			scrollStartX = shiftX;
			scrollStartY = shiftY;
			scrollTargetX = x;
			scrollTargetY = y;
			scrollDuration = (long) (Math.sqrt(
					(scrollTargetX-scrollStartX)*(scrollTargetX-scrollStartX)
					+
					(scrollTargetY-scrollStartY)*(scrollTargetY-scrollStartY) )
					/SCROLL_SPEED);
			scrollProgress();
		}
		
		/**
		 * Each step advances 20 ms and interpolates linearly from start to target. The arithmetic
		 * is in float, so a zero duration gives a non-finite value that is replaced by the target
		 * at once, since 20 exceeds 0. Steps are posted to the UI handler until progress passes
		 * the duration.
		 */
		private void scrollProgress() {
			scrollProgression += SCROLL_REFRESH_PERIOD;
			shiftX = scrollStartX+( scrollTargetX-scrollStartX )*scrollProgression/scrollDuration;
			shiftY = scrollStartY+( scrollTargetY-scrollStartY )*scrollProgression/scrollDuration;
			if(scrollProgression>scrollDuration) {
				shiftX = scrollTargetX;
				shiftY = scrollTargetY;
			}
			else {
				scrollEffectHandler.postDelayed(new Runnable() {
		            @Override
		            public void run() {
		                scrollProgress();
		            }
		        }, SCROLL_REFRESH_PERIOD);
			}
			redrawNavigationButtons();
			mFormulaCanvas.invalidate();
		}
		
		
		// set on down: scrolling moves the view if false, drags the block otherwise
		private boolean downOnBlock = false;

		
		/**
		 * The scale detector sees every event; the gesture detector is skipped while a pinch is in
		 * progress because of the short-circuit, so pinching neither selects nor pans.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mScaleGestureDetector.onTouchEvent(event);
			return ( mScaleGestureDetector.isInProgress() || mGestureDetector.onTouchEvent(event) );
		}

		
		/**
		 * Keeps the pinch focus fixed on screen: from (p + s0) * k0 = F = (p + s1) * k1 follows s1
		 * = s0 - (F / k1) * (k1 / k0 - 1). With F 100, s0 0, k0 1 and k1 2, s1 = -50, and point
		 * 100 still appears at (100 - 50) * 2 = 100.
		 */
		private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

			float iniFocusX;
			float iniFocusY = 0;
			float iniShiftX;
			float iniShiftY;
			float iniScale = 0;
			
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                iniFocusX = detector.getFocusX();
                iniFocusY = detector.getFocusY();
                
                iniShiftX = shiftX;
                iniShiftY = shiftY;
                iniScale = scaleFactor;
                return true;
            }
         
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
            
            	scaleFactor *= detector.getScaleFactor();

            	// boundary zoom factor check     
            	if(scaleFactor>SettingsActivity.maxScale) scaleFactor = SettingsActivity.maxScale;
            	else if(scaleFactor<SettingsActivity.minScale) scaleFactor = SettingsActivity.minScale;
            	
            	// keep the initial focus point fixed while zooming
            	shiftX = iniShiftX - ( iniFocusX /scaleFactor ) * (scaleFactor/iniScale - 1) ;
            	shiftY = iniShiftY - ( iniFocusY /scaleFactor ) * (scaleFactor/iniScale - 1);
            	mFormulaCanvas.invalidate();
            
            	scaleChanged = true;
            	// Every formula must be laid out at the new scale on the next draw.
            	for(FormulaInfo fi : mFormulae) {
					fi.scaleUpdated = false;
				}
            	
                return true;
            }
        }


		/**
		 * Handles drags from operation buttons, from blocks on this canvas and from the formula
		 * storage. Hovering picks the target formula and block, a drop applies the change, and the
		 * end of the drag clears all drag state and deletes an unused pre-created block. Positions
		 * are mapped into canvas pixels first.
		 */
		@Override
		public boolean onDrag(View v, DragEvent event) {
			int action = event.getAction();
			int restored_X = (int) (event.getX()-(mFormulaCanvas.shiftX*mFormulaCanvas.scaleFactor));
            int restored_Y = (int) (event.getY()-(mFormulaCanvas.shiftY*mFormulaCanvas.scaleFactor));
			boolean handled = false;
			switch(action) {
			
			case DragEvent.ACTION_DRAG_STARTED:
				// Only plain-text clips whose label names a known source are accepted; returning
				// true from the start event is what keeps further drag events coming to this view.
				if(event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
					mDragSourceType = GeneralViewUtility.getDragSourceType(event.getClipDescription().getLabel().toString());   
					if(mDragSourceType==GeneralViewUtility.DragSourceType.Unknown) {
						dropHandled = false;
					}
					else {
						handled = true;
					}
				}
				else {
					dropHandled = false;
				}
				break;
			
			case DragEvent.ACTION_DRAG_ENTERED:
				if(!GeneralViewUtility.isOperationDrag(mDragSourceType)) {
					// Block drags take outline and baseline offset from the current drag shadow at
					// the current scale.
					mDropBounds = blockDragShadowInstance.updateBounds(mFormulaCanvas.scaleFactor);
					mDropBoundsWidth = mDropBounds.width();
					mDraggedBlockBaselineOffset = blockDragShadowInstance.getBlockYOffset();  // only for shadow display
					mDraggedBlockBaselineOffsetRestored = 0;
					mShowDropBounds = true;
				}
				else {
					mShowDropBounds = true;
				}
				v.invalidate();
				handled = true;
				break;
			
			
			case DragEvent.ACTION_DRAG_LOCATION:
				canDrop=true;
				// The hover target is rechosen on every move; a drag over empty space clears the
				// selection.
				mHighlightedFormula = getFormulaIndexAt(restored_X, restored_Y);
				if(mHighlightedFormula!=-1) {
					if(!GeneralViewUtility.isCompleteEquation(mDragSourceType)) {
						List<Integer> targetBlocksID = getSortedBlockIDListAt(mHighlightedFormula , restored_X, restored_Y);
						// The smallest block under the finger becomes the target, and the help
						// text is rebuilt only when the target changes.
						if(targetBlocksID.size()>0 && mHighlightedBlockID!=targetBlocksID.get(0)) {
							mHighlightedBlockID = targetBlocksID.get(0);
							mHighlightedPseudoBlockIndex = PseudoBlocksManager.NOSELECTION;
							
							mHelpDisplay = true;
							if(mDragSourceType==GeneralViewUtility.DragSourceType.OperationAppend) {   
								mHighligthedHelpText = getString(R.string.help_drop_append);
							}
							else if (mDragSourceType==GeneralViewUtility.DragSourceType.OperationDefine) {
								mHighligthedHelpText = getString(R.string.help_drop_define);
							}
							else if (SettingsActivity.alterMethodOnDrop == MathBlock.AlterMethod.REPLACE || (MathBlock.getBlockClass(mHighlightedBlockID)==MathBlock.Blank.class)) {
								mHighligthedHelpText = getString(R.string.help_drop_replace);
							}
							else if (SettingsActivity.alterMethodOnDrop == MathBlock.AlterMethod.MULTIPLY) {
								mHighligthedHelpText = getString(R.string.help_drop_multiply);
							}
							
							// do not append help hint for definition 
							if(mDragSourceType!=GeneralViewUtility.DragSourceType.OperationDefine) {
							
								// append help hint naming the block under the drop
								Class<?> blockType = MathBlock.getBlockClass(mHighlightedBlockID);
								// Help text is the action hint followed by a description of the
								// block type, with constants and variables told apart by the
								// "kind" entry of the block structure.
								mHighligthedHelpText+=" ";
								if(blockType.equals(MathBlock.Value.class)) {
									mHighligthedHelpText+= getString(R.string.help_value_block_name);
								}
								else if(blockType.equals(MathBlock.VariableOrConstant.class)) {
									if(MathBlock.getFormulaStructure(mHighlightedBlockID).getInt("kind") == MathBlock.VariableOrConstant.KIND_CONSTANT) {
										mHighligthedHelpText+= getString(R.string.help_constant_block_name);
									}
									else mHighligthedHelpText+= getString(R.string.help_variable_block_name);
								}
								else if(blockType.equals(MathBlock.Fraction.class)) {
									mHighligthedHelpText+= getString(R.string.help_fraction_block_name);
								}
								else if(blockType.equals(MathBlock.Power.class)) {
									mHighligthedHelpText+= getString(R.string.help_power_block_name);
								}
								else if(blockType.equals(MathBlock.Root.class)) {
									mHighligthedHelpText+= getString(R.string.help_root_block_name);
								}
								else if(blockType.getSuperclass().equals(MathBlock.Function.class)) {
									mHighligthedHelpText+= getString(R.string.help_function_block_name);
								}
							}
							
							
							v.invalidate();
						}
						else {
							mShowDropBounds = false;
						}
					}
					else {
						mHelpDisplay = false;
						mShowDropBounds = false;
						setEmptyHighlighted(true);
						canDrop = false;
						v.invalidate();
					}
				}
				else {
					setEmptyHighlighted(true);
					mHelpDisplay = false;
					if(mDropBounds==null) {
						mShowDropBounds = false;
					}
					else {
						mShowDropBounds = true;
						// Over empty space the outline is centred horizontally on the finger and
						// placed with its baseline at the finger.
						mDropBounds.offsetTo(((int)event.getX()-mDropBounds.width()/2), (int)event.getY()-mDraggedBlockBaselineOffset);
					}
					v.invalidate();
				}
				
			handled = true;
			break;
			case DragEvent.ACTION_DRAG_EXITED:
				mHelpDisplay = false;
				// An operation drag keeps its outline from preProcessOperationDrag for the next
				// entry; a block drag takes it again from the shadow.
				if(!GeneralViewUtility.isOperationDrag(mDragSourceType)) mDropBounds = null;
				mShowDropBounds = false;
				v.invalidate();
				handled = true;
				break;
	
			case DragEvent.ACTION_DROP:
				if( !canDrop ) {
	            	handled = false;
	            }
	            else {
	            	mTutorialManager.notifyPreUserAction(MathBlock.getBlockClass(mHighlightedBlockID));
	            	if(GeneralViewUtility.isOperationDrag(mDragSourceType)) {
		            	// Operation clips carry four items: tag, operation class, options and
		            	// alter method as a decimal string.
		            	String special = (String)event.getClipData().getItemAt(0).getText();
		            	String op_class = (String)event.getClipData().getItemAt(1).getText();
		            	String op_options = (String)event.getClipData().getItemAt(2).getText();
		            	int op_am = Integer.valueOf((String)event.getClipData().getItemAt(3).getText());
		            	
			            	if(special.equals(OperationButton.TAG_OPERATION)) {
			            		if(mHighlightedBlockID!=MathBlock.NOSELECTIONID) {
			            			// Any alter method other than DEFINE or APPEND is replaced by the drop
			            			// setting.
			            			if(!(op_am==MathBlock.AlterMethod.DEFINE  || op_am==MathBlock.AlterMethod.APPEND)) {
			            				// Any alter method other than DEFINE or APPEND is replaced
			            				// by the drop setting.
			            				op_am = SettingsActivity.alterMethodOnDrop;	
			            			}
			            			Class<?> target_class = MathBlock.getBlockClass(mHighlightedBlockID);
			    					if(target_class.getSuperclass() != MathBlock.Designation.class
			    							&& target_class!=MathBlock.TopLevel.class) {
			    						alterHighLighted(op_class, op_options, op_am);
			    					}
			            		}
			            		else {
			            			// create new
			            			createEquationFromPreCreatedBlock((int)((restored_X-mDropBoundsWidth/2) / mFormulaCanvas.scaleFactor), (int)((restored_Y-mDraggedBlockBaselineOffsetRestored) / mFormulaCanvas.scaleFactor) );
			            		}
			            		
			            	}
			            	else if (special.equals(OperationButton.TAG_DESIGNATION)) {
			            		// create or alter designation
			            		if(mHighlightedBlockID!=MathBlock.NOSELECTIONID) {
			            			alterDesignation(op_class, op_options, op_am);
			            		} else {
			            			createEquationFromPreCreatedBlock((int)((restored_X-mDropBoundsWidth/2) / mFormulaCanvas.scaleFactor), (int)((restored_Y -mDraggedBlockBaselineOffsetRestored) / mFormulaCanvas.scaleFactor) );
			            		}
			            		focusOnHighlightedAlterableDesignation();
			            	}
			            	
		            	// Handled once the pre-created block is in a new formula; else the drag end frees it.
		            	dropHandled = preCreatedBlock == null;
		            	mTutorialManager.notifyUserAction(TutorialManager.USER_ACTION_DROP_OPERATION, op_class, op_options, true);
		            	
	            	}
	            	else if(GeneralViewUtility.isFromFormulaFragment(mDragSourceType)) {
			            // get block id
	            		int dragged_block_id = Integer.valueOf((String)event.getClipData().getItemAt(0).getText());
	            		if(mHighlightedBlockID != MathBlock.NOSELECTIONID ) {
	            			// A block dropped onto another block is extracted (copied or moved per
	            			// the setting) and merged into the target; dropping on itself, on a
	            			// top level or dragging a complete equation does nothing.
	            			if(!GeneralViewUtility.isCompleteEquation(mDragSourceType) && dragged_block_id != mHighlightedBlockID 
                            && MathBlock.getBlockClass(mHighlightedBlockID)!=MathBlock.TopLevel.class) {
			            	MathBlock extracted = MathBlock.extractBlock(dragged_block_id, mEnvironment, SettingsActivity.copyOnDrop );
			            	if(extracted!=null) {
			            		MathBlock.dropBlock(mHighlightedBlockID, extracted.blockID, SettingsActivity.alterMethodOnDrop );
			            		mHighlightedBlockID = extracted.blockID;
			            	
			            		// A standalone block taken from another formula takes that formula
			            		// with it; when the deleted formula came before the target, the
			            		// target index moves down by one to stay on the same formula.
			            		if(mHighlightedFormula!=mInPlaceBlockEquation
			            				&& mDragSourceType==GeneralViewUtility.DragSourceType.FragmentBlockStandalone) {
			            			deleteFormula(mInPlaceBlockEquation);
			            			if(mInPlaceBlockEquation<mHighlightedFormula) mHighlightedFormula--;
			            			mInPlaceBlockEquation = -1;
			            		}
			            		hideResult();
			            	}
			            	displayTrialBlocksAmount();
	            			}
	            			
	            		}
	            		else {
	            			// dropped on empty space
	            			if(! GeneralViewUtility.isStandaloneCompleteBlock(mDragSourceType) ) {
			            		if(checkTrialFormulasLimit() == true) {
		            				MathBlock extracted = MathBlock.extractBlock(dragged_block_id, mEnvironment, SettingsActivity.copyOnDrop);
		            				if(extracted!=null) {
				            			mFormulae.add(new FormulaInfo(MathBlock.Designation.Kind.Equation, extracted, (int)(( restored_X-(mDropBounds.width()/2)) / mFormulaCanvas.scaleFactor), (int)(( restored_Y-mDraggedBlockBaselineOffsetRestored) / mFormulaCanvas.scaleFactor) ));
				            			mHighlightedBlockID = extracted.blockID; 
				            			mHighlightedFormula = mFormulae.size()-1;
		            				}
			            		
		            				}
	            			}
	            			else {
	            				// move the whole formula
	            				mFormulae.get(mInPlaceBlockEquation).baselineOffsetX = (int)(( restored_X-(mDropBounds.width()/2)) / mFormulaCanvas.scaleFactor);
	            				mFormulae.get(mInPlaceBlockEquation).baselineOffsetY = (int)(( restored_Y-mDraggedBlockBaselineOffsetRestored) / mFormulaCanvas.scaleFactor);
	            				mHighlightedFormula = mInPlaceBlockEquation;
	            				mHighlightedBlockID = mInPlaceBlockID;
	            			}
	            		}
	            		// Both the source and the target formula are recomputed, since either may
	            		// have changed.
	            		if(mInPlaceBlockEquation!=-1) {
	            			mFormulae.get(mInPlaceBlockEquation).actualizeStructure();
	            		}
	            		if(mHighlightedFormula!=-1) {
	            			mFormulae.get(mHighlightedFormula).actualizeStructure();
	            		}
						mCalculatorActionListener.notifyFormualeStructureActualized();
						
					dropHandled = true;
					mTutorialManager.notifyUserAction(TutorialManager.USER_ACTION_DROP_BLOCK, MathBlock.getBlockClassname(mHighlightedBlockID), null, true);
					displayTrialBlocksAmount();
		        }
				else if(GeneralViewUtility.isFromFormulaStorage(mDragSourceType)) {
						int dragged_block_id = Integer.valueOf((String)event.getClipData().getItemAt(0).getText());
						if(mHighlightedBlockID != MathBlock.NOSELECTIONID ) {
		            		if(!(mDragSourceType==GeneralViewUtility.DragSourceType.StorageEquation)
		            				&& MathBlock.getBlockClass(mHighlightedBlockID)!=MathBlock.TopLevel.class) {
		            			MathBlock copied = null;
		            			try {
		            				// Stored blocks are rebuilt from their structure, stored
		            				// variables and functions are extracted; a stored equation
		            				// dropped onto a block is not taken, and dropHandled stays
		            				// false.
		            				if(mDragSourceType==GeneralViewUtility.DragSourceType.StorageBlock) {
		            					Bundle structure = MathBlock.getFormulaStructure(dragged_block_id);
		            					copied = MathBlock.createRecursive(MathBlock.TOPLEVELID, structure, mEnvironment);
		            				}
		            				else if (mDragSourceType==GeneralViewUtility.DragSourceType.StorageFunction
		            						|| mDragSourceType==GeneralViewUtility.DragSourceType.StorageVariable) {
		            					copied = MathBlock.extractBlock(dragged_block_id, mEnvironment, false);
		            				}
		            				MathBlock.dropBlock(mHighlightedBlockID, copied.blockID, SettingsActivity.alterMethodOnDrop );
		            				mHighlightedBlockID = copied.blockID;
		            				hideResult();
		            			} catch (Exception e) {
		            				Log.e("debug : FormulaInfo", "failed to construct new Formula, likely due to faulty bundle");
		            				e.printStackTrace();
		            			}
		            			
		            			mFormulae.get(mHighlightedFormula).actualizeStructure();
			            		mCalculatorActionListener.notifyFormualeStructureActualized();
			            		
		            			dropHandled = true;
		            		}
		            	}
					
						else {
		            		// dropped on empty space: create a new formula
		            		if(checkTrialFormulasLimit()==true) {
			            		// A stored equation dropped on empty space becomes a new formula
			            		// from its full structure, designation included.
			            		if(mDragSourceType==GeneralViewUtility.DragSourceType.StorageEquation) {
			            			try {
			            				Bundle structure = MathBlock.getFormulaStructure(dragged_block_id);
			            				mFormulae.add(new FormulaInfo(structure, (int)(( restored_X-(mDropBounds.width()/2)) / mFormulaCanvas.scaleFactor), (int)(( restored_Y-mDraggedBlockBaselineOffsetRestored) / mFormulaCanvas.scaleFactor) ));
			            			} catch (Exception e) {
			            				Log.e("debug : FormulaInfo", "failed to construct new Formula, likely due to faulty bundle");
			            				e.printStackTrace();
			            			}
			            		}
			            		else {
			            			// if drop anything that is not equation, drop it into a new formula at this location
			            			try {
			            				MathBlock copied = null;
			            				if(mDragSourceType==GeneralViewUtility.DragSourceType.StorageBlock) {
			            					Bundle structure = MathBlock.getFormulaStructure(dragged_block_id);
			            					copied = MathBlock.createRecursive(MathBlock.TOPLEVELID, structure, mEnvironment);
			            				}
			            				else if (mDragSourceType==GeneralViewUtility.DragSourceType.StorageFunction
			            						|| mDragSourceType==GeneralViewUtility.DragSourceType.StorageVariable) {
			            					copied = MathBlock.extractBlock(dragged_block_id, mEnvironment, false);
			            				}
			            				
			            				mFormulae.add(new FormulaInfo(MathBlock.Designation.Kind.Equation, copied, (int)(( restored_X-(mDropBounds.width()/2)) / mFormulaCanvas.scaleFactor), (int)(( restored_Y-mDraggedBlockBaselineOffsetRestored) / mFormulaCanvas.scaleFactor) ));
			            				mHighlightedBlockID = copied.blockID; 
		                        
			            			} catch (Exception e) {
			            				Log.e("debug : FormulaInfo", "failed to construct new Formula, likely due to faulty bundle");
			            				e.printStackTrace();
			            			}
			            		}
			            				// Runs even when construction failed, selecting the last
			            				// formula in the list.
			            				mHighlightedFormula = mFormulae.size()-1;
				            			mFormulae.get(mHighlightedFormula).actualizeStructure();
										mCalculatorActionListener.notifyFormualeStructureActualized();
				            			dropHandled = true;
									}
		            		}
						mTutorialManager.notifyUserAction(TutorialManager.USER_ACTION_DROP_BLOCK, MathBlock.getBlockClassname(mHighlightedBlockID), null, true);
						displayTrialBlocksAmount();
		        }
	            	mFocusNotifier.notifyGotFocus();
	            	onChangeSelection();
	            	v.invalidate();
	            	mHelpDisplay = false;
	            	mErrorDisplay = true;
	            	handled = true;
	            }
	            break;
			    
			case DragEvent.ACTION_DRAG_ENDED:
				// An operation block that never became a formula is deleted here.
				if(!dropHandled && preCreatedBlock!=null) {
					MathBlock.deleteBlock(preCreatedBlock.blockID);
				}
				preCreatedBlock = null;
				dropHandled = false;
				
				
				mInPlaceBlockEquation = -1;
				mInPlaceBlockID = -1;
				mHelpDisplay = false;
				mErrorDisplay = true;
				mHighligthedHelpText = "";
				mShowDropBounds = false;
				mDropBounds = null;
				handled = true;
				break;
			}
			return handled;
		}


		/**
		 * TYPE_NULL makes the input method send plain key events rather than composed text, so
		 * typed letters reach the key listener.
		 */
		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
			BaseInputConnection fic = new BaseInputConnection(this, false);
	        outAttrs.actionLabel = null;
	        outAttrs.inputType = InputType.TYPE_NULL;
	        outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE;
	        return fic;
		}


		/**
		 * The soft keyboard is offered only while a name is being edited.
		 */
		@Override
		public boolean onCheckIsTextEditor() {
			return variableEditMode;
		}


		/**
		 * Every touch takes focus and finalizes the previous selection. A new selection is made
		 * only when nothing was selected or the touch is 30 pixels or more from the last tap; a
		 * touch near it keeps the selection so onSingleTapUp can cycle. A touch on a formula arms
		 * dragging for onScroll, a touch on empty space arms panning.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			mFormulaCanvas.requestFocus();
			mFocusNotifier.notifyGotFocus();
			todoBeforeChangeSelection();
			int index = e.getActionIndex();
			// select the block under the touch unless it is a repeated touch at the same spot
			if((mHighlightedFormula==-1 && mHighlightedBlockID==MathBlock.NOSELECTIONID)
					|| Math.abs(e.getX(index)-mLastClickX)>=CLOSE_CLICK_DIST
					|| Math.abs(e.getY(index)-mLastClickY)>=CLOSE_CLICK_DIST) {
				int restored_X = (int) (e.getX()-(shiftX*scaleFactor));
				int restored_Y = (int) (e.getY()-(shiftY*scaleFactor));
				mHighlightedFormula = getFormulaIndexAt(restored_X, restored_Y);
				if(mHighlightedFormula!=-1) {
					mClickSwitchBlocks = getSortedBlockIDListAt(mHighlightedFormula, restored_X, restored_Y);
					mCurrentSwitchBlockIndex = 0;
					if(mClickSwitchBlocks.size()>0) {
						mHighlightedBlockID = mClickSwitchBlocks.get(0);
						if(mPBM.usePseudoBlocks(mClickSwitchBlocks.get(mCurrentSwitchBlockIndex))) {
							mPBM.resetLastConcernedBlock();
							mPBM.activatePseudoBlocks(mHighlightedBlockID, getContext(), mBlocksScales.get(mHighlightedBlockID));
							// The pseudo position is found from the touch point relative to the
							// block's inner origin.
							mHighlightedPseudoBlockIndex = mPBM.getPseudoBlockAt(mHighlightedBlockID,
									restored_X-mFormulae.get(mHighlightedFormula).blockBounds.get(mHighlightedBlockID).left-mBlocksXOffset.get(mHighlightedBlockID),
									restored_Y-mFormulae.get(mHighlightedFormula).blockBounds.get(mHighlightedBlockID).top-mBlocksYOffset.get(mHighlightedBlockID));
						}
						else {
							mHighlightedPseudoBlockIndex = PseudoBlocksManager.NOSELECTION;
							mPBM.resetLastConcernedBlock();
						}
						onChangeSelection();
					}
					if(SettingsActivity.alwaysShowErrorOnSelectedFormula && mFormulae.get(mHighlightedFormula).hasError) {
						showErrorOnHighlighted(false);
					}
					downOnBlock = true;
				}
				else {
					setEmptyHighlighted(true);
					downOnBlock = false;
				}
				mFormulaCanvas.invalidate();
			}
			return true;
		}


		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true;
		}


		/**
		 * Starts a drag of the selection and records it as the in-place source. The clip label
		 * classifies the drag: a top level is dragged as a whole equation, variable or function; a
		 * designation drags the whole equation for plain equations and the designation otherwise;
		 * a standalone body is dragged as a complete block; anything else as a plain block. Item 0
		 * holds the block id to use, item 1 a name ("equation", "block" or the designation).
		 */
		private void initDrag() {
        	if(mHighlightedFormula==-1 || mHighlightedBlockID==MathBlock.NOSELECTIONID){
        		return;
        	}
        	
        	mInPlaceBlockEquation = mHighlightedFormula;
    		mInPlaceBlockID = mHighlightedBlockID;
        	
        	FormulaInfo fi = mFormulae.get(mHighlightedFormula);
        	String motivation = "None";
        	int effective_id = mHighlightedBlockID;
        	String identifier = "block";
        	Class<?> block_class = MathBlock.getBlockClass(mHighlightedBlockID);
        	if(isBlockCompleteEquation(mHighlightedFormula, mHighlightedBlockID)) {
        		switch(fi.getKind()) {
        		case Equation :
        			motivation = GeneralViewUtility.DRAG_FRAGMENT_EQUATION;
        			identifier = "equation";
        			break;
        		case Variable :
        			motivation = GeneralViewUtility.DRAG_FRAGMENT_VARIABLE;
        			identifier = ((MathBlock.VariableDesignation) fi.blocksHierarchy.designation).getDesignation();
        			break;
        		case Function :
        			motivation = GeneralViewUtility.DRAG_FRAGMENT_FUNCTION;
        			identifier = ((MathBlock.FunctionDesignation) fi.blocksHierarchy.designation).getDesignation();
        			break;
        		default:
        			break;
        		}
        	}
        	else if(isBlockDesignation(mHighlightedFormula, mHighlightedBlockID)) {
        		switch(fi.getKind()) {
        		case Equation :
        			motivation = GeneralViewUtility.DRAG_FRAGMENT_EQUATION;
        			identifier = "equation";
        			effective_id = fi.blocksHierarchy.blockID;
        			break;
        		case Variable :
        			motivation = GeneralViewUtility.DRAG_FRAGMENT_VARIABLE_DESIGNATION;
        			identifier = ((MathBlock.VariableDesignation) fi.blocksHierarchy.designation).getDesignation();
        			break;
        		case Function :
        			motivation = GeneralViewUtility.DRAG_FRAGMENT_FUNCTION_DESIGNATION;
        			identifier = ((MathBlock.FunctionDesignation) fi.blocksHierarchy.designation).getDesignation();
        			break;
        		default:
        			break;
        		}
        		
        	}
        	else if(isBlockStandalone(mHighlightedFormula, mHighlightedBlockID)) {
        		motivation = GeneralViewUtility.DRAG_FRAGMENT_BLOCK_COMPLETE;
        		effective_id = fi.blocksHierarchy.formula.blockID;
        	}
        	else {
        		motivation = GeneralViewUtility.DRAG_FRAGMENT_BLOCK;
        	}
        	
        	// label = drag source type, item 0 = block id, item 1 = identifier
        	ClipData dragData = new ClipData( new ClipDescription(motivation, new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}),
        							new ClipData.Item(String.valueOf(effective_id) ) );
        	dragData.addItem(new ClipData.Item(identifier));
            FormulaView.BlockDragShadowBuilder dragShadow;
            // A top level's shadow includes designation, result and reference as displayed.
            if(MathBlock.getBlockClass(mHighlightedBlockID)==MathBlock.TopLevel.class) {
            	dragShadow = new FormulaView.BlockDragShadowBuilder(
                		mHighlightedBlockID, 
                		mFormulae.get(mHighlightedFormula).dispalyDesignation,
                		mFormulae.get(mHighlightedFormula).displayResult,
                		mFormulae.get(mHighlightedFormula).displayReference,
                		mFormulaCanvas.scaleFactor);
            }
            else {
            	dragShadow = new FormulaView.BlockDragShadowBuilder(
                		mHighlightedBlockID, 
                		mFormulaCanvas.scaleFactor);
            }
            mTutorialManager.notifyUserAction(TutorialManager.USER_ACTION_DRAG_BLOCK, block_class.getName(), null, true);
            startDrag(dragData, dragShadow, null, 0);
            mErrorDisplay = false;
        }
		

		@Override
		public void onLongPress(MotionEvent e) {
			initDrag();
			
		}


		/**
		 * Panning divides the finger distance by the scale so the content follows the finger: 30
		 * pixels at scale 2 shift 15 units, which redraw as 30 pixels. A scroll that began on a
		 * formula starts a drag instead.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if(!downOnBlock) {
					shiftX -= (distanceX / scaleFactor);
					shiftY -= (distanceY / scaleFactor);
				
				invalidate();
			}
			else {
				initDrag();
			}
			return true;
		}


		@Override
		public void onShowPress(MotionEvent e) {
		}

		/** Repeated taps at the same spot cycle the selection through the blocks lying under it.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int index = e.getActionIndex();
            int restored_X = (int) (e.getX()-(mFormulaCanvas.shiftX*mFormulaCanvas.scaleFactor));
            int restored_Y = (int) (e.getY()-(mFormulaCanvas.shiftY*mFormulaCanvas.scaleFactor));
            // Cycling needs a selection, more than one block under the tap and a tap near the
            // previous one.
            if(mHighlightedBlockID!= MathBlock.NOSELECTIONID && mClickSwitchBlocks!=null && mClickSwitchBlocks.size()>1
            		&& Math.abs(e.getX(index)-mLastClickX)<CLOSE_CLICK_DIST 
            		&& Math.abs(e.getY(index)-mLastClickY)<CLOSE_CLICK_DIST) {
            	// switch to the next block unless a pseudo block of the current one is selected
            	if(!mPBM.usePseudoBlocks(mClickSwitchBlocks.get(mCurrentSwitchBlockIndex))
            			|| (mClickSwitchBlocks.get(mCurrentSwitchBlockIndex) == mHighlightedBlockID
            				&& mHighlightedPseudoBlockIndex == PseudoBlocksManager.NOSELECTION)) {
            		mCurrentSwitchBlockIndex++;
            		if(mCurrentSwitchBlockIndex>=mClickSwitchBlocks.size()
            				|| (mCurrentSwitchBlockIndex==mClickSwitchBlocks.size()-1
            					&& isFormulaStandalone(mFormulae.get(mHighlightedFormula)))) {
            			mCurrentSwitchBlockIndex = 0;
            		}
            		mHighlightedBlockID = mClickSwitchBlocks.get(mCurrentSwitchBlockIndex);
            		mHighlightedPseudoBlockIndex = PseudoBlocksManager.NOSELECTION;
            		mPBM.resetLastConcernedBlock();     // at switch reset pseudo block
            	}
            	if(mPBM.usePseudoBlocks(mClickSwitchBlocks.get(mCurrentSwitchBlockIndex))) {                 
            		mPBM.activatePseudoBlocks(mHighlightedBlockID, getContext(), mBlocksScales.get(mHighlightedBlockID));
            		mHighlightedPseudoBlockIndex = 	mPBM.getPseudoBlockAt(mHighlightedBlockID, 
            				restored_X-mFormulae.get(mHighlightedFormula).blockBounds.get(mHighlightedBlockID).left-mBlocksXOffset.get(mHighlightedBlockID),
            				restored_Y-mFormulae.get(mHighlightedFormula).blockBounds.get(mHighlightedBlockID).top-mBlocksYOffset.get(mHighlightedBlockID));
            		// A tap outside all pseudo positions drops the pseudo selection, and where the
            		// manager says so also moves on to the next candidate.
            		if(mHighlightedPseudoBlockIndex==PseudoBlocksManager.SELECTIONLISTOVER) {
            			// tapped outside the pseudo blocks
            			if(mPBM.skipBlockSelectionOnListOver(mHighlightedBlockID)) {
            				mCurrentSwitchBlockIndex++;
            				if(mCurrentSwitchBlockIndex>=mClickSwitchBlocks.size()) mCurrentSwitchBlockIndex = 0;
            			}
            			mHighlightedPseudoBlockIndex = PseudoBlocksManager.NOSELECTION;
            			mPBM.resetLastConcernedBlock();     // at switch reset pseudo block
            		
            			mHighlightedBlockID = mClickSwitchBlocks.get(mCurrentSwitchBlockIndex);
            		}
            	}
            	onChangeSelection();
            }
            			
            // Because && binds tighter than ||, a variable designation always enters name editing,
            // a function designation only when a pseudo position is selected.
            if( mHighlightedBlockID!=MathBlock.NOSELECTIONID && (
					MathBlock.getBlockClass(mHighlightedBlockID) == MathBlock.VariableDesignation.class 
                	|| MathBlock.getBlockClass(mHighlightedBlockID) == MathBlock.FunctionDesignation.class 
                	&& mHighlightedPseudoBlockIndex != PseudoBlocksManager.NOSELECTION )) {
            	variableEditMode = true;
            	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.showSoftInput(mFormulaCanvas, InputMethodManager.SHOW_IMPLICIT);
            }
            // The tap position is stored for the same-spot tests in onDown and the next tap.
            mLastClickX = e.getX(index);
            mLastClickY = e.getY(index);
            mTutorialManager.notifyUserAction(TutorialManager.USER_ACTION_CLICK, MathBlock.getBlockClassname(mHighlightedBlockID), null, mHighlightedBlockID != MathBlock.NOSELECTIONID);
            
            invalidate();
			return true; 
		}

	}


	/**
	 * Callbacks for the host to place overlay controls; coordinates are screen pixels, and
	 * onBlockHighlight returns a size kept as extra left margin when focusing.
	 */
	public interface HighlightNotifier{
	    public int onBlockHighlight(Rect bounds, int fragw, int fragh);
	    public void onEmptyHighlight();
	    public void onSetCursor(int cursor_topleft_x, int cursor_topleft_y, int cursor_stroke_width, int line_height);
		public void onUnsetCursor();
	}


    /**
     * Host callbacks that keep calculator buttons and the block counter in step with the formulas
     * and selection.
     */
    public interface CalculatorActionListener {
		public void notifyFormualeStructureActualized();
		public void actualizeEqualButton(boolean displayed);
		public void actualizeOperationButtons(boolean forced_parenthesis, boolean negative_enabled,
			                                  boolean degrees_enabled, boolean fractional_part_enabled);
		public void displayBlocksUsed(int nBlocks);
	}



	/**
	 * Returns the first formula in list order whose wrapper contains the point in canvas pixels,
	 * or -1; where formulas overlap the lower index wins, independent of drawing order.
	 */
	public int getFormulaIndexAt(int x, int y) {
		for(int i=0; i<mFormulae.size(); i++) {
			if(mFormulae.get(i).wrapper.contains(x, y)) {
				return i;
			}
		}
		return -1;
	}



	/**Returns the blocks of the given formula at the given position, ordered from the smallest to the largest area
	 * @param formula_index index of the formula
	 * @return sorted blocksID list
	 */
	public List<Integer> getSortedBlockIDListAt(int formula_index, int x, int y) {
		List<Integer> unsortedBlocksID = new ArrayList<Integer>();
		List<Integer> blocksSizes = new ArrayList<Integer>();
		List<Integer> sortedBlocksID = new ArrayList<Integer>();
		
		SparseArray<Rect> blockBounds = mFormulae.get(formula_index).blockBounds;
		for(int i=0; i<blockBounds.size(); i++) {
			if(blockBounds.valueAt(i).contains(x, y)) {
				unsortedBlocksID.add(blockBounds.keyAt(i));
				int height = blockBounds.valueAt(i).height();
				int width = blockBounds.valueAt(i).width();
				blocksSizes.add(width*height);
			}
		}
		for(int i=0; i<unsortedBlocksID.size(); i++) {
			int smallest_index = -1;
			int smallest = Integer.MAX_VALUE;
			for(int j = 0; j<blocksSizes.size(); j++) {
				if(blocksSizes.get(j)<smallest) {
					smallest_index = j;
					smallest = blocksSizes.get(j);
				}
			}
			if(smallest_index!=-1) {
				sortedBlocksID.add(unsortedBlocksID.get(smallest_index));
				blocksSizes.set(smallest_index, Integer.MAX_VALUE);
			}
			
		}
		
		return sortedBlocksID;
	}

	public void resetInPlaceBlock() {
		mInPlaceBlockEquation = -1;
		mInPlaceBlockID = -1;
		mFormulaCanvas.invalidate();
	}
	
	/**
	 * Starts at the left margin just above the first grid line and, while any formula lies within
	 * nine intersect margins of the spot, moves down two grid lines and rescans every formula.
	 * With spacing 40 and an above margin of 5 the candidates are 35, 115, 195 and so on.
	 */
	public Point findFreeEquationStackSpot() {
		float grid_spacing = getResources().getDimension(R.dimen.grid_line_spacing);
		Point spot = new Point();
		spot.set((int)getResources().getDimension(R.dimen.equations_stack_left_margin) , 
				(int)(grid_spacing-StylesBank.equations_stack_above_line_margin));
		int grid_index = 1;
		for(int i=0; i<mFormulae.size(); i++) {
			if(FormulaView.extendedContains(mFormulae.get(i).wrapper, spot.x, spot.y, (int)(StylesBank.equations_intersect_margin*9))) {
				grid_index += 2;
				int new_y = (int) (grid_index * grid_spacing);
				spot.y = (int)(new_y - StylesBank.equations_stack_above_line_margin);
				// rescan
				i = -1;
				continue;
			}
		}
		return spot;
	}

	
	public void setFocusNotifier(GeneralViewUtility.FocusNotifier fn) {
		mFocusNotifier = fn;
	}
	
	public void setHighlightNotifier(HighlightNotifier hn) {
		mHighlightNotifier = hn;
	}
	
	public void setTutorialManager(TutorialManager tm) {
		mTutorialManager = tm;
	}

	/**
	 * Deletes from the end so indices stay valid while removing. The environment is replaced only
	 * after deleting, so deleteFormula withdraws entries from the old one first. With
	 * reset_graphics the view returns to zero shift and scale 1.
	 */
	public void clearFormulae(boolean reset_graphics) {
		setEmptyHighlighted(false);
		this.mPBM.reset();
		
		// free remaining blocks on clear screen
		for(int i = mFormulae.size()-1; i>=0; i--) {
			deleteFormula(i);
		}
		this.mFormulae.clear();
		mEnvironment = new MathSpace();
		this.mHighlightedBounds=null;
		this.mHighlightedBlockID = MathBlock.NOSELECTIONID;
		this.mHighlightedFormula = -1;
		this.mHighlightedPseudoBlockIndex = PseudoBlocksManager.NOSELECTION;
		this.mHighlightedPseudoBlockBounds = null;
		this.mHighlightedPseudoBlock = null;
		this.mInPlaceBlockID = -1;
		this.mInPlaceBlockEquation = -1;
		this.mHighligthedHelpText = "";
		this.mHelpDisplay = false;
		this.mErrorDisplay = true;
		this.mErrorTextBounds.setEmpty();
		this.variableEditMode = false;
		if(reset_graphics) {
			mFormulaCanvas.shiftX = 0;
			mFormulaCanvas.shiftY = 0;
			mFormulaCanvas.scaleFactor = 1;
			mFormulaCanvas.scaleChanged = true;
		}
		mFormulaCanvas.invalidate();
		displayTrialBlocksAmount();
	}


	/**
	 * Starts a new equation at a free stack spot from the given block and selects that block.
	 */
	public void fillFirstFormulaInfoWithValue(int block_id) {
		MathBlock prev_res = MathBlock.extractBlock(block_id, mEnvironment, false);
		Point p = findFreeEquationStackSpot();
		mFormulae.add(new FormulaInfo(MathBlock.Designation.Kind.Equation, prev_res, p.x, p.y ));
		mHighlightedBlockID = prev_res.blockID;
		mHighlightedFormula = mFormulae.size() - 1;
		mHighlightedPseudoBlockIndex = PseudoBlocksManager.NOSELECTION;
		
	}

	/**
	 * The view keys are written into each formula's own structure Bundle rather than a copy, so
	 * they stay on it until actualizeStructure replaces it; fillFormulaeInfo reads back exactly
	 * these keys.
	 */
	public Bundle getFormulaeInfo() {
		Bundle outState = new Bundle();
		Bundle formula;
		
		for(int i=0; i<mFormulae.size(); i++) {
			// put canvas-related info into the formula structure bundle
			formula = mFormulae.get(i).structure;
			formula.putInt("offset-x", mFormulae.get(i).baselineOffsetX);
			formula.putInt("offset-y", mFormulae.get(i).baselineOffsetY);
			formula.putBoolean("display-designation", mFormulae.get(i).dispalyDesignation);
			formula.putBoolean("display-result", mFormulae.get(i).displayResult);
			formula.putBoolean("display-reference", mFormulae.get(i).displayReference);
			formula.putBoolean("exact-result", mFormulae.get(i).approximate);
			formula.putInt("n-operation", mFormulae.get(i).nAppliedOperations);
			outState.putBundle("formula-"+i, formula);
		}
		
		outState.putInt("n-formulae", mFormulae.size());
		// add view state variables
		outState.putFloat("shift-x", mFormulaCanvas.shiftX);
		outState.putFloat("shift-y", mFormulaCanvas.shiftY);
		outState.putFloat("scale-factor", mFormulaCanvas.scaleFactor);
		outState.putInt("highlighted-formula", mHighlightedFormula);
		outState.putInt("highlighted-block", mHighlightedBlockID);
		outState.putInt("highlighted-pseudo", mHighlightedPseudoBlockIndex);
		
		
		return outState;
	}
	
	
	/**Fills the formulas list from the given bundle of structures and restores the view state
	 * @param formula_data saved formulae and view state
	 * @param overwrite_shift whether the saved shift and scale are restored
	 */
	public void fillFormulaeInfo(Bundle formula_data, boolean overwrite_shift) {
		if(formula_data.isEmpty()) return;
		int n_formulae = formula_data.getInt("n-formulae");
		
		Bundle formula ;
		for(int i=0; i<n_formulae; i++) {
			if(!formula_data.containsKey("formula-"+i)) continue;
			formula = formula_data.getBundle("formula-"+i);
			try {
				mFormulae.add(new FormulaInfo(formula, formula.getInt("offset-x"), formula.getInt("offset-y")));
				mFormulae.get(mFormulae.size()-1).dispalyDesignation = formula.getBoolean("display-designation"); 
				mFormulae.get(mFormulae.size()-1).displayResult = formula.getBoolean("display-result"); 
				mFormulae.get(mFormulae.size()-1).displayReference = formula.getBoolean("display-reference"); 
				mFormulae.get(mFormulae.size()-1).approximate = formula.getBoolean("exact-result");
				mFormulae.get(mFormulae.size()-1).nAppliedOperations = formula.getInt("n-operation");
			} catch (Exception e) {
				Log.e("debug : FormulaInfo", "failed to construct new Formula, likely due to faulty bundle");
				e.printStackTrace();
			}
		}
		if(overwrite_shift) {
			// restore canvas state (zoom and shift)
			mFormulaCanvas.shiftX = formula_data.getFloat("shift-x");
			mFormulaCanvas.shiftY = formula_data.getFloat("shift-y");
			mFormulaCanvas.scaleFactor = formula_data.getFloat("scale-factor");
			if(mFormulaCanvas.scaleFactor == 0 ) mFormulaCanvas.scaleFactor = 1;
		}
		// restore view state variables
		mHighlightedFormula = formula_data.getInt("highlighted-formula"); 
		if(mHighlightedFormula<0 || mHighlightedFormula>=mFormulae.size())
			mHighlightedFormula = -1; 
		mHighlightedBlockID = formula_data.getInt("highlighted-block");
		mHighlightedPseudoBlockIndex = formula_data.getInt("highlighted-pseudo");
		if( mHighlightedBlockID!= MathBlock.NOSELECTIONID && MathBlock.getBlockInstance(mHighlightedBlockID)!=null ) {
			onChangeSelection();
		} else {
			setEmptyHighlighted(false);
		}
		focusOnHighlightedBlock(true, false, false);
		mFormulaCanvas.forceNavigationButtonRedraw = true;
		forceCompleteRedraw();
	}



	/**
	 * With the trial flag set and 5 or more formulas present, a hint is shown and false is
	 * returned; callers create nothing then.
	 */
	public boolean checkTrialFormulasLimit(){
		boolean allowed = true;
		if(SettingsActivity.trialVersion && mFormulae.size()>=5){
			mTutorialManager.hintBlocksLimit();
			allowed = false;
		}
		return allowed;
	}
	
	
	/**
	 * Reports the formula count only in the trial version.
	 */
	public void displayTrialBlocksAmount(){
		if(SettingsActivity.trialVersion){
			int total_formulas = countDisplayedFormulas();
			mCalculatorActionListener.displayBlocksUsed(total_formulas);
		}
	}



	public int countDisplayedFormulas() {
		return mFormulae.size();
	}
	
}
