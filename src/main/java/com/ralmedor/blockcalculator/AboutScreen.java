/*
 * Shows an about dialog with the app name and description, the installed version name, and author
 * text given as HTML. The activity passed in supplies the resources, the package manager and the
 * dialog's host. Links in the author text are made clickable once the dialog is shown.
 */
package com.ralmedor.blockcalculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class AboutScreen {
	
	Activity mMainActivity;
	
	AboutScreen(Activity act) {
		mMainActivity = act;
	}

    public void showAboutPopup() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mMainActivity);
        dialog.setTitle(R.string.about_dialog_title);
        final SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append(mMainActivity.getResources().getString(R.string.app_name));
        stringBuilder.append(' ');
        stringBuilder.append(mMainActivity.getResources().getString(R.string.about_dialog_description));
        // Two line separators leave one blank line between sections.
        stringBuilder.append(System.getProperty("line.separator"));
        stringBuilder.append(System.getProperty("line.separator"));
        stringBuilder.append(mMainActivity.getResources().getString(R.string.about_dialog_version));
        stringBuilder.append(' ');
        try {
            // If the package lookup fails, "unknown" is appended instead, so the version label
            // always has a value.
            stringBuilder.append(mMainActivity.getPackageManager().getPackageInfo(mMainActivity.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            stringBuilder.append("unknown");
            e.printStackTrace();
        }
        stringBuilder.append(System.getProperty("line.separator"));
        stringBuilder.append(System.getProperty("line.separator"));
        // fromHtml yields styled text with link spans, which the SpannableStringBuilder keeps.
        stringBuilder.append(Html.fromHtml(mMainActivity.getResources().getString(R.string.about_dialog_author)));
        dialog.setMessage(stringBuilder);
        dialog.setPositiveButton(R.string.about_dialog_positive, null);
        // The message TextView exists only once show() has built the dialog. LinkMovementMethod
        // then makes its links respond to taps.
        TextView textView = (TextView) dialog.show().findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
