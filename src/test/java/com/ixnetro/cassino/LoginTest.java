/*
 * Tests the launcher's login panel under Robolectric against a local server that AppHost starts
 * before each test. Each test launches the launcher, waits until its OK button is visible, then
 * checks the panel's texts, the single username record read back from the local database,
 * MainActivity.acct and the server's replies to direct HTTP posts. The tests share state through
 * that record, the static MainActivity.acct and the server. A test that stops the server restarts
 * it in a finally block so that a failure cannot leave it down.
 */
package com.ixnetro.cassino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.ixnetro.cassino.model.UsernameData;
import com.ixnetro.cassino.sql.UsernameDataSource;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher: guest id, returning user, username and hint, reclaim, no server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Runs before every test: the first-launch test expects a freshly assigned guest, so the
     * device is reset before the server is started.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.newDevice();
        AppHost.startServer();
    }

    /**
     * Tests read the panel only after this wait returns, because its labels and the stored record
     * are checked as they stand once the OK button is visible.
     */
    private static Activity launchToPanel() throws Exception {
        Activity launcher = AppHost.launch();
        AppHost.waitUntil("the login panel",
                () -> launcher.findViewById(R.id.activity_username_ok).getVisibility() == View.VISIBLE);
        return launcher;
    }

    private static UsernameData stored() {
        UsernameDataSource uds = new UsernameDataSource(CassinoApplication.getInstance());
        uds.open();
        UsernameData data = uds.getUsernameData();
        uds.close();
        return data;
    }

    @Test
    public void firstLaunchAssignsAGuestAndOpensTheMainMenu() throws Exception {
        Activity launcher = launchToPanel();
        // On a first launch the button offers a guest login, and the guest's name is derived from
        // its server id: id 42 gives username "user42" and acct "42".
        assertEquals("Guest Login", AppHost.text(launcher, R.id.activity_username_ok));
        UsernameData guest = stored();
        assertTrue(guest.serverId > 0);
        assertEquals("user" + guest.serverId, guest.username);
        assertEquals(String.valueOf(guest.serverId), MainActivity.acct);

        // Tapping the OK button leads to the main menu, identified by its two new-game labels.
        MainActivity main = AppHost.open(launcher, R.id.activity_username_ok);
        assertEquals("New Single Game", AppHost.text(main, R.id.mainNewGame));
        assertEquals("New Match to 21", AppHost.text(main, R.id.mainNewMatch));
    }

    @Test
    public void returningUserSeesTheServersNameAndHint() throws Exception {
        String name = AppHost.uniqueName("back");
        AppHost.login(name, "myhint");
        // The login stores the server id, which the server-side change below needs in order to
        // address this account.
        long id = stored().serverId;
        // Another device of the same user changes the hint on the server.
        AppHost.post("changeUsername.php", "server_id", String.valueOf(id), "old_username", name,
                "new_username", name, "old_hint", "myhint", "new_hint", "newhint");

        Activity launcher = launchToPanel();
        assertEquals(name, AppHost.text(launcher, R.id.activity_username_enter));
        assertEquals("newhint", AppHost.text(launcher, R.id.activity_username_hint_enter));
        assertEquals("Login", AppHost.text(launcher, R.id.activity_username_ok));
        assertEquals("newhint", stored().reclaimHint);
        assertEquals(MainActivity.class, AppHost.open(launcher, R.id.activity_username_ok).getClass());
    }

    @Test
    public void chosenUsernameIsStoredOnTheServerAndShown() throws Exception {
        Activity launcher = launchToPanel();
        long id = stored().serverId;

        // "abcd" has 4 characters, one below the minimum, so the dialog refuses it with a toast.
        Dialog dialog = AppHost.chooseUsername(launcher, "abcd", "somehint");
        assertEquals("5-character minimum for username and hint", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.changeUsername)).setText("userbob");
        dialog.findViewById(R.id.changeUsernameButton).performClick();
        // A name containing "user" is also refused. The dialog stays open, and the server still
        // holds "user" plus the id, so neither rejected name reached the server.
        assertEquals("Username can't contain 'user'", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("user" + id, new JSONObject(AppHost.post("getUsername.php", "server_id", String.valueOf(id)))
                .getString("username"));

        String name = AppHost.uniqueName("carol");
        ((EditText) dialog.findViewById(R.id.changeUsername)).setText(name);
        dialog.findViewById(R.id.changeUsernameButton).performClick();
        // The new name appears in the panel only after the server round trip, hence the wait. The
        // button then switches from the guest label to "Login", and the server holds both the new
        // name and the new hint.
        AppHost.waitUntil("the new name", () -> name.equals(AppHost.text(launcher, R.id.activity_username_enter)));
        assertEquals("somehint", AppHost.text(launcher, R.id.activity_username_hint_enter));
        assertEquals("Login", AppHost.text(launcher, R.id.activity_username_ok));
        JSONObject onServer = new JSONObject(AppHost.post("getUsername.php", "server_id", String.valueOf(id)));
        assertEquals(name, onServer.getString("username"));
        assertEquals("somehint", onServer.getString("reclaim_hint"));
    }

    @Test
    public void rightHintReclaimsAnotherInstallsAccount() throws Exception {
        // The first install, on another device.
        String owner = AppHost.post("getUsername.php", "assign", "Y");
        // The owner account gets its name straight from the server with an empty old hint, so the
        // launcher's own account must reclaim it by name and hint.
        String name = AppHost.uniqueName("dave");
        AppHost.post("changeUsername.php", "server_id", owner, "old_username", "user" + owner,
                "new_username", name, "old_hint", "", "new_hint", "davehint");

        Activity launcher = launchToPanel();
        // A taken name with the wrong hint is refused with an "already exists" toast, and the
        // dialog reopens with the name kept. acct stays on the launcher's own id.
        AppHost.chooseUsername(launcher, name, "wronghint");
        AppHost.waitUntil("the name-exists answer", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Username already exists"));
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals(name, ((EditText) again.findViewById(R.id.changeUsername)).getText().toString());
        assertTrue(!owner.equals(MainActivity.acct));

        ((EditText) again.findViewById(R.id.changeReclaimHint)).setText("davehint");
        // With the owner's hint the same name succeeds: acct becomes the owner's id, and the
        // stored record takes that id, so the install now acts as the earlier account.
        again.findViewById(R.id.changeUsernameButton).performClick();
        AppHost.waitUntil("the reclaim", () -> owner.equals(MainActivity.acct));
        assertEquals(Long.parseLong(owner), stored().serverId);
        assertEquals(name, AppHost.text(launcher, R.id.activity_username_enter));
        assertEquals("Login", AppHost.text(launcher, R.id.activity_username_ok));
    }

    @Test
    public void noServerOffersExitAndContinueAsAGuest() throws Exception {
        // The launcher starts with no server, and the finally block restarts it even if an
        // assertion fails.
        AppHost.stopServer();
        try {
            Activity launcher = AppHost.launch();
            AppHost.waitUntil("the connection dialog", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Internet Connection Problem", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
            assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("Continue", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

            // Continue, the negative button, dismisses the problem dialog and falls back to the
            // guest panel.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppHost.waitUntil("the guest panel",
                    () -> launcher.findViewById(R.id.activity_username_ok).getVisibility() == View.VISIBLE);
            assertEquals("Guest Login", AppHost.text(launcher, R.id.activity_username_ok));

            // The server is back when the user returns: the connection test passes, no dialog.
            AppHost.startServer();
            // On resume the launcher tests the connection again; with the server back up, no
            // dialog is showing afterwards and the OK button still opens the main menu.
            AppHost.resume(launcher);
            AppHost.settle(launcher, 3000, 30000);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(MainActivity.class, AppHost.open(launcher, R.id.activity_username_ok).getClass());
        } finally {
            AppHost.startServer();
        }
    }
}
