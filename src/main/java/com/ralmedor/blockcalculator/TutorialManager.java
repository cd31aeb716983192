/*
 * Runs the app's guided tutorials and its hint pop-ups on top of the main layout. setupLevers
 * binds the overlay views once, and setBackInteraction supplies the host callbacks; both must come
 * before startTutorial, which builds the ordered TutoStep list for one tutorial id and shows step
 * 0. Each step is shown by displayTutorialStep and advanced by nextTutorialStep. The host reports
 * user actions through the notify methods, and a step advances once an action matches it and its
 * pre-condition holds. tutorial_progression and tutoSequence are shared by every navigation,
 * highlight and matching method. Outside tutorials, the same overlay shows an inactivity hint and
 * trial block-count messages.
 */
package com.ralmedor.blockcalculator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Tutorial ids are the TUTO_ constants; they select the sequence built in startTutorial and are
 * also passed to HelpListActivity to get the title. Action strings are matched with equals in
 * TutoStep.compare, so callers must send exactly these values.
 */
public class TutorialManager
{

	// ---------------------------
	// VARIABLES
	// ---------------------------

	// ...... STATIC VALUES ......

	public static final int TUTO_BLOCKS = 70001;
	public static final int TUTO_FORMULA = 70002;
	public static final int TUTO_PORTLAND = 70003;
	public static final int TUTO_PARENTHESES = 70004;
	public static final int TUTO_DRAGDROP = 70005;
	public static final int TUTO_OPDRAG = 70006;
	public static final int TUTO_MEMO = 70007;
	public static final int TUTO_VARIABLES = 70008;
	public static final int TUTO_FUNCTIONS = 70009;
	public static final int TUTO_CLEAR = 70010;
	public static final int TUTO_COMPOPTS = 70011;
	public static final int TUTO_PAGES = 70012;

	public static final String USER_ACTION_OPERATION = "ACTION_OPERATION";
	public static final String USER_ACTION_RESULT = "ACTION_RESULT";
	public static final String USER_ACTION_COMPOPTS = "ACTION_COMPOPTS";
	public static final String USER_ACTION_CLICK = "ACTION_CLICK";
	public static final String USER_ACTION_DRAG_OPERATION = "ACTION_DRAG_OPERATION";
	public static final String USER_ACTION_DROP_OPERATION = "ACTION_DROP_OPERATION";
	public static final String USER_ACTION_DRAG_MEMO = "ACTION_DRAG_MEMO";
	public static final String USER_ACTION_DROP_MEMO = "ACTION_DROP_MEMO";
	public static final String USER_ACTION_DRAG_BLOCK = "ACTION_DRAG_BLOCK";
	public static final String USER_ACTION_DROP_BLOCK = "ACTION_DROP_BLOCK";
	public static final String USER_ACTION_EXIT_NAME_EDIT = "ACTION_EXIT_NAME_EDIT";
	public static final String USER_ACTION_DELETE = "ACTION_DELETE";
	public static final String USER_ACTION_NONE = "ACTION_NONE";

	public static final String USER_SWITCH_LANDSCAPE = "SWITCH_LANDSCAPE";

	/**
	 * Each prefix is the start of a string resource name; displayTutorialStep appends the step
	 * index and an optional suffix, e.g. "tuto_blocks_" + 1 + "_land".
	 */
	static final String TUTO_BLOCKS_PREFIX = "tuto_blocks_";
	static final String TUTO_FORMULA_PREFIX = "tuto_formula_";
	static final String TUTO_PORTLAND_PREFIX = "tuto_portland_";
	static final String TUTO_PARENTHESES_PREFIX = "tuto_parentheses_";
	static final String TUTO_DRAGDROP_PREFIX = "tuto_dragdrop_";
	static final String TUTO_MEMO_PREFIX = "tuto_memo_";
	static final String TUTO_VARIABLES_PREFIX = "tuto_variables_";
	static final String TUTO_FUNCTIONS_PREFIX = "tuto_functions_";
	static final String TUTO_OPDRAG_PREFIX = "tuto_opdrag_";
	static final String TUTO_COMPOPTS_PREFIX = "tuto_compopts_";
	static final String TUTO_CLEAR_PREFIX = "tuto_clear_";

	/**
	 * Marker for pre_block_class meaning "the block class the previous step expected", resolved in
	 * notifyPreUserAction.
	 */
	static final String LAST_STEP_BLOCK_SELECTED = "last";

	private static final int ANIMATION_TIME = 500; // milliseconds

	// ...... LEVERS ......

	public boolean leversSet = false;

	Context mContext;
	BackInteraction mBackInteraction;

	/**
	 * True from startTutorial until endTutorial; the notify methods and the hint polling check it.
	 */
	boolean inTutorial = false;
	/**
	 * Index into tutoSequence of the step being shown; kept within 0..size-1 by the next/previous
	 * methods.
	 */
	int tutorial_id;
	int tutorial_progression = 0;
	String current_action = null;
	String current_selection = null;
	/**
	 * Result of the last notifyPreUserAction; attemptNextTutorialStep refuses to advance while it
	 * is false, and it stays true if the host never calls notifyPreUserAction.
	 */
	boolean pre_condition_verifed = true;
	/**
	 * Time of the last action reported while no tutorial runs; hintForTutorials measures
	 * inactivity from it.
	 */
	private long lastActionMilis = System.currentTimeMillis();
	/**
	 * Delay in ms between inactivity checks (1000).
	 */
	final long CHECK_FREQUENCY = (long) 1e3;
	/**
	 * Idle time in ms (5000) after which the tutorial hint is shown.
	 */
	final long INACTIVITY_TIME = (long) 5e3;
	String tuto_prefix;
	/**
	 * Steps of the running tutorial; each step's index is expected to equal its position, because
	 * text, counter and the previous-step lookup use both.
	 */
	List<TutoStep> tutoSequence = new ArrayList<>();

	View overall_root;
	int[] shown_categories;
	ScrollView scrollView_panel_buttons;
	private Drawable original_target_background_drawable;
	private View target_directer_view;

	View tutorial_layer;
	TextView title;
	TextView instructer;
	TextView progression;
	Button next;
	Button previous;
	View hint_box;
	TextView hint_text;
	Button hint_ok;
	Button hint_cancel;
	TextView trial_blocks;

	View instructer_container;



	// ---------------------------
	// LEVERS AND INTERACTION
	// ---------------------------

	Map<Integer, String> viewConditions = new HashMap<>();


	// ---------------------------
	// SETUP
	// ---------------------------

    private LinkedList<UserAction> mUserActions = new LinkedList<>();

	/**
	 * Binds the overlay views and button listeners and sizes the text; guarded by leversSet, so
	 * only the first call has any effect and later calls with other views are ignored.
	 */
	public void setupLevers (Context context, View tuto_root, View main_layout_root) {
		if(!leversSet) {
			mContext = context;
		    overall_root = main_layout_root;

			instructer_container = tuto_root.findViewById(R.id.instructer_container);
			instructer = (TextView) tuto_root.findViewById(R.id.tuto_instructer);
			tutorial_layer = tuto_root;
			title = (TextView) tuto_root.findViewById(R.id.tuto_title);
			progression = (TextView) tuto_root.findViewById(R.id.tuto_progression);

			next = (Button) tuto_root.findViewById(R.id.tuto_next);
			next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nextTutorialStep();
				}
			});
			previous = (Button) tuto_root.findViewById(R.id.tuto_previous);
			previous.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					previousTutorialStep();
				}
			});

			hint_box = tuto_root.findViewById(R.id.hint_container);
			hint_text = (TextView) hint_box.findViewById(R.id.hint_text);
			hint_ok = (Button) hint_box.findViewById(R.id.hint_ok);
			hint_cancel = (Button) hint_box.findViewById(R.id.hint_cancel);

			trial_blocks = (TextView) tuto_root.findViewById(R.id.trial_blocks);
			trial_blocks.setVisibility(View.INVISIBLE);

			// The base size is density-scaled and then multiplied by the user's font scale; the
			// title and counter use half of it, the instruction text and buttons a third less.
			float fontsize = mContext.getResources().getDimension(R.dimen.operation_button_fontsize);
			fontsize = GeneralViewUtility.getDensityScaledTextSize(fontsize,context)*mContext.getResources().getConfiguration().fontScale;

			if(StylesBank.modeUI == StylesBank.UImode.SMARTPHONE_PORTRAIT || StylesBank.modeUI == StylesBank.UImode.SMARTPHONE_LANDSCAPE){
				title.setTextSize(fontsize/2);
				title.setWidth(mContext.getResources().getDimensionPixelSize(R.dimen.triple_operation_button_size));
				instructer.setTextSize(fontsize/1.5f);
				instructer.setWidth(mContext.getResources().getDimensionPixelSize(R.dimen.triple_operation_button_size));
				progression.setTextSize(fontsize/2);
				next.setTextSize(fontsize/1.5f);
				previous.setTextSize(fontsize/1.5f);
			}
			else{
				title.setTextSize(fontsize/2);
				title.setWidth(mContext.getResources().getDimensionPixelSize(R.dimen.triple_operation_button_size_simple));
				instructer.setTextSize(fontsize/1.5f);
				instructer.setWidth(mContext.getResources().getDimensionPixelSize(R.dimen.triple_operation_button_size_simple));
				progression.setTextSize(fontsize/2);
				next.setTextSize(fontsize/1.5f);
				previous.setTextSize(fontsize/1.5f);
			}

			// The button scroll view is only looked up in smartphone portrait; checkDirecter only
			// scrolls it in that same mode.
			if(StylesBank.modeUI == StylesBank.UImode.SMARTPHONE_PORTRAIT ) {
				scrollView_panel_buttons = (ScrollView) overall_root.findViewById(R.id.scrollView_panel_buttons);
			}

			leversSet = true;
		}
	}


	// ---------------------------
	// MAIN METHODS
	// ---------------------------

	public void startTutorial (int tuto_id) {
		// Restarts from step 0 and discards any previous sequence before the builder for this id
		// fills it.
		tutorial_id = tuto_id;
		tutorial_progression = 0;
		tutoSequence.clear();
		// Each builder also sets tuto_prefix, which displayTutorialStep needs to find the step
		// texts.
		switch(tutorial_id){
			case TUTO_BLOCKS:
				setupTutoBlocks();
				break;
			case TUTO_FORMULA:
				setupTutoFormula();
				break;
			case TUTO_PORTLAND:
				setupTutoPortLand();
				break;
			case TUTO_PARENTHESES:
				setupTutoParentheses();
				break;
			case TUTO_DRAGDROP:
				setupTutoDragDrop();
				break;
			case TUTO_MEMO:
				setupTutoMemo();
				break;
			case TUTO_VARIABLES:
				setupTutoVariables();
				break;
			case TUTO_FUNCTIONS:
				setupTutoFunctions();
				break;
			case TUTO_OPDRAG:
				setupTutoOperationDrag();
				break;
			case TUTO_COMPOPTS:
				setupTutoCompopts();
				break;
			case TUTO_CLEAR:
				setupTutoClear();
				break;
		}

		inTutorial = true;
		tutorial_layer.setVisibility(View.VISIBLE);
		instructer_container.setVisibility(View.VISIBLE);
		hint_box.setVisibility(View.INVISIBLE);
		title.setText(HelpListActivity.getTutorialTitle(mContext, tutorial_id));
		// Step 0 is shown without hiding a previous step; the Previous button is then disabled by
		// checkButtons.
		displayTutorialStep(tutoSequence.get(0));
		checkButtons();
	}

	/**
	 * Closes the tutorial overlay; it is reached when Next or a matching action is applied on the
	 * last step.
	 */
	public void endTutorial () {
		inTutorial = false;

		if (!SettingsActivity.trialVersion) {		// because in trial version tutorial layer is used as hint window at the beginning
			tutorial_layer.setVisibility(View.GONE);
		}
		instructer_container.setVisibility(View.INVISIBLE);
		instructer.setText("");
		// Gives the currently highlighted button its saved background back.
		if (target_directer_view != null) {
			target_directer_view.setBackground(original_target_background_drawable);
		}

		// Requires setBackInteraction to have been called earlier.
		mBackInteraction.allowScreenOrientationChange();
	}

	/**
	 * Called before an action with the class of the selected block, so a step can require a
	 * particular selection; null means nothing is selected.
	 */
	public void notifyPreUserAction (Class<?> block_class) {		// this is optional, if pre-conditions are used
		if (inTutorial) {
			current_selection = (block_class != null
					? block_class.getName()
					: null);
			// Only the current step's pre-condition is checked; a step without one always passes.
			String pbc = tutoSequence.get(tutorial_progression).pre_block_class;
			if (pbc != null) {
				// Resolves the marker to the block class expected by the previous step, e.g. in
				// the parentheses tutorial step 3 requires the Value block from step 2 to be
				// selected. At step 0 the marker is left unresolved.
				if (pbc == LAST_STEP_BLOCK_SELECTED && tutorial_progression > 0) {
					pbc = tutoSequence.get(tutorial_progression-1).block_class;
				}
				pre_condition_verifed = (pbc == current_selection);
			}
			else {
				pre_condition_verifed = true;
			}
		}
	}

	/**
	 * Logs the action, and during a tutorial tries to advance with it. It returns the instruction
	 * container height, or 0 outside a tutorial.
	 */
	public int notifyUserAction (String action_type, String block_class, String complement, boolean action_successful) {
        mUserActions.addLast(new UserAction(action_type, block_class, complement, action_successful));
        // Keeps only the 15 most recent actions: adding a 16th removes the oldest.
        while (mUserActions.size() > 15) {
            mUserActions.removeFirst();
        }

        int height = 0;
		if (inTutorial) {
			current_action = action_type;
			attemptNextTutorialStep(action_type, block_class, complement, action_successful);
			// Read after a possible advance, so it reflects the container as laid out at that
			// moment.
			height = instructer_container.getHeight();
		}
		else { // !inTutorial
			// Idle time is only tracked until the hint has been validated; after that
			// lastActionMilis is no longer refreshed.
			if(!SettingsActivity.tutoHintValidated) {
				lastActionMilis = System.currentTimeMillis();
			}
		}
		return height;
	}


    /**
     * Drag starts only advance a step that waits for a block drag, and they are matched with no
     * block class and as unsuccessful.
     */
    public void notifyDragAction (String drag_type) {
		if (inTutorial) {
			current_action = drag_type;
			if (tutoSequence.get(tutorial_progression).action_type == USER_ACTION_DRAG_BLOCK) {
				attemptNextTutorialStep(drag_type, null, null, false);
			}
		}
	}

	/**
	 * Receives the ids of the button categories currently on screen and refreshes the highlight;
	 * before the first call, checkDirecter does nothing.
	 */
	public void notifyUIAction (int[] shown_categories) {
		if (inTutorial) {
			this.shown_categories = shown_categories;
			checkDirecter();
		}
	}


	// ----------------------------------

	private void attemptNextTutorialStep (String action_type, String block_class, String complement, boolean action_successful) {
		TutoStep tutoStep = tutoSequence.get(tutorial_progression);
		// Both the stored pre-condition result and the step's action pattern must hold.
		if (pre_condition_verifed && tutoStep.compare(action_type,block_class,complement,action_successful)) {
			nextTutorialStep();
		}
	}

	/**
	 * Also bound to the Next button; it advances one step, or on the last step ends the tutorial,
	 * e.g. with 7 steps and progression 6 it calls endTutorial.
	 */
	public void nextTutorialStep () {
		if(tutorial_progression < tutoSequence.size()-1 && tutorial_progression >= 0) {
			TutoStep old_tutoStep = tutoSequence.get(tutorial_progression);
			TutoStep tutoStep = tutoSequence.get(tutorial_progression + 1);
			// Orientation changes are unlocked before showing a step that waits for the landscape
			// switch.
			if (tutoStep.action_type == USER_SWITCH_LANDSCAPE) {
				mBackInteraction.allowScreenOrientationChange();
			}
			// The old step's extra views fade out before the new step's fade in; progression is
			// incremented only afterwards, so display and buttons refer to the right step.
			hideTutorialStep(old_tutoStep);
			displayTutorialStep(tutoStep);
			tutorial_progression++;
			checkButtons();
			checkDirecter();
		}
		else {
			endTutorial();
		}
	}

	/**
	 * Bound to the Previous button; at step 0 it does nothing.
	 */
	private void previousTutorialStep () {
		if (tutorial_progression > 0) {
			TutoStep old_tutoStep = tutoSequence.get(tutorial_progression);
			TutoStep tutoStep = tutoSequence.get(tutorial_progression - 1);
			hideTutorialStep(old_tutoStep);
			displayTutorialStep(tutoStep);
			tutorial_progression--;
			checkButtons();
			checkDirecter();
		}
	}

	/**
	 * Previous is enabled past step 0, and Next reads "OK" on the last step, where it ends the
	 * tutorial.
	 */
	private void checkButtons () {
		if(tutorial_progression > 0) {
			previous.setEnabled(true);
		}
		else {
			previous.setEnabled(false);
		}
		if(tutorial_progression < tutoSequence.size()-1) {
			next.setText(">");
		}
		else {
			next.setText("OK");
		}
	}

	/**
	 * Moves the highlight background onto the current step's target button, or onto its category
	 * button when the button itself is not reachable.
	 */
	private void checkDirecter() {
		if(shown_categories != null) {
			// The previous target is restored first, so at most one view carries the highlight.
			if (target_directer_view != null) {
				target_directer_view.setBackground(original_target_background_drawable);
			}
			TutoStep tutoStep = tutoSequence.get(tutorial_progression);
			boolean shown = false;
			// The short TutoStep constructors leave category and button as 0, not null, so such
			// steps still go through these checks with id 0.
			if (tutoStep.button_to_highlight != null) {
				if (tutoStep.button_category != null && shown_categories != null) {
					// The target button is only looked for when its category is among those shown.
					for (int i = 0; i < shown_categories.length; i++) {
						if (shown_categories[i] == tutoStep.button_category) {
							// With three panels shown, the generic panel id is replaced by the
							// panel at the category's position, e.g. position 1 gives
							// operations_panel_fragment_2. The step keeps this id for later
							// checks.
							if (tutoStep.button_to_highlight == R.id.operations_panel_fragment) {
								if (shown_categories.length == 3) {
									switch (i) {
										case 0:
											tutoStep.button_to_highlight = R.id.operations_panel_fragment_1;
											break;
										case 1:
											tutoStep.button_to_highlight = R.id.operations_panel_fragment_2;
											break;
										case 2:
											tutoStep.button_to_highlight = R.id.operations_panel_fragment_3;
											break;
									}
								}
							}
							// The original background is saved before it is replaced, so it can be
							// restored by the next call or by endTutorial.
							View but = overall_root.findViewById(tutoStep.button_to_highlight);
							if (but != null) {
								shown = true;
								target_directer_view = but;
								original_target_background_drawable = target_directer_view.getBackground();
								but.setBackground(ContextCompat.getDrawable(mContext, R.drawable.operation_button_directer));
							}
						}
					}
				} else {

					if (StylesBank.modeUI == StylesBank.UImode.TABLET_PORTRAIT){
						View but = overall_root.findViewById(tutoStep.button_to_highlight);
						if (but != null) {
							shown = true;
							target_directer_view = but;
							original_target_background_drawable = target_directer_view.getBackground();
							but.setBackground(ContextCompat.getDrawable(mContext, R.drawable.operation_button_directer));
						}
					} else if (StylesBank.modeUI == StylesBank.UImode.TABLET_LANDSCAPE){
						View but = overall_root.findViewById(tutoStep.button_to_highlight);
						if (but != null) {
							shown = true;
							target_directer_view = but;
							original_target_background_drawable = target_directer_view.getBackground();
							but.setBackground(ContextCompat.getDrawable(mContext, R.drawable.operation_button_directer));
						}
					} else {
						View but = overall_root.findViewById(tutoStep.button_to_highlight);
						if (but != null) {
							shown = true;
							target_directer_view = but;
							original_target_background_drawable = target_directer_view.getBackground();
							but.setBackground(ContextCompat.getDrawable(mContext, R.drawable.operation_button_directer));
						}
					}
				}
			}
			// Fallback: highlight the category button, unless that category is already on screen.
			if (!shown && tutoStep.button_category != null) {
				View cat = overall_root.findViewById(tutoStep.button_category);
				boolean already_displayed = false;
				for (int i = 0; i < shown_categories.length; i++) {
					if (shown_categories[i] == tutoStep.button_category) {
						already_displayed = true;
					}
				}
				if (cat != null && !already_displayed) {
					target_directer_view = cat;
					original_target_background_drawable = target_directer_view.getBackground();
					cat.setBackground(ContextCompat.getDrawable(mContext, R.drawable.operation_button_directer));

                    // In smartphone portrait the panel scrolls so the category sits 30 px below
                    // the top, e.g. category y 400 and scroll view y 100 give scrollY 270,
                    // animated over 500 ms.
                    if(StylesBank.modeUI == StylesBank.UImode.SMARTPHONE_PORTRAIT) {
                        float scroll_start = scrollView_panel_buttons.getScrollY();
                        float f = cat.getY() - scrollView_panel_buttons.getY() - scroll_start-30;
                        ObjectAnimator animator = ObjectAnimator.ofInt(scrollView_panel_buttons, "scrollY", (int) (cat.getY()-scrollView_panel_buttons.getY()-30));
                        animator.setDuration(ANIMATION_TIME);
                        animator.start();
                    }
				}
			}
		}
	}

	/**
	 * Updates the "n/total" counter, swaps the instruction text with a fade, shows the step's
	 * extra views and reports the container height to the host.
	 */
	private void displayTutorialStep (final TutoStep tutoStep) {
		// The counter is 1-based, e.g. index 2 of 7 steps shows "3/7".
		progression.setText((tutoStep.index+1) + "/" + tutoSequence.size());
		instructer.animate().alpha(0f).setDuration(ANIMATION_TIME/2).setListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) { }
			@Override public void onAnimationEnd(Animator animation) {
				// The text is set only after the 250 ms fade-out, by building the resource name,
				// e.g. "tuto_memo_1_land", and looking up its id.
				instructer.setText(mContext.getResources()
						.getIdentifier(tuto_prefix+tutoStep.index+tutoStep.alt_str_res, "string", mContext.getPackageName()));
				// Opacity comes back at once, with no fade-in.
				instructer.setAlpha(1f);
			}
			@Override public void onAnimationCancel(Animator animation) { }
			@Override public void onAnimationRepeat(Animator animation) { }
		});

		if (tutoStep.show_view_ids != null) {
			for (int i = 0; i < tutoStep.show_view_ids.length; i++) {
				showTutoView(tutoStep.show_view_ids[i]);
			}
		}

		// Measured now, before the new text is set at the end of the fade.
		mBackInteraction.passTutoWindowSize(instructer_container.getHeight());
	}

	/**
	 * Fades a view of the overlay in over 500 ms from fully transparent; ids not found in the
	 * overlay are ignored.
	 */
	private void showTutoView (int id) {
		final View view = tutorial_layer.findViewById(id);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
			view.setAlpha(0f);
			view.clearAnimation();
			view.animate().alpha(1f).setDuration(ANIMATION_TIME).setListener(new Animator.AnimatorListener() {
				@Override public void onAnimationStart(Animator animation) { }
				@Override public void onAnimationEnd(Animator animation) {
					view.setAlpha(1f);
				}
				@Override public void onAnimationCancel(Animator animation) { }
				@Override public void onAnimationRepeat(Animator animation) { }
			}).start();
			// Only views whose exact class is ImageView get the dark gray tint; subclasses are
			// skipped.
			if (view.getClass().equals(ImageView.class)) {
				((ImageView)view).setColorFilter(Color.DKGRAY);
			}
		}
	}

	/**
	 * Fades out the extra views a step showed; called before the next step is displayed.
	 */
	private void hideTutorialStep (TutoStep tutoStep) {
		if (tutoStep.show_view_ids != null) {
			for (int i = 0; i < tutoStep.show_view_ids.length; i++) {
				hideTutoView(tutoStep.show_view_ids[i]);
			}
		}
	}

	/**
	 * Fades the view out over 500 ms and then makes it invisible, so it no longer shows but keeps
	 * its place in the layout.
	 */
	private void hideTutoView (int id) {
		final View view = tutorial_layer.findViewById(id);
		if (view != null) {
			view.animate().alpha(0f).setDuration(ANIMATION_TIME).setListener(new Animator.AnimatorListener() {
				@Override public void onAnimationStart(Animator animation) { }
				@Override public void onAnimationEnd(Animator animation) {
					view.setVisibility(View.INVISIBLE);
				}
				@Override public void onAnimationCancel(Animator animation) { }
				@Override public void onAnimationRepeat(Animator animation) { }
			}).start();
		}
	}

	/**
	 * Polls once per second on the calling thread's Handler. After 5 s without a reported action
	 * it shows the help hint once; otherwise it reschedules itself. Polling stops as soon as a
	 * tutorial runs or the hint has been shown.
	 */
	public void hintForTutorials() {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Example: with the last action at t and now t+6000 ms, 6000 > 5000, so the hint
				// appears.
				if (System.currentTimeMillis() - lastActionMilis > INACTIVITY_TIME && !inTutorial) {
					tutorial_layer.setVisibility(View.VISIBLE);
					hint_box.setVisibility(View.VISIBLE);
					instructer_container.setVisibility(View.INVISIBLE);
					hint_text.setText(R.string.tuto_help_hint);
					float text_size = mContext.getResources().getDimension(R.dimen.operation_button_fontsize);
					text_size = GeneralViewUtility.getDensityScaledTextSize(text_size/1.5f,mContext);
					hint_text.setTextSize(text_size);
					showTutoView(hint_box.getId());
					// OK opens the help list and Cancel only dismisses; both mark the hint as
					// validated, which stops notifyUserAction from refreshing the idle timer.
					hint_ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mBackInteraction.openHelplist();
							SettingsActivity.validateTutoHint(mContext);
							hideTutoView(hint_box.getId());
							if (!SettingsActivity.trialVersion) {		// because tutorial layer is used as hint window at the beginning
								tutorial_layer.setVisibility(View.GONE);
							}
						}
					});
					hint_ok.setText(R.string.tuto_help_ok);
					hint_cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
                            SettingsActivity.validateTutoHint(mContext);
							hideTutoView(hint_box.getId());
							if (!SettingsActivity.trialVersion) {		// because tutorial layer is used as hint window at the beginning
								tutorial_layer.setVisibility(View.GONE);
							}
						}
					});
				}
				else {
					if(!inTutorial) {
						hintForTutorials();
					}
				}
			}
		}, CHECK_FREQUENCY);
	}

	/**
	 * Shows the block-limit pop-up with the limit 5 formatted into its text. OK goes to the paid
	 * app, and Cancel only closes it.
	 */
	public void hintBlocksLimit() {
		tutorial_layer.setVisibility(View.VISIBLE);
		hint_box.setVisibility(View.VISIBLE);
		// During a tutorial its instructions stay visible behind the pop-up.
		if (!inTutorial) {
			instructer_container.setVisibility(View.INVISIBLE);
		}
		String s = mContext.getResources().getString(R.string.tuto_blocks_limit_hint);
		s = String.format(s,5);
		hint_text.setText(s);
		float text_size = mContext.getResources().getDimension(R.dimen.operation_button_fontsize);
		text_size = GeneralViewUtility.getDensityScaledTextSize(text_size/1.5f,mContext);
		hint_text.setTextSize(text_size);
		showTutoView(hint_box.getId());
		hint_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBackInteraction.openStorePaidApp();
				hideTutoView(hint_box.getId());
			}
		});
		hint_ok.setText(R.string.tuto_blocks_limit_ok);
		hint_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideTutoView(hint_box.getId());
			}
		});
	}

	/**
	 * Shows the remaining trial block counter on the overlay and hides any pop-up; the
	 * instructions are hidden unless a tutorial runs.
	 */
	public void displayTrialBlocksCount(int amount) {
		tutorial_layer.setVisibility(View.VISIBLE);
		trial_blocks.setVisibility(View.VISIBLE);
		hint_box.setVisibility(View.INVISIBLE);
		if (!inTutorial) {
			instructer_container.setVisibility(View.INVISIBLE);
		}
		actualizeTrialBlocksCount(amount);
	}

	public void actualizeTrialBlocksCount(int amount) {
		String s = mContext.getString(R.string.tuto_blocks_limit_amount);
		// The resource string receives the current amount and the fixed limit 5, e.g. 3 and 5.
		s = String.format(s,amount, 5);
		trial_blocks.setText(s);
	}


	// ---------------------------
	// SETUP OF TUTORIAL SEQUENCES
	// ---------------------------

	private void setupTutoParentheses () {
		// Steps 2 to 6 build a sum and then a product, each with a required current selection; the
		// last step highlights the parentheses button.
		tuto_prefix = TUTO_PARENTHESES_PREFIX;
		tutoSequence.add(new TutoStep(0, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(1, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(2, null, R.id.digits_panel_button, R.id.operations_panel_fragment, USER_ACTION_OPERATION, MathBlock.Value.class.getName(), null, true));
		// This step only counts if the Value block added in step 2 is still selected.
		tutoSequence.add(new TutoStep(3, null, R.id.basic_op_button, R.id.plus_button, LAST_STEP_BLOCK_SELECTED, USER_ACTION_OPERATION, MathBlock.AddSub.class.getName(), null, true));
		// Here the selection must be a Blank block, as left by the addition.
		tutoSequence.add(new TutoStep(4, null, R.id.digits_panel_button, R.id.operations_panel_fragment, MathBlock.Blank.class.getName(), USER_ACTION_OPERATION, MathBlock.Value.class.getName(), null, true));
		tutoSequence.add(new TutoStep(5, null, USER_ACTION_CLICK, MathBlock.AddSub.class.getName(), true));
		tutoSequence.add(new TutoStep(6, null, R.id.basic_op_button, R.id.mult_button, LAST_STEP_BLOCK_SELECTED, USER_ACTION_OPERATION, MathBlock.MultDiv.class.getName(), null, true));
		tutoSequence.add(new TutoStep(7, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(8, null, R.id.basic_op_button, R.id.parentheses_button, USER_ACTION_CLICK, null, null, null));
	}

	private void setupTutoBlocks () {
		tuto_prefix = TUTO_BLOCKS_PREFIX;
		tutoSequence.add(new TutoStep(0, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(1, null, USER_ACTION_CLICK, null));
		// On tablets step 1 uses the "_land" variant of its text.
		if(StylesBank.modeUI == StylesBank.UImode.TABLET_LANDSCAPE || StylesBank.modeUI == StylesBank.UImode.TABLET_PORTRAIT ) {
			tutoSequence.get(1).alt_str_res = "_land";
		}
		tutoSequence.add(new TutoStep(2, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(3, null, R.id.digits_panel_button, R.id.operations_panel_fragment, USER_ACTION_OPERATION, MathBlock.Value.class.getName(), null, true));
		tutoSequence.add(new TutoStep(4, null, R.id.basic_op_button, R.id.plus_button, LAST_STEP_BLOCK_SELECTED, USER_ACTION_OPERATION, MathBlock.AddSub.class.getName(), null, true));
		tutoSequence.add(new TutoStep(5, null, R.id.digits_panel_button, R.id.operations_panel_fragment, MathBlock.Blank.class.getName(), USER_ACTION_OPERATION, MathBlock.Value.class.getName(), null, true));
		// Highlights the equal button with no category and waits for a successful result block.
		tutoSequence.add(new TutoStep(6, null, null, R.id.equal_button, USER_ACTION_RESULT, MathBlock.ResultValue.class.getName(), null, true));
		tutoSequence.add(new TutoStep(7, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(8, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(9, null, USER_ACTION_NONE, null));
		tutoSequence.add(new TutoStep(10, null, USER_ACTION_NONE, null));
		tutoSequence.add(new TutoStep(11, null, USER_ACTION_NONE, null));
		// ACTION_NONE steps are not advanced by the actions this class receives from its own code,
		// only by the Next button.
		tutoSequence.add(new TutoStep(12, null, null, R.id.delete_button, USER_ACTION_NONE, null, null, true));
		tutoSequence.add(new TutoStep(13, null, null, R.id.undo_redo_container, USER_ACTION_NONE, null, null, true));
		tutoSequence.add(new TutoStep(14, null, USER_ACTION_CLICK, null));
	}

	private void setupTutoFormula () {
		tuto_prefix = TUTO_FORMULA_PREFIX;
		tutoSequence.add(new TutoStep(0, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(1, null, R.id.basic_op_button, R.id.operations_panel_fragment, USER_ACTION_OPERATION, null, null, true));
		tutoSequence.add(new TutoStep(2, null, null, R.id.equal_button, USER_ACTION_RESULT, null, null, true));
		tutoSequence.add(new TutoStep(3, null, USER_ACTION_CLICK, MathBlock.TopLevel.class.getName(), true));
		tutoSequence.add(new TutoStep(4, null, USER_ACTION_DRAG_BLOCK, null, true));
		tutoSequence.add(new TutoStep(5, null, USER_ACTION_DROP_BLOCK, MathBlock.TopLevel.class.getName(), true));
		tutoSequence.add(new TutoStep(6, null, null, R.id.delete_button, USER_ACTION_DELETE, MathBlock.TopLevel.class.getName(), null, true));
	}

	/**
	 * Step 2 waits for the landscape switch, and reaching it unlocks orientation in
	 * nextTutorialStep.
	 */
	private void setupTutoPortLand () {
		tuto_prefix = TUTO_PORTLAND_PREFIX;
		tutoSequence.add(new TutoStep(0, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(1, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(2, null, USER_SWITCH_LANDSCAPE, null));
		tutoSequence.add(new TutoStep(3, null, USER_ACTION_CLICK, null));
		// Step 3 uses the "_alt" text outside scientific mode or on tablets.
		if(!SettingsActivity.scientificMode || StylesBank.modeUI == StylesBank.UImode.TABLET_LANDSCAPE || StylesBank.modeUI == StylesBank.UImode.TABLET_PORTRAIT) {
			tutoSequence.get(3).alt_str_res = "_alt";
		}
		tutoSequence.add(new TutoStep(4, null, USER_ACTION_CLICK, null));
	}

	/**
	 * Steps with no block class accept any block, e.g. step 1 accepts any block drag, while step 5
	 * needs a TopLevel block dropped.
	 */
	private void setupTutoDragDrop () {
		tuto_prefix = TUTO_DRAGDROP_PREFIX;
		tutoSequence.add(new TutoStep(0, null, USER_ACTION_CLICK, true));
		tutoSequence.add(new TutoStep(1, null, USER_ACTION_DRAG_BLOCK, true));
		tutoSequence.add(new TutoStep(2, null, USER_ACTION_DROP_BLOCK, true));
		tutoSequence.add(new TutoStep(3, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(4, null, USER_ACTION_CLICK, MathBlock.TopLevel.class.getName(), true));
		tutoSequence.add(new TutoStep(5, null, USER_ACTION_DROP_BLOCK, MathBlock.TopLevel.class.getName(), true));
		tutoSequence.add(new TutoStep(6, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(7, null, USER_ACTION_DRAG_BLOCK, true));
		tutoSequence.add(new TutoStep(8, null, USER_ACTION_DROP_BLOCK, true));
		tutoSequence.add(new TutoStep(9, null, USER_ACTION_CLICK, null));
	}

	private void setupTutoOperationDrag () {
		tuto_prefix = TUTO_OPDRAG_PREFIX;
		tutoSequence.add(new TutoStep(0, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(1, null, USER_ACTION_DRAG_OPERATION, true));
		// The drag-out illustration appears with the drop step and fades when it is left.
		tutoSequence.add(new TutoStep(2, new int[]{R.id.drag_out_op}, USER_ACTION_DROP_OPERATION, true));
		tutoSequence.add(new TutoStep(3, null, USER_ACTION_CLICK, null));
	}

	/**
	 * Step 1 needs a successful options action and step 3 an unsuccessful one, both with the equal
	 * button illustrated.
	 */
	private void setupTutoCompopts () {
		tuto_prefix = TUTO_COMPOPTS_PREFIX;
		tutoSequence.add(new TutoStep(0, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(1, new int[]{R.id.equal_button}, USER_ACTION_COMPOPTS, true));
		tutoSequence.add(new TutoStep(2, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(3, new int[]{R.id.equal_button}, USER_ACTION_COMPOPTS, false));
		tutoSequence.add(new TutoStep(4, null, USER_ACTION_CLICK, null));
	}

	private void setupTutoVariables () {
		tuto_prefix = TUTO_VARIABLES_PREFIX;
		tutoSequence.add(new TutoStep(0, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(1, null, USER_ACTION_CLICK, true));
		// Highlights the variable button in the advanced category and waits for a variable
		// designation block to be created.
		tutoSequence.add(new TutoStep(2, null, R.id.advanced_op_button, R.id.var_button, USER_ACTION_OPERATION, MathBlock.VariableDesignation.class.getName(), null, true));
		tutoSequence.add(new TutoStep(3, null, USER_ACTION_EXIT_NAME_EDIT, null));
		tutoSequence.add(new TutoStep(4, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(5, null, USER_ACTION_DROP_BLOCK, MathBlock.VariableOrConstant.class.getName(), true));
		tutoSequence.add(new TutoStep(6, null, USER_ACTION_CLICK, null));
	}

	private void setupTutoFunctions () {
		tuto_prefix = TUTO_FUNCTIONS_PREFIX;
		tutoSequence.add(new TutoStep(0, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(1, null, USER_ACTION_CLICK, true));
		tutoSequence.add(new TutoStep(2, null, R.id.advanced_op_button, R.id.func_button, USER_ACTION_OPERATION, MathBlock.FunctionDesignation.class.getName(), null, true));
		tutoSequence.add(new TutoStep(3, null, USER_ACTION_CLICK, true));
		tutoSequence.add(new TutoStep(4, null, USER_ACTION_EXIT_NAME_EDIT, null));
		tutoSequence.add(new TutoStep(5, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(6, null, USER_ACTION_DROP_BLOCK, MathBlock.UserFunc.class.getName(), true));
		tutoSequence.add(new TutoStep(7, null, USER_ACTION_CLICK, null));
	}

	private void setupTutoMemo () {
		tuto_prefix = TUTO_MEMO_PREFIX;
		tutoSequence.add(new TutoStep(0, null, USER_ACTION_CLICK, null));
		// On tablets step 1 is a plain click step with "_land" text; elsewhere it highlights the
		// expand/collapse button with no category.
		if(StylesBank.modeUI == StylesBank.UImode.TABLET_LANDSCAPE || StylesBank.modeUI == StylesBank.UImode.TABLET_PORTRAIT ) {
			tutoSequence.add(new TutoStep(1, null, USER_ACTION_CLICK, null));
			tutoSequence.get(1).alt_str_res = "_land";
		}
		else {
			tutoSequence.add(new TutoStep(1, null, R.id.expand_collapse_button, null, USER_ACTION_CLICK, null, null, null));
		}
		tutoSequence.add(new TutoStep(2, new int[]{R.id.drag_in_memo}, USER_ACTION_DROP_MEMO, true));
		tutoSequence.add(new TutoStep(3, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(4, new int[]{R.id.drag_out_memo}, null, null, USER_ACTION_DROP_BLOCK, null, null, true));
		// The delete must be reported with the complement "memo block" for this step to advance.
		tutoSequence.add(new TutoStep(5, null, null, R.id.delete_button, USER_ACTION_DELETE, null, "memo block", true));
		tutoSequence.add(new TutoStep(6, null, USER_ACTION_CLICK, null));
	}

	/**
	 * Three click steps only; each is advanced with Next.
	 */
	private void setupTutoClear () {
		tuto_prefix = TUTO_CLEAR_PREFIX;
		tutoSequence.add(new TutoStep(0, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(1, null, USER_ACTION_CLICK, null));
		tutoSequence.add(new TutoStep(2, null, USER_ACTION_CLICK, null));
	}


	// ---------------------------
	// OTHER FUNCTIONS
	// ---------------------------

	public void setBackInteraction(BackInteraction backInteraction) {
		mBackInteraction = backInteraction;
	}

	/**
	 * Returns the logged actions as strings, oldest first, e.g. "ACTION_CLICK, block_class = null,
	 * block_options = null, success = true".
	 */
	public String[] getActionsList() {
		String[] s_arr = new String[mUserActions.size()];
		for (int i = 0; i < mUserActions.size(); i++) {
			s_arr[i] = mUserActions.get(i).toString();
		}
		return s_arr;
	}


	// ---------------------------
	// OPTIONAL NESTED STRUCTURES
	// ---------------------------

	private static class UserAction {

		/**
		 * One logged action as passed to notifyUserAction; the complement is stored as
		 * block_options.
		 */
		public String action_type;
		public String block_class;
		public String block_options;
		public boolean successful;

		public UserAction (String action_type, String block_class, String block_options, boolean successful) {
			this.action_type = action_type;
			this.block_class = block_class;
			this.block_options = block_options;
			this.successful = successful;
		}

		@Override
		public String toString() {
			// Null fields are printed as "null".
			String str = action_type;
			str += ", block_class = " + block_class;
			str += ", block_options = " + block_options;
			str += ", success = " + successful;
			return str;
		}
	}

	/**
	 * One tutorial step: the action pattern that completes it, an optional required selection,
	 * views to show and a button or category to highlight.
	 */
	private class TutoStep {

		int index;
		/**
		 * Overlay view ids faded in while the step is shown, or null for none.
		 */
		int[] show_view_ids;

		String action_type;
		String block_class;
		String complement;
		Boolean action_successful;

		/**
		 * Required selected block class, or LAST_STEP_BLOCK_SELECTED, or null for no
		 * pre-condition.
		 */
		String pre_block_class;

		/**
		 * Suffix appended to the text resource name; empty gives the default text.
		 */
		String alt_str_res = "";

		/**
		 * Category and button ids used by checkDirecter; null skips a check, and the 0 default
		 * applies when a constructor does not set them.
		 */
		Integer button_category = 0;
		Integer button_to_highlight = 0;


		public TutoStep (int index, int[] show_view_ids, Integer button_category, Integer button_id, String action_type, String block_class, String complement, Boolean action_successful) {
			this.index = index;
			this.show_view_ids = show_view_ids;
			this.button_category = button_category;
			this.button_to_highlight = button_id;
			this.action_type = action_type;
			this.block_class = block_class;
			this.complement = complement;
			this.action_successful = action_successful;
		}

		/**
		 * Same as the full constructor, with a pre-condition on the selected block class.
		 */
		public TutoStep (int index, int[] show_view_ids, Integer button_category, Integer button_id, String pre_condition, String action_type, String block_class, String complement, Boolean action_successful) {
			this.index = index;
			this.show_view_ids = show_view_ids;
			this.button_category = button_category;
			this.button_to_highlight = button_id;
			this.pre_block_class = pre_condition;
			this.action_type = action_type;
			this.block_class = block_class;
			this.complement = complement;
			this.action_successful = action_successful;
		}

		public TutoStep (int index, int[] show_view_ids, String action_type, Boolean action_successful) {
			this.index = index;
			this.show_view_ids = show_view_ids;
			this.action_type = action_type;
			this.block_class = null;
			this.complement = null;
			this.action_successful = action_successful;
		}

		public TutoStep (int index, int[] show_view_ids, String action_type, String block_class, Boolean action_successful) {
			this.index = index;
			this.show_view_ids = show_view_ids;
			this.action_type = action_type;
			this.block_class = block_class;
			this.complement = null;
			this.action_successful = action_successful;
		}

		/**
		 * The action type must match exactly; a null block class, complement or success flag in
		 * the step matches any value. For example a step (CLICK, AddSub, true) matches only a
		 * successful click on an AddSub block.
		 */
		public boolean compare (String action_type, String block_class, String complement, boolean action_successful) {
			return (this.action_type.equals(action_type) &&
					(this.block_class == null || this.block_class.equals(block_class)) &&
					(this.complement == null || this.complement.equals(complement)) &&
					(this.action_successful == null || this.action_successful == action_successful));
		}
	}

	/**
	 * Callbacks into the host screen, used for orientation unlocking, reporting the instruction
	 * height, opening the help list and opening the paid app from the block-limit pop-up.
	 */
	public interface BackInteraction {
        void allowScreenOrientationChange ();
        void passTutoWindowSize(int height);
        void openHelplist();
        void openStorePaidApp();
    }
}
