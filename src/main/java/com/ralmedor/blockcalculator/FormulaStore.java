/*
 * Keeps a paged memory of stored formula blocks of one kind (plain blocks and equations,
 * variables, or functions), chosen by the show type passed at construction. Drops go through
 * processDrop, which copies the dragged block into a private MathSpace and records its identifier
 * for variable and function stores. It then pushes the definitions to the static MathSpace through
 * actualizeMathSpace and actualize. assessBlocksSizes caches drawing instructions, splits entries
 * into pages no taller than fixed_height, and keeps one StoreFragment per page; each fragment's
 * StoreView draws only its page's slice and turns touches into highlights and drags. The drop
 * notifier is called without null checks from layout, drop and delete, so it must be set before
 * setFixedHeight, fillStorage, clearStorage or any drop; the focus notifier and tutorial manager
 * must be set before drops, touches or deletes.
 */
package com.ralmedor.blockcalculator;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FormulaStore {

	/**
	 * Show types select which kind of entry a store accepts, the paint colour, and the identifier
	 * bookkeeping.
	 */
	public static final int SHOW_BLOCK = 2364;
	public static final int SHOW_VARIABLE = 2365;
	public static final int SHOW_FUNCTION = 2366;
	public static final int SHOW_UNKNOWN = 2367;

	// the page the user last wanted to look at
	public int showPage = 0;

	/**
	 * One stored hierarchy plus its cached layout; savedGraphics stays null until
	 * assessBlocksSizes builds it, and a replaced definition gets a new entry, so it is rebuilt.
	 */
	private class StorageEntry{
		// y coord in the view
		int yPosition = 0;

		FormulaView.BlockInstructions savedGraphics = null;
		/**
		 * Screen rectangle used for highlighting and hit-testing; onDraw recomputes it each time
		 * the entry's page is drawn.
		 */
		Rect bounds = null;
		MathBlock storedHierarchy;

		public StorageEntry(MathBlock mb) {
			storedHierarchy = mb;
		}
	}

	private int showType;

	/**
	 * Runs parallel to mStoredBlocks, index for index, in variable and function stores only; block
	 * stores never add to it, which is why removals skip it for SHOW_BLOCK.
	 */
	List<String> mStoredIdentifiers = new ArrayList<>();
	List<StorageEntry> mStoredBlocks = new ArrayList<>();
	/**
	 * Page p covers stored indexes from mPageStartsIndexes[p] up to, but not including,
	 * mPageStartsIndexes[p+1], so the page count is size minus one.
	 */
	List<Integer> mPageStartsIndexes = new ArrayList<>();
	
	List<StoreFragment> mStorePages = new ArrayList<>();

	DropNotifier mDropNotifier;
	GeneralViewUtility.FocusNotifier mFocusNotifier;
	TutorialManager mTutorialManager;

	/**
	 * Index into mStoredBlocks of the selected entry, or -1 for none.
	 */
	private int mHighlightedEntry = -1;

	/**
	 * Environment that owns the copies of dropped blocks, which keeps them apart from the live
	 * formula.
	 */
	MathSpace mStoredEnvironment = new MathSpace();
	
	int fixed_height = 0;
	int mEndY = 100;
	/**
	 * Grows in assessBlocksSizes to the widest cached entry and is never lowered there.
	 */
	int maxWidth = 100;
	int widthInLayout = 100;

	int margin = 10;
	
	private Context mContext;

	public FormulaStore(Context context, int show_type){

		mContext = context;
		showType = show_type;

		mStoredEnvironment = new MathSpace();

		// Default view width is three operation buttons wide; onMeasure falls back to it when the
		// parent does not impose an exact width.
		widthInLayout = (int) (3 *context.getResources().getDimension(R.dimen.operation_button_size));

	}

	public void setFixedHeight(int height){
	
		fixed_height = height;
		// Relays out with the current highlight as the query, so the shown page moves to wherever
		// the highlighted entry now falls.
		assessBlocksSizes(mHighlightedEntry);
	}
	
	public StoreFragment getFragment(int page){
		return mStorePages.get(page);
	}

	/**
	 * Republishes every TopLevel entry to the static MathSpace according to its designation kind:
	 * equations with their structure and computed result, functions with the formula structure
	 * only, variables with their computed value. Entries of other classes are skipped.
	 */
	public void actualize(){
		for(StorageEntry mb : mStoredBlocks){
			if(mb.storedHierarchy.getClass().equals(MathBlock.TopLevel.class)){
				MathBlock.TopLevel tl = (MathBlock.TopLevel) mb.storedHierarchy;
				switch(tl.designation.getKind()){
				case Equation:
					MathSpace.updateStoredEquation(tl.designation.getDesignation(),
							tl.formulaStructure(), 
							tl.compute(MathBlock.UnitsOptions.localOptions(tl.result.giveDegrees)));
					break;
				case Function:
					MathSpace.updateStoredFunction(tl.designation.getDesignation(),
							tl.formula.formulaStructure());
					break;
				case Variable:
					MathSpace.updateStoredVariable(tl.designation.getDesignation(),
							tl.compute(MathBlock.UnitsOptions.localOptions(tl.result.giveDegrees)));
					break;
				default:
				}
			}
		}
	}

	// pass -1 to not worry about finding a particular page
	// returns the page at which entry #query_page_for_index is found
	// -1 if not found
	public int assessBlocksSizes(int query_page_for_index){
		int ret_page = -1;
		int top_carriage = margin;
		mPageStartsIndexes.clear();
		// Page 0 always starts at index 0, and the closing size added after the loop guarantees at
		// least one page, even when the store is empty.
		mPageStartsIndexes.add(0);

		int elem = 0;
		for(StorageEntry se : mStoredBlocks){
			if(se.savedGraphics == null){
				FormulaView.BlockBounds formula_bounds = new FormulaView.BlockBounds();
				Bundle formulaStucture = mStoredBlocks.get(elem).storedHierarchy.formulaStructure();

				formula_bounds.getBounds().left += margin;
				// TODO import from values
				float storage_text_size = StylesBank.std_text_size;

				switch(formulaStucture.getSerializable("type").toString()){

				case MathBlock.TopLevel.classname:
					Bundle des = formulaStucture.getBundle("designation");
					String desType = des.getSerializable("type").toString();
					switch(desType){
					// A variable is laid out as its designation, the definition sign padded on
					// both sides, and then its result, all in one row whose bounds grow to the
					// right.
					case MathBlock.VariableDesignation.classname:
						FormulaView.BlockInstructions blockInstructions = new FormulaView.BlockInstructions();
						StoreView.initBlockInstructions(blockInstructions);

						FormulaView.BlockInstructions var =
								StoreView.recursiveFormulaDraw(des, false, null, false, 1);
						StoreView.appendBlock(var, blockInstructions, formula_bounds);

						formula_bounds.appendSpaceRight(StylesBank.equal_sign_lr_border);
						StoreView.appendTextPiece(blockInstructions, formula_bounds, StylesBank.definition_sign, storage_text_size);
						formula_bounds.appendSpaceRight(StylesBank.equal_sign_lr_border);

						FormulaView.BlockInstructions val =
								StoreView.recursiveFormulaDraw(formulaStucture.getBundle("result"), false, null, false, 1);
						StoreView.appendBlock(val, blockInstructions, formula_bounds);

						blockInstructions.bounds = formula_bounds.getBounds();

						se.savedGraphics = blockInstructions;
						break;
					// An equation is laid out as formula, an equal sign padded on both sides, and
					// then the result.
					case MathBlock.EquationDesignation.classname:
						FormulaView.BlockInstructions blockInstructions2 = new FormulaView.BlockInstructions();
						StoreView.initBlockInstructions(blockInstructions2);

						FormulaView.BlockInstructions fo =
								StoreView.recursiveFormulaDraw(formulaStucture.getBundle("formula"), false, null, false, 1);
						StoreView.appendBlock(fo, blockInstructions2, formula_bounds);

						formula_bounds.appendSpaceRight(StylesBank.equal_sign_lr_border);
						StoreView.appendTextPiece(blockInstructions2, formula_bounds, StylesBank.equal_sign, storage_text_size);
						formula_bounds.appendSpaceRight(StylesBank.equal_sign_lr_border);

						FormulaView.BlockInstructions res =
								StoreView.recursiveFormulaDraw(formulaStucture.getBundle("result"), false, null, false, 1);
						StoreView.appendBlock(res, blockInstructions2, formula_bounds);

						blockInstructions2.bounds = formula_bounds.getBounds();

						se.savedGraphics = blockInstructions2;
						break;
					// A function shows only its designation; the formula body is not drawn.
					case MathBlock.FunctionDesignation.classname:
						FormulaView.BlockInstructions func =
								StoreView.recursiveFormulaDraw(des, false, null, false, 1);

						se.savedGraphics = func;
						break;
					}
					break;
				// Entries that are not TopLevel, such as bare blocks, are drawn from their whole
				// structure.
				default:
					FormulaView.BlockInstructions any =
							StoreView.recursiveFormulaDraw(formulaStucture, false, null, false, 1);

					se.savedGraphics = any;
				}
			}

			se.yPosition = top_carriage;
			top_carriage += se.savedGraphics.bounds.height() + margin;

			if(maxWidth < se.savedGraphics.bounds.width()){
				maxWidth = se.savedGraphics.bounds.width();
			}

			// The carriage is checked after the entry is added, so the entry that overflows moves
			// to the new page together with its height and a double margin.
			if(top_carriage > fixed_height){
				mPageStartsIndexes.add(elem);
				se.yPosition = 0;
				top_carriage = se.savedGraphics.bounds.height() + margin * 2;
			}

			// Records the page index as the count of pages opened so far, so it is correct even
			// when this entry just opened a new page.
			if(query_page_for_index == elem){
				ret_page = mPageStartsIndexes.size() - 1;
			}
			elem++;
		}
		mPageStartsIndexes.add(mStoredBlocks.size());

		// if asked to show a page, otherwise keep the same one shown
		if(ret_page != -1){
			showPage = ret_page;
		}

		// Keeps exactly one fragment per page: fragments are added and linked to this store when
		// pages grew, and trailing fragments are dropped when pages shrank. The listener is told
		// the page count in every branch.
		if(mStorePages.size() < mPageStartsIndexes.size() - 1){
			while(mStorePages.size() < mPageStartsIndexes.size() - 1){
				mStorePages.add(new StoreFragment());
				mStorePages.get(mStorePages.size() - 1).setParentStore(this);
			}

			mDropNotifier.OnPagesUpdate(showType, showPage, mPageStartsIndexes.size() - 1);
		}
		else if(mStorePages.size() > mPageStartsIndexes.size() - 1){
			// we have deleted or modify an entry, we want to show a valid page
			if(showPage >= mPageStartsIndexes.size() - 1){
				showPage = mPageStartsIndexes.size() - 2;
			}

			mDropNotifier.OnPagesUpdate(showType, showPage, mPageStartsIndexes.size() - 1);

			while(mStorePages.size() > mPageStartsIndexes.size() - 1){
				mStorePages.remove(mStorePages.size() - 1);
			}
		}
		else{
			mDropNotifier.OnPagesUpdate(showType, showPage, mPageStartsIndexes.size() - 1);
		}

		return ret_page;
	}

	/**
	 * Draws one page of the parent store, highlights the touched entry, starts drags from it, and
	 * acts as a drop target showing a message while a compatible drag is in progress.
	 */
	private static class StoreView extends FormulaView implements View.OnTouchListener,
	View.OnDragListener, GestureDetector.OnGestureListener{
		private boolean showDropZone = false;
		private boolean dropHover = false;
		private FormulaStore mParentStore;
		private Rect mComplementaryBounds3 = new Rect();

		Rect drawArea = new Rect();
		int height = 0;
		int width = 0;

		GestureDetector mGestureDetector;

		public StoreView(Context context, FormulaStore fs){
			super(context);
			setOnTouchListener(this);
			setOnDragListener(this);

			mGestureDetector = new GestureDetector(context, this);

			mParentStore = fs;

			height = mParentStore.fixed_height;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Visible region in content coordinates, passed so that drawing can truncate entries
			// that fall outside it.
			drawArea.set(0, getScrollY(), width, height + getScrollY());

			if(!showDropZone){
				int top_carriage = mParentStore.margin;

				switch(mParentStore.showType){
				case SHOW_BLOCK:
					mCanPaint.setColor(StylesBank.equationColor);
					mLinesPaint.setColor(StylesBank.equationColor);
					break;
				case SHOW_VARIABLE:
					mCanPaint.setColor(StylesBank.variableColor);
					mLinesPaint.setColor(StylesBank.variableColor);
					break;
				case SHOW_FUNCTION:
					mCanPaint.setColor(StylesBank.functionColor);
					mLinesPaint.setColor(StylesBank.functionColor);
					break;
				}

				// Restarts its own carriage at margin for the current page instead of reading
				// yPosition.
				for(int elem = mParentStore.mPageStartsIndexes.get(mParentStore.showPage);
						elem < mParentStore.mPageStartsIndexes.get(mParentStore.showPage + 1);
						elem++){
					StorageEntry se = mParentStore.mStoredBlocks.get(elem);

					// Copies the cached bounds and shifts them by the negative of their top, so
					// content drawn above the baseline lands at the carriage rather than above it.
					se.bounds = new Rect(se.savedGraphics.bounds);

					// add to the listed top height the distance from actual top to 0
					// without the negative, we draw too high
					int additional_y_offset = -se.savedGraphics.bounds.top;

					se.bounds.offset(mParentStore.margin, top_carriage + additional_y_offset);

					FormulaView.extendRect(se.bounds, getResources()
							.getDimensionPixelSize(R.dimen.storage_highlight_box_extension));

					drawInstructionsTruncated(se.savedGraphics, canvas,
							mParentStore.margin, top_carriage + additional_y_offset,
							drawArea, (int) StylesBank.truncate_margin,
							StylesBank.std_text_size);

					// do a new line
					top_carriage += se.savedGraphics.bounds.height() + mParentStore.margin;
				}

				// The highlight is drawn after all entries, and only when the highlighted index
				// lies within the current page's range.
				if(mParentStore.mHighlightedEntry >= mParentStore.mPageStartsIndexes.get(mParentStore.showPage) &&
						mParentStore.mHighlightedEntry < mParentStore.mPageStartsIndexes.get(mParentStore.showPage + 1)){
					canvas.drawRect(mParentStore.mStoredBlocks.get(mParentStore.mHighlightedEntry).bounds, mHighlightPaint);
				}

				// mEndY records where content ends; it is set to 100 when the store is empty or a
				// drop zone is shown.
				mParentStore.mEndY = mParentStore.margin + top_carriage;

				if(mParentStore.mStoredBlocks.size() == 0){
					mCanPaint.setTextSize(25);
					mCanPaint.setColor(StylesBank.infoTextColor);

					mCanPaint.getTextBounds(getResources().getString(R.string.empty_memo_1), 0,
							getResources().getString(R.string.empty_memo_1).length(), 
							mComplementaryBounds3);
					// center the text horizontally
					canvas.drawText(getResources().getString(R.string.empty_memo_1),
							(width - mComplementaryBounds3.width()) / 2, 
							height / 2,
							mCanPaint);

					mCanPaint.getTextBounds(getResources().getString(R.string.empty_memo_2), 0,
							getResources().getString(R.string.empty_memo_2).length(), 
							mComplementaryBounds1);
					// The second line's baseline is the first line's baseline minus the first
					// line's top, which is negative for text above the baseline, plus a margin.
					// For example, height 300 and top -20 give 150+20+10=180.
					canvas.drawText(getResources().getString(R.string.empty_memo_2), 
							(width - mComplementaryBounds1.width()) / 2, 
							(height / 2 - mComplementaryBounds3.top + 
							mParentStore.margin), 
							mCanPaint);

					mParentStore.mEndY = 100;
				}
			}
			else{
				mCanPaint.setTextSize(25);
				mCanPaint.setColor(StylesBank.infoTextColor);

				String line2 = getResources().getString(R.string.singular_memo_2);
				String line1;
				// Chooses the first message line from the source type recorded when the drag
				// started.
				switch (mDragSourceType) {
				case FragmentVariable:
				case FragmentVariableDesignation:
					line1 = getResources().getString(R.string.drag_memo_var_1);
					break;
				case FragmentFunction:
				case FragmentFunctionDesignation:
					line1 = getResources().getString(R.string.drag_memo_func_1);
					break;
				default:
					line1 = getResources().getString(R.string.singular_memo_1);
					break;
				}

				mCanPaint.getTextBounds(line1, 0, line1.length(), mComplementaryBounds3);
				if(dropHover){
					canvas.drawColor(StylesBank.mainShadowed);
				}
				// center the text horizontally
				canvas.drawText(line1, 
						(width - mComplementaryBounds3.width()) / 2, 
						height / 2,
						mCanPaint);

				mCanPaint.getTextBounds(line2, 0, line2.length(), mComplementaryBounds1);
				canvas.drawText(line2, 
						(width - mComplementaryBounds1.width()) / 2, 
						(height / 2 - mComplementaryBounds3.top + 
						mParentStore.margin), 
						mCanPaint);

				mParentStore.mEndY = 100;
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);

			// set the width
			if (widthMode == MeasureSpec.EXACTLY) {
				// take the width we're given
				width = widthSize;
			} 
			else if (widthMode == MeasureSpec.AT_MOST) {
				// use only the space requested
				width = Math.min(mParentStore.widthInLayout, widthSize);
			} 
			else {
				// we don't care
				width = mParentStore.widthInLayout;
			}

			// the height is always the fixed store height
			height = mParentStore.fixed_height;
			
			setMeasuredDimension(width, height);
		}


		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mGestureDetector.onTouchEvent(event);
		}
		
		@Override
		public boolean onDrag(View v, DragEvent event) {
			int action = event.getAction();
			switch (action) {
			// The clip description label is mapped to a drag source type; each matching kind
			// switches to drop-zone mode and reports which store kind accepts it. Returning true
			// is what makes the system send the later events of this drag to the view.
			case DragEvent.ACTION_DRAG_STARTED:
				// Determine if this View can accept the dragged data     		
				if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {

					mDragSourceType = GeneralViewUtility.getDragSourceType(event.getClipDescription()
							.getLabel().toString());
					switch (mDragSourceType) {

					case FragmentEquation:
					case FragmentBlock:
					case FragmentBlockStandalone:
						showDropZone = true;
						mParentStore.forceRedraw();

						mParentStore.mDropNotifier.OnBlockPartStartDrag(SHOW_BLOCK);

						// returns 'true' to indicate that the View can accept the dragged data.
						return true;

					case FragmentVariable:
					case FragmentVariableDesignation:
						showDropZone = true;
						mParentStore.forceRedraw();

						mParentStore.mDropNotifier.OnBlockPartStartDrag(SHOW_VARIABLE);

						// returns 'true' to indicate that the View can accept the dragged data.
						return true;

					case FragmentFunction:
					case FragmentFunctionDesignation:
						showDropZone = true;
						mParentStore.forceRedraw();

						mParentStore.mDropNotifier.OnBlockPartStartDrag(SHOW_FUNCTION);
						// returns 'true' to indicate that the View can accept the dragged data.
						return true;
					default:
						break;
					}                    

				}
				// Returns false for unknown (undetermined) source
				return false;


			case DragEvent.ACTION_DRAG_ENTERED:
				dropHover = true;
				mParentStore.forceRedraw();
				return true;

			case DragEvent.ACTION_DRAG_LOCATION:
				// Ignore the event
				return true;

			case DragEvent.ACTION_DRAG_EXITED:
				dropHover = false;
				mParentStore.forceRedraw();
				return true;

			case DragEvent.ACTION_DROP:       
				// first_handle true lets processDrop hand a wrongly typed drop over to the store
				// of the right kind through the notifier.
				int dragged_block_id = mParentStore.processDrop(mDragSourceType, event, true);
				mParentStore.mDropNotifier.OnBlockPartDropped(mParentStore.showType, dragged_block_id);

				mParentStore.mDropNotifier.OnBlockPartEndDrag(SHOW_FUNCTION);

				// A result of -1 means the drop did not come from a formula fragment, so no
				// tutorial action is reported.
				if(dragged_block_id != -1){
					mParentStore.mTutorialManager.notifyUserAction(TutorialManager.USER_ACTION_DROP_MEMO, MathBlock.getBlockClass(dragged_block_id).getName(), null, true);
				}
				return true;

			case DragEvent.ACTION_DRAG_ENDED:
				showDropZone = false;
				dropHover = false;
				mParentStore.forceRedraw();
				mParentStore.mDropNotifier.OnBlockPartEndDrag(SHOW_FUNCTION);
				return true;

			default: 
				Log.e("DragDrop Example","Unknown action type received by OnDragListener.");
				break;
			}
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			requestFocus();
			mParentStore.mFocusNotifier.notifyGotFocus();
			mParentStore.mHighlightedEntry = -1;
			int x = (int)e.getX();
			int y = (int)(e.getY() + getScrollY());
			for(int i = mParentStore.mPageStartsIndexes.get(mParentStore.showPage); i < mParentStore.mPageStartsIndexes.get(mParentStore.showPage + 1); i++){
				StorageEntry se = mParentStore.mStoredBlocks.get(i);
				if(se.bounds.contains(x, y)){
					mParentStore.mHighlightedEntry = i;
				}
			}

			invalidate();

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		/**
		 * Starts a system drag of the highlighted entry. The clip label carries the drag kind that
		 * receivers decode, and the single item carries the block id as text.
		 */
		public void initDrag(){
			int block_index = mParentStore.mHighlightedEntry;
			if(block_index != -1){
				int blockID = mParentStore.mStoredBlocks.get(block_index).storedHierarchy.blockID;

				if(blockID != -1){

					String motivation = "None";

					switch(mParentStore.showType){
					case SHOW_BLOCK:
						// In block stores, a TopLevel entry is dragged as an equation and anything
						// else as a plain block.
						if(mParentStore.mStoredBlocks.get(block_index).storedHierarchy.getClass().equals(MathBlock.TopLevel.class)){
							motivation = GeneralViewUtility.DRAG_STORAGE_EQUATION;
						}
						else{
							motivation = GeneralViewUtility.DRAG_STORAGE_BLOCK;
						}
						break;
					case SHOW_VARIABLE:
						motivation = GeneralViewUtility.DRAG_STORAGE_VARIABLE;
						// for a variable, drag its designation
						blockID = ((MathBlock.TopLevel) mParentStore.mStoredBlocks.get(block_index).storedHierarchy).designation.blockID;
						break;
					case SHOW_FUNCTION:
						motivation = GeneralViewUtility.DRAG_STORAGE_FUNCTION;
						// for a function, drag its designation
						blockID = ((MathBlock.TopLevel) mParentStore.mStoredBlocks.get(block_index).storedHierarchy).designation.blockID;
						break;
					}

					ClipData dragData = new ClipData(new ClipDescription(motivation, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}),
							new ClipData.Item(String.valueOf(blockID)));

					BlockDragShadowBuilder dragShadow = new BlockDragShadowBuilder(blockID);

					startDrag(dragData, dragShadow, null, 0);

					mParentStore.mDropNotifier.OnStoredBlockStartDrag(dragShadow.updateBounds(1));

					mParentStore.mTutorialManager.notifyUserAction(TutorialManager.USER_ACTION_DRAG_MEMO, MathBlock.getBlockClass(blockID).getName(), motivation, true);
				}
			}
		}

		@Override
		public void onLongPress(MotionEvent event) {
			initDrag();
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Scrolling also starts a drag; returning false leaves the scroll otherwise unhandled.
			initDrag();
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}

	public void setEmptyHighlighted(){
		mHighlightedEntry = -1;
	}

	/**
	 * Only the current page's view is invalidated, and only after its fragment has created it.
	 */
	public void forceRedraw(){
		if(mStorePages.get(showPage).mStoreView != null){
			mStorePages.get(showPage).mStoreView.invalidate();
		}
	}

	/**
	 * Deletes the highlighted entry's block and its identifier at the same index, re-syncs
	 * MathSpace, and relays out without a page query so the current page is kept unless it no
	 * longer exists. The listeners are told of a removal even when nothing was highlighted.
	 */
	public void deleteHighlighted(){
		if(mHighlightedEntry >= 0){

			mTutorialManager.notifyUserAction(TutorialManager.USER_ACTION_DELETE, MathBlock.getBlockClass(mStoredBlocks.get(mHighlightedEntry).storedHierarchy.blockID).getName(), "memo block", true);

			MathBlock.deleteBlock(mStoredBlocks.get(mHighlightedEntry).storedHierarchy.blockID);
			mStoredBlocks.remove(mHighlightedEntry);
			if(showType != SHOW_BLOCK) mStoredIdentifiers.remove(mHighlightedEntry);
			actualizeMathSpace();

		}

		setEmptyHighlighted();

		assessBlocksSizes(-1);

		mDropNotifier.OnBlockPartRemoved();
	}
	
	/**
	 * allow to delete a particular block
	 * @param blockID id of the stored block to delete
	 */
	public void deleteStored(int blockID){
		int index = -1;
		for(int i = 0; i < mStoredBlocks.size(); i++){
			if(mStoredBlocks.get(i).storedHierarchy.blockID == blockID){
				index = i;
				break;
			}
		}

		if(index != -1 && blockID != -1){
			mTutorialManager.notifyUserAction(TutorialManager.USER_ACTION_DELETE, MathBlock.getBlockClass(blockID).getName(), "memo block", true);
			MathBlock.deleteBlock(blockID);
			mStoredBlocks.remove(index);
			if(showType != SHOW_BLOCK) mStoredIdentifiers.remove(index);
			actualizeMathSpace();
		}

		setEmptyHighlighted();

		assessBlocksSizes(-1);

		mDropNotifier.OnBlockPartRemoved();
	}

	// returns id of the dragged block, -1 if the drop does not come from a formula
	public int processDrop(GeneralViewUtility.DragSourceType dst, DragEvent event, boolean first_handle){
		int dragged_block_id = -1;
		boolean successful_drop = false;

		if(GeneralViewUtility.isFromFormulaFragment(dst)){
			dragged_block_id = Integer.valueOf((String) event.getClipData().getItemAt(0).getText());
			String identifier = (String) event.getClipData().getItemAt(1).getText();

			try{
				switch(dst){
				case FragmentEquation:
				case FragmentBlock:
				case FragmentBlockStandalone:
					if(showType == SHOW_BLOCK){
						// copy so that inserted blocks are disconnected from formula
						MathBlock dup = MathBlock.extractBlock(dragged_block_id, mStoredEnvironment, true);

						// case of an error
						if(dup != null){
							mStoredBlocks.add(new StorageEntry(dup));
							successful_drop = true;
							mHighlightedEntry = mStoredBlocks.size() - 1;

							mTutorialManager.notifyUserAction(TutorialManager.USER_ACTION_DROP_MEMO, mStoredBlocks.get(mHighlightedEntry).storedHierarchy.getClass().getName(), "blk", true);
						}
					}
					else{
						if(first_handle){
							mDropNotifier.OnBlockPartDroppedPassover(FormulaStore.SHOW_BLOCK, dst, event, showType);
						}
					}
					break;
				case FragmentVariable:
				case FragmentVariableDesignation:
					if(showType == SHOW_VARIABLE){
						// copy so that inserted blocks are disconnected from formula
						MathBlock dup = null;
						// Dragging a designation stores its parent, the whole definition, rather
						// than the bare name.
						if(dst == GeneralViewUtility.DragSourceType.FragmentVariableDesignation){
							int parent_id = MathBlock.getParentID(dragged_block_id);

							if(parent_id != -1){
								dup = MathBlock.extractBlock(parent_id, mStoredEnvironment, true);
							}
							else{
								Log.e("debug : FormulaStore processDrop", "missing parent for variable designation");
							}
						}
						else{
							dup = MathBlock.extractBlock(dragged_block_id, mStoredEnvironment, true);
						}

						// Nothing extracted, nothing stored.
						if(dup == null) break;
						// if existing identifier, replace (and forget) old definition
						// else do an insertion
						int insert_index = mStoredIdentifiers.indexOf(identifier);
						if(insert_index == -1){
							insert_index = mStoredBlocks.size();
							mStoredIdentifiers.add(identifier);
							mStoredBlocks.add(new StorageEntry(dup));
						}
						else{
							mStoredBlocks.get(insert_index).storedHierarchy.dereferenceRecursive();
							mStoredBlocks.set(insert_index, new StorageEntry(dup));
						}

						mHighlightedEntry = insert_index;
						successful_drop = true;
						mTutorialManager.notifyUserAction(TutorialManager.USER_ACTION_DROP_MEMO, mStoredBlocks.get(mHighlightedEntry).storedHierarchy.getClass().getName(), "var", true);
					}
					else{
						if(first_handle){
							mDropNotifier.OnBlockPartDroppedPassover(FormulaStore.SHOW_VARIABLE, dst, event, showType);
						}
					}
					break;
				case FragmentFunction:
				case FragmentFunctionDesignation:
					if(showType == SHOW_FUNCTION){
						// copy so that inserted blocks are disconnected from formula
						MathBlock dup = null;
						if(dst == GeneralViewUtility.DragSourceType.FragmentFunctionDesignation){
							int parent_id = MathBlock.getParentID(dragged_block_id);

							if(parent_id != -1){
								dup = MathBlock.extractBlock(parent_id, mStoredEnvironment, true);
							}
							else{
								Log.e("debug : FormulaStore processDrop", "missing parent for variable designation");
							}
						}
						else{
							dup = MathBlock.extractBlock(dragged_block_id, mStoredEnvironment, true);
						}

						// Nothing extracted, nothing stored.
						if(dup == null) break;
						// if existing identifier, replace (and forget) old definition
						// else do an insertion
						int insert_index = mStoredIdentifiers.indexOf(identifier);
						if(insert_index == -1){
							insert_index = mStoredBlocks.size();
							mStoredIdentifiers.add(identifier);
							mStoredBlocks.add(new StorageEntry(dup));
						}
						else{
							mStoredBlocks.get(insert_index).storedHierarchy.dereferenceRecursive();
							mStoredBlocks.set(insert_index, new StorageEntry(dup));
						}

						mHighlightedEntry = insert_index;
						successful_drop = true;
						mTutorialManager.notifyUserAction(TutorialManager.USER_ACTION_DROP_MEMO, mStoredBlocks.get(mHighlightedEntry).storedHierarchy.getClass().getName(), "fct", true);
					}
					else{
						if(first_handle){
							mDropNotifier.OnBlockPartDroppedPassover(FormulaStore.SHOW_FUNCTION, dst, event, showType);
						}
					}
					break;
				default:
				}
			}
			catch(Exception e){
				Log.e("debug : storage insert", "failed to read provided bundle");
				e.printStackTrace();
			}

			actualizeMathSpace();
		}

		// Drop-zone mode is cleared here as well as on drag end, so the next redraw shows entries
		// again.
		if(mStorePages.get(showPage).mStoreView != null){
			mStorePages.get(showPage).mStoreView.showDropZone = false;
			mStorePages.get(showPage).mStoreView.dropHover = false;
		}
		
		if(successful_drop){
			mFocusNotifier.notifyGotFocus();
			actualize();

			// Queries the last index, so the shown page becomes the one holding the final entry;
			// after an in-place replacement, that can differ from the highlighted entry's page.
			assessBlocksSizes(mStoredBlocks.size() - 1);

			forceRedraw();
		}

		// The id is returned even when nothing was stored, for example after a passover.
		return dragged_block_id;
	}

	// call when stored blocks and variables may have changed
	private void actualizeMathSpace(){
		// one function could be triggered, if we flush all of them we force recompute...
		if(showType == SHOW_FUNCTION){
			MathSpace.clearStoredFunctions();

			for(int i = 0; i < mStoredBlocks.size(); i++){
				MathBlock.TopLevel tl = (MathBlock.TopLevel) mStoredBlocks.get(i).storedHierarchy;
				MathSpace.updateStoredFunction(tl.designation.getDesignation(), tl.formula.formulaStructure());
			}
		}

		// reevaluate
		// (not only) set in the math space for solving
		if(showType == SHOW_VARIABLE){
			MathSpace.clearStoredVariables();

			for(int i = 0; i < mStoredBlocks.size(); i++){
				MathBlock.TopLevel tl = (MathBlock.TopLevel) mStoredBlocks.get(i).storedHierarchy;

				MathSpace.updateStoredVariable(tl.designation.getDesignation(), 
						tl.compute(MathBlock.UnitsOptions.localOptions(tl.result.giveDegrees)));
			}
		}
		else if(showType == SHOW_BLOCK){
			// recompute stored equations so that their results are up to date
			for(int i = 0; i < mStoredBlocks.size(); i++){
				if(mStoredBlocks.get(i).storedHierarchy.getClass().equals(MathBlock.TopLevel.class)){
					MathBlock.TopLevel tl = (MathBlock.TopLevel) mStoredBlocks.get(i).storedHierarchy;
					tl.compute(MathBlock.UnitsOptions.localOptions(tl.result.giveDegrees));
				}
			}	
		}
	}

	public void setDropNotifier(DropNotifier dn){
		mDropNotifier = dn;
	}

	public void setFocusNotifier(GeneralViewUtility.FocusNotifier fn){
		mFocusNotifier = fn;
	}

	public void setTutorialManager(TutorialManager tutorialManager){
		mTutorialManager = tutorialManager;
	}

	/**
	 * Saves the count under "n-stored" and each hierarchy under "stored-i". A null hierarchy
	 * leaves a gap in the keys, which fillStorage skips using containsKey.
	 */
	public Bundle getStoredBlocks() {

		Bundle outState = new Bundle();

		outState.putInt("n-stored", mStoredBlocks.size());

		for (int i = 0; i < mStoredBlocks.size(); i++){
			if(mStoredBlocks.get(i).storedHierarchy != null){
				outState.putBundle("stored-" + i, mStoredBlocks.get(i).storedHierarchy.formulaStructure());
			}
		}

		return outState;
	}

	/**
	 * Appends to the current contents rather than replacing them. An entry that fails to rebuild
	 * is skipped, so later entries shift down by one index. Identifiers are rebuilt from the
	 * designations so the parallel list stays aligned.
	 */
	public void fillStorage(Bundle inState) {
		int nStored = inState.getInt("n-stored");

		for(int i = 0; i < nStored; i++){
			if(inState.containsKey("stored-" + i)){
				try{
					mStoredBlocks.add(new StorageEntry(MathBlock.createRecursive(MathBlock.TOPLEVELID, inState.getBundle("stored-" + i), mStoredEnvironment)));

					if(showType == SHOW_VARIABLE || showType == SHOW_FUNCTION){
						MathBlock.TopLevel tl = (MathBlock.TopLevel) mStoredBlocks.get(mStoredBlocks.size() - 1).storedHierarchy;
						mStoredIdentifiers.add(tl.designation.getDesignation());
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		actualizeMathSpace();
		assessBlocksSizes(-1);
	}

	/**
	 * Empties both parallel lists; re-syncing then clears the function or variable table, and
	 * layout shrinks back to one empty page.
	 */
	public void clearStorage(){
		mStoredBlocks.clear();
		mStoredIdentifiers.clear();
		actualizeMathSpace();
		assessBlocksSizes(-1);
	}

	/**
	 * Page holder whose view draws the shared store; setParentStore must run before the view is
	 * created, otherwise onCreateView returns null and forceRedraw skips the page.
	 */
	public static class StoreFragment extends Fragment {

		StoreView mStoreView;
		FormulaStore mParentStore;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {


			if(mParentStore != null){
				mStoreView = new StoreView(getActivity(), mParentStore);

				// The background follows the theme, and BLOCKS shares the blue drawable with
				// MATRIX_RIVER.
				switch(StylesBank.theme){
				case BLOCKS:
				case MATRIX_RIVER:
					mStoreView.setBackgroundResource(R.drawable.operation_button_matrixblue);
					break;
				case MATRIX_SUNNY:
					mStoreView.setBackgroundResource(R.drawable.operation_button_matrixred);
					break;	
				case MATRIX_SMOKE:
					mStoreView.setBackgroundResource(R.drawable.operation_button_matrixgrey);
					break;
				}

				return mStoreView;
			}

			return null;
		}

		@Override
		public void onPause(){
			super.onPause();
		}
		@Override
		public void onStop(){
			super.onStop();
		}
		@Override
		public void onDestroy(){ 
			super.onDestroy();
		}

		public void setParentStore(FormulaStore formulaStore) {
			mParentStore = formulaStore;
		}
	}

	/**
	 * Callbacks to the host. OnPagesUpdate gets the store kind, the page to show and the page
	 * count; OnBlockPartDroppedPassover gets the kind that should handle the drop and the kind
	 * that received it first.
	 */
	public interface DropNotifier{
		void OnPagesUpdate(int show_type, int page, int max);
		void OnBlockPartDropped(int show_type, int dragged_block_id);
		void OnBlockPartRemoved();
		void OnBlockPartStartDrag(int show_type);
		void OnBlockPartEndDrag(int show_type);
		void OnBlockPartDroppedPassover(int show_type, GeneralViewUtility.DragSourceType dst, DragEvent event, int from_show_type);
		void OnStoredBlockStartDrag(Rect dragged_shadow_bounds);
	}
}
