/*
 * For each theme name, writes it under the "theme" preference, runs loadSettings and
 * applySavedTheme, and checks the static fields of StylesBank. The arrays are parallel by index;
 * Block Notes and Matrix River share the blue main colour. The StylesBank fields are static and
 * carry over between iterations, so each check relies on the new theme overwriting the previous
 * one.
 */
package com.ralmedor.blockcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start-up reads: loadSettings then applySavedTheme, for every theme the settings offer. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSettingsTest {
    @Test
    public void everyThemeLoadsItsResources() {
        Application app = RuntimeEnvironment.getApplication();
        String[] names = {"Block Notes", "Matrix River", "Matrix Sunny", "Matrix Smoke"};
        StylesBank.Theme[] themes = {StylesBank.Theme.BLOCKS, StylesBank.Theme.MATRIX_RIVER,
                StylesBank.Theme.MATRIX_SUNNY, StylesBank.Theme.MATRIX_SMOKE};
        int[] mainColors = {R.color.MatrixBlue_main, R.color.MatrixBlue_main, R.color.MatrixRed_main, R.color.MatrixGrey_main};
        for (int i = 0; i < names.length; i++) {
            // commit() writes synchronously, so loadSettings already sees the new value.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme", names[i]).commit();
            SettingsActivity.loadSettings(app);
            StylesBank.applySavedTheme(app);
            assertEquals(themes[i], StylesBank.theme);
            assertEquals(ContextCompat.getColor(app, mainColors[i]), StylesBank.UIMainColor);
            assertTrue(StylesBank.std_text_size > 0);
            assertNotNull(StylesBank.typeFace);
        }
        // Checked once, after the last theme has been loaded.
        assertTrue("trial build", SettingsActivity.trialVersion);
        assertTrue(SettingsActivity.scientificMode);
    }
}
