package com.lordabex.timeclock;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.timeclock.activities.SioActivity;
import com.lordabex.timeclock.helpers.IntentHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The kiosk settings, opened after an admin login. Each value is stored as soon as it changes,
 * under the key and type its reader uses: colorTheme, camera_facing and confirm_seconds as int,
 * defaultIn and defaultOut as String, send_logs_automatically as boolean.
 */
public class SettingsActivity extends SioActivity {

    // The themes SelectedColorManager has, 0 to 3.
    static final int THEME_COUNT = 4;
    // Spinner positions map to these camera_facing values, front first.
    static final int[] CAMERA_FACINGS = {Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK};
    // The overlay can stay from 1 to 10 seconds.
    static final int MAX_CONFIRM_SECONDS = 10;

    Spinner themeSpinner, cameraSpinner, secondsSpinner;
    EditText defaultInText, defaultOutText;
    CheckBox sendLogsBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.settings_title));
        colorActionBar();

        themeSpinner = (Spinner) findViewById(R.id.theme_spinner);
        cameraSpinner = (Spinner) findViewById(R.id.camera_spinner);
        secondsSpinner = (Spinner) findViewById(R.id.confirm_seconds_spinner);
        defaultInText = (EditText) findViewById(R.id.default_in);
        defaultOutText = (EditText) findViewById(R.id.default_out);
        sendLogsBox = (CheckBox) findViewById(R.id.send_logs);

        initThemeSpinner();
        initCameraSpinner();
        initSecondsSpinner();
        initComments();

        sendLogsBox.setChecked(PreferenceHelper.get("send_logs_automatically", false));
        sendLogsBox.setOnCheckedChangeListener(getSendLogsListener());
    }

    /**
     * Forms take colour 1 of the stored theme for their action bar, as AddUser does.
     */
    private void colorActionBar() {
        int colorTheme = PreferenceHelper.get("colorTheme", 3);
        SelectedColorManager scm = new SelectedColorManager(colorTheme, false);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(scm.getColor1())));
    }

    private void initThemeSpinner() {
        List<String> themes = new ArrayList<>();
        for (int i = 0; i < THEME_COUNT; i++) {
            themes.add(getString(R.string.settings_theme_item, i + 1));
        }
        setSpinnerItems(themeSpinner, themes);

        // An unknown stored theme shows the default, 3.
        int colorTheme = PreferenceHelper.get("colorTheme", 3);
        themeSpinner.setSelection(colorTheme >= 0 && colorTheme < THEME_COUNT ? colorTheme : 3);
        themeSpinner.setOnItemSelectedListener(getThemeSelectedListener());
    }

    private void initCameraSpinner() {
        List<String> cameras = new ArrayList<>();
        cameras.add(getString(R.string.settings_camera_front));
        cameras.add(getString(R.string.settings_camera_back));
        setSpinnerItems(cameraSpinner, cameras);

        // ScanActivity reads the front camera (1) when nothing is stored.
        int facing = PreferenceHelper.get("camera_facing", Camera.CameraInfo.CAMERA_FACING_FRONT);
        cameraSpinner.setSelection(facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 1 : 0);
        cameraSpinner.setOnItemSelectedListener(getCameraSelectedListener());
    }

    private void initSecondsSpinner() {
        List<String> seconds = new ArrayList<>();
        for (int i = 1; i <= MAX_CONFIRM_SECONDS; i++) {
            seconds.add(String.valueOf(i));
        }
        setSpinnerItems(secondsSpinner, seconds);

        // The scan screen's default is 3 seconds; position = seconds - 1.
        int confirmSeconds = PreferenceHelper.get("confirm_seconds", 3);
        if (confirmSeconds < 1 || confirmSeconds > MAX_CONFIRM_SECONDS) {
            confirmSeconds = 3;
        }
        secondsSpinner.setSelection(confirmSeconds - 1);
        secondsSpinner.setOnItemSelectedListener(getSecondsSelectedListener());
    }

    /**
     * The comments are filled before their watchers are attached, so only typing stores them.
     */
    private void initComments() {
        defaultInText.setText(PreferenceHelper.get("defaultIn", ""));
        defaultOutText.setText(PreferenceHelper.get("defaultOut", ""));
        defaultInText.addTextChangedListener(getCommentWatcher("defaultIn"));
        defaultOutText.addTextChangedListener(getCommentWatcher("defaultOut"));
    }

    private void setSpinnerItems(Spinner spinner, List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public AdapterView.OnItemSelectedListener getThemeSelectedListener() {
        return new SelectionListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PreferenceHelper.put("colorTheme", position);
                // The scan screen picks the new theme up on resume; this screen recolours now.
                colorActionBar();
            }
        };
    }

    public AdapterView.OnItemSelectedListener getCameraSelectedListener() {
        return new SelectionListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PreferenceHelper.put("camera_facing", CAMERA_FACINGS[position]);
            }
        };
    }

    public AdapterView.OnItemSelectedListener getSecondsSelectedListener() {
        return new SelectionListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PreferenceHelper.put("confirm_seconds", position + 1);
            }
        };
    }

    public TextWatcher getCommentWatcher(final String key) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                PreferenceHelper.put(key, s.toString());
            }
        };
    }

    public CompoundButton.OnCheckedChangeListener getSendLogsListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.put("send_logs_automatically", isChecked);
            }
        };
    }

    public void usersOnClick(View view) {
        SoundPlayer.playSound(2, this);
        startActivity(new Intent(this, UserList.class));
    }

    public void beaconsOnClick(View view) {
        SoundPlayer.playSound(2, this);
        startActivity(new Intent(this, BeaconList.class));
    }

    /**
     * Clears everything stored, company data and settings included, and starts over at the login
     * screen with nothing to go back to.
     */
    public void logoutOnClick(View view) {
        SoundPlayer.playSound(2, this);
        Logout.logout(this, true);
        IntentHelper.goToAndClearStack(this, LoginActivity.class);
    }

    /**
     * The spinners only act on a selection.
     */
    abstract static class SelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
