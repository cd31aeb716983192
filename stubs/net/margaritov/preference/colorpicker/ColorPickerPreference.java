/*
 * Stand-in for the colour picker preference of the outside library net.margaritov.preference.colorpicker,
 * which no registry here serves. Only what the app calls: the XML constructor and onColorChanged. A click
 * opens a plain dialog where the colour is typed as #RRGGBB.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.EditText;

public class ColorPickerPreference extends Preference {
    private int mColor = Color.BLACK;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the colour, stores it and hands it to the change listener, as a pick by the user does. */
    public void onColorChanged(int color) {
        if (!callChangeListener(color)) return;
        mColor = color;
        persistInt(color);
        setSummary(String.format("#%06X", color & 0xFFFFFF));
    }

    @Override
    protected void onClick() {
        final EditText hex = new EditText(getContext());
        hex.setText(String.format("#%06X", mColor & 0xFFFFFF));
        new AlertDialog.Builder(getContext()).setTitle(getTitle()).setView(hex)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            onColorChanged(Color.parseColor(hex.getText().toString().trim()));
                        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {}
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }
}
