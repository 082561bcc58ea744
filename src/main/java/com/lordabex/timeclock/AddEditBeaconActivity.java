/*
 * One screen both adds and edits a beacon, chosen by whether a "beacon_id" intent extra is
 * present. Add mode hides the advanced settings and fills in a random uppercase UUID. Edit mode
 * loads the beacon from CompanyBeacons and fills in the fields and the two status spinners, or
 * closes at once if the beacon is gone. Saving validates the fields, sends a create or update
 * request, and a shared callback stores the returned beacon locally before closing with
 * BEACON_LIST_MODIFIED_DATA. currentBeacon being null is the add-mode flag that validation,
 * saving, storage and the menu all check, and spinner positions 0, 1 and 2 stand for "in", "out"
 * and "off".
 */
package com.lordabex.timeclock;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.lordabex.Callback;
import com.lordabex.models.Beacon;
import com.lordabex.models.CreateBeaconResponse;
import com.lordabex.timeclock.activities.SioActivity;
import com.lordabex.timeclock.models.CompanyBeacons;

import java.util.UUID;

import retrofit2.Response;

/**
 * Relies on progressDialogInstance from SioActivity for the save and delete requests.
 */
public class AddEditBeaconActivity extends SioActivity {

    EditText name;
    EditText uuid;

    //Only accessible if editing a beacon
    EditText entry_comment;
    EditText exit_comment;
    AppCompatSpinner entry_status;
    AppCompatSpinner exit_status;

    /**
     * Stays null in add mode; set only when an existing beacon is found for the passed id.
     */
    Beacon currentBeacon;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addedit_beacon);

        initScreen();
    }

    protected void initScreen() {
        // A missing extra means add mode.
        String beacon_id = getIntent().getStringExtra("beacon_id");

        String title;

        //Show the back button on this screen
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.beacon_information)).setText(getString(R.string.item_information, getString(R.string.beacon)));
        ((TextView) findViewById(R.id.entry_behavior)).setText(getString(R.string.item_behavior, getString(R.string.entry)));
        ((TextView) findViewById(R.id.exit_behavior)).setText(getString(R.string.item_behavior, getString(R.string.exit)));

        name = (EditText) findViewById(R.id.name);
        uuid = (EditText) findViewById(R.id.uuid);

        if (beacon_id == null) { //add
            title = getString(R.string.add_item, getString(R.string.beacon));

            //These are only shown if editing
            findViewById(R.id.advanced_settings).setVisibility(View.GONE);

            //Generate random uuid as starting value
            String uuid_str = UUID.randomUUID().toString().toUpperCase();
            uuid.setText(uuid_str);

        } else { //edit
            title = getString(R.string.edit_item, getString(R.string.beacon));

            entry_status = (AppCompatSpinner) findViewById(R.id.entry_status);
            exit_status = (AppCompatSpinner) findViewById(R.id.exit_status);

            entry_comment = (EditText) findViewById(R.id.entry_comment);
            exit_comment = (EditText) findViewById(R.id.exit_comment);

            ((TextView) findViewById(R.id.entry_behavior_text)).setText(getString(R.string.enter_exit_behavior_text, getString(R.string.entering)));
            ((TextView) findViewById(R.id.exit_behavior_text)).setText(getString(R.string.enter_exit_behavior_text, getString(R.string.exiting)));


            //Find the beacon based on the id we passed to this activity
            currentBeacon = CompanyBeacons.find(beacon_id);

            if (currentBeacon == null) { //If the beacon cannot be found, it might have been deleted elsewhere
                // The caller is told the list changed, so it can refresh and drop the missing
                // beacon; return skips the rest of the setup, including the title.
                setResult(BeaconList.BEACON_LIST_MODIFIED_DATA);
                finish();
                return;

            } else { //Set default values retrieved from the beacon
                name.setText(currentBeacon.name);
                uuid.setText(currentBeacon.uuid);

                // Listeners are attached before the stored selections are applied, so the
                // selection events can hide or show the extra fields to match the stored status.
                setSpinnerListeners();
                setEntryExitStatusValues();

                entry_comment.setText(currentBeacon.comment_on_entry);
                exit_comment.setText(currentBeacon.comment_on_exit);
            }
        }

        //Set the title of the activity based on what is being edited
        getSupportActionBar().setTitle(title);
    }

    /**
     * Each spinner toggles only its own extras container, so entry and exit are shown or hidden
     * independently.
     */
    protected void setSpinnerListeners() {
        entry_status.setOnItemSelectedListener(getSpinnerSelectedItemListener(findViewById(R.id.entry_extras)));
        exit_status.setOnItemSelectedListener(getSpinnerSelectedItemListener(findViewById(R.id.exit_extras)));
    }


    /**
     * Return a listener for when an item on the spinner is selected
     *
     * @param bottomViews Pass in the container of extra views so we can hide it
     *                    depending on which option is selected
     * @return The onItemSelectedListener to set to the spinner
     */
    protected AdapterView.OnItemSelectedListener getSpinnerSelectedItemListener(final View bottomViews) {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position 2 is "off", so that direction's extra fields are hidden. Any other
                // position shows them.
                if (position == 2) { //off selected
                    bottomViews.setVisibility(View.GONE);
                } else {
                    bottomViews.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        };
    }

    /**
     * Requires currentBeacon to be set. Matching is case-insensitive, and any value other than
     * "in" or "out", including "off", selects position 2.
     */
    public void setEntryExitStatusValues() {
        String entry_data = currentBeacon.status_on_entry;
        String exit_data = currentBeacon.status_on_exit;

        if (entry_data.equalsIgnoreCase("in")) {
            entry_status.setSelection(0);
        } else if (entry_data.equalsIgnoreCase("out")) {
            entry_status.setSelection(1);
        } else {
            entry_status.setSelection(2);
        }

        if (exit_data.equalsIgnoreCase("in")) {
            exit_status.setSelection(0);
        } else if (exit_data.equalsIgnoreCase("out")) {
            exit_status.setSelection(1);
        } else {
            exit_status.setSelection(2);
        }
    }

    /**
     * The reverse of setEntryExitStatusValues. Any position other than 0 or 1, including -1 when
     * nothing is selected, maps to "off".
     */
    public String getEntryExitStatusValue(AppCompatSpinner currentSpinner) {
        if (currentSpinner.getSelectedItemPosition() == 0) { //in
            return "in";
        } else if (currentSpinner.getSelectedItemPosition() == 1) {
            return "out";
        } else {
            return "off";
        }
    }

    /**
     * Checks every field instead of stopping at the first failure, so an empty name and an empty
     * UUID both get an error at once. Returns true when anything is invalid.
     */
    public boolean areInputFieldsInvalid() {
        String nameValue = name.getText().toString();
        String uuidValue = uuid.getText().toString();

        boolean fieldInvalid = false;

        if (nameValue.isEmpty()) {
            name.setError(getString(R.string.required));
            fieldInvalid = true;
        }

        if (uuidValue.isEmpty()) {
            uuid.setError(getString(R.string.required));
            fieldInvalid = true;
        }

        // Only edit mode has these views, because the advanced settings are hidden in add mode.
        if (currentBeacon != null) { //Validation for comments and entry/exit only available on edit
            String entryValue = entry_comment.getText().toString();
            String exitValue = exit_comment.getText().toString();


            if (entryValue.isEmpty()) {
                entry_comment.setError(getString(R.string.required));
                fieldInvalid = true;
            }

            if (exitValue.isEmpty()) {
                exit_comment.setError(getString(R.string.required));
                fieldInvalid = true;
            }

            // Both directions off is rejected with a toast even if every text field is filled in.
            if (entry_status.getSelectedItemPosition() == 2 && exit_status.getSelectedItemPosition() == 2) { //Both set to off
                Toast.makeText(this, getString(R.string.entry_exit_both_off_error), Toast.LENGTH_LONG).show();
                return true; //In addition to error feedback to fields we receive this toast notification
            }
        }

        return fieldInvalid;
    }

    public void saveBeacon() {
        if (areInputFieldsInvalid()) {
            return; //Stop processing data
        }

        // The dialog is dismissed in handleFailure. On success the screen finishes instead.
        progressDialogInstance.show();

        //Create fields common to updates and adds
        final Beacon beaconToSave = new Beacon();
        beaconToSave.name = name.getText().toString();
        beaconToSave.uuid = uuid.getText().toString();

        // A new beacon is sent with only its name and UUID; the other fields are left for the
        // server.
        if (currentBeacon == null) { //Add beacon
            ((MyApplication) getApplication()).getApi().beaconsCreate(beaconToSave, saveBeaconCallback());

        } else { //Edit beacon
            //Fields not edited on this screen are copied from the current model

            beaconToSave.id = currentBeacon.id + "";
            // The id is sent in its string form, built by concatenating it with an empty string.
            beaconToSave.status_on_entry = getEntryExitStatusValue(entry_status);
            beaconToSave.status_on_exit = getEntryExitStatusValue(exit_status);

            beaconToSave.comment_on_entry = entry_comment.getText().toString();
            beaconToSave.comment_on_exit = exit_comment.getText().toString();

            // Dwell times have no inputs on this screen, so they are carried over unchanged.
            beaconToSave.dwell_time_on_entry = currentBeacon.dwell_time_on_entry;
            beaconToSave.dwell_time_on_exit = currentBeacon.dwell_time_on_exit;

            ((MyApplication) getApplication()).getApi().beaconsUpdate(currentBeacon.id + "", beaconToSave, saveBeaconCallback());
        }
    }

    /**
     * Shared by create and update. The response body's beacons field holds the single saved
     * beacon, which is stored locally before the screen reports the change and closes.
     */
    public Callback<CreateBeaconResponse> saveBeaconCallback() {
        return new Callback<CreateBeaconResponse>() {
            @Override
            public void onResponse(Response<CreateBeaconResponse> response) {
                Beacon newBeaconData = response.body().beacons;
                storeBeaconChanges(newBeaconData);

                setResult(BeaconList.BEACON_LIST_MODIFIED_DATA);
                finish();
            }

            @Override
            public void onFailure(Throwable t) {
                handleFailure(t);
            }
        };
    }

    /**
     * Any failure dismisses the progress dialog so the user can try again. A message of exactly
     * "404" means the server no longer has the beacon, so it is removed locally and the screen
     * closes. Other failures leave the screen open.
     */
    private void handleFailure(Throwable t) {
        ParseError.parse(this, t);
        progressDialogInstance.dismiss();

        //The beacon no longer exists on the server, so remove it locally
        if ("404".equalsIgnoreCase(t.getMessage())) {
            CompanyBeacons.delete(currentBeacon);
            setResult(BeaconList.BEACON_LIST_MODIFIED_DATA);
            finish();
        }
    }

    /**
     * Update or create the beacon in local storage
     */
    public void storeBeaconChanges(Beacon newBeaconData) {
        // currentBeacon chooses the path: add on a new beacon, update in place on an edit.
        if (currentBeacon == null) { //If adding
            CompanyBeacons.add(newBeaconData);
        } else { //editing
            CompanyBeacons.update(newBeaconData);
        }
    }


    /**
     * Returns true for every item, so all menu selections are consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { //back button
            finish();

        } else if (item.getItemId() == R.id.save) {
            saveBeacon();
        } else if (item.getItemId() == R.id.delete) {
            confirmDeleteBeacon();
        }

        return true;
    }

    /**
     * Reached only through the confirm dialog, whose menu item is visible only in edit mode.
     */
    protected void deleteBeacon() {
        progressDialogInstance.show();

        ((MyApplication) getApplication()).getApi().beaconsDelete(currentBeacon.id, getDeleteBeaconCallback());
    }

    protected Callback<Object> getDeleteBeaconCallback() {
        return new Callback<Object>() {
            // The response body is not read; success alone triggers the local delete.
            @Override
            public void onResponse(Response<Object> response) {
                //The delete succeeded, just store the change
                CompanyBeacons.delete(currentBeacon);

                setResult(BeaconList.BEACON_LIST_MODIFIED_DATA);
                finish();
            }

            @Override
            public void onFailure(Throwable t) {
                handleFailure(t);
            }
        };
    }

    /**
     * Cancel only closes the dialog. Confirm closes it and then starts the delete request.
     */
    public void confirmDeleteBeacon() {
        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder();

        alertDialogBuilder.setTitle(getString(R.string.delete_item, getString(R.string.beacon)));
        alertDialogBuilder.setMessage(getString(R.string.this_item_will_be_deleted, getString(R.string.beacon)));
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setNegativeButton(getString(R.string.back), getDialogCancelListener());

        alertDialogBuilder.setPositiveButton(getString(R.string.delete), getDialogConfirmListener());

        alertDialogBuilder.show();
    }

    /**
     * Kept as a separate method returning a new builder tied to this activity.
     */
    protected AlertDialog.Builder getAlertDialogBuilder() {
        return new AlertDialog.Builder(this);
    }

    protected DialogInterface.OnClickListener getDialogCancelListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };
    }

    protected DialogInterface.OnClickListener getDialogConfirmListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is closed before the request starts, so only the progress dialog
                // shows while waiting.
                dialog.cancel();

                deleteBeacon();
            }
        };
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.saveoption, menu);

        // Depends on initScreen having set currentBeacon during onCreate. In add mode there is
        // nothing to delete.
        if (currentBeacon == null) {
            menu.findItem(R.id.delete).setVisible(false);
        }

        return true;
    }


}
