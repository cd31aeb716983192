/*
 * Checks that the formulas on the canvas and the blocks in the memo survive an activity restart
 * and a rotation. It also checks that a save file marked with another version is ignored on load,
 * and that a crash leads to a mail report with the saved state attached. Every test drives the
 * screen through ScreenTest: start() builds and draws MainActivity, press() taps keys, and
 * longPress() with drop() moves a block into the memo. The restart tests destroy the controller
 * and call start() again, so the new activity has only the saved file to rebuild its state from.
 * The version test edits that file between the two lifetimes.
 */
package com.ralmedor.blockcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import com.normevel.example.crashreporting.ReportActivity;
import com.normevel.example.crashreporting.ReportFilesProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Formulas and memo kept across restarts and rotation; the crash report. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SavingTest extends ScreenTest {

    /** 12 on the canvas, and a copy of it in the memo. */
    private void typeAndKeep() {
        start();
        // The two taps give the digits chain "12" that assertKept expects.
        press(R.id.op_1, R.id.op_2);
        // The clip that the long press starts is what drop() carries, so the block dropped into
        // the memo is the one pressed on the canvas.
        drop(longPress(canvas(), 5, 5), memo(), 20, 20);
    }

    /**
     * Shared by the restart and rotation tests: one formula whose digits chain is "12", and store
     * 0 holding exactly one block.
     */
    private void assertKept() {
        assertEquals(1, activity.ff.countDisplayedFormulas());
        assertEquals("12", formula(0).getBundle("formula").getString("digits-chain"));
        assertEquals(1, stored(0));
    }

    @Test
    public void keptAfterARestart() {
        typeAndKeep();
        // Runs the lifecycle down in the system's order; the old activity is not reused, since
        // start() replaces both controller and activity.
        controller.pause().stop().destroy();
        start();
        assertKept();
        // a new formula is numbered after the loaded one
        touch(canvas(), MotionEvent.ACTION_DOWN, 300, 140);
        press(R.id.op_5);
        // The loaded formula is ref 1, so "2" shows the numbering continues after it instead of
        // starting again at 1.
        assertEquals("2", formula(1).getParcelable("ref").toString());
    }

    @Test
    public void keptAfterARotation() {
        typeAndKeep();
        // "+land" adds landscape to the current qualifiers, and configurationChange() then
        // recreates the activity under them.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Lets the work posted by the recreation run before the new screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // controller.get() now returns the recreated instance, and the helpers read the activity
        // field, so it must be replaced here.
        activity = controller.get();
        assertEquals(StylesBank.UImode.SMARTPHONE_LANDSCAPE, StylesBank.modeUI);
        assertKept();
    }

    @Test
    public void fileOfAnotherVersionIsNotLoaded() throws Exception {
        typeAndKeep();
        controller.pause().stop().destroy();
        File file = new File(new FilesUtility(activity).getSaveFilename());
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Replacing version 1.0.9 with 1.0.8 only matters if the saved XML holds that exact
        // attribute; if it does not, nothing changes, the file loads, and the asserts below fail.
        Files.write(file.toPath(), xml.replace("version=\"1.0.9\"", "version=\"1.0.8\"").getBytes(StandardCharsets.UTF_8));
        start();
        // A rejected file leaves both the canvas and store 0 empty.
        assertEquals(0, activity.ff.countDisplayedFormulas());
        assertEquals(0, stored(0));
    }

    @Test
    public void crashIsReportedByMail() throws Exception {
        // The system installs the app's content providers when its process starts.
        Robolectric.setupContentProvider(ReportFilesProvider.class, RuntimeEnvironment.getApplication().getString(R.string.fprov_authority));
        // The provider has to be registered before start(), as it would be on a device, so that
        // the report's attachment URI can be resolved later.
        start();
        // The 7 typed here is what the attached save file is checked for further down.
        press(R.id.op_7);
        // Calling the default handler directly stands in for an uncaught exception without
        // throwing on the test thread; whatever handler the app installed has to start
        // ReportActivity.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());

        // The report screen is built from the very intent the crash produced, so its extras reach
        // it unchanged.
        ReportActivity screen = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
        screen.findViewById(com.normevel.example.crashreporting.R.id.crash_send_button).performClick();
        // Send opens a chooser, and the mail intent is wrapped inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Crash Reason: boom"));
        assertTrue(text.contains("Stack Trace:"));
        assertTrue(text.contains("ACTION_OPERATION"));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertEquals("content", files.get(0).getScheme());
        // The attachment is read through the content resolver, so ReportFilesProvider registered
        // above serves it, and its XML must hold the state with digit 7.
        try (InputStream in = screen.getContentResolver().openInputStream(files.get(0))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("digits-chain string=\"7\""));
        }

        screen.findViewById(com.normevel.example.crashreporting.R.id.crash_cancel_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void reportFilesAreServedReadOnlyFromTheirSlot() throws Exception {
        String authority = RuntimeEnvironment.getApplication().getString(R.string.fprov_authority);
        ReportFilesProvider provider = Robolectric.setupContentProvider(ReportFilesProvider.class, authority);
        File saved = File.createTempFile("report", ".xml");
        // setFilePath puts the file in slot 3, and the returned URI's path is just that slot
        // number.
        Uri uri = ReportFilesProvider.setFilePath(3, saved.getPath());
        assertEquals("content://" + authority + "/3", uri.toString());
        // The temp file is empty; only opening it for reading is checked.
        provider.openFile(uri, "r").close();
        // Any mode other than read is refused with SecurityException, not FileNotFoundException.
        assertThrows(SecurityException.class, () -> provider.openFile(uri, "w"));
        // Slot 2 was never filled, so it has no file behind it.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(Uri.parse("content://" + authority + "/2"), "r"));
    }
}
