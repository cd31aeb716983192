/*
 * Builds a plain-text crash report from the extras that createIntent packs, then lets the user
 * email it with attachments. createIntent stores the throwable, the screenshot path, the recipient
 * address, the formulas file path and an action history as extras under the shared keys below.
 * onCreate reads them back and writes, in fixed order, the disclaimer, the package info, the crash
 * message, the stack trace, the history and the closing texts into a StringWriter. It then puts
 * that text, the address and the file URIs into mSendIntent, which the send button passes to a
 * chooser; cancel just finishes.
 */
package com.normevel.example.crashreporting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class ReportActivity extends Activity {
	/**
	 * createIntent and onCreate both look extras up through these constants, so a key changed here
	 * changes on both sides at once.
	 */
	private static final String EXTRA_SCREENSHOT = "extraScreenshot";
	private static final String EXTRA_FORMULAS = "extraFormulas";
	private static final String EXTRA_ADDRESS = "extraEmail";
	private static final String EXTRA_THROWABLE = "extraThrowable";
	private static final String EXTRA_ACTIONS_HISTORY = "extraHistory";
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this be started from the application context, which is not an
	 * activity. The throwable travels as a Serializable extra and is read back with
	 * getSerializableExtra.
	 */
	public static Intent createIntent(Context context, Throwable throwable, String screenshotPath, String email, String saved_path_formulas, String[] actions_history) {
		return new Intent(context.getApplicationContext(), ReportActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(EXTRA_THROWABLE, throwable)
				.putExtra(EXTRA_SCREENSHOT, screenshotPath)
				.putExtra(EXTRA_ADDRESS, email)
				.putExtra(EXTRA_FORMULAS, saved_path_formulas)
				.putExtra(EXTRA_ACTIONS_HISTORY, actions_history);
	}
	
	/**
	 * Set in onCreate and read by the send button's listener on every click.
	 */
	Intent mSendIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crash_message);

		final Throwable throwable = (Throwable)getIntent().getSerializableExtra(EXTRA_THROWABLE);
		
		StringWriter report = new StringWriter();
		PrintWriter pw = new PrintWriter(report);
		
		// 1 - disclaimer (start)
		
		pw.println(this.getResources().getString(R.string.mail_start_disclaimer));
		// The blank lines around the comments heading leave an empty block before the report
		// heading.
		pw.println();
		pw.println(this.getResources().getString(R.string.mail_start_comments));
		pw.println();
		pw.println();
		pw.println();
		pw.println();
		pw.println();
		pw.println(this.getResources().getString(R.string.mail_start_report));
		pw.println();
		
		// 2 - Application info

		// Get app version name and code
		try {

		    // The section header is printed only after this call succeeds, so a
		    // NameNotFoundException skips the whole application section, heading included.
		    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);

			pw.println("Application Information:");
			pw.println();
		    pw.printf("Package: %s\nVersion Name:%s\nVersion Code: %d\n\n", pi.packageName, pi.versionName, pi.versionCode);
		    pw.println();
		    pw.println();

		} catch (PackageManager.NameNotFoundException e) {}
		
		// 3 - Crash info (reason)
		
		if((throwable.getMessage() != null) && (throwable.getMessage().length() != 0)) {
			// Printed only for a non-null, non-empty message; otherwise the report goes straight
			// to the stack trace.
			pw.printf("Crash Reason: %s\n", throwable.getMessage());
			pw.println();
			pw.println();
		}
		
		// 4 - Crash info (stack trace codes)
		
		StackTraceElement[] stack = throwable.getStackTrace();
		if (stack.length > 0) {
			pw.println("Stack Trace:");
			pw.println();
			// Each frame is one line, in the toString form of StackTraceElement.
			for (int i = 0; i < stack.length; i++) {
				pw.println(stack[i]);
			}
			pw.println();
			pw.println();
		}
		
		// 5 - Actions History
		
		String[] hist = getIntent().getStringArrayExtra(EXTRA_ACTIONS_HISTORY);
		if (hist.length > 0) {

			pw.println("Last Actions Before Crash:");
			pw.println();
			
			for (int i = 0; i < hist.length; i++) {
				// Labels count down, so the last entry is 1. With three entries, hist[0] prints as
				// "3 : ...", and hist[2] prints as "1 : ...".
				pw.println((hist.length - i) + " : " + hist[i]);
			}
			pw.println();
			pw.println();
		}
		
		// 6 - comments (end)
		
		pw.println(this.getResources().getString(R.string.mail_end_report));
		pw.println();
		pw.println(this.getResources().getString(R.string.mail_end_disclaimer));
		pw.println();
		pw.println(this.getResources().getString(R.string.mail_end_comments));
		pw.println();
		
		// SEND_MULTIPLE is used because EXTRA_STREAM carries a list of URIs, which may be empty.
		mSendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		mSendIntent.setType("text/plain");

		// Set Email address
				
		String email = (String) getIntent().getSerializableExtra(EXTRA_ADDRESS);
				
		// EXTRA_EMAIL takes a String array, so the single address is wrapped.
		mSendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		mSendIntent.putExtra(Intent.EXTRA_SUBJECT, "Blocks Calculator Crash Report");
		mSendIntent.putExtra(Intent.EXTRA_TEXT, report.toString());
		
		// Attached Files management
		
		ArrayList<Uri> attachments = new ArrayList<Uri>();
		
		// - screenshot file
		
		String screenshot = getIntent().getStringExtra(EXTRA_SCREENSHOT);
		// A URI is added only when its path extra is present, so the list holds zero to two files.
		if(screenshot != null) attachments.add(ReportFilesProvider.setFilePath(0, screenshot));
		
		// - formulas xml file
		
		final String savedformulasPath = (String) getIntent().getSerializableExtra(EXTRA_FORMULAS);
		if(savedformulasPath != null) attachments.add(ReportFilesProvider.setFilePath(3, savedformulasPath));
		
		// send final attached files list to email service
		
		mSendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
	
		// Send button management
		View vb = findViewById(R.id.crash_send_button);
		vb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				// Every click offers the same prepared intent in a chooser titled by
				// pick_email_send.
				startActivity(Intent.createChooser(mSendIntent, getResources().getString(R.string.pick_email_send)));
			}
		});	
		
		// Cancel button management
		vb = findViewById(R.id.crash_cancel_button);
		vb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				// Closes the screen without sending anything.
				finish();
			}
		});		
	}
	
}
