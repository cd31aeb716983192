/*
 * Holds the app's drawing style in public static fields that other code reads directly, and fills
 * them from Android resources for the active theme. applySavedTheme turns the saved Theme enum
 * into a style resource and passes it to setTheme. setTheme applies that style to the Context,
 * keeps the resulting Resources.Theme, and then loads the font, layout lengths in pixels, glyph
 * strings, scale fractions and the main UI color. It picks the plain or the _blocks resource set
 * by style ID. setFactoryThemeColors reads the Theme enum on its own to set the background, text,
 * grid and block fill colors, so the color fields and the layout fields only agree when theme and
 * the ID last passed to setTheme describe the same style. darkenColor and highlightColor derive
 * shaded variants of a color.
 */
package com.ralmedor.blockcalculator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;

// STYLE POLICY:
// Root styles: always use getDimension for lengths.

public class StylesBank {
	/**
	 * The saved theme choice, switched on by applySavedTheme and setFactoryThemeColors. HAND has
	 * no case in either switch, so selecting it leaves the theme-dependent fields at the values
	 * the previous calls set.
	 */
	public static enum Theme {MATRIX_RIVER, MATRIX_SUNNY, MATRIX_SMOKE, BLOCKS, HAND};
	/**
	 * Starts as BLOCKS, so until something assigns it, applySavedTheme applies R.style.Blocks and
	 * setFactoryThemeColors uses the Blocks colors.
	 */
	public static Theme theme = Theme.BLOCKS;
	/**
	 * Recreated from the asset font on every setTheme call whatever the style; null until the
	 * first call.
	 */
	public static Typeface typeFace;
	/**
	 * The Theme of the Context last passed to setTheme. It is captured right after the style is
	 * applied, so it reflects that style.
	 */
	public static Resources.Theme themeInstance;
	/**
	 * Base text size in pixels, read from std_text_size or std_text_size_blocks depending on the
	 * style ID.
	 */
	public static float std_text_size;

	/**
	 * The background, text and grid colors from here down to mainShadowed are set by
	 * setFactoryThemeColors from the Theme enum. UIMainColor is the exception: setTheme sets it
	 * from the style ID.
	 */
	public static int fragmentBackgroundColor;
    public static int darkBackgroundColor;
    public static int lightBackgroundColor;
	public static int UIBackgroundColor;
	public static int signatureUIBackgroundColor;
	public static int gridColor;
	public static int equationColor;
	public static int variableColor;
	public static int functionColor;
	public static int infoTextColor;
	public static int UIMainColor;
	public static int mainShadowed;

	/**
	 * setTheme reads these four colors, and inPlaceBlendedColor, from the same color resources for
	 * every style ID.
	 */
	public static int highlightColor;
	public static int pseudoHighlightColor;
	public static int errorBoxColor;
	public static int errorTextColor;
	/**
	 * Nine fill colors. setFactoryThemeColors builds a new array on each call, so code that kept
	 * the old array reference keeps the old colors. Null until the first call.
	 */
	public static int[] block_colors;
	public enum BlocksBackgrounds {NONE, ROUNDED_COLOR_RECT};
	/**
	 * Becomes ROUNDED_COLOR_RECT only after setTheme with R.style.Blocks, and NONE after a Matrix
	 * style. Any other style ID leaves the previous value.
	 */
	public static BlocksBackgrounds useBackgroundBlocks = BlocksBackgrounds.NONE;
	/**
	 * The outline color and thickness are assigned only in the Blocks branch of setTheme. After
	 * switching to a Matrix style they keep the last Blocks values, which are 0 before any Blocks
	 * call.
	 */
	public static int blocks_outline_color;
	public static float blocks_outline_thickness;

	public static int error_box_color;
	public static int error_font_color;
	/**
	 * Error-box lengths in pixels, taken from the plain or the _blocks dimension set.
	 */
	public static float error_font_size;
	public static float error_padding_with_formula;
	public static float error_padding_around_text;

	/**
	 * All grid values, including the two ruler spacings, are read with getDimension. They are
	 * therefore float pixel lengths after unit conversion, not counts.
	 */
	public static float grid_line_spacing;
	public static float grid_line_width;
	public static float grid_ruler_width;
	public static float grid_vert_ruler_each;
	public static float grid_hor_ruler_each;
	public static float equations_stack_left_margin;
	public static float equations_stack_above_line_margin;
	public static float equations_intersect_margin;
	public static float inplace_stroke_width;
	public static float inplace_rect_extension;
	/**
	 * Starts as Color.GRAY, and every setTheme call replaces it with the inplace_fill_color
	 * resource.
	 */
	public static int inPlaceBlendedColor = Color.GRAY;

	public static float help_text_border;
	public static float help_text_gap;
	/**
	 * The glyph fields here and below are String resources, read from the plain or the _blocks set
	 * in the same branch as their border and padding lengths.
	 */
	public static String equal_sign;
	public static float equal_sign_lr_border;
	public static String definition_sign;
	public static float designation_lr_border;

	public static float top_border;
	public static float bottom_border;
	public static float circle_stroke_extend;
	public static float circle_stroke_width;
	public static float pseudo_box_extend;
	public static float pseudo_circle_stroke_width;

	public static float parenthesis_lr_border;
	public static String par1_open_char, par1_close_char;
	public static String par2_open_char, par2_close_char;
	public static String par3_open_char, par3_close_char;
	public static String negative_char;
	public static float negative_left_supp_border;
	public static float blank_lr_border;
	public static String blank_char;
	public static float mult_lr_border;
	public static float mult_char_padding;
	/**
	 * Set outside both style branches: at the end of every call, setTheme picks this from
	 * SettingsActivity.scientificMode, as it does NaN_string.
	 */
	public static String mult_char;
	public static float div_lr_border;
	public static float div_char_padding;
	public static String div_char;
	public static float addsub_lr_border;
	public static float add_char_padding;
	public static String add_char;
	public static float sub_char_padding;
	public static String sub_char;
	public static float value_lr_border;
	public static String degrees_char;
	public static String groups_separator_char;
	/**
	 * imaginary_char and infinity_char each come from a single resource that is the same for every
	 * style.
	 */
	public static String imaginary_char;
	public static String infinity_char;
	/**
	 * Chosen by SettingsActivity.scientificMode, between the full and the simple resource.
	 */
	public static String NaN_string;

	public static float var_lr_border;
	/**
	 * The scale fields are read with getFraction rather than getDimension, so they hold plain
	 * ratios such as 0.75, not pixel lengths.
	 */
	public static float var_indice_scale;
	public static float fraction_lr_border;
	public static float fraction_line_top_bottom_padding;
	public static float fraction_line_left_right_extension;
	public static float fraction_line_thickness;
	public static float fraction_line_padding;
	public static float power_lr_border;
	/**
	 * A ratio read with getFraction, unlike the two pixel shifts that follow it.
	 */
	public static float power_exponent_shift_as_fraction_of_top;
	public static float power_exponent_shift_x;
	public static float power_exponent_shift_y;
	public static float powind_indice_shift_y;
	public static float root_lr_border;
	public static float radical_line_thickness;
	public static float root_degree_shift_x;
	public static float root_degree_shift_y;
	public static float radical_p1_shift_x_from_radicand;
	public static float radical_p1_shift_y_from_baseline;
	public static float radical_p2_shift_x_from_radicand;
	public static float radical_p3_shift_x_from_radicand;
	public static float radical_p3_p4_shift_y_over_radicand;
	public static float radical_p4_x_extension;
	public static float absolute_lr_border;
	public static String absolute_char;
	public static float absolute_inner_padding;
	public static float factorial_lr_border;
	public static String factorial_char;
	public static float factorial_inner_padding;
	public static float function_lr_border;
	public static float exponents_scale;
	public static float exponents_shift_y;
	public static String exponents_separator;
	public static float indices_scale;
	public static float indices_shift_y;
	public static String indices_separator;
	public static String parameters_separator;
	public static float parameters_padding_after_parenthesis;
	public static float eqref_lr_border;
	public static String eqref_text;
	public static float ref_offset_x;
	public static String empty_string_height_giver_char;
	public static String truncate_formula_chars;
	public static float truncate_margin;
	public static float storage_highlight_box_extension;

	/**
	 * The layout mode and the button-area sizes. Neither setTheme nor setFactoryThemeColors
	 * assigns them, so they keep whatever value was last stored in them.
	 */
	public static enum UImode {SMARTPHONE_PORTRAIT, SMARTPHONE_LANDSCAPE, TABLET_PORTRAIT, TABLET_LANDSCAPE};
	public static UImode modeUI;
	public static int buttonBlockSize;
	public static float buttonBlockFontSize;
	public static int activityWidth;
	public static int activityHeight;
	public static int leftoverButtonWidth;

	/**
	 * Applies the style that matches theme by delegating to setTheme. It does not touch the color
	 * fields that setFactoryThemeColors sets, so that call is separate.
	 */
	public static void applySavedTheme(Context context)
	{
		// Reads the static theme field, so the wanted theme must be stored there before this runs.
		switch (theme)
		{
			case MATRIX_RIVER:
				setTheme(context, R.style.MatrixRiver);
				break;
			case MATRIX_SUNNY:
				setTheme(context, R.style.MatrixSunny);
				break;
			case MATRIX_SMOKE:
				setTheme(context, R.style.MatrixSmoke);
				break;
			case BLOCKS:
				setTheme(context, R.style.Blocks);
				break;
			// HAND lands here: no style is applied and no field changes.
			default:
				break;
		}
	}

	/**
	 * Applies a style to the Context and reloads every style-dependent field for it. Only the four
	 * style IDs listed in the switches load layout values. Any other ID still sets the shared
	 * colors, the font and the mode-dependent strings, but leaves the rest as they were. Because
	 * mult_char and NaN_string depend on SettingsActivity.scientificMode, they only follow a
	 * change of that flag when this runs again.
	 */
	public static void setTheme(Context context, int themeID)
	{
		// The style is applied first so that the getTheme() call on the next line returns a Theme
		// that includes it.
		context.setTheme(themeID);
		themeInstance = context.getTheme();

		switch (themeID) // background block style per theme
		{
			case R.style.Blocks:
				useBackgroundBlocks = BlocksBackgrounds.ROUNDED_COLOR_RECT;
				break;
			case R.style.MatrixRiver:
			case R.style.MatrixSmoke:
			case R.style.MatrixSunny:
				useBackgroundBlocks = BlocksBackgrounds.NONE;
				break;
		}

		// These colors come from fixed resource names outside the style branches, so the same
		// names are read for every theme.
		highlightColor = ContextCompat.getColor(context, R.color.circle_stroke_color);
		pseudoHighlightColor = ContextCompat.getColor(context, R.color.pseudo_stroke_color);
		errorBoxColor = ContextCompat.getColor(context, R.color.error_box_color);
		errorTextColor = ContextCompat.getColor(context, R.color.error_font_color);
		inPlaceBlendedColor = ContextCompat.getColor(context, R.color.inplace_fill_color);

		// Creates a new Typeface from the bundled asset on every call. The path must match a file
		// in the app's assets folder.
		typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium-Modified.ttf");

		// Exactly one branch runs: the Matrix branch reads the plain resource names and the Blocks
		// branch reads the _blocks names. A field added to only one branch keeps its previous
		// value after switching to the other style.
		switch (themeID)
		{
			case R.style.MatrixRiver:
			case R.style.MatrixSmoke:
			case R.style.MatrixSunny:

				// getDimension returns a float in pixels after unit conversion, without rounding,
				// which matches the float fields used for drawing.
				std_text_size = context.getResources().getDimension(R.dimen.std_text_size);

				grid_line_spacing = context.getResources().getDimension(R.dimen.grid_line_spacing);
				grid_line_width = context.getResources().getDimension(R.dimen.grid_line_width);
				grid_ruler_width = context.getResources().getDimension(R.dimen.grid_ruler_width);
				grid_vert_ruler_each = context.getResources().getDimension(R.dimen.grid_vert_ruler_each);
				grid_hor_ruler_each = context.getResources().getDimension(R.dimen.grid_hor_ruler_each);

				equations_stack_left_margin = context.getResources().getDimension(R.dimen.equations_stack_left_margin);
				equations_stack_above_line_margin = context.getResources().getDimension(R.dimen.equations_stack_above_line_margin);
				equations_intersect_margin = context.getResources().getDimension(R.dimen.equations_intersect_margin);

				inplace_stroke_width = context.getResources().getDimension(R.dimen.inplace_stroke_width);
				inplace_rect_extension = context.getResources().getDimension(R.dimen.inplace_rect_extension);

				help_text_border = context.getResources().getDimension(R.dimen.help_text_border);
				help_text_gap = context.getResources().getDimension(R.dimen.help_text_gap);

				equal_sign = context.getResources().getString(R.string.equal_sign);
				equal_sign_lr_border = context.getResources().getDimension(R.dimen.equal_sign_lr_border);
				definition_sign = context.getResources().getString(R.string.definition_sign);
				designation_lr_border = context.getResources().getDimension(R.dimen.designation_lr_border);
				top_border = context.getResources().getDimension(R.dimen.top_border);
				bottom_border = context.getResources().getDimension(R.dimen.bottom_border);
				circle_stroke_width = context.getResources().getDimension(R.dimen.circle_stroke_width);
				circle_stroke_extend = context.getResources().getDimension(R.dimen.circle_stroke_extend);
				pseudo_circle_stroke_width = context.getResources().getDimension(R.dimen.pseudo_circle_stroke_width);
				pseudo_box_extend = context.getResources().getDimension(R.dimen.pseudo_box_extend);

				parenthesis_lr_border = context.getResources().getDimension(R.dimen.parenthesis_lr_border);
				par1_open_char = context.getResources().getString(R.string.par1_open_char);
				par1_close_char = context.getResources().getString(R.string.par1_close_char);
				par2_open_char = context.getResources().getString(R.string.par2_open_char);
				par2_close_char = context.getResources().getString(R.string.par2_close_char);
				par3_open_char = context.getResources().getString(R.string.par3_open_char);
				par3_close_char = context.getResources().getString(R.string.par3_close_char);
				negative_char = context.getResources().getString(R.string.negative_char);
				negative_left_supp_border = context.getResources().getDimension(R.dimen.negative_left_supp_border);
				blank_lr_border = context.getResources().getDimension(R.dimen.blank_lr_border);
				blank_char = context.getResources().getString(R.string.blank_char);

				mult_lr_border = context.getResources().getDimension(R.dimen.mult_lr_border);
				mult_char_padding = context.getResources().getDimension(R.dimen.mult_char_padding);
				div_lr_border = context.getResources().getDimension(R.dimen.div_lr_border);
				div_char_padding = context.getResources().getDimension(R.dimen.div_char_padding);
				div_char = context.getResources().getString(R.string.div_char);
				addsub_lr_border = context.getResources().getDimension(R.dimen.addsub_lr_border);
				add_char_padding = context.getResources().getDimension(R.dimen.add_char_padding);
				add_char = context.getResources().getString(R.string.add_char);
				sub_char_padding = context.getResources().getDimension(R.dimen.sub_char_padding);
				sub_char = context.getResources().getString(R.string.sub_char);
				value_lr_border = context.getResources().getDimension(R.dimen.value_lr_border);
				degrees_char = context.getResources().getString(R.string.degrees_char);
				groups_separator_char = context.getResources().getString(R.string.groups_separator_char);

				var_lr_border = context.getResources().getDimension(R.dimen.var_lr_border);
				// With base and pbase both 1, getFraction returns the ratio itself. For example, a
				// resource of 50% or 50%p both give 0.5.
				var_indice_scale = context.getResources().getFraction(R.fraction.var_indice_scale, 1, 1);
				fraction_line_top_bottom_padding = context.getResources().getDimension(R.dimen.fraction_line_top_bottom_padding);
				fraction_line_left_right_extension = context.getResources().getDimension(R.dimen.fraction_line_left_right_extension);
				fraction_lr_border = context.getResources().getDimension(R.dimen.fraction_lr_border);
				fraction_line_thickness = context.getResources().getDimension(R.dimen.fraction_line_thickness);
				fraction_line_padding = context.getResources().getDimension(R.dimen.fraction_line_padding);
				power_lr_border = context.getResources().getDimension(R.dimen.power_lr_border);
				power_exponent_shift_as_fraction_of_top  = context.getResources().getFraction(R.fraction.power_exponent_shift_as_fraction_of_top, 1, 1);
				power_exponent_shift_x  = context.getResources().getDimension(R.dimen.power_exponent_shift_x);
				power_exponent_shift_y  = context.getResources().getDimension(R.dimen.power_exponent_shift_y);
				powind_indice_shift_y = context.getResources().getDimension(R.dimen.powind_indice_shift_y);
				root_lr_border = context.getResources().getDimension(R.dimen.root_lr_border);
				radical_line_thickness = context.getResources().getDimension(R.dimen.radical_line_thickness);
				root_degree_shift_x = context.getResources().getDimension(R.dimen.root_degree_shift_x);
				root_degree_shift_y = context.getResources().getDimension(R.dimen.root_degree_shift_y);
				radical_p1_shift_x_from_radicand = context.getResources().getDimension(R.dimen.radical_p1_shift_x_from_radicand);
				radical_p1_shift_y_from_baseline = context.getResources().getDimension(R.dimen.radical_p1_shift_y_from_baseline);
				radical_p2_shift_x_from_radicand = context.getResources().getDimension(R.dimen.radical_p2_shift_x_from_radicand);
				radical_p3_shift_x_from_radicand = context.getResources().getDimension(R.dimen.radical_p3_shift_x_from_radicand);
				radical_p3_p4_shift_y_over_radicand = context.getResources().getDimension(R.dimen.radical_p3_p4_shift_y_over_radicand);
				radical_p4_x_extension = context.getResources().getDimension(R.dimen.radical_p4_x_extension);
				absolute_lr_border = context.getResources().getDimension(R.dimen.absolute_lr_border);
				absolute_char = context.getResources().getString(R.string.absolute_char);
				absolute_inner_padding = context.getResources().getDimension(R.dimen.absolute_inner_padding);
				factorial_lr_border = context.getResources().getDimension(R.dimen.factorial_lr_border);
				factorial_char = context.getResources().getString(R.string.factorial_char);
				factorial_inner_padding = context.getResources().getDimension(R.dimen.factorial_inner_padding);
				function_lr_border = context.getResources().getDimension(R.dimen.function_lr_border);
				exponents_scale = context.getResources().getFraction(R.fraction.exponents_scale, 1, 1);
				exponents_shift_y = context.getResources().getDimension(R.dimen.exponents_shift_y);
				exponents_separator = context.getResources().getString(R.string.exponents_separator);
				indices_scale = context.getResources().getFraction(R.fraction.indices_scale, 1, 1);
				indices_shift_y = context.getResources().getDimension(R.dimen.indices_shift_y);
				indices_separator = context.getResources().getString(R.string.indices_separator);
				parameters_separator = context.getResources().getString(R.string.parameters_separator);
				parameters_padding_after_parenthesis = context.getResources().getDimension(R.dimen.parameters_padding_after_parenthesis);
				eqref_lr_border = context.getResources().getDimension(R.dimen.eqref_lr_border);
				eqref_text = context.getResources().getString(R.string.eqref_text);
				ref_offset_x = context.getResources().getDimension(R.dimen.ref_offset_x);
				empty_string_height_giver_char = context.getResources().getString(R.string.empty_string_height_giver_char);
				truncate_formula_chars = context.getResources().getString(R.string.truncate_formula_chars);
				truncate_margin = context.getResources().getDimension(R.dimen.truncate_margin);

				error_font_size = context.getResources().getDimension(R.dimen.error_font_size);
				error_padding_with_formula = context.getResources().getDimension(R.dimen.error_padding_with_formula);
				error_padding_around_text = context.getResources().getDimension(R.dimen.error_padding_around_text);

				storage_highlight_box_extension = context.getResources().getDimension(R.dimen.storage_highlight_box_extension);
				break;

			case R.style.Blocks:

				// The Blocks branch reads the _blocks variant of each resource that has one. A
				// renamed resource must be renamed in both branches.
				std_text_size = context.getResources().getDimension(R.dimen.std_text_size_blocks);

				grid_line_spacing = context.getResources().getDimension(R.dimen.grid_line_spacing_blocks);
				grid_line_width = context.getResources().getDimension(R.dimen.grid_line_width_blocks);
				grid_ruler_width = context.getResources().getDimension(R.dimen.grid_ruler_width_blocks);
				grid_vert_ruler_each = context.getResources().getDimension(R.dimen.grid_vert_ruler_each_blocks);
				grid_hor_ruler_each = context.getResources().getDimension(R.dimen.grid_hor_ruler_each_blocks);

				equations_stack_left_margin = context.getResources().getDimension(R.dimen.equations_stack_left_margin_blocks);
				equations_stack_above_line_margin = context.getResources().getDimension(R.dimen.equations_stack_above_line_margin_blocks);
				equations_intersect_margin = context.getResources().getDimension(R.dimen.equations_intersect_margin_blocks);

				inplace_stroke_width = context.getResources().getDimension(R.dimen.inplace_stroke_width_blocks);
				inplace_rect_extension = context.getResources().getDimension(R.dimen.inplace_rect_extension_blocks);

				help_text_border = context.getResources().getDimension(R.dimen.help_text_border_blocks);
				help_text_gap = context.getResources().getDimension(R.dimen.help_text_gap_blocks);

				equal_sign = context.getResources().getString(R.string.equal_sign_blocks);
				equal_sign_lr_border = context.getResources().getDimension(R.dimen.equal_sign_lr_border_blocks);
				definition_sign = context.getResources().getString(R.string.definition_sign_blocks);
				designation_lr_border = context.getResources().getDimension(R.dimen.designation_lr_border_blocks);
				top_border = context.getResources().getDimension(R.dimen.top_border_blocks);
				bottom_border = context.getResources().getDimension(R.dimen.bottom_border_blocks);
				// These two read the same resources as the Matrix branch, so circle strokes are
				// the same in both styles.
				circle_stroke_width = context.getResources().getDimension(R.dimen.circle_stroke_width);
				circle_stroke_extend = context.getResources().getDimension(R.dimen.circle_stroke_extend);
				pseudo_circle_stroke_width = context.getResources().getDimension(R.dimen.pseudo_circle_stroke_width_blocks);
				pseudo_box_extend = context.getResources().getDimension(R.dimen.pseudo_box_extend_blocks);

				parenthesis_lr_border = context.getResources().getDimension(R.dimen.parenthesis_lr_border_blocks);
				par1_open_char = context.getResources().getString(R.string.par1_open_char_blocks);
				par1_close_char = context.getResources().getString(R.string.par1_close_char_blocks);
				par2_open_char = context.getResources().getString(R.string.par2_open_char_blocks);
				par2_close_char = context.getResources().getString(R.string.par2_close_char_blocks);
				par3_open_char = context.getResources().getString(R.string.par3_open_char_blocks);
				par3_close_char = context.getResources().getString(R.string.par3_close_char_blocks);
				negative_char = context.getResources().getString(R.string.negative_char_blocks);
				negative_left_supp_border = context.getResources().getDimension(R.dimen.negative_left_supp_border_blocks);
				blank_lr_border = context.getResources().getDimension(R.dimen.blank_lr_border_blocks);
				blank_char = context.getResources().getString(R.string.blank_char_blocks);

				mult_lr_border = context.getResources().getDimension(R.dimen.mult_lr_border_blocks);
				mult_char_padding = context.getResources().getDimension(R.dimen.mult_char_padding_blocks);
				div_lr_border = context.getResources().getDimension(R.dimen.div_lr_border_blocks);
				div_char_padding = context.getResources().getDimension(R.dimen.div_char_padding_blocks);
				div_char = context.getResources().getString(R.string.div_char_blocks);
				addsub_lr_border = context.getResources().getDimension(R.dimen.addsub_lr_border_blocks);
				add_char_padding = context.getResources().getDimension(R.dimen.add_char_padding_blocks);
				add_char = context.getResources().getString(R.string.add_char_blocks);
				sub_char_padding = context.getResources().getDimension(R.dimen.sub_char_padding_blocks);
				sub_char = context.getResources().getString(R.string.sub_char_blocks);
				value_lr_border = context.getResources().getDimension(R.dimen.value_lr_border_blocks);
				degrees_char = context.getResources().getString(R.string.degrees_char_blocks);
				groups_separator_char = context.getResources().getString(R.string.groups_separator_char_blocks);

				var_lr_border = context.getResources().getDimension(R.dimen.var_lr_border_blocks);
				var_indice_scale = context.getResources().getFraction(R.fraction.var_indice_scale_blocks, 1, 1);
				fraction_line_top_bottom_padding = context.getResources().getDimension(R.dimen.fraction_line_top_bottom_padding_blocks);

				fraction_line_left_right_extension = context.getResources().getDimension(R.dimen.fraction_line_left_right_extension_blocks);

				fraction_lr_border = context.getResources().getDimension(R.dimen.fraction_lr_border_blocks);
				fraction_line_thickness = context.getResources().getDimension(R.dimen.fraction_line_thickness_blocks);
				fraction_line_padding = context.getResources().getDimension(R.dimen.fraction_line_padding_blocks);

				power_lr_border = context.getResources().getDimension(R.dimen.power_lr_border_blocks);
				power_exponent_shift_as_fraction_of_top  = context.getResources().getFraction(R.fraction.power_exponent_shift_as_fraction_of_top_blocks, 1, 1);
				power_exponent_shift_x  = context.getResources().getDimension(R.dimen.power_exponent_shift_x_blocks);
				power_exponent_shift_y  = context.getResources().getDimension(R.dimen.power_exponent_shift_y_blocks);
				powind_indice_shift_y = context.getResources().getDimension(R.dimen.powind_indice_shift_y_blocks);
				root_lr_border = context.getResources().getDimension(R.dimen.root_lr_border_blocks);
				radical_line_thickness = context.getResources().getDimension(R.dimen.radical_line_thickness_blocks);

				root_degree_shift_x = context.getResources().getDimension(R.dimen.root_degree_shift_x_blocks);
				root_degree_shift_y = context.getResources().getDimension(R.dimen.root_degree_shift_y_blocks);
				radical_p1_shift_x_from_radicand = context.getResources().getDimension(R.dimen.radical_p1_shift_x_from_radicand_blocks);
				radical_p1_shift_y_from_baseline = context.getResources().getDimension(R.dimen.radical_p1_shift_y_from_baseline_blocks);
				radical_p2_shift_x_from_radicand = context.getResources().getDimension(R.dimen.radical_p2_shift_x_from_radicand_blocks);
				radical_p3_shift_x_from_radicand = context.getResources().getDimension(R.dimen.radical_p3_shift_x_from_radicand_blocks);
				radical_p3_p4_shift_y_over_radicand = context.getResources().getDimension(R.dimen.radical_p3_p4_shift_y_over_radicand_blocks);
				radical_p4_x_extension = context.getResources().getDimension(R.dimen.radical_p4_x_extension_blocks);

				absolute_lr_border = context.getResources().getDimension(R.dimen.absolute_lr_border_blocks);
				absolute_char = context.getResources().getString(R.string.absolute_char_blocks);
				absolute_inner_padding = context.getResources().getDimension(R.dimen.absolute_inner_padding_blocks);
				factorial_lr_border = context.getResources().getDimension(R.dimen.factorial_lr_border_blocks);
				factorial_char = context.getResources().getString(R.string.factorial_char_blocks);
				factorial_inner_padding = context.getResources().getDimension(R.dimen.factorial_inner_padding_blocks);
				function_lr_border = context.getResources().getDimension(R.dimen.function_lr_border_blocks);
				exponents_scale = context.getResources().getFraction(R.fraction.exponents_scale_blocks, 1, 1);
				exponents_shift_y = context.getResources().getDimension(R.dimen.exponents_shift_y_blocks);
				exponents_separator = context.getResources().getString(R.string.exponents_separator_blocks);
				indices_scale = context.getResources().getFraction(R.fraction.indices_scale_blocks, 1, 1);
				indices_shift_y = context.getResources().getDimension(R.dimen.indices_shift_y_blocks);
				indices_separator = context.getResources().getString(R.string.indices_separator_blocks);
				parameters_separator = context.getResources().getString(R.string.parameters_separator_blocks);
				parameters_padding_after_parenthesis = context.getResources().getDimension(R.dimen.parameters_padding_after_parenthesis_blocks);
				eqref_lr_border = context.getResources().getDimension(R.dimen.eqref_lr_border_blocks);
				eqref_text = context.getResources().getString(R.string.eqref_text_blocks);
				ref_offset_x = context.getResources().getDimension(R.dimen.ref_offset_x_blocks);
				empty_string_height_giver_char = context.getResources().getString(R.string.empty_string_height_giver_char_blocks);
				truncate_formula_chars = context.getResources().getString(R.string.truncate_formula_chars_blocks);
				truncate_margin = context.getResources().getDimension(R.dimen.truncate_margin_blocks);

				error_font_size = context.getResources().getDimension(R.dimen.error_font_size_blocks);
				error_padding_with_formula = context.getResources().getDimension(R.dimen.error_padding_with_formula_blocks);
				error_padding_around_text = context.getResources().getDimension(R.dimen.error_padding_around_text_blocks);

				storage_highlight_box_extension = context.getResources().getDimension(R.dimen.storage_highlight_box_extension_blocks);

				// The outline is set only here. Its color is fixed to black in code rather than
				// read from resources.
				blocks_outline_thickness = context.getResources().getDimension(R.dimen.blocks_outline_thickness);
				blocks_outline_color = Color.BLACK;

				break;
		}
		// UIMainColor has its own switch on the style ID, and an unlisted ID leaves it unchanged.
		switch (themeID)
		{
			case R.style.MatrixRiver:
			case R.style.Blocks:
				// Blocks shares the MatrixBlue_main color with MatrixRiver.
				UIMainColor = ContextCompat.getColor(context, R.color.MatrixBlue_main);
                break;
			case R.style.MatrixSmoke:
				UIMainColor = ContextCompat.getColor(context, R.color.MatrixGrey_main);
				break;
			case R.style.MatrixSunny:
				UIMainColor = ContextCompat.getColor(context, R.color.MatrixRed_main);
				break;
		}
        // From here on the values do not depend on the style ID and are set on every call.
        imaginary_char = context.getResources().getString(R.string.imaginary_char);
        infinity_char = context.getResources().getString(R.string.infinity_char);
		// scientificMode selects between the full and the simple resource variants of both the NaN
		// text and the multiply sign.
		if (SettingsActivity.scientificMode)
		{
			NaN_string = context.getResources().getString(R.string.NaN_string);
			mult_char = context.getResources().getString(R.string.mult_char);
		}
		else
		{
			NaN_string = context.getResources().getString(R.string.NaN_string_simple);
			mult_char = context.getResources().getString(R.string.mult_char_simple);
		}
	}
	/**
	 * Sets the color fields from the Theme enum, not from a style ID, so it follows theme even if
	 * setTheme was last given a different style. The dark and light backgrounds are loaded first
	 * because each case copies one of them. For HAND no case matches: the per-theme colors stay as
	 * they were, but the two backgrounds and block_colors are still reloaded.
	 */
	public static void setFactoryThemeColors(Context context)
	{
		darkBackgroundColor = ContextCompat.getColor(context, R.color.background_dark);
		lightBackgroundColor = ContextCompat.getColor(context, R.color.background_light);
		switch (theme)
		{
			case MATRIX_RIVER:
				// River and Blocks give UIBackgroundColor the plain background. Sunny and Smoke
				// give it their signature color instead.
				fragmentBackgroundColor = darkBackgroundColor;
				UIBackgroundColor = darkBackgroundColor;
				signatureUIBackgroundColor = ContextCompat.getColor(context, R.color.MatrixRiver_background);
				equationColor = ContextCompat.getColor(context, R.color.MatrixRiver_text1);
				variableColor = ContextCompat.getColor(context, R.color.MatrixRiver_text2);
				functionColor = ContextCompat.getColor(context, R.color.MatrixRiver_text3);
				infoTextColor = ContextCompat.getColor(context, R.color.MatrixBlue_main);
				gridColor = ContextCompat.getColor(context, R.color.MatrixGreen_shadowed);
				mainShadowed = ContextCompat.getColor(context, R.color.MatrixBlue_shadowed);
				break;
			case MATRIX_SUNNY:
				fragmentBackgroundColor = darkBackgroundColor;
				signatureUIBackgroundColor = ContextCompat.getColor(context, R.color.MatrixSunny_background);
				// UIBackgroundColor copies the signature color, so this line has to come after the
				// signature color is read.
				UIBackgroundColor = signatureUIBackgroundColor;
				equationColor = ContextCompat.getColor(context, R.color.MatrixSunny_text1);
				variableColor = ContextCompat.getColor(context, R.color.MatrixSunny_text2);
				functionColor = ContextCompat.getColor(context, R.color.MatrixSunny_text3);
				infoTextColor = ContextCompat.getColor(context, R.color.MatrixRed_main);
				gridColor = ContextCompat.getColor(context, R.color.MatrixOrange_shadowed);
				mainShadowed = ContextCompat.getColor(context, R.color.MatrixRed_shadowed);
				break;
			case MATRIX_SMOKE:
				// Smoke and Blocks draw fragments on the light background; River and Sunny use the
				// dark one.
				fragmentBackgroundColor = lightBackgroundColor;
				signatureUIBackgroundColor = ContextCompat.getColor(context, R.color.MatrixSmoke_background);
				UIBackgroundColor = signatureUIBackgroundColor;
				equationColor = ContextCompat.getColor(context, R.color.MatrixSmoke_text1);
				variableColor = ContextCompat.getColor(context, R.color.MatrixSmoke_text2);
				functionColor = ContextCompat.getColor(context, R.color.MatrixSmoke_text3);
				infoTextColor = ContextCompat.getColor(context, R.color.MatrixGrey_main);
				gridColor = ContextCompat.getColor(context, R.color.MatrixGrey_shadowed);
				mainShadowed = ContextCompat.getColor(context, R.color.MatrixGrey_shadowed);
				break;
			case BLOCKS:
				fragmentBackgroundColor = lightBackgroundColor;
				UIBackgroundColor = lightBackgroundColor;
				signatureUIBackgroundColor = ContextCompat.getColor(context, R.color.Blocks_background);
				gridColor = ContextCompat.getColor(context, R.color.grid_light);
				equationColor = ContextCompat.getColor(context, R.color.Blocks_text);
				// Blocks uses one text color for equations, variables and functions alike.
				variableColor = ContextCompat.getColor(context, R.color.Blocks_text);
				functionColor = ContextCompat.getColor(context, R.color.Blocks_text);
				infoTextColor = ContextCompat.getColor(context, R.color.MatrixGrey_main);
				mainShadowed = ContextCompat.getColor(context, R.color.MatrixBlue_shadowed);
				break;
		}
		block_colors = new int[9]; // fill colors indexed by block category

		// Each index is tied to one resource, so swapping two of these lines swaps the colors two
		// categories receive. Every theme gets the same nine colors.
		block_colors[0] = ContextCompat.getColor(context, R.color.block_color_multdiv);
		block_colors[1] = ContextCompat.getColor(context, R.color.block_color_addsub);
		block_colors[2] = ContextCompat.getColor(context, R.color.block_color_values);
		block_colors[3] = ContextCompat.getColor(context, R.color.block_color_variables);
		block_colors[4] = ContextCompat.getColor(context, R.color.block_color_constants);
		block_colors[5] = ContextCompat.getColor(context, R.color.block_color_exop2sub);
		block_colors[6] = ContextCompat.getColor(context, R.color.block_color_function);
		block_colors[7] = ContextCompat.getColor(context, R.color.block_color_resultvalue);
		block_colors[8] = ContextCompat.getColor(context, R.color.block_color_generic);
	}
	// Halves each color channel.
	public static int darkenColor(int color)
	{
		int r, g, b;
		b = Color.blue(color);
		g = Color.green(color);
		r = Color.red(color);

		// Integer division truncates, so odd channels round down: r=128, g=65, b=192 becomes 64,
		// 32, 96. Color.rgb returns an opaque color, so the input alpha is not carried over.
		return Color.rgb(r/2, g/2, b/2);
	}
	// Brightens each color channel by 47, clamped to 255.
	public static int highlightColor(int color)
	{
		int r, g, b;
		// 47 is added before the checks below, so a channel can briefly exceed 255. For example,
		// r=230, g=100, b=0 gives 277, 147, 47, and the clamp then turns r into 255.
		b = Color.blue(color) + 47;
		g = Color.green(color) + 47;
		r = Color.red(color) + 47;
		if (b > 255)
			b = 255;
		if (g > 255)
			g = 255;
		if (r > 255)
			r = 255;
		// The result is opaque, as in darkenColor. This method neither reads nor writes the
		// highlightColor field of the same name.
		return Color.rgb(r, g, b);
	}
}
