/*
 * Loads the company's users from the API and lists their names. onCreate colours the action bar,
 * wires the list, and starts the first load. The callback dismisses the progress dialog, and on
 * success showUsers rebuilds both the users field and the adapter together. A click reads users by
 * row position. A failed load goes to ParseError and a retry toast and leaves the current list as
 * it was.
 */
package com.lordabex.timeclock;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lordabex.Callback;
import com.lordabex.models.User;
import com.lordabex.models.UserListResponse;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.timeclock.activities.SioActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Response;

/**
 * The company's users by name. A tap opens AddUser in edit mode for that user, the add button
 * opens it in add mode; either reloads the list when AddUser returns RESULT_OK.
 */
public class UserList extends SioActivity {

    /**
     * Both request codes are handled alike on return; they only tell the two launches apart.
     */
    static final int ADD_USER_REQUEST = 1;
    static final int EDIT_USER_REQUEST = 2;

    ListView listView;
    // Same order as the names in the adapter, so a row's position finds its user.
    List<User> users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.user_list_title));

        // Theme 3 is SelectedColorManager's own default, and false selects the darker form
        // colours.
        int colorTheme = PreferenceHelper.get("colorTheme", 3);
        SelectedColorManager scm = new SelectedColorManager(colorTheme, false);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(scm.getColor1())));

        listView = (ListView) findViewById(R.id.user_list);
        // The empty view shows while the adapter has no rows: before the first load, after a
        // failed first load, or for a company with no users.
        listView.setEmptyView(findViewById(R.id.user_list_empty));
        listView.setOnItemClickListener(getUserClickListener());

        loadUsers();
    }

    public void loadUsers() {
        // Each callback branch dismisses this dialog, and SioActivity dismisses it on destroy as
        // well.
        progressDialogInstance.show();
        ((MyApplication) getApplication()).getApi().usersList(getUsersCallback());
    }

    public Callback<UserListResponse> getUsersCallback() {
        return new Callback<UserListResponse>() {
            @Override
            public void onResponse(Response<UserListResponse> response) {
                progressDialogInstance.dismiss();
                List<User> loaded = response.body().users;
                // A response with no users list shows as an empty list, so the empty view appears.
                showUsers(loaded == null ? new ArrayList<User>() : loaded);
            }

            @Override
            public void onFailure(Throwable t) {
                progressDialogInstance.dismiss();
                ParseError.parse(UserList.this, t);
                Toast.makeText(UserList.this, getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Sorted by name, ignoring case; a user without a name sorts first.
     */
    private void showUsers(List<User> loaded) {
        // Sorting works on a copy, and users is replaced in the same call that sets the adapter,
        // so rows and users stay aligned.
        users = new ArrayList<>(loaded);
        Collections.sort(users, new Comparator<User>() {
            @Override
            public int compare(User user1, User user2) {
                // Null names compare as "". For example, null, "bob" and "Alice" sort as null,
                // "Alice", "bob".
                String name1 = user1.name == null ? "" : user1.name;
                String name2 = user2.name == null ? "" : user2.name;
                return name1.compareToIgnoreCase(name2);
            }
        });

        List<String> names = new ArrayList<>();
        for (User user : users) {
            names.add(user.name == null ? "" : user.name);
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    public AdapterView.OnItemClickListener getUserClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(UserList.this, AddUser.class);
                // The "id" extra puts AddUser in edit mode.
                intent.putExtra("id", users.get(position).id);
                startActivityForResult(intent, EDIT_USER_REQUEST);
            }
        };
    }

    public void addUserOnClick(View view) {
        SoundPlayer.playSound(2, this);
        // No "id" extra is sent, so AddUser opens empty to add a user.
        startActivityForResult(new Intent(this, AddUser.class), ADD_USER_REQUEST);
    }

    /**
     * AddUser sets RESULT_OK once a user is saved, whichever way it is left; anything else
     * changed nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, and a cancelled AddUser, leave the list as it is.
        if ((requestCode == ADD_USER_REQUEST || requestCode == EDIT_USER_REQUEST) && resultCode == RESULT_OK) {
            loadUsers();
        }
    }
}
