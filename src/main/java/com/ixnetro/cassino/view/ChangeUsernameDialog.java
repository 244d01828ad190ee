/*
 * Shows a modal dialog for editing the player's username and reclaim hint and checks the entries
 * when Change is pressed. If they pass, it sends rootUrl with the old and new name and hint to a
 * ChangeUsernameTask. When the task reports back, the dialog is dismissed and the result string
 * goes to the Callback given through setCallback, so that must be set before the task finishes.
 * Dismissing the dialog cancels any task. setUsername is separate: it stores a name in the shared
 * username data and in the local data source.
 */
package com.ixnetro.cassino.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixnetro.cassino.CassinoApplication;
import com.ixnetro.cassino.MainActivity;
import com.ixnetro.cassino.R;
import com.ixnetro.cassino.sql.UsernameDataSource;
import com.ixnetro.cassino.web.ChangeUsernameTask;

public class ChangeUsernameDialog {

    public interface Callback {
        public void callback(String result);
    }

    private ChangeUsernameTask changeUsernameTask;
    private String oldname;
    private String oldhint;
    private String newname;
    private String newhint;

    private Dialog dlg;

    private String rootUrl;

    private Callback callback;

    public void showDialog(final Activity activity,
                           final String oldname,
                           final String oldhint,
                           final String currentName,
                           final boolean hintFocus) {

        this.oldname = oldname;
        this.oldhint = oldhint;

        // A null hint becomes empty so the case-insensitive comparison with the new hint in the
        // click handler has a string to call toLowerCase on.
        if (oldhint == null)
            this.oldhint = "";

        rootUrl = activity.getString(R.string.rootUrl);

        dlg = new Dialog(activity);

        dlg.setContentView(R.layout.username_dialog);

        final EditText usernameEditText = (EditText) dlg.findViewById(R.id.changeUsername);
        final EditText reclaimHint = (EditText) dlg.findViewById(R.id.changeReclaimHint);
        final Button cancelButton = (Button) dlg.findViewById(R.id.changeUsernameCancelButton);
        final Button changeButton = (Button) dlg.findViewById(R.id.changeUsernameButton);
        final LinearLayout dialogLayout = (LinearLayout) dlg.findViewById(R.id.changeUsernameDialog);

        usernameEditText.setText(currentName);

        // Names beginning with "user" in any case are cleared so the field starts empty, because
        // any name containing "user" is rejected on Change.
        if (currentName.toLowerCase().startsWith("user"))
            usernameEditText.setText("");

        reclaimHint.setText(oldhint);

        dlg.setTitle("Change Username or Hint");

        usernameEditText.setSelectAllOnFocus(true);

        dlg.setOnShowListener(new Dialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

                // The keyboard opens for the hint field when hintFocus is set, matching the focus
                // requested before the dialog is shown, and otherwise for the username field.
                imm.showSoftInput(hintFocus ? reclaimHint : usernameEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        InputFilter allowedChars = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source,
                                       int start,
                                       int end,
                                       Spanned dest,
                                       int dstart,
                                       int dend) {
                // Each inserted chunk is checked whole: one character that is not a letter or
                // digit rejects all of it by returning "". An underscore is allowed only when the
                // insertion does not start at position 0. So typing "_" into an empty field is
                // refused, and pasting "a_b" at the start is refused too, because dstart is 0 for
                // the whole chunk.
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i))
                            && !(source.charAt(i) == '_' && dstart > 0)) {
                        return "";
                    }
                }

                return null;
            }
        };

        InputFilter maxCharacters = new InputFilter.LengthFilter(15);

        // Both fields get the same rules, with the 15-character cap applied after the character
        // check.
        usernameEditText.setFilters(new InputFilter[] { allowedChars, maxCharacters });
        reclaimHint.setFilters(new InputFilter[] { allowedChars, maxCharacters });

        changeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String newUsername = usernameEditText.getText().toString().trim();

                String newReclaimHint = reclaimHint.getText().toString().trim();

                // Checks run in a fixed order, and the first failure shows a toast and returns
                // without contacting the server; "Bob" with hint "hello1" passes the earlier
                // checks and fails the 5-character minimum.
                if (newUsername.toLowerCase().contains("user")) {
                    Toast toast = Toast.makeText(activity, "Username can't contain 'user'", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                if (newUsername.toLowerCase().contains("guest") || newReclaimHint.toLowerCase().contains("guest")) {
                    Toast toast = Toast
                            .makeText(activity, "Username or Hint can't contain 'guest'", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                // Only a change that leaves both name and hint equal to the old values, ignoring
                // case, counts as nothing changed; changing either one is enough.
                if (newUsername.toLowerCase().equals(ChangeUsernameDialog.this.oldname.toLowerCase())
                        && newReclaimHint.toLowerCase().equals(ChangeUsernameDialog.this.oldhint.toLowerCase())) {
                    Toast toast = Toast.makeText(activity, "Nothing changed.", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                if (newUsername.length() > 15 || newReclaimHint.length() > 15) {
                    Toast toast = Toast.makeText(activity, "15-character maximum for username and hint",
                            Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                if (newUsername.length() < 5 || newReclaimHint.length() < 5) {
                    Toast toast = Toast.makeText(activity, "5-character minimum for username and hint",
                            Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                if (newUsername.toLowerCase().equals(newReclaimHint.toLowerCase())) {
                    Toast toast = Toast.makeText(activity, "Username and hint must be different",
                            Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                newname = newUsername;
                newhint = newReclaimHint;

                changeUsernameTask = new ChangeUsernameTask(new ChangeUsernameTask.CallbackListener() {

                    @Override
                    public void taskCallback(String results) {
                        dlg.dismiss();
                        ChangeUsernameDialog.this.callback.callback(results);
                    }
                });

                // Hiding Change keeps a second request from starting while this one runs; the
                // dialog cannot be closed by back or by touching outside, so it closes only
                // through Cancel or the task result.
                changeButton.setVisibility(View.INVISIBLE);

                // Argument order is root URL, old name, new name, old hint, new hint.
                changeUsernameTask.execute(new String[] { rootUrl, ChangeUsernameDialog.this.oldname,
                        ChangeUsernameDialog.this.newname, ChangeUsernameDialog.this.oldhint,
                        ChangeUsernameDialog.this.newhint });
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.setOnDismissListener(new Dialog.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any way the dialog closes, Cancel or a result, runs this, so a task that has
                // been started is cancelled with interruption allowed.
                if (changeUsernameTask != null)
                    changeUsernameTask.cancel(true);
            }
        });

        if (hintFocus)
            reclaimHint.requestFocus();

        dlg.setCancelable(false);
        dlg.show();
    }

    public void setUsername(String username) {
        // Updates the in-memory name first, then opens the local data source, writes the name
        // under the current serverId and closes it again.
        MainActivity.usernameData.username = username;

        UsernameDataSource usernameDataSource = new UsernameDataSource(CassinoApplication.getInstance());
        usernameDataSource.open();
        usernameDataSource.changeUsername(MainActivity.usernameData.serverId, username);
        usernameDataSource.close();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void callback(String result) {
        callback.callback(result);
    }
}
