package com.ixnetro.cassino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** After an uncaught exception the main menu offers to mail the error log: OK mails it, Never deletes it. */
@RunWith(RobolectricTestRunner.class)
public class ErrorLogMailTest {
    @Before
    public void setUp() throws Exception {
        AppHost.newDevice();
        AppHost.startServer();
    }

    private static AlertDialog errorLogDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error Log Generated", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void anUncaughtExceptionsLogIsOfferedByMailAndNeverDeletesIt() throws Exception {
        HelpTest.installMailApp();
        // A background thread dies; the app's handler writes the log.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("lost the deck");
        });
        crash.start();
        crash.join();
        File log = AppState.getCassinoErrorLogFile(CassinoApplication.getInstance());
        assertTrue(log.exists());

        MainActivity main = AppHost.login(null, null);
        errorLogDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil("the mail chooser", () -> shadowOf(main).peekNextStartedActivityForResult().requestCode == 99);
        ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, sent.intent.getAction());
        Intent mail = sent.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"help@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("message: UncaughtException:lost the deck"));
        assertTrue(body, body.contains("stacktrace: java.lang.IllegalStateException: lost the deck"));

        // The log is still there, so the next main menu offers it again.
        Robolectric.buildActivity(MainActivity.class).setup().get();
        errorLogDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitUntil("the log deleted", () -> !log.exists());

        // An exception without a message, as most NullPointerExceptions are, is logged as well.
        AppState.logCassinoError(new NullPointerException(), null);
        assertTrue(log.exists());
    }
}
