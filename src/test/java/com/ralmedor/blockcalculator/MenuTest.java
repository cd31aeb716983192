/*
 * Tests of the options menu, the settings screen, the help list with its tutorials, and the
 * compute options panel. Menu items are chosen through the Robolectric shadow, and the screens
 * they start are built by hand from the recorded intent. Settings run while the main activity is
 * paused and stopped; it is then restarted and activity taken again from the controller. Results
 * are checked from the drawn canvas, StylesBank, tutorial progress on the TutorialManager, and the
 * text pieces FormulaView lays out for a result.
 */
package com.ralmedor.blockcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The options menu and the screens it opens, the tutorials and the compute options. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest extends ScreenTest {

    /** Chooses a menu item; returns the screen it starts, if any. */
    private Intent menu(int item) {
        shadowOf(activity).clickMenuItem(item);
        // Null when the item started no screen, as with about, which shows a dialog.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the settings from the menu, lets the change run there, then comes back. */
    private void inSettings(SettingsChange change) {
        Intent intent = menu(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The main screen is paused and stopped as if the settings covered it, so its return goes
        // through restart.
        controller.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // The preference screen is the fragment in android.R.id.content, and the change runs on it
        // there.
        change.on((PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content));
        frame(settings.get());
        settings.pause().stop().destroy();
        // Restarted and resumed, the main screen picks up the changed preferences; frames run
        // before and after activity is taken again.
        controller.restart().start().resume();
        frame(activity);
        activity = controller.get();
        frame(activity);
    }

    /**
     * Lets each test pass its settings change as a lambda.
     */
    interface SettingsChange {
        void on(PreferenceFragment screen);
    }

    /** The texts of formula i's result, as the canvas lays them out. */
    private List<String> resultTexts(int i) {
        List<String> texts = new ArrayList<>();
        // The result bundle laid out at scale 1; only the text pieces are collected, in order.
        for (FormulaView.BlockInstructions.TextPiece piece : FormulaView.recursiveFormulaDraw(
                formula(i).getBundle("result"), false, null, false, 1).piecesText) texts.add(piece.text);
        return texts;
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        start();
        assertEquals(HelpListActivity.class.getName(), menu(R.id.action_help).getComponent().getClassName());
        menu(R.id.action_about);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** In simple mode the help list hides the scientific entries; a row it reuses shows again. */
    @Test
    public void helpListReusesHiddenRowsForShownEntries() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("scientific_mode", false).commit();
        start();
        Intent help = menu(R.id.action_help);
        ListView list = Robolectric.buildActivity(HelpListActivity.class, help).setup().get().getListView();
        View hidden = list.getAdapter().getView(6, null, list); // 70007, the memo
        // GONE because simple mode hides that entry.
        assertEquals(View.GONE, hidden.getVisibility());
        // a row scrolled out is handed back for the next one shown
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, hidden, list).getVisibility());
    }

    @Test
    public void chosenThemeShowsAfterTheReturn() {
        start();
        int before = drawCanvas().getPixel(5, 5);
        inSettings(screen -> {
            ListPreference theme = (ListPreference) screen.findPreference("theme");
            // As the framework does, the value is set only if the change listener accepts it.
            if (theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "Matrix River")) theme.setValue("Matrix River");
        });
        assertEquals(StylesBank.Theme.MATRIX_RIVER, StylesBank.theme);
        // The pixel at (5, 5) differs after the return, so the new theme is drawn.
        assertNotEquals(before, drawCanvas().getPixel(5, 5));
    }

    @Test
    public void pickedColourIsUsed() {
        start();
        inSettings(screen -> ((ColorPickerPreference) screen.findPreference("grid_color")).onColorChanged(Color.RED));
        Bitmap canvas = drawCanvas();
        boolean red = false;
        // Any exactly red pixel on row 40 shows the picked grid colour is drawn.
        for (int x = 0; x < canvas.getWidth() && !red; x++) red = canvas.getPixel(x, 40) == Color.RED;
        assertTrue(red);
    }

    @Test
    public void scientificModeSwitchBringsTheSimpleLayout() {
        start();
        inSettings(screen -> {
            TwoStatePreference mode = (TwoStatePreference) screen.findPreference("scientific_mode");
            if (mode.getOnPreferenceChangeListener().onPreferenceChange(mode, false)) mode.setChecked(false);
        });
        // The simple layout has the 00 key and no memo panel.
        assertNotNull(activity.findViewById(R.id.op_doublezero));
        assertEquals(null, activity.findViewById(R.id.memo_panel_fragment));
    }

    /** Chooses the tutorial at this position of the help list. */
    private void startTutorial(int position) {
        Intent help = menu(R.id.action_help);
        HelpListActivity list = Robolectric.buildActivity(HelpListActivity.class, help).setup().get();
        ListView items = list.getListView();
        // The click lets HelpListActivity set its result code, which is then handed to the main
        // screen as the result for the help intent.
        items.performItemClick(items, position, position);
        shadowOf(activity).receiveResult(help, shadowOf(list).getResultCode(), null);
        frame(activity);
    }

    @Test
    public void chosenTutorialStartsAndAdvances() {
        start();
        // Position 1 is the formula tutorial; Next takes it to step 1 and typing 7 to step 2.
        startTutorial(1);
        assertTrue(activity.tm.inTutorial);
        assertEquals(TutorialManager.TUTO_FORMULA, activity.tm.tutorial_id);
        press(R.id.tuto_next);
        assertEquals(1, activity.tm.tutorial_progression);
        press(R.id.op_7);
        assertEquals(2, activity.tm.tutorial_progression);
    }

    @Test
    public void panelButtonsAndComputeOptionsAnswerTapsInEveryTheme() {
        int[] panelButtons = {R.id.basic_op_button, R.id.advanced_op_button, R.id.trigonometry_panel_button,
                R.id.constants_panel_button, R.id.digits_panel_button};
        int[] shownKeys = {R.id.plus_button, R.id.var_button, R.id.sin_button, R.id.velocity_button, R.id.op_7};
        int[] options = {R.id.fraction_toggle, R.id.mode_engineer, R.id.mode_scientific, R.id.disp_degrees, R.id.disp_radians};
        // Each theme is written before start, and the activity is destroyed at the end of each
        // pass so the next start reads the next theme.
        for (String theme : new String[]{"Block Notes", "Matrix River", "Matrix Sunny", "Matrix Smoke"}) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("theme", theme).commit();
            start();
            for (int i = 0; i < panelButtons.length; i++) {
                press(panelButtons[i]);
                assertTrue(theme, ((RadioButton) activity.findViewById(panelButtons[i])).isChecked());
                assertNotNull(theme, activity.findViewById(shownKeys[i]));
            }
            // A long click on = opens the compute options.
            activity.findViewById(R.id.equal_button).performLongClick();
            for (int option : options) {
                press(option);
                assertTrue(theme, ((RadioButton) activity.findViewById(option)).isChecked());
            }
            // a second tap unchecks a/b: the options are as they were at the start
            press(R.id.fraction_toggle);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void turningTheScreenInItsTutorialCountsTheNextStep() {
        start();
        startTutorial(2);
        press(R.id.tuto_next, R.id.tuto_next);
        // Turning to landscape recreates the activity, so activity is taken again; the turn counts
        // as the next step.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        controller.visible();
        activity = controller.get();
        frame(activity);
        assertEquals(3, activity.tm.tutorial_progression);
        // Progression 3 shows as 4/5: the label is one more than the progression.
        assertEquals("4/5", ((TextView) activity.findViewById(R.id.tuto_progression)).getText().toString());
    }

    @Test
    public void memoTutorialPointsFromTheCanvasToTheMemo() {
        start();
        startTutorial(6);
        assertEquals(TutorialManager.TUTO_MEMO, activity.tm.tutorial_id);
        // The drag hint stays invisible until two Next presses reach step 2.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.drag_in_memo).getVisibility());
        press(R.id.tuto_next, R.id.tuto_next);
        assertEquals(2, activity.tm.tutorial_progression);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drag_in_memo).getVisibility());
    }

    @Test
    public void clearAllOnlyAfterConfirmation() {
        start();
        press(R.id.op_7);
        menu(R.id.action_clearall);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Still one formula while the dialog is open; only the positive button clears.
        assertEquals(1, activity.ff.countDisplayedFormulas());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame(activity);
        assertEquals(0, activity.ff.countDisplayedFormulas());
    }

    @Test
    public void computeOptionsChangeTheShownResult() {
        start();
        press(R.id.op_1, R.id.basic_op_button, R.id.div_button, R.id.digits_panel_button, R.id.op_3, R.id.equal_button);
        // By default 1/3 shows three decimals.
        assertEquals(Arrays.asList("0.333"), resultTexts(0));

        activity.findViewById(R.id.equal_button).performLongClick();
        ((SeekBar) activity.findViewById(R.id.decimals_number)).setProgress(5);
        // With five decimals on the seek bar and the panel closed, = shows 0.33333.
        press(R.id.close_computation_options, R.id.equal_button);
        assertEquals(Arrays.asList("0.33333"), resultTexts(0));

        activity.findViewById(R.id.equal_button).performLongClick();
        press(R.id.fraction_toggle, R.id.close_computation_options, R.id.equal_button);
        // The fraction toggle splits the result into numerator and denominator pieces.
        assertEquals(Arrays.asList("1", "3"), resultTexts(0));
    }
}
