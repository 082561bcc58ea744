/*
 * An Android screen that creates a new user or edits an existing one, covering name, email, phone
 * numbers, group memberships and a role. onCreate themes the screen and fills the role spinner
 * from roles cached as JSON in shared preferences. When the launching intent carries an "id"
 * extra, it switches to edit mode, loads that user through the API and fills the fields. Chosen
 * groups live in selectedGroups and extra phone rows in phonesList, and both save paths read them.
 * Add mode sends every chosen group and phone as new. Edit mode compares the fields with the
 * loaded user and sends only additions, plus existing entries that are no longer chosen, carrying
 * their ids and a true flag.
 */
package com.lordabex.timeclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.gson.Gson;
import com.lordabex.Callback;
import com.lordabex.models.CreateUserResponse;
import com.lordabex.models.Membership;
import com.lordabex.models.Phone;
import com.lordabex.models.Role;
import com.lordabex.models.User;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.timeclock.activities.SioActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class AddUser extends SioActivity {

    /**
     * Chosen groups, each a JSON object with "id" and "name". In edit mode it is filled from the
     * loaded memberships, and the dialog checkboxes change it. The save paths read "id" from each
     * entry, and the dialog rows match entries by "name".
     */
    List<JSONObject> selectedGroups = new ArrayList<>();
    Spinner role_spinner;
    /**
     * Starts false, so the first call to showOrHideDetails reveals the role details panel.
     */
    boolean detailsShown = false;
    /**
     * Extra phone rows below the primary phone field, each tagged with a Long from
     * System.nanoTime(). deletePhone drops a row from this list, so listOfPhoneNumbers stops
     * reading its number.
     */
    List<View> phonesList = new ArrayList<>();

    /**
     * The "id" intent extra. When it is null the screen stays in add mode, and isCurrentUser is
     * then false.
     */
    String edit_user_id;
    /**
     * Set only when the profile request succeeds. The edit-mode diff builders and
     * getUserFromFields read its memberships, phones, image_url and details.
     */
    User user_to_edit;
    /**
     * Starts from the "default_role_id" preference. setUserRole replaces it with the edited user's
     * role, and the save paths replace it again with the spinner's choice. It is null when the
     * user edits their own account.
     */
    String selected_role_id = "";

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Role names in the same order as getRolesList, so spinner position i is role i.
     */
    List<String> role_spinner_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // populateRoleSpinner runs before edit mode is entered, so setUserRole can later rely on
        // role_spinner and role_spinner_list being set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        populateRoleSpinner();

        // The theme index defaults to 3 when none is stored. Its two colours tint the button
        // texts, the action bar and the gradient background.
        int colorTheme = preferences.getInt("colorTheme", 3);
        SelectedColorManager scm = new SelectedColorManager(colorTheme, false);
        int color1 = scm.getColor1();
        int color2 = scm.getColor2();

        TextView addusertext = (TextView) findViewById(R.id.adduserbutton);
        addusertext.setTextColor(getResources().getColor(color1));
        TextView edituser = (TextView) findViewById(R.id.edituserbutton);
        edituser.setTextColor(getResources().getColor(color1));

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(color1)));
        LinearLayout loginLayout = (LinearLayout) findViewById(R.id.joinlayout);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                getResources().getColor(color1), getResources().getColor(color2)});
        gd.setCornerRadius(0f);
        loginLayout.setBackgroundDrawable(gd);

        edit_user_id = getIntent().getStringExtra("id");

        // A missing "id" extra leaves the add button visible and the screen in create mode.
        if (edit_user_id != null) {
            setScreenToEditMode();
        }
    }

    /**
     * Swaps the add button for the edit button and starts the profile load. The fields are filled
     * later, when the response arrives. Role controls are hidden at once if the edited user is the
     * signed-in one.
     */
    private void setScreenToEditMode() {
        getSupportActionBar().setTitle(getString(R.string.edit_user));
        findViewById(R.id.adduserbutton).setVisibility(View.GONE);
        findViewById(R.id.edituserbutton).setVisibility(View.VISIBLE);
        loadUserInformation();
        checkForCurrentUser();
    }

    public void showOrHideDetails(View v) {
        if (detailsShown) {
            detailsShown = false;
            findViewById(R.id.role_details).setVisibility(View.GONE);
        } else {
            detailsShown = true;
            findViewById(R.id.role_details).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sorts the role's permissions into two bulleted lists. Each key is read by reflection as a
     * boolean field on Role, and its label comes from the "role_<key>" string resource. Example: a
     * role with only billing true puts the billing label under "can" and the other sixteen under
     * "cannot". A section's title is hidden when its list is empty.
     */
    public void roleCanAndCannots(Role role) {
        TextView canTextView = (TextView) findViewById(R.id.can_list);
        TextView cannotTextView = (TextView) findViewById(R.id.cannot_list);

        canTextView.setText("");
        cannotTextView.setText("");

        List<String> canList = new ArrayList<>();
        List<String> cannotList = new ArrayList<>();

        // Each key names both a boolean field on Role and a "role_<key>" string resource
        List<String> keys = new ArrayList<>();
        keys.add("manage_company_and_users");
        keys.add("billing");
        keys.add("followed_users");
        keys.add("reminders");
        keys.add("safeties");
        keys.add("user_board");
        keys.add("manage_groups_and_memberships");
        keys.add("manage_others_archives");
        keys.add("manage_others_futures");
        keys.add("manage_others_status");
        keys.add("manage_own_archives");
        keys.add("manage_own_futures");
        keys.add("manage_own_status");
        keys.add("view_others_archives");
        keys.add("view_others_futures");
        keys.add("view_others_reports");
        keys.add("view_user_board_updated_at");

        for (String key : keys) {
            // getIdentifier returns 0 for a missing resource, and getString(0) then throws. A
            // field that is missing, not accessible or not boolean also throws. In every such case
            // only that key is skipped.
            try {
                String translatedString = getString(getResources().getIdentifier("role_" + key, "string", getPackageName()));
                Field field = role.getClass().getDeclaredField(key);
                if ((boolean) field.get(role)) {
                    canList.add(translatedString);
                } else {
                    cannotList.add(translatedString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (String permission : canList) {
            canTextView.append("• " + permission + "\n");
        }

        for (String permission : cannotList) {
            cannotTextView.append("• " + permission + "\n");
        }

        if (canList.size() == 0) {
            findViewById(R.id.role_details_can_title).setVisibility(View.GONE);
        } else {
            findViewById(R.id.role_details_can_title).setVisibility(View.VISIBLE);
        }

        if (cannotList.size() == 0) {
            findViewById(R.id.role_details_cannot_title).setVisibility(View.GONE);
        } else {
            findViewById(R.id.role_details_cannot_title).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the role whose id matches the stored default, ignoring case. If none matches,
     * position 0 is used, and if no roles are cached the spinner is empty. Each cached role must
     * have a non-null id for the comparison.
     */
    public void populateRoleSpinner() {
        role_spinner = (Spinner) findViewById(R.id.role_spinner);

        selected_role_id = preferences.getString("default_role_id", "");

        List<Role> allRoles = getRolesList();
        int defaultSelected = 0;
        role_spinner_list = new ArrayList<>();
        for (int i = 0; i < allRoles.size(); i++) {
            Role role = allRoles.get(i);
            if (role.id.equalsIgnoreCase(selected_role_id)) {
                defaultSelected = i;
            }

            role_spinner_list.add(role.name);
        }


        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, role_spinner_list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        role_spinner.setAdapter(adapter);

        // The listener is attached before setSelection, so the initial selection also fills the
        // can and cannot lists.
        role_spinner.setOnItemSelectedListener(getItemSelectedCallback(allRoles));
        role_spinner.setSelection(defaultSelected);
    }

    /**
     * The position is used directly as an index into allRoles. This is correct only because
     * role_spinner_list was built from the same list in the same order.
     */
    public AdapterView.OnItemSelectedListener getItemSelectedCallback(final List<Role> allRoles) {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Role selectedRole = allRoles.get(position);
                roleCanAndCannots(selectedRole);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the role title, spinner and info when the signed-in user edits their own account.
     * getUserFromFields then sends a null role for them.
     */
    public void checkForCurrentUser() {
        if (isCurrentUser()) {
            findViewById(R.id.role_spinner_info).setVisibility(View.GONE);
            findViewById(R.id.role_spinner).setVisibility(View.GONE);
            findViewById(R.id.role_spinner_title).setVisibility(View.GONE);
        }
    }

    /**
     * Compares the stored "current_user_id" with the edited id. In add mode edit_user_id is null,
     * so this is false.
     */
    private boolean isCurrentUser() {
        String currentUserID = PreferenceHelper.get("current_user_id", "");
        return (currentUserID.equals(edit_user_id));
    }

    /**
     * Requests the profile with memberships, each membership's group, and phones included. The
     * progress dialog stays up until either callback runs.
     */
    public void loadUserInformation() {

        progressDialogInstance.show();
        MyApplication application = (MyApplication) getApplication();
        application.getApi().usersProfile(null, edit_user_id,
                "memberships, memberships.group, phones", getUserCallback());

    }

    /**
     * On success the response's single user is stored before the fields are filled, because the
     * diff builders read it. On failure the error is reported and the screen closes, since editing
     * cannot go on without the loaded user.
     */
    public Callback<CreateUserResponse> getUserCallback() {
        return new Callback<CreateUserResponse>() {
            @Override
            public void onResponse(Response<CreateUserResponse> response) {
                user_to_edit = response.body().users;
                populateFieldsWithUserData();
                progressDialogInstance.dismiss();
            }

            @Override
            public void onFailure(Throwable throwable) {

                progressDialogInstance.dismiss();
                ParseError.parse(AddUser.this, throwable);
                finish();

            }
        };
    }

    /**
     * Writes the group names into the spinnermask text joined by ", ", so groups A, B, C show as
     * "A, B, C". An empty list shows the select_groups prompt instead. Entries are appended to
     * selectedGroups without clearing it first, so it expects to run once per load.
     */
    public void setUserGroups(List<Membership> groups) {

        TextView spinner = (TextView) findViewById(R.id.spinnermask);
        spinner.setText("");

        for (int i = 0; i < groups.size(); i++) {

            if (i == groups.size() - 1) {

                spinner.append(groups.get(i).group.name);
                selectedGroups.add(buildGroupJsonObject(groups.get(i)));

            } else {
                spinner.append(groups.get(i).group.name + ", ");
                selectedGroups.add(buildGroupJsonObject(groups.get(i)));

            }

        }

        if (groups.size() == 0) {
            spinner.setText(getResources().getString(R.string.select_groups));
        }

    }

    /**
     * Diffs the chosen groups against the loaded memberships, comparing ids while ignoring case.
     * Example: loaded {g1, g2} and chosen {g2, g3} give a new Membership for g3 (null id, flag
     * false) and one for g1 with its existing id, group and flag true. g2 is unchanged and is not
     * sent. It throws JSONException if a chosen entry lacks "id".
     */
    public List<Membership> buildListOfMemberships() throws JSONException {
        List<Membership> memberships = new ArrayList<>();

        for (int i = 0; i < selectedGroups.size(); i++) {
            String memberships_group_id = selectedGroups.get(i).getString("id");

            boolean is_new = true;
            for (int j = 0; j < user_to_edit.memberships.size(); j++) {
                if (user_to_edit.memberships.get(j).group.id.equalsIgnoreCase(memberships_group_id)) {
                    is_new = false;
                }
            }

            if (is_new) {
                memberships.add(new Membership(null, memberships_group_id, false, null));
            }
        }

        for (int i = 0; i < user_to_edit.memberships.size(); i++) {
            Membership existingMembership = user_to_edit.memberships.get(i);
            String existingGroupId = existingMembership.group.id;
            boolean is_new = true;
            for (int j = 0; j < selectedGroups.size(); j++) {
                if (selectedGroups.get(j).getString("id").equalsIgnoreCase(existingGroupId)) {
                    is_new = false;
                }
            }

            if (is_new) {
                memberships.add(new Membership(existingMembership.id, existingMembership.group.id, true, existingMembership.group));
            }
        }

        return memberships;
    }


    /**
     * Same diff for phone numbers, compared ignoring case. Example: loaded ["a", "b"] and fields
     * ["b", "c"] give a new Phone "c" with flag false and the existing "a" with its id and flag
     * true. Duplicate numbers in the fields are each added as new if absent from the loaded
     * phones.
     */
    public List<Phone> buildListOfPhones() {
        List<Phone> phones = new ArrayList<>();


        List<String> listOfPhoneNumbers = listOfPhoneNumbers();
        for (int i = 0; i < listOfPhoneNumbers.size(); i++) {
            String newPhoneNumber = listOfPhoneNumbers.get(i);

            boolean is_new = true;

            for (int j = 0; j < user_to_edit.phones.size(); j++) {
                if (user_to_edit.phones.get(j).number.equalsIgnoreCase(newPhoneNumber)) {
                    is_new = false;
                }
            }

            if (is_new) {
                phones.add(new Phone(null, newPhoneNumber, false));
            }
        }

        for (int i = 0; i < user_to_edit.phones.size(); i++) {

            Phone existingPhone = user_to_edit.phones.get(i);
            String existingNumber = existingPhone.number;
            boolean is_new = true;
            for (int j = 0; j < listOfPhoneNumbers.size(); j++) {
                if (listOfPhoneNumbers.get(j).equalsIgnoreCase(existingNumber)) {
                    is_new = false;
                }
            }

            if (is_new) {
                phones.add(new Phone(existingPhone.id, existingPhone.number, true));
            }

        }

        return phones;
    }

    /**
     * Reduces a membership to the {"id", "name"} shape that selectedGroups and the dialog rows
     * expect. It returns null if building the object fails.
     */
    public JSONObject buildGroupJsonObject(Membership membership) {

        try {

            JSONObject group = new JSONObject();
            group.put("id", membership.group.id);     //ID
            group.put("name", membership.group.name); //Name
            return group;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }


    /**
     * The first phone goes into the primary field and each later one gets its own row, in server
     * order. An empty list leaves the primary field untouched.
     */
    public void setUserPhones(List<Phone> phones) {
        if (phones.size() > 0) {
            Phone first = phones.get(0);
            EditText primary_phone_edittext = (EditText) findViewById(R.id.joinprimaryphone);
            primary_phone_edittext.setText(first.number);
        }

        for (int i = 1; i < phones.size(); i++) {
            addPhoneNumberRow(phones.get(i).number);
        }
    }

    /**
     * Runs once the profile has loaded. Groups and phones are restored before the role, and
     * setUserRole then moves the spinner to the user's role.
     */
    public void populateFieldsWithUserData() {

        EditText userName, userEmail;

        userName = (EditText) findViewById(R.id.joinname);
        userEmail = (EditText) findViewById(R.id.joinemail);

        userName.setText(user_to_edit.name);
        userEmail.setText(user_to_edit.email);

        setUserGroups(user_to_edit.memberships);
        setUserPhones(user_to_edit.phones);
        setUserRole(user_to_edit.role_id);
    }

    /**
     * Maps the role id to its name, then to that name's position in role_spinner_list. With
     * duplicate names, indexOf picks the first. If no cached role matches, the spinner is left as
     * it is, though selected_role_id still takes the given id.
     */
    public void setUserRole(String role_id) {
        selected_role_id = role_id;
        List<Role> allRoles = getRolesList();

        for (Role role : allRoles) {
            if (role_id.equalsIgnoreCase(role.id)) {
                int index = role_spinner_list.indexOf(role.name);
                role_spinner.setSelection(index);
                break;
            }
        }
    }

    /**
     * Returns the id of the first role whose name matches, ignoring case, or "" when none does.
     * The spinner text is turned back into an id this way.
     */
    public String getRoleIdFromName(String role_name) {
        List<Role> allRoles = getRolesList();
        for (Role role : allRoles) {
            if (role_name.equalsIgnoreCase(role.name)) {
                return role.id;
            }
        }

        return "";
    }


    /**
     * Parses the "roles" preference with Gson on every call. An empty or missing value gives an
     * empty list, and the result is wrapped in an ArrayList so it can be changed.
     */
    public List<Role> getRolesList() {
        List<Role> allRoles;
        String roleString = preferences.getString("roles", "");
        if (roleString.isEmpty()) {
            allRoles = new ArrayList<>();
        } else {
            Gson gson = new Gson();
            allRoles = new ArrayList<>((Arrays.asList(gson.fromJson(roleString, Role[].class))));
        }
        return allRoles;
    }

    /**
     * Checks name before email and reports only the first empty field. The request is sent only
     * when both are filled.
     */
    public void saveEditedUser() {
        EditText user_name = (EditText) findViewById(R.id.joinname);
        EditText user_email = (EditText) findViewById(R.id.joinemail);

        if (user_name.getText().toString().isEmpty()) {

            user_name.setError(getString(R.string.required));

        } else if (user_email.getText().toString().isEmpty()) {

            user_email.setError(getString(R.string.required));

        } else {
            editUserCall();
        }
    }

    /**
     * Any exception while building the user from the fields, such as a chosen group without an id,
     * shows a retry toast and sends nothing.
     */
    public void editUserCall() {
        User userFromFields;
        try {
            userFromFields = getUserFromFields();
        } catch (Exception e) {
            showToast(getString(R.string.please_try_again));
            return;
        }

        progressDialogInstance.show();
        MyApplication application = (MyApplication) getApplication();
        application.getApi().usersUpdateProfile("", edit_user_id, userFromFields, getEditUserCallback());
    }

    /**
     * On success it sets RESULT_OK so the caller can refresh, then closes. Failures go through the
     * same error mapping as creation, pointing at the email field.
     */
    public Callback<CreateUserResponse> getEditUserCallback() {
        return new Callback<CreateUserResponse>() {
            @Override
            public void onResponse(Response<CreateUserResponse> response) {
                setResult(RESULT_OK);
                progressDialogInstance.dismiss();
                finish();
            }

            @Override
            public void onFailure(Throwable throwable) {
                EditText user_email = (EditText) findViewById(R.id.joinemail);
                handleUserError(throwable, user_email);
            }
        };
    }

    /**
     * The role comes from the text of the spinner's selected view, turned back into an id by name.
     * If no view is selected, the earlier selected_role_id is kept. image_url and details are
     * copied from the loaded user, so the update does not change them.
     */
    public User getUserFromFields() throws JSONException {
        if (isCurrentUser()) {
            selected_role_id = null;
        } else if (role_spinner.getSelectedView() != null) {
            TextView text = ((TextView) role_spinner.getSelectedView());
            String selectedRoleName = text.getText().toString();
            selected_role_id = getRoleIdFromName(selectedRoleName);
        }

        EditText user_name = (EditText) findViewById(R.id.joinname);
        EditText user_email = (EditText) findViewById(R.id.joinemail);

        User user = new User();
        user.name = user_name.getText().toString();
        user.email = user_email.getText().toString();
        user.image_url = user_to_edit.image_url;
        user.details = user_to_edit.details;
        user.memberships = buildListOfMemberships();
        user.phones = buildListOfPhones();
        user.role_id = selected_role_id;

        return user;
    }

    /**
     * Lists the groups cached in the "groups" preference as checkbox rows. An empty preference is
     * not valid JSON for JSONArray, so the exception is swallowed and no dialog appears.
     */
    public void editGroups(View view) {
        try {
            JSONArray myGroups = new JSONArray(preferences.getString("groups", ""));
            AppCompatDialog groupDialog = new AppCompatDialog(this);
            groupDialog.setContentView(R.layout.group_list);

            ListView mgroup_list = (ListView) groupDialog.findViewById(R.id.lv);
            ArrayList<JSONObject> groupArrayList = new ArrayList<>();

            for (int i = 0; i < myGroups.length(); i++) {
                JSONObject obj = myGroups.getJSONObject(i);

                groupArrayList.add(obj);
            }

            ListAdapter adapter = new MembershipAdapter(this, groupArrayList);
            mgroup_list.setAdapter(adapter);
            groupDialog.setCancelable(true);
            groupDialog.setTitle(getResources().getString(R.string.select_groups));
            groupDialog.show();

        } catch (Exception e) {
        }

    }

    public void doEditUser(View view) {
        saveEditedUser();
    }

    /**
     * Plays sound 2 and then checks the same required fields as the edit path, name first.
     */
    public void doAddUser(View view) {
        SoundPlayer.playSound(2, this);
        EditText user_name = (EditText) findViewById(R.id.joinname);
        EditText user_email = (EditText) findViewById(R.id.joinemail);

        String userNameString = user_name.getText().toString();
        String userEmailString = user_email.getText().toString();

        if (userNameString.isEmpty()) {
            user_name.setError(getString(R.string.required));
        } else if (userEmailString.isEmpty()) {
            user_email.setError(getString(R.string.required));
        } else {
            addNewUser(user_name, user_email);
        }
    }

    /**
     * Unlike edit mode there is no loaded user to compare with, so every chosen group and phone is
     * sent as new.
     */
    private void addNewUser(EditText user_name, EditText user_email) {
        setSelectedRoleId();

        User user = new User();
        user.name = user_name.getText().toString();
        user.email = user_email.getText().toString();
        user.memberships = getSelectedMemberships();
        user.phones = getSelectedPhones();
        user.role_id = selected_role_id;

        progressDialogInstance.show();
        MyApplication application = (MyApplication) getApplication();
        application.getApi().usersCreate(user, getAddUserCallback(user_email));
    }

    /**
     * A chosen group without "id" becomes a membership with an empty group id rather than
     * throwing.
     */
    private List<Membership> getSelectedMemberships() {
        List<Membership> memberships = new ArrayList<>();
        for (int i = 0; i < selectedGroups.size(); i++) {
            JSONObject group = selectedGroups.get(i);
            Membership m = new Membership(null, getStringFromJsonObject(group, "id"), false, null);
            memberships.add(m);
        }
        return memberships;
    }

    private List<Phone> getSelectedPhones() {
        List<Phone> phones = new ArrayList<>();
        List<String> phoneNumbers = listOfPhoneNumbers();
        for (int i = 0; i < phoneNumbers.size(); i++) {
            String phoneNumber = phoneNumbers.get(i);
            Phone p = new Phone(null, phoneNumber, false);
            phones.add(p);
        }
        return phones;
    }

    /**
     * Reads the role from the spinner's displayed name and maps it back to an id.
     */
    private void setSelectedRoleId() {
        TextView text = ((TextView) role_spinner.getSelectedView());
        // With no roles stored the spinner is empty, and the default role from populateRoleSpinner stays.
        if (text == null) {
            return;
        }
        String selectedRoleName = text.getText().toString();
        selected_role_id = getRoleIdFromName(selectedRoleName);
    }

    /**
     * Returns "" instead of throwing when the key is missing.
     */
    public String getStringFromJsonObject(JSONObject j, String key) {
        try {
            return j.getString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * On success it sets RESULT_OK and offers to add another user. The user_email field is passed
     * so that email errors can be shown on it.
     */
    public Callback<CreateUserResponse> getAddUserCallback(final EditText user_email) {
        return new Callback<CreateUserResponse>() {
            @Override
            public void onResponse(Response<CreateUserResponse> response) {
                setResult(RESULT_OK);
                showAddAnotherDialog();
                progressDialogInstance.dismiss();
            }

            @Override
            public void onFailure(Throwable t) {
                handleUserError(t, user_email);
            }
        };
    }

    /**
     * Checks the user limit first, then an invalid email, then a taken email, and falls back to a
     * generic retry alert. The progress dialog is dismissed on every branch.
     */
    private void handleUserError(Throwable t, EditText user_email) {
        if (isLimitReached(t)) {
            showAlertDialog(getString(R.string.error), getString(R.string.reached_maximum_number_of_users));
        } else if (isEmailInvalid(t)) {
            user_email.setError(getString(R.string.format_error, getString(R.string.email), getString(R.string.invalid_er)));
            user_email.requestFocus();
        } else if (isEmailTaken(t)) {
            user_email.setError(getString(R.string.format_error, getString(R.string.email), getString(R.string.taken)));
            user_email.requestFocus();
        } else {
            ParseError.parse(this, t);
            showAlertDialog(getString(R.string.error), getString(R.string.please_try_again));
        }
        progressDialogInstance.dismiss();
    }

    private boolean isLimitReached(Throwable t) {
        return isKeyError(t, "base", "greater_than");
    }

    private boolean isEmailInvalid(Throwable t) {
        return isKeyError(t, "email", "invalid");
    }

    private boolean isEmailTaken(Throwable t) {
        return isKeyError(t, "email", "taken");
    }

    /**
     * Matches when the throwable's message is the field key and its cause's message is the error
     * code. For example, message "email" with cause message "invalid" makes isEmailInvalid true.
     */
    private boolean isKeyError(Throwable t, String expectedKey, String expectedMessage) {
        return t.getCause() != null &&
                t.getCause().getMessage() != null &&
                t.getMessage().equals(expectedKey) &&
                t.getCause().getMessage().equals(expectedMessage);
    }

    /**
     * The button's parent is the phone row. Its tag is matched against phonesList to remove the
     * row from the list, and the row is then hidden rather than removed from the layout.
     */
    public void deletePhone(View view) {
        View layout = (View) view.getParent();
        Long tag1 = (Long) layout.getTag();

        for (int i = 0; i < phonesList.size(); i++) {
            Long tag2 = (Long) phonesList.get(i).getTag();

            if (tag1.longValue() == tag2.longValue()) {
                phonesList.remove(i);
            }

        }

        layout.setVisibility(View.GONE);
    }

    /**
     * Each row gets a System.nanoTime() tag so deletePhone can find it. Only empty rows, which
     * come from addPhone, take focus, so rows filled from a loaded user leave the focus where it
     * is.
     */
    public void addPhoneNumberRow(String number) {

        LinearLayout layout_to_insert = (LinearLayout) findViewById(R.id.phones);
        LayoutInflater inflater = getLayoutInflater();
        View phoneRow = inflater.inflate(R.layout.phonerow, null, false);
        phoneRow.setTag(System.nanoTime());

        EditText phone = (EditText) phoneRow.findViewById(R.id.joinphone);
        phone.setText(number);

        phonesList.add(phoneRow);
        layout_to_insert.addView(phoneRow);
        if (number.isEmpty()) {
            phone.requestFocus();
        }
    }

    public void addPhone(View view) {
        addPhoneNumberRow("");
    }

    /**
     * Collects the primary number first, then each remaining row in order, skipping empty fields.
     * Example: primary "a" and rows "", "b" give ["a", "b"].
     */
    public List<String> listOfPhoneNumbers() {

        List<String> numbers = new ArrayList<>();

        EditText primary_field = (EditText) findViewById(R.id.joinprimaryphone);
        if (!primary_field.getText().toString().isEmpty()) {
            numbers.add(primary_field.getText().toString());
        }

        for (int i = 0; i < phonesList.size(); i++) {
            View phoneView = phonesList.get(i);

            EditText phone = (EditText) phoneView.findViewById(R.id.joinphone);
            if (!phone.getText().toString().isEmpty()) {
                numbers.add(phone.getText().toString());
            }

        }
        return numbers;
    }

    /**
     * The button is tinted after show() because getButton returns null until the dialog has been
     * shown.
     */
    public void showAlertDialog(String title, String message) {
        int colorTheme = preferences.getInt("colorTheme", 3);
        SelectedColorManager scm = new SelectedColorManager(colorTheme, false);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(true);
        alert.setNegativeButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = alert.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(scm.getColor1()));
    }

    /**
     * It cannot be cancelled, so the user must choose. "Add user" starts a fresh AddUser and
     * closes this one, and "Back" just closes.
     */
    public void showAddAnotherDialog() {
        int colorTheme = preferences.getInt("colorTheme", 3);
        SelectedColorManager scm = new SelectedColorManager(colorTheme, false);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getResources().getString(R.string.add_user));
        alert.setMessage(getResources().getString(R.string.user_added));
        alert.setCancelable(false);
        alert.setPositiveButton(getResources().getString(R.string.add_user), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent add_user = new Intent(AddUser.this, AddUser.class);
                startActivity(add_user);
                finish();
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        AlertDialog dialog = alert.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(scm.getColor1()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(scm.getColor1()));
    }

    /**
     * Inner, not static, so its rows can read and change the activity's selectedGroups and update
     * the spinnermask text.
     */
    public class MembershipAdapter extends ArrayAdapter<JSONObject> {
        public MembershipAdapter(Context context, List<JSONObject> groups) {
            super(context, R.layout.grouprow3, groups);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // Get the data item for this position
            final JSONObject group = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.grouprow3, null);
            }
            // Lookup view for data population
            TextView tv = (TextView) convertView.findViewById(R.id.tv);
            AppCompatCheckBox cb = (AppCompatCheckBox) convertView.findViewById(R.id.cb);
            // The listener is cleared before the box is reset, so a recycled row's old listener
            // does not fire and change selectedGroups for another group.
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(false);

            // A row is checked when any chosen group has the same name, ignoring case. Matching is
            // by name, not id.
            for(int i = 0; i < selectedGroups.size(); i++){

                try {

                    if (selectedGroups.get(i).getString("name").equalsIgnoreCase(group.getString("name"))) {
                        cb.setChecked(true);
                    }

                }catch(Exception ev){

                }

            }

            try {
                tv.setText(group.getString("name"));

            } catch (Exception e) {
                tv.setText(" ");
            }


            // Checking adds this group's object, and unchecking removes chosen entries with the
            // same name. Either way the summary text is rebuilt from the list.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    selectedGroups.add(group);
                }else{
                    for(int i = 0; i < (selectedGroups.size() ); i++){
                        try{
                            if(selectedGroups.get(i).getString("name").equalsIgnoreCase(group.getString("name"))){
                                selectedGroups.remove(i);
                            }
                        }catch(Exception e){

                        }
                    }
                }

            // Rebuilds the summary the same way as setUserGroups, joining names with ", " or
            // showing the select_groups prompt when the list is empty.
            try {
                TextView spinner = (TextView) findViewById(R.id.spinnermask);
                spinner.setText("");

                for (int i = 0; i < selectedGroups.size(); i++) {

                    if(i == selectedGroups.size() - 1){
                        spinner.append(selectedGroups.get(i).getString("name"));

                    }else{
                        spinner.append(selectedGroups.get(i).getString("name") + ", ");
                    }

                }

                if (selectedGroups.size() == 0) {
                    spinner.setText(getResources().getString(R.string.select_groups));
                }

            }catch(Exception e){
                e.printStackTrace();

            }

                }
            });

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
