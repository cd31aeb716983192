/*
 * Holds the app-wide settings as static fields that other code reads directly. loadSettings fills
 * these fields from the default SharedPreferences and pushes the theme, background and color
 * choices into StylesBank. Before that, in unlocked builds with an empty store, it copies every
 * entry from another installed package's preferences. SettingsFragment shows the preference tree
 * and writes each accepted change straight into the same fields. It then raises needCanvasRedraw,
 * needRestart or resetUIsettings so that other screens know how much to refresh. The small
 * validate and save methods persist single keys that change outside the preference screen.
 */
package com.ralmedor.blockcalculator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Map;
import java.util.Set;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

/**
 * Each static field starts at the value given here, and loadSettings overwrites it with the stored
 * value when one exists. Because the fragment's summaries are built from these fields, they show
 * whatever loadSettings or a listener set last.
 */
public class SettingsActivity extends Activity {
    public final static int RECORD_USER_ACTIONS_STACK_SIZE = 15;
    public final static boolean RECORD_USER_ACTIONS = true;
    public final static int TRIAL_NUMBER_BLOCKS = 15;
    public final static int TRIAL_NUMBER_FORMULAS = 5;
    /**
     * Onboarding flags. loadSettings reads them from first_start, second_start and
     * tuto_hint_validated, and the validate methods below store their completed state.
     */
    public static boolean firstStart = true;
    public static boolean secondStart = true;
    public static boolean tutoHintValidated = false;
    /**
     * Once loadSettings has run, the default comes from R.bool.scientific rather than from this
     * initializer. The field gates the three getters below and decides which items the fragment
     * removes.
     */
    public static boolean scientificMode = false;
    public static boolean pagesNavigation = false;
    /**
     * This flag is derived and never stored: loadSettings sets it on every call to the negation of
     * R.bool.unlock.
     */
    public static boolean trialVersion = false;
    /**
     * Codes for value_notation, compared only against each other here; value_notation is saved as
     * a plain int under the same key.
     */
    public static final int SCIENTIFIC_NOTATION = 16375481;
    public static final int ENGINEER_NOTATION = 16375482;
    public static final int LAMBDA_NOTATION = 16375483;
    public static int value_notation = SCIENTIFIC_NOTATION;
    public static boolean fraction_mode = false;
    public static int decimals_displayed = 3;
    public static int max_digits = 15;
    public static int scientific_notation_limit_exponent = 3; // exponent beyond which values are displayed in scientific notation
    public static boolean display_degrees = false;
    /**
     * Holds one of the four FormulaView policy codes, and the fragment gives each code its own
     * summary text.
     */
    public static int parenthesesPolicy = FormulaView.PARENTHESES_POLICY_CYCLE;
    public static boolean alwaysShowMultSign = true;
    public static int negligble_order_of_magnitude_difference = 10;
    public static int alterMethodOnDrop = MathBlock.AlterMethod.REPLACE; // REPLACE or MULTIPLY on drop
    public static int maxNumberOfFormulaPerPage = 99;
    public static int maxPages = 99;
    public static int maxHistoryStackSize = 50;


    /**
     * These two fields keep the raw stored choice. The methods of similar name further down return
     * it only in the mode where it applies.
     */
    public static boolean createResultReferenceOnAppendResult = true;
    public static boolean autoCreateNewEquationAtSecondOperation = false;
    public static boolean alwaysShowErrorOnSelectedFormula = false;
    public static boolean useNavigationButtons = false;
    public static boolean copyOnDrop = false;

    public static boolean invertSelectionOrder = false;
    public static boolean displayShortcuts = false;

    public static float maxScale = 10.0f;
    public static float minScale = 0.1f;

    /**
     * Only the fragment's listeners set these flags, and nothing in this class clears them.
     * needCanvasRedraw follows display-only changes; needRestart follows changes to mode, paging,
     * theme or UI background.
     */
    public static boolean needCanvasRedraw = false;
    public static boolean needRestart = false;
    public static boolean resetUIsettings = false;


    /**
     * Places SettingsFragment in the content area and makes sure the XML defaults exist in
     * storage.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        // With readAgain false, the XML defaults are written only if defaults were never applied
        // before, so existing user values stay. commit only schedules the transaction, so the
        // defaults are written before the fragment reads the preferences.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }


    /**
     * Copies stored values into the fields and StylesBank. Each getter's fallback is the field's
     * current value, so a missing key keeps the initializer or the result of an earlier call.
     */
    public static void loadSettings(Context context) {
        // R.bool.unlock true gives trialVersion false, which is the only case where the import
        // below can run.
        trialVersion = !context.getResources().getBoolean(com.ralmedor.blockcalculator.R.bool.unlock);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!trialVersion) {
            // The import runs only when this app has no stored entry at all. Once anything has
            // been imported or saved, the map is no longer empty and the import is skipped.
            if (pref.getAll().size() == 0) {
                try {
                    // createPackageContext throws NameNotFoundException when that package is not
                    // installed, and the catch below treats this as nothing to import.
                    Context othercontext = context.createPackageContext("com.ralmedor.blockscalculator.free", 0);
                    SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(othercontext);
                    SharedPreferences.Editor pref1 = pref.edit();
                    // Each entry is copied with the putter for its runtime type, and entries of
                    // any other type are skipped. For example, a Boolean true under
                    // scientific_mode is copied with putBoolean.
                    for (Map.Entry<String, ?> entry : pref2.getAll().entrySet()) {
                        Object v = entry.getValue();
                        String key = entry.getKey();

                        if (v instanceof String) {
                            pref1.putString(key, ((String) v));
                        } else if (v instanceof Set) {
                            // SharedPreferences stores only string sets, so a Set value is taken
                            // as Set<String>.
                            pref1.putStringSet(key, ((Set<String>) v));
                        } else if (v instanceof Integer) {
                            pref1.putInt(key, ((Integer) v));
                        } else if (v instanceof Long) {
                            pref1.putLong(key, ((Long) v));
                        } else if (v instanceof Float) {
                            pref1.putFloat(key, ((Float) v));
                        } else if (v instanceof Boolean) {
                            pref1.putBoolean(key, ((Boolean) v));
                        }
                    }
                    // commit writes synchronously and updates the same in-memory store, so the
                    // reads below through pref already see the imported values.
                    pref1.commit();
                    Log.i("debug : loadSettings", "imported settings from free version");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // With the field as the fallback, a key that was never saved keeps the initializer; for
        // example, a missing first_start gives true.
        firstStart = pref.getBoolean("first_start", firstStart);
        secondStart = pref.getBoolean("second_start", secondStart);
        tutoHintValidated = pref.getBoolean("tuto_hint_validated", tutoHintValidated);
        // This is the only read whose fallback is a resource rather than the field, so the build's
        // mode applies until validateFirstTime or the settings screen stores one.
        scientificMode = pref.getBoolean("scientific_mode", context.getResources().getBoolean(R.bool.scientific));
        display_degrees = pref.getBoolean("display_degrees", display_degrees);
        // value_notation is saved as an int by saveComputationOptions, so it must be read with
        // getInt under the same key.
        value_notation = pref.getInt("value_notation", value_notation);

        try {
            // Stored as text by the preference screen, so it is parsed here. As on the settings
            // screen, text that does not parse gives 0 and a negative exponent is clamped to 0.
            scientific_notation_limit_exponent = Integer.valueOf(pref.getString("sci_exp_thresh", String.valueOf(scientific_notation_limit_exponent)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            scientific_notation_limit_exponent = 0;
        }
        // Example: a stored "-2" parses to -2 and becomes 0, while "5" stays 5.
        if (scientific_notation_limit_exponent < 0) scientific_notation_limit_exponent = 0;
        // saveComputationOptions writes this value with putInt, which matches this getInt.
        decimals_displayed = pref.getInt("decimals_displayed", decimals_displayed);
        alwaysShowMultSign = pref.getBoolean("multiplication_sign", alwaysShowMultSign);
        fraction_mode = pref.getBoolean("fraction_mode", fraction_mode);


        // Missing or unrecognised values fall back to replace.
        switch (pref.getString("drop_behaviour", "R")) {
            case "R":
                alterMethodOnDrop = MathBlock.AlterMethod.REPLACE;
                break;
            case "M":
                alterMethodOnDrop = MathBlock.AlterMethod.MULTIPLY;
                break;
            default:
                alterMethodOnDrop = MathBlock.AlterMethod.REPLACE;
                break;
        }

        // The default is "C": a missing or unknown value turns copying on, and only "R" turns it
        // off.
        switch (pref.getString("drag_behaviour", "C")) {
            case "C":
                copyOnDrop = true;
                break;
            case "R":
                copyOnDrop = false;
                break;
            default:
                copyOnDrop = true;
                break;
        }

        // The stored default is "3", so a missing or unknown value gives three levels,
        // not the cycle value the field starts with.
        switch (pref.getString("parentheses_policy", "3")) {
            case "C":
                parenthesesPolicy = FormulaView.PARENTHESES_POLICY_CYCLE;
                break;
            case "P":
                parenthesesPolicy = FormulaView.PARENTHESES_POLICY_UNIQUELY_PARENTHESIS;
                break;
            case "B":
                parenthesesPolicy = FormulaView.PARENTHESES_POLICY_UNIQUELY_BRACKETS;
                break;
            case "3":
                parenthesesPolicy = FormulaView.PARENTHESES_POLICY_3LEVELS;
                break;
            default:
                parenthesesPolicy = FormulaView.PARENTHESES_POLICY_3LEVELS;
                break;
        }
        // These three booleans are read as stored, with no mode gating at this point.
        pagesNavigation = pref.getBoolean("pages_navigation", pagesNavigation);

        autoCreateNewEquationAtSecondOperation = pref.getBoolean("auto_equal_behaviour", autoCreateNewEquationAtSecondOperation);
        createResultReferenceOnAppendResult = pref.getBoolean("equation_reference", createResultReferenceOnAppendResult);
        useNavigationButtons = pref.getBoolean("navigation_buttons", useNavigationButtons);


        // The stored value is the theme's name, and any unknown name falls back to the block
        // theme. The theme is assigned before setFactoryThemeColors is called, the same order the
        // fragment's theme listener uses.
        switch (pref.getString("theme", "Block Notes")) {
            case "Block Notes":
                StylesBank.theme = StylesBank.Theme.BLOCKS;
                break;
            case "Matrix River":
                StylesBank.theme = StylesBank.Theme.MATRIX_RIVER;
                break;
            case "Matrix Sunny":
                StylesBank.theme = StylesBank.Theme.MATRIX_SUNNY;
                break;
            case "Matrix Smoke":
                StylesBank.theme = StylesBank.Theme.MATRIX_SMOKE;
                break;
            default:
                StylesBank.theme = StylesBank.Theme.BLOCKS;
                break;
        }

        // The factory colors are applied first, so the stored backgrounds and colors read below
        // override them rather than the reverse.
        StylesBank.setFactoryThemeColors(context);


        // There is no default branch, so an unknown value leaves fragmentBackgroundColor as it
        // stood after the factory reset.
        switch (pref.getString("canvas_background", "Light")) {
            case "Light":
                StylesBank.fragmentBackgroundColor = ContextCompat.getColor(context, R.color.background_light);
                break;
            case "Dark":
                StylesBank.fragmentBackgroundColor = ContextCompat.getColor(context, R.color.background_dark);
                break;
        }

        // "Theme" copies signatureUIBackgroundColor as it stands after the factory reset above. An
        // unknown value changes nothing.
        switch (pref.getString("UI_background", "Light")) {
            case "Light":
                StylesBank.UIBackgroundColor = ContextCompat.getColor(context, R.color.background_light);
                break;
            case "Theme":
                StylesBank.UIBackgroundColor = StylesBank.signatureUIBackgroundColor;
                break;
            case "Dark":
                StylesBank.UIBackgroundColor = ContextCompat.getColor(context, R.color.background_dark);
                break;
        }


        // The grid color applies to every theme, so it is read before the theme-specific branch.
        StylesBank.gridColor = pref.getInt("grid_color", StylesBank.gridColor);
        // Only the active theme family's colors are read; the other family keeps its factory
        // values. Block indexes 0 to 7 follow the keys multdiv, addsub, values, variables,
        // constants, other, function and result, and the fragment's pickers use the same indexes.
        if (StylesBank.theme != StylesBank.Theme.BLOCKS) {
            StylesBank.equationColor = pref.getInt("equation_color", StylesBank.equationColor);
            StylesBank.variableColor = pref.getInt("variable_color", StylesBank.variableColor);
            StylesBank.functionColor = pref.getInt("function_color", StylesBank.functionColor);
        } else {
            StylesBank.block_colors[0] = pref.getInt("multdiv_block_color", StylesBank.block_colors[0]);
            StylesBank.block_colors[1] = pref.getInt("addsub_block_color", StylesBank.block_colors[1]);
            StylesBank.block_colors[2] = pref.getInt("values_block_color", StylesBank.block_colors[2]);
            StylesBank.block_colors[3] = pref.getInt("variables_block_color", StylesBank.block_colors[3]);
            StylesBank.block_colors[4] = pref.getInt("constants_block_color", StylesBank.block_colors[4]);
            StylesBank.block_colors[5] = pref.getInt("other_block_color", StylesBank.block_colors[5]);
            StylesBank.block_colors[6] = pref.getInt("function_block_color", StylesBank.block_colors[6]);
            StylesBank.block_colors[7] = pref.getInt("result_block_color", StylesBank.block_colors[7]);
        }
    }


    /**
     * Outside scientific mode the sign is always shown, whatever is stored. Only in scientific
     * mode, where the fragment keeps the multiplication_sign option, does the stored choice
     * decide.
     */
    public static boolean isAlwaysShowMultSign() {
        if (!scientificMode)
            return true;
        else
            return alwaysShowMultSign;
    }

    /**
     * Returns false outside scientific mode, so the stored true or false takes effect only in
     * scientific mode.
     */
    public static boolean createResultReferenceOnAppendResult() {
        if (!scientificMode)
            return false;
        else
            return createResultReferenceOnAppendResult;
    }

    /**
     * The inverse gate: only in simple mode can the stored choice take effect, and
     * setScientificModePreferences removes that option in scientific mode.
     */
    public static boolean doesAutoCreateNewEquationAtSecondOperation() {
        if (scientificMode)
            return false;
        else
            return autoCreateNewEquationAtSecondOperation;
    }

    /**
     * Stores the current scientificMode alongside first_start, so a mode chosen before any save
     * survives later loadSettings calls, which would otherwise fall back to R.bool.scientific. The
     * firstStart field itself keeps its value until the next load.
     */
    public static void validateFirstTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("first_start", false);
        editor.putBoolean("scientific_mode", scientificMode);
        editor.commit();
    }

    /**
     * Persists four values that change outside the preference screen. Their put types must match
     * the getBoolean and getInt reads in loadSettings, because reading a key stored with another
     * type throws ClassCastException.
     */
    public static void saveComputationOptions(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("display_degrees", display_degrees);
        editor.putInt("decimals_displayed", decimals_displayed);
        editor.putBoolean("fraction_mode", fraction_mode);
        editor.putInt("value_notation", value_notation);

        editor.commit();
    }

    /**
     * Only storage is updated; secondStart keeps its value until loadSettings runs again.
     */
    public static void validateSecondTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("second_start", false);
        editor.commit();
    }

    /**
     * Unlike the two methods above, this also sets the field, so the hint counts as seen at once
     * without a reload.
     */
    public static void validateTutoHint(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("tuto_hint_validated", true);
        editor.commit();
        tutoHintValidated = true;
    }


    /**
     * Builds the screen from R.xml.preferences and sets summaries from the static fields. Each
     * listener copies the new value into the fields before returning true, which lets the
     * framework store it. Items that do not apply to the current mode or theme are removed from
     * the tree.
     */
    public static class SettingsFragment extends PreferenceFragment {
        /**
         * These references stay valid after their items leave the tree, which is what lets the
         * mode and theme methods detach and re-attach them.
         */
        private PreferenceCategory controls_options;
        private Preference multiplication_sign;
        private Preference pages_navigation;
        private Preference sci_exp_thresh;
        private PreferenceCategory display_options;
        private Preference parentheses_policy;
        private Preference drop_behaviour;
        private Preference drag_behaviour;
        private Preference equation_reference;
        private Preference auto_equal_behaviour;
        private Preference navigation_buttons;
        /**
         * Both color categories are looked up while they are still attached, so
         * setColorPreferenceEnable can swap them later.
         */
        private Preference color_category_blocks;
        private Preference color_category_matrix;
        private PreferenceScreen appearance_screen;

        private ColorPickerPreference equation_color;
        private ColorPickerPreference variable_color;
        private ColorPickerPreference function_color;

        /**
         * Recreating the host activity rebuilds this fragment from the XML, restoring the items an
         * earlier mode removed.
         */
        private void forceRebuild() {
            getActivity().recreate();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(null);
            // Every findPreference below depends on keys in this XML; a key that is absent gives
            // null.
            addPreferencesFromResource(R.xml.preferences);


            // A mode switch changes which items exist, so the fragment is rebuilt instead of
            // edited in place.
            Preference sci_mode = findPreference("scientific_mode");
            sci_mode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value is written into the static field first, so the rebuilt
                    // fragment's onCreate applies the matching mode method.
                    scientificMode = ((Boolean) newValue).booleanValue();
                    if (scientificMode) {
                        setScientificModePreferences();
                    } else {
                        setSimpleModePreferences();
                    }
                    forceRebuild();
                    // needRestart and resetUIsettings tell other code that the mode changed; the
                    // fragment's own rebuild is already handled by forceRebuild.
                    needRestart = true;
                    resetUIsettings = true;
                    return true;
                }
            });


            display_options = (PreferenceCategory) findPreference("display_options");
            sci_exp_thresh = findPreference("sci_exp_thresh");
            // The summary starts from the field, which loadSettings has already parsed and
            // clamped.
            sci_exp_thresh.setSummary(getResources().getString(R.string.pref_scithresh_summary_front) + " " + scientific_notation_limit_exponent + " " + getResources().getString(R.string.pref_scithresh_summary));
            sci_exp_thresh.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Example: "abc" leaves val at 0, "-4" becomes 0 and "6" stays 6. The typed
                    // text is still accepted, and loadSettings applies the same parsing and
                    // clamping when it reads it back.
                    int val = 0;
                    try {
                        val = Integer.valueOf(newValue.toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (val < 0) val = 0;
                    scientific_notation_limit_exponent = val;
                    preference.setSummary(getResources().getString(R.string.pref_scithresh_summary_front) + " " + val + " " + getResources().getString(R.string.pref_scithresh_summary));
                    // The threshold affects only drawing, so a redraw is enough.
                    needCanvasRedraw = true;
                    return true;
                }
            });

            multiplication_sign = findPreference("multiplication_sign");
            // The summary starts from the field rather than from the stored value, so it follows
            // loadSettings' reading.
            if (alwaysShowMultSign)
                multiplication_sign.setSummary(getResources().getString(R.string.pref_multiplication_summary_true));
            else
                multiplication_sign.setSummary(getResources().getString(R.string.pref_multiplication_summary_false));

            multiplication_sign.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (((Boolean) newValue).booleanValue()) {
                        preference.setSummary(getResources().getString(R.string.pref_multiplication_summary_true));
                        alwaysShowMultSign = true;
                    } else {
                        preference.setSummary(getResources().getString(R.string.pref_multiplication_summary_false));
                        alwaysShowMultSign = false;
                    }
                    needCanvasRedraw = true;
                    return true;
                }
            });

            // Any code other than the four listed keeps the XML summary.
            parentheses_policy = findPreference("parentheses_policy");
            switch (parenthesesPolicy) {
                case FormulaView.PARENTHESES_POLICY_CYCLE:
                    parentheses_policy.setSummary(getResources().getString(R.string.pref_parentheses_policy_summary_cycle));
                    break;
                case FormulaView.PARENTHESES_POLICY_3LEVELS:
                    parentheses_policy.setSummary(getResources().getString(R.string.pref_parentheses_policy_summary_3levels));
                    break;
                case FormulaView.PARENTHESES_POLICY_UNIQUELY_PARENTHESIS:
                    parentheses_policy.setSummary(getResources().getString(R.string.pref_parentheses_policy_summary_only_parenthesis));
                    break;
                case FormulaView.PARENTHESES_POLICY_UNIQUELY_BRACKETS:
                    parentheses_policy.setSummary(getResources().getString(R.string.pref_parentheses_policy_summary_only_brackets));
                    break;
            }
            parentheses_policy.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Any other string leaves both the field and the summary as they are, yet the
                    // listener still accepts it.
                    switch ((String) newValue) {
                        case "C":
                            parentheses_policy.setSummary(getResources().getString(R.string.pref_parentheses_policy_summary_cycle));
                            parenthesesPolicy = FormulaView.PARENTHESES_POLICY_CYCLE;
                            break;
                        case "3":
                            parentheses_policy.setSummary(getResources().getString(R.string.pref_parentheses_policy_summary_3levels));
                            parenthesesPolicy = FormulaView.PARENTHESES_POLICY_3LEVELS;
                            break;
                        case "P":
                            parentheses_policy.setSummary(getResources().getString(R.string.pref_parentheses_policy_summary_only_parenthesis));
                            parenthesesPolicy = FormulaView.PARENTHESES_POLICY_UNIQUELY_PARENTHESIS;
                            break;
                        case "B":
                            parentheses_policy.setSummary(getResources().getString(R.string.pref_parentheses_policy_summary_only_brackets));
                            parenthesesPolicy = FormulaView.PARENTHESES_POLICY_UNIQUELY_BRACKETS;
                            break;
                    }
                    needCanvasRedraw = true;
                    return true;
                }
            });


            controls_options = (PreferenceCategory) findPreference("controls_options");
            pages_navigation = findPreference("pages_navigation");
            // Paging is flagged for a restart rather than a redraw.
            pages_navigation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    pagesNavigation = (Boolean) newValue;
                    needRestart = true;
                    return true;
                }
            });


            // The summary starts from the field that loadSettings derived from the stored code.
            drop_behaviour = findPreference("drop_behaviour");
            // Only REPLACE and MULTIPLY get a summary; any other value keeps the XML summary.
            switch (alterMethodOnDrop) {
                case MathBlock.AlterMethod.REPLACE:
                    drop_behaviour.setSummary(getResources().getString(R.string.pref_drop_summary_replace));
                    break;
                case MathBlock.AlterMethod.MULTIPLY:
                    drop_behaviour.setSummary(getResources().getString(R.string.pref_drop_summary_multiply));
                    break;
            }
            drop_behaviour.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Codes are the same as in loadSettings: "R" means replace and "M" means
                    // multiply; any other value changes nothing here.
                    switch ((String) newValue) {
                        case "R":
                            preference.setSummary(getResources().getString(R.string.pref_drop_summary_replace));
                            alterMethodOnDrop = MathBlock.AlterMethod.REPLACE;
                            break;
                        case "M":
                            preference.setSummary(getResources().getString(R.string.pref_drop_summary_multiply));
                            alterMethodOnDrop = MathBlock.AlterMethod.MULTIPLY;
                            break;
                    }
                    return true;
                }
            });

            // copyOnDrop true corresponds to the stored "C".
            drag_behaviour = findPreference("drag_behaviour");
            if (copyOnDrop)
                drag_behaviour.setSummary(getResources().getString(R.string.pref_drag_summary_duplicate));
            else
                drag_behaviour.setSummary(getResources().getString(R.string.pref_drag_summary_extract));
            drag_behaviour.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    switch ((String) newValue) {
                        case "C":
                            preference.setSummary(getResources().getString(R.string.pref_drag_summary_duplicate));
                            copyOnDrop = true;
                            break;
                        case "R":
                            preference.setSummary(getResources().getString(R.string.pref_drag_summary_extract));
                            copyOnDrop = false;
                            break;
                    }
                    return true;
                }
            });

            // setSummary is given a string resource id here, unlike the other items, which pass
            // resolved text.
            equation_reference = findPreference("equation_reference");
            if (createResultReferenceOnAppendResult)
                equation_reference.setSummary(R.string.pref_equation_reference_summary_true);
            else
                equation_reference.setSummary(R.string.pref_equation_reference_summary_false);

            equation_reference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The Boolean from the framework is unboxed into the field before the summary
                    // is chosen from it.
                    createResultReferenceOnAppendResult = (boolean) newValue;
                    if (createResultReferenceOnAppendResult)
                        equation_reference.setSummary(R.string.pref_equation_reference_summary_true);
                    else
                        equation_reference.setSummary(R.string.pref_equation_reference_summary_false);
                    return true;
                }
            });

            // Only the field is updated, with no summary change and no redraw flag;
            // doesAutoCreateNewEquationAtSecondOperation still gates its effect.
            auto_equal_behaviour = findPreference("auto_equal_behaviour");
            auto_equal_behaviour.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    autoCreateNewEquationAtSecondOperation = (Boolean) newValue;
                    return true;
                }
            });

            // As above, the listener just copies the value into the field.
            navigation_buttons = findPreference("navigation_buttons");
            navigation_buttons.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    useNavigationButtons = (Boolean) newValue;
                    return true;
                }
            });

            // These are final so the anonymous listeners below can use them.
            final ListPreference theme = (ListPreference) findPreference("theme");
            final ListPreference canvas_background = (ListPreference) findPreference("canvas_background");
            final ListPreference UI_background = (ListPreference) findPreference("UI_background");
            final ColorPickerPreference grid_color = (ColorPickerPreference) findPreference("grid_color");

            // Parent of both color categories, which setColorPreferenceEnable swaps.
            appearance_screen = (PreferenceScreen) findPreference("appearance");
            color_category_matrix = findPreference("colors_category_matrix");
            color_category_blocks = findPreference("colors_category_blocks");
            equation_color = (ColorPickerPreference) findPreference("equation_color");
            variable_color = (ColorPickerPreference) findPreference("variable_color");
            function_color = (ColorPickerPreference) findPreference("function_color");
            // Assigned to fields declared at the end of the class, so later method calls can reach
            // them.
            pref_color_addsub = (ColorPickerPreference) findPreference("addsub_block_color");
            pref_color_multdiv = (ColorPickerPreference) findPreference("multdiv_block_color");
            pref_color_values = (ColorPickerPreference) findPreference("values_block_color");
            pref_color_variables = (ColorPickerPreference) findPreference("variables_block_color");
            pref_color_constants = (ColorPickerPreference) findPreference("constants_block_color");
            pref_color_exop2sub = (ColorPickerPreference) findPreference("other_block_color");
            pref_color_function = (ColorPickerPreference) findPreference("function_block_color");
            pref_color_resultvalue = (ColorPickerPreference) findPreference("result_block_color");


            // The title shows the stored value and the summary the display entry for it.
            theme.setTitle(theme.getValue());
            theme.setSummary(getResources().getString(R.string.pref_theme_summary) + " " + theme.getEntry());
            theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // An unknown name leaves StylesBank.theme unchanged; the rest of the listener
                    // still runs.
                    switch ((String) newValue) {
                        case "Block Notes":
                            StylesBank.theme = StylesBank.Theme.BLOCKS;
                            break;
                        case "Matrix River":
                            StylesBank.theme = StylesBank.Theme.MATRIX_RIVER;
                            break;
                        case "Matrix Sunny":
                            StylesBank.theme = StylesBank.Theme.MATRIX_SUNNY;
                            break;
                        case "Matrix Smoke":
                            StylesBank.theme = StylesBank.Theme.MATRIX_SMOKE;
                            break;
                    }
                    preference.setTitle((String) newValue);
                    ListPreference list = (ListPreference) preference;
                    // The summary text is found by the value's index in the list, so the value at
                    // index 2 shows entries[2].
                    preference.setSummary(getResources().getString(R.string.pref_theme_summary) + " " + list.getEntries()[list.findIndexOfValue((String) newValue)]);
                    // The factory colors for the new theme are loaded first; the pickers and
                    // background lists below then show those colors instead of the previous
                    // theme's.
                    StylesBank.setFactoryThemeColors(getActivity().getApplicationContext());
                    setColorPreferenceEnable();
                    // Each picker of the new theme's family receives its factory color, using the
                    // same indexes as loadSettings.
                    grid_color.onColorChanged(StylesBank.gridColor);
                    switch (StylesBank.theme) {
                        case BLOCKS:
                            pref_color_addsub.onColorChanged(StylesBank.block_colors[1]);
                            pref_color_multdiv.onColorChanged(StylesBank.block_colors[0]);
                            pref_color_values.onColorChanged(StylesBank.block_colors[2]);
                            pref_color_variables.onColorChanged(StylesBank.block_colors[3]);
                            pref_color_constants.onColorChanged(StylesBank.block_colors[4]);
                            pref_color_exop2sub.onColorChanged(StylesBank.block_colors[5]);
                            pref_color_function.onColorChanged(StylesBank.block_colors[6]);
                            pref_color_resultvalue.onColorChanged(StylesBank.block_colors[7]);
                            break;
                        case MATRIX_SUNNY:
                        case MATRIX_SMOKE:
                        case MATRIX_RIVER:
                            equation_color.onColorChanged(StylesBank.equationColor);
                            variable_color.onColorChanged(StylesBank.variableColor);
                            function_color.onColorChanged(StylesBank.functionColor);
                            break;
                    }
                    // Each background list is set to the entry whose color equals the current
                    // StylesBank color; a color matching none leaves the list value unchanged.
                    if (StylesBank.fragmentBackgroundColor == StylesBank.lightBackgroundColor)
                        canvas_background.setValue("Light");
                    else if (StylesBank.fragmentBackgroundColor == StylesBank.darkBackgroundColor)
                        canvas_background.setValue("Dark");
                    canvas_background.setSummary(canvas_background.getValue() + " " + getResources().getString(R.string.pref_canvas_background_summary));
                    if (StylesBank.UIBackgroundColor == StylesBank.lightBackgroundColor)
                        UI_background.setValue("Light");
                    else if (StylesBank.UIBackgroundColor == StylesBank.darkBackgroundColor)
                        UI_background.setValue("Dark");
                    else if (StylesBank.UIBackgroundColor == StylesBank.signatureUIBackgroundColor)
                        UI_background.setValue("Theme");
                    UI_background.setSummary(UI_background.getValue() + " " + getResources().getString(R.string.pref_ui_background_summary));

                    // A theme change needs a restart, not just a redraw.
                    needRestart = true;
                    return true;
                }
            });

            // This summary uses the display entry, while the listener below builds it from the raw
            // value.
            canvas_background.setSummary(canvas_background.getEntry() + " " + getResources().getString(R.string.pref_canvas_background_summary));
            ((ListPreference) findPreference("canvas_background")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // An unknown value leaves the color unchanged but still updates the summary.
                    switch ((String) newValue) {
                        case "Light":
                            StylesBank.fragmentBackgroundColor = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.background_light);
                            break;
                        case "Dark":
                            StylesBank.fragmentBackgroundColor = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.background_dark);
                            break;
                    }
                    preference.setSummary((String) newValue + " " + getResources().getString(R.string.pref_canvas_background_summary));
                    // The canvas background only needs a redraw, while the UI background below
                    // needs a restart.
                    needCanvasRedraw = true;
                    return true;
                }
            });

            // The picker starts from StylesBank rather than from its own stored value, so it
            // matches what loadSettings applied.
            grid_color.onColorChanged(StylesBank.gridColor);
            grid_color.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The picker hands over an Integer, which is unboxed into the shared color.
                    StylesBank.gridColor = (int) newValue;
                    needCanvasRedraw = true;
                    return true;
                }
            });

            // Same pattern as the canvas background: the entry text at start, the raw value after
            // a change.
            UI_background.setSummary(UI_background.getEntry() + " " + getResources().getString(R.string.pref_ui_background_summary));
            ((ListPreference) findPreference("UI_background")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    switch ((String) newValue) {
                        case "Light":
                            StylesBank.UIBackgroundColor = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.background_light);
                            break;
                        case "Dark":
                            StylesBank.UIBackgroundColor = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.background_dark);
                            break;
                        case "Theme":
                            StylesBank.UIBackgroundColor = StylesBank.signatureUIBackgroundColor;
                            break;
                    }
                    preference.setSummary((String) newValue + " " + getResources().getString(R.string.pref_ui_background_summary));
                    // Unlike the canvas background, this change is flagged for a restart.
                    needRestart = true;
                    return true;
                }
            });

            // Matrix-family colors; this category is attached only while a matrix theme is active.
            equation_color.onColorChanged(StylesBank.equationColor);
            equation_color.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    StylesBank.equationColor = (int) newValue;
                    needCanvasRedraw = true;
                    return true;
                }
            });
            variable_color.onColorChanged(StylesBank.variableColor);
            variable_color.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    StylesBank.variableColor = (int) newValue;
                    needCanvasRedraw = true;
                    return true;
                }
            });
            function_color.onColorChanged(StylesBank.functionColor);
            function_color.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    StylesBank.functionColor = (int) newValue;
                    needCanvasRedraw = true;
                    return true;
                }
            });
            // Block-family pickers; each writes the same block_colors index that loadSettings
            // reads for its key, for example addsub at 1 and multdiv at 0.
            pref_color_addsub.onColorChanged(StylesBank.block_colors[1]);
            pref_color_addsub.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    StylesBank.block_colors[1] = (int) newValue;
                    needCanvasRedraw = true;
                    return true;
                }
            });
            pref_color_multdiv.onColorChanged(StylesBank.block_colors[0]);
            pref_color_multdiv.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    StylesBank.block_colors[0] = (int) newValue;
                    needCanvasRedraw = true;
                    return true;
                }
            });
            pref_color_values.onColorChanged(StylesBank.block_colors[2]);
            pref_color_values.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    StylesBank.block_colors[2] = (int) newValue;
                    needCanvasRedraw = true;
                    return true;
                }
            });
            pref_color_variables.onColorChanged(StylesBank.block_colors[3]);
            pref_color_variables.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    StylesBank.block_colors[3] = (int) newValue;
                    needCanvasRedraw = true;
                    return true;
                }
            });
            pref_color_constants.onColorChanged(StylesBank.block_colors[4]);
            pref_color_constants.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    StylesBank.block_colors[4] = (int) newValue;
                    needCanvasRedraw = true;
                    return true;
                }
            });
            pref_color_exop2sub.onColorChanged(StylesBank.block_colors[5]);
            pref_color_exop2sub.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    StylesBank.block_colors[5] = (int) newValue;
                    needCanvasRedraw = true;
                    return true;
                }
            });
            pref_color_function.onColorChanged(StylesBank.block_colors[6]);
            pref_color_function.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    StylesBank.block_colors[6] = (int) newValue;
                    needCanvasRedraw = true;
                    return true;
                }
            });
            pref_color_resultvalue.onColorChanged(StylesBank.block_colors[7]);
            pref_color_resultvalue.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    StylesBank.block_colors[7] = (int) newValue;
                    needCanvasRedraw = true;
                    return true;
                }
            });

            // The removals run last, so every findPreference above has already found its item
            // while it was still attached.
            setColorPreferenceEnable();
            if (scientificMode) setScientificModePreferences();
            else setSimpleModePreferences();
        }


        /**
         * Removes the scientific-only items and then their emptied category. Nothing here adds
         * them back; returning to scientific mode depends on forceRebuild inflating the XML again.
         */
        public void setSimpleModePreferences() {
            display_options.removePreference(sci_exp_thresh);
            display_options.removePreference(multiplication_sign);
            display_options.removePreference(parentheses_policy);
            getPreferenceScreen().removePreference(display_options);
            controls_options.removePreference(pages_navigation);
        }

        /**
         * Scientific mode drops only the automatic-equation option.
         */
        public void setScientificModePreferences() {
            controls_options.removePreference(auto_equal_behaviour);
        }

        /**
         * Detaches the other theme family's color category and attaches the current one. Called at
         * start and after each theme change.
         */
        public void setColorPreferenceEnable() {
            switch (StylesBank.theme) {
                case BLOCKS:
                    appearance_screen.removePreference(color_category_matrix);
                    appearance_screen.addPreference(color_category_blocks);
                    break;
                case MATRIX_SUNNY:
                case MATRIX_SMOKE:
                case MATRIX_RIVER:
                    appearance_screen.removePreference(color_category_blocks);
                    appearance_screen.addPreference(color_category_matrix);
                    break;
            }
        }

        /**
         * Block color pickers, matched to block_colors indexes 1, 0, 2, 3, 4, 5, 6 and 7 in the
         * order declared.
         */
        private ColorPickerPreference pref_color_addsub;
        private ColorPickerPreference pref_color_multdiv;
        private ColorPickerPreference pref_color_values;
        private ColorPickerPreference pref_color_variables;
        private ColorPickerPreference pref_color_constants;
        private ColorPickerPreference pref_color_exop2sub;
        private ColorPickerPreference pref_color_function;
        private ColorPickerPreference pref_color_resultvalue;

    }
}
