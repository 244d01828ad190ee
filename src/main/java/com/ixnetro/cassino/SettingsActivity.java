/*
 * Shows the settings screen and keeps three preferences in step with the shared AppState
 * singleton: the sweep rule, the flash-player option and the animation speed. onStart copies the
 * stored values into the checkboxes and radio group, then attaches listeners that write each
 * change back and call storeProperties to persist it. The sweep rule is refused while a game model
 * or match exists; its box is reset and a toast explains why.
 */
package com.ixnetro.cassino;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import org.json.JSONException;

public class SettingsActivity extends Activity {
    private String acctName;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set here, before onStart runs, because every findViewById call there
        // depends on it.
        setContentView(R.layout.activity_settings);
    }

    @Override
    public void onStart() {
        RadioButton radioButton;
        super.onStart();
        final AppState appState = AppState.getState();
        Logg.i("cassino", "sweeps: " + appState.getSweepSetting() + ", flash: " + appState.getFlashPlayerSetting());
        CheckBox checkBox = (CheckBox) findViewById(R.id.sweepsBox);
        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not trigger a write back to AppState.
        checkBox.setChecked(appState.getSweepSetting());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Logg.i("cassino", "isChecked: " + isChecked);
                AppState state = AppState.getState();
                try {
                    CheckBox sweepsBox = (CheckBox) SettingsActivity.this.findViewById(R.id.sweepsBox);
                    // The sweep rule can't change while a game or match is in progress
                    if (state.getModel() != null || state.getMatch() != null) {
                        // Puts the box back to the stored value, so the screen never shows a sweep
                        // rule that was not saved.
                        sweepsBox.setChecked(state.getSweepSetting());
                        SettingsActivity.this.showCantChangeMessage();
                        return;
                    }
                } catch (JSONException unused) {
                }
                state.setSweepSetting(isChecked);
                state.storeProperties();
            }
        });
        CheckBox checkBox2 = (CheckBox) findViewById(R.id.flashPlayerBox);
        checkBox2.setChecked(appState.getFlashPlayerSetting());
        checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Logg.i("cassino", "isChecked: " + isChecked);
                AppState state = AppState.getState();
                state.setFlashPlayerSetting(isChecked);
                state.storeProperties();
            }
        });
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.animation_speed);
        int animationSpeed = appState.getAnimationSpeed();
        // A stored speed of 2 selects 2x and 3 selects 3x; any other value, such as 0 or 1, falls
        // back to 1x.
        if (animationSpeed == 2) {
            radioButton = (RadioButton) findViewById(R.id.animation_speed_2x);
        } else {
            radioButton = animationSpeed == 3 ? (RadioButton) findViewById(R.id.animation_speed_3x) : (RadioButton) findViewById(R.id.animation_speed_1x);
        }
        radioButton.setChecked(true);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.animation_speed_3x) {
                    appState.setAnimationSpeed(3);
                } else if (checkedId == R.id.animation_speed_2x) {
                    appState.setAnimationSpeed(2);
                } else {
                    // Any other checked id, including the 1x button, is saved as speed 1.
                    appState.setAnimationSpeed(1);
                }
                appState.storeProperties();
            }
        });
    }

    private void showCantChangeMessage() {
        Toast toast = Toast.makeText(this, "Can't change setting in the middle of a game or match", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_settings) {
            // The settings item is consumed here without doing anything, since this screen is
            // already the settings screen.
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
