package com.lordabex.timeclock;

import static com.lordabex.timeclock.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.*;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.lordabex.models.*;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.timeclock.models.CompanyBeacons;
import com.scottyab.aescrypt.AESCrypt;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;

import standin.ApiServer;
import standin.S3Server;

/**
 * Every BluetoothLeAdvertiser the app gets in these tests runs Air's methods in place of the
 * platform's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.Air.class)
public class SettingsTest {
    /**
     * Returned by servers() in setUp, so each test sees server state that was reset for it alone.
     */
    ApiServer server;
    /**
     * Ids of the seeded company, its admin and its roles, used to check what the screens sent.
     */
    ApiServer.Seed seed;

    /** The device's LE advertiser: what it sends (null: nothing); a start while sending fails. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class Air {
        /**
         * Static, so it outlives a test; setUp sets it back to null before each one.
         */
        static AdvertiseData sending;

        /**
         * The callback is never invoked, so the app hears neither success nor failure from a
         * start.
         */
        @Implementation
        protected void startAdvertising(AdvertiseSettings s, AdvertiseData data, AdvertiseCallback c) {
            if (sending == null) sending = data;
        }

        /**
         * Clears whatever is sending, whichever callback is passed.
         */
        @Implementation
        protected void stopAdvertising(AdvertiseCallback c) {
            sending = null;
        }

        /**
         * Call only while something is sending. Takes the manufacturer-specific entry under key
         * 0x004C, checks that it has 23 bytes starting 2, 21, then reads bytes 2 to 17 as two
         * big-endian longs: the first eight bytes are the UUID's high half, the next eight its low
         * half.
         */
        static String uuid() {
            byte[] f = sending.getManufacturerSpecificData().get(0x004C);
            assertEquals("23 2 21", f.length + " " + f[0] + " " + f[1]);
            ByteBuffer b = ByteBuffer.wrap(f, 2, 16);
            return new UUID(b.getLong(), b.getLong()).toString();
        }
    }

    /**
     * servers() has to run before seedAdmin(), which seeds through the server it starts; the
     * permissions and the adapter state let the app reach the camera and advertising code.
     */
    @Before
    public void setUp() {
        server = servers();
        seed = seedAdmin();
        Air.sending = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
    }

    /**
     * Runs every task already due on the main looper without moving its clock on.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock on by ms and runs the tasks that fall due within that time, so
     * a timed change can be checked before and after it.
     */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * setup() takes the screen through create, start and resume to visible; idling then runs what
     * it posted, such as the callbacks of calls that have already answered. A null intent is
     * allowed.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Idles first so a start posted by the screen has happened; getNextStartedActivity consumes
     * the intent, so a second call gives the next start or null.
     */
    static Intent next(Activity a) {
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Stands in for returning from a child screen: the child has to be finishing, its result code
     * goes to the list as the result for the intent that started it, with no data, and idling lets
     * the list act on it.
     */
    static void back(Activity list, Intent started, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(list).receiveResult(started, shadowOf(child).getResultCode(), null);
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /**
     * String.valueOf turns a field with no error into "null", which tests compare against.
     */
    static String error(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getError());
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * A dialog that is not the platform AlertDialog, such as the androidx one, reads as "".
     */
    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof android.app.AlertDialog ? String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()) : "";
    }

    /**
     * editGroups(null) opens the group chooser. A row matches when its text contains the name in
     * quotes, so "Night" matches a row with "Night" in quotes but not one with "Nightly". getView
     * with a null convertView builds the row bound to that item, so clicking its checkbox goes
     * through the adapter's own listener; the chooser is dismissed afterwards.
     */
    static void toggleGroup(AddUser add, String name) {
        add.editGroups(null);
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        for (int i = 0; i < lv.getCount(); i++) {
            if (lv.getItemAtPosition(i).toString().contains('"' + name + '"'))
                lv.getAdapter().getView(i, null, lv).findViewById(R.id.cb).performClick();
        }
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Sorted: a value sent twice shows. */
    static List<String> values(List<JsonObject> list, String key) {
        return list.stream().map(o -> o.get(key).getAsString()).sorted().collect(Collectors.toList());
    }

    /**
     * Looks the id up in the roles stored in preferences; get() throws when no role has that id,
     * which fails the test.
     */
    static String roleName(String id) {
        return PreferenceHelper.getList("roles", new ArrayList<Role>(), Role[].class).stream()
                .filter(r -> r.id.equals(id)).findFirst().get().name;
    }

    /**
     * Created through the API with a random UUID, then added to CompanyBeacons so that
     * CompanyBeacons.find and the beacon screens can see it without a reload.
     */
    String addBeacon(String name) {
        Beacon b = new Beacon();
        b.name = name;
        b.uuid = UUID.randomUUID().toString();
        CreateBeaconResponse r = call(cb -> api().beaconsCreate(b, cb));
        CompanyBeacons.add(r.beacons);
        return r.beacons.id;
    }

    /**
     * Clicks the broadcast checkbox of each row whose beacon has that name, through the adapter as
     * toggleGroup does.
     */
    static void tick(BeaconList list, String name) {
        ListView lv = list.listView;
        for (int i = 0; i < lv.getCount(); i++)
            if (((Beacon) lv.getItemAtPosition(i)).name.equals(name))
                lv.getAdapter().getView(i, null, lv).findViewById(R.id.beacon_broadcast).performClick();
    }

    // ---- Jobs ----

    @Test
    public void settingsAreWhatTheScanScreenUsesAndLogoutClearsAll() throws Exception {
        // Registers a camera with facing 0 and one with facing 1, so the scan screen can open
        // either one.
        for (int facing : new int[]{0, 1}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Logs in through the login screen itself; waitFor is needed because the screen opens the
        // scan screen only after the server answers.
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.email, EMAIL);
        type(login, R.id.password, PASSWORD);
        login.findViewById(R.id.doLogin).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        var scanC = Robolectric.buildActivity(ScanActivity.class, next(login)).setup();
        ScanActivity scan = scanC.get();
        // adminScan opens the admin dialog; once the entered credentials are checked by the
        // server, the scan screen starts the settings screen.
        scan.adminScan(null);
        AlertDialog admin = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) admin.findViewById(R.id.admin_email)).setText(EMAIL);
        ((TextView) admin.findViewById(R.id.admin_password)).setText(PASSWORD);
        admin.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);

        SettingsActivity settings = start(SettingsActivity.class, next(scan));
        settings.themeSpinner.setSelection(0, false);
        settings.cameraSpinner.setSelection(0, false);
        settings.secondsSpinner.setSelection(4, false);
        type(settings, R.id.default_in, "Morning");
        type(settings, R.id.default_out, "Evening");
        settings.findViewById(R.id.send_logs).performClick();
        idle();
        // Pausing and resuming the scan screen makes it pick up the settings chosen above, as the
        // colour and camera checks below show.
        scanC.pause().resume();
        assertEquals(scan.getResources().getColor(R.color.theme0_scan_color3),
                ((ColorDrawable) scan.findViewById(R.id.background).getBackground()).getColor());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // A badge code is the admin's id encrypted with the company's badge salt.
        String badge = AESCrypt.encrypt(server.company(seed.companyId).badgeSalt, seed.adminId);
        Badges.scan(scan, badge);
        var me = server.user(seed.adminId);
        // The first scan records with the default in comment and, as the wait on S3 shows, the
        // logs the settings screen asked to send are uploaded.
        waitFor(() -> "Morning".equals(me.comment));
        waitFor(() -> !S3Server.objects().isEmpty());
        waitFor(() -> scan.findViewById(R.id.success_overlay).getVisibility() == View.VISIBLE);
        // With seconds choice 4 the overlay is still shown 4500 ms after it appeared and gone 600
        // ms later.
        later(4500);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.success_overlay).getVisibility());
        later(600);
        assertEquals(View.GONE, scan.findViewById(R.id.success_overlay).getVisibility());
        Badges.scan(scan, badge);
        // The second scan of the same badge records with the default out comment.
        waitFor(() -> "Evening".equals(me.comment));

        // Logging out opens the login screen and leaves no preference stored.
        settings.findViewById(R.id.settings_logout).performClick();
        assertEquals(LoginActivity.class.getName(), next(settings).getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getAll().isEmpty());
    }

    @Test
    public void addUserFromTheList() {
        String night = server.addGroup(seed.companyId, "Night");
        login(EMAIL, PASSWORD);
        UserList list = start(UserList.class, null);
        // One row at first: the seeded admin.
        waitFor(() -> list.listView.getCount() == 1);
        list.findViewById(R.id.user_list_add).performClick();
        Intent started = next(list);
        AddUser add = start(AddUser.class, started);
        // A new user gets the default role preselected, and the can and cannot lists follow that
        // role.
        assertEquals(roleName(seed.defaultRoleId), add.role_spinner.getSelectedItem());
        assertTrue(text(add, R.id.can_list).contains(str(R.string.role_manage_own_status)));
        assertTrue(text(add, R.id.cannot_list).contains(str(R.string.role_manage_company_and_users)));
        toggleGroup(add, "Night");
        type(add, R.id.joinname, "Carol");
        type(add, R.id.joinemail, "carol@acme.test");
        type(add, R.id.joinprimaryphone, "111");
        // Adds rows 222 and 333 after the primary 111; deleting child 1 of the first added row
        // removes 222, so the server ends up with 111 and 333.
        for (String number : new String[]{"222", "333"}) {
            later(500);
            add.addPhone(null);
            ((TextView) add.phonesList.get(add.phonesList.size() - 1).findViewById(R.id.joinphone)).setText(number);
        }
        add.deletePhone(((ViewGroup) add.phonesList.get(0)).getChildAt(1));
        add.findViewById(R.id.adduserbutton).performClick();
        waitFor(() -> str(R.string.user_added).equals(message()));

        UserListResponse users = call(cb -> api().usersList(cb));
        // Index 1 is the new user, since the admin is at index 0.
        var carol = server.user(users.users.get(1).id);
        assertEquals("Carol " + seed.defaultRoleId, carol.name + " " + carol.roleId);
        assertEquals(List.of(night), values(carol.memberships, "group_id"));
        assertEquals(List.of("111", "333"), values(carol.phones, "number"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        back(list, started, add);
        waitFor(() -> list.listView.getCount() == 2);
        assertEquals("Carol", list.listView.getItemAtPosition(1));
    }

    @Test
    public void editUsersFromTheListOneselfWithoutRole() {
        String day = server.addGroup(seed.companyId, "Day");
        String night = server.addGroup(seed.companyId, "Night");
        login(EMAIL, PASSWORD);
        User bobIn = new User();
        bobIn.name = "Bob";
        bobIn.email = "bob@acme.test";
        // Bob starts in Day with phones 111, 222 and 333; the screen puts 111 in the primary field
        // and the other two in phonesList, hence the size of 2.
        bobIn.memberships = List.of(new Membership(null, day, false, null));
        bobIn.phones = List.of(new Phone(null, "111", false), new Phone(null, "222", false), new Phone(null, "333", false));
        CreateUserResponse created = call(cb -> api().usersCreate(bobIn, cb));
        String bob = created.users.id;
        UserList list = start(UserList.class, null);
        waitFor(() -> list.listView.getCount() == 2);
        list.listView.performItemClick(null, 1, 1);
        Intent started = next(list);
        AddUser edit = start(AddUser.class, started);
        waitFor(() -> text(edit, R.id.joinname).equals("Bob"));
        assertEquals("bob@acme.test Day 111 2", text(edit, R.id.joinemail) + " " + text(edit, R.id.spinnermask)
                + " " + text(edit, R.id.joinprimaryphone) + " " + edit.phonesList.size());
        assertEquals(roleName(seed.defaultRoleId), edit.role_spinner.getSelectedItem());

        // Day off, Night on; the primary becomes 999 and deleting the second row drops 333, so the
        // server keeps 222 and 999.
        toggleGroup(edit, "Day");
        toggleGroup(edit, "Night");
        type(edit, R.id.joinname, "Rob");
        type(edit, R.id.joinprimaryphone, "999");
        edit.deletePhone(((ViewGroup) edit.phonesList.get(1)).getChildAt(1));
        edit.role_spinner.setSelection(edit.role_spinner_list.indexOf(roleName(seed.adminRoleId)), false);
        edit.findViewById(R.id.edituserbutton).performClick();
        waitFor(edit::isFinishing);
        var u = server.user(bob);
        assertEquals(List.of(night), values(u.memberships, "group_id"));
        assertEquals(List.of("222", "999"), values(u.phones, "number"));
        assertEquals(seed.adminRoleId, u.roleId);
        back(list, started, edit);
        waitFor(() -> "Rob".equals(list.listView.getItemAtPosition(1)));

        // Row 0 is the admin editing themself: the role spinner is hidden and saving a new name
        // leaves the admin role as it was.
        list.listView.performItemClick(null, 0, 0);
        AddUser self = start(AddUser.class, next(list));
        waitFor(() -> self.user_to_edit != null);
        assertEquals(View.GONE, self.role_spinner.getVisibility());
        type(self, R.id.joinname, "Boss");
        self.doEditUser(null);
        waitFor(self::isFinishing);
        assertEquals("Boss " + seed.adminRoleId, server.user(seed.adminId).name + " " + server.user(seed.adminId).roleId);
    }

    @Test
    public void beaconsAddedEditedAndDeletedFromTheList() {
        login(EMAIL, PASSWORD);
        BeaconList list = start(BeaconList.class, null);
        // Zeta is added before Alpha, yet Alpha is row 0, so the list is sorted by name.
        for (String name : new String[]{"Zeta", "Alpha"}) {
            shadowOf(list).clickMenuItem(R.id.add_beacon);
            Intent started = next(list);
            AddEditBeaconActivity add = start(AddEditBeaconActivity.class, started);
            // Throws, failing the test, unless the new beacon's UUID field is prefilled with a
            // valid UUID.
            UUID.fromString(text(add, R.id.uuid));
            type(add, R.id.name, name);
            shadowOf(add).clickMenuItem(R.id.save);
            waitFor(add::isFinishing);
            back(list, started, add);
        }
        assertEquals("Alpha", ((Beacon) list.listView.getItemAtPosition(0)).name);

        list.listView.performItemClick(null, 1, 1);
        Intent started = next(list);
        AddEditBeaconActivity edit = start(AddEditBeaconActivity.class, started);
        // On this screen status 1 saves as "out" and status 2 as "off", as the check below reads
        // back from the server.
        edit.entry_status.setSelection(1);
        edit.exit_status.setSelection(2);
        type(edit, R.id.entry_comment, "Back");
        shadowOf(edit).clickMenuItem(R.id.save);
        waitFor(edit::isFinishing);
        back(list, started, edit);
        JsonObject zeta = server.company(seed.companyId).beacons.get(((Beacon) list.listView.getItemAtPosition(1)).id);
        assertEquals("out off Back", zeta.get("status_on_entry").getAsString() + " "
                + zeta.get("status_on_exit").getAsString() + " " + zeta.get("comment_on_entry").getAsString());

        // Deleting Alpha, after confirming in the dialog, leaves only Zeta in the list and on the
        // server.
        list.listView.performItemClick(null, 0, 0);
        started = next(list);
        AddEditBeaconActivity del = start(AddEditBeaconActivity.class, started);
        shadowOf(del).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(del::isFinishing);
        back(list, started, del);
        assertEquals(1, list.listView.getCount());
        assertEquals(1, server.company(seed.companyId).beacons.size());
    }

    @Test
    public void broadcastFollowsChoiceUuidAndDeletionAndScanScreenWarnsWhenOff() {
        login(EMAIL, PASSWORD);
        String door = addBeacon("Door"), gate = addBeacon("Gate");
        BeaconList list = start(BeaconList.class, null);
        tick(list, "Door");
        // Ticking Door starts advertising Door's UUID and shows its row checked.
        assertEquals(CompanyBeacons.find(door).uuid, Air.uuid());
        assertTrue(((CheckBox) list.listView.getAdapter().getView(0, null, list.listView)
                .findViewById(R.id.beacon_broadcast)).isChecked());
        tick(list, "Gate");
        // Air ignores a start while something is sending, so Gate's UUID being read here means the
        // app stopped Door before starting Gate.
        assertEquals(CompanyBeacons.find(gate).uuid, Air.uuid());
        String changed = UUID.randomUUID().toString();
        AddEditBeaconActivity edit = start(AddEditBeaconActivity.class, new Intent().putExtra("beacon_id", gate));
        type(edit, R.id.uuid, changed);
        edit.saveBeacon();
        waitFor(edit::isFinishing);
        // Saving a new UUID for the broadcast beacon restarts advertising with that UUID.
        assertEquals(changed, Air.uuid());
        start(AddEditBeaconActivity.class, new Intent().putExtra("beacon_id", gate)).deleteBeacon();
        // Deleting the broadcast beacon stops advertising.
        waitFor(() -> Air.sending == null);
        // Two ticks on Door turn broadcasting on and then off again.
        tick(list, "Door");
        tick(list, "Door");
        assertNull(Air.sending);

        tick(list, "Door");
        // With broadcasting chosen but the adapter off, opening the scan screen shows the warning
        // toast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        start(ScanActivity.class, null);
        assertEquals(str(R.string.beacon_transmission_warning), ShadowToast.getTextOfLatestToast());
    }

    // ---- Rules ----

    @Test
    public void addUserChecksNameThenEmailAndSaysServerErrors() {
        login(EMAIL, PASSWORD);
        AddUser add = start(AddUser.class, null);
        // With an empty form only the name gets an error; the email field keeps none ("null")
        // until the name is filled in.
        add.doAddUser(null);
        assertEquals(str(R.string.required) + " null", error(add, R.id.joinname) + " " + error(add, R.id.joinemail));
        type(add, R.id.joinname, "Dave");
        add.doAddUser(null);
        assertEquals(str(R.string.required), error(add, R.id.joinemail));
        // The invalid and taken email errors come from the server's answer, so the test waits for
        // them.
        type(add, R.id.joinemail, "dave");
        add.doAddUser(null);
        waitFor(() -> error(add, R.id.joinemail).contains(str(R.string.invalid_er)));
        type(add, R.id.joinemail, EMAIL);
        add.doAddUser(null);
        waitFor(() -> error(add, R.id.joinemail).contains(str(R.string.taken)));
        // With a limit of one user, which the admin already fills, the server refuses the add and
        // the screen shows the maximum message.
        server.userLimit = 1;
        type(add, R.id.joinemail, "dave@acme.test");
        add.doAddUser(null);
        waitFor(() -> str(R.string.reached_maximum_number_of_users).equals(message()));
    }

    // With no roles stored the spinner is empty: a new user gets the default role, an edited one keeps theirs.
    // A device selects nothing in an empty spinner; Robolectric does so only with this property.
    @Test
    public void addAndEditUserWithNoRolesStored() {
        login(EMAIL, PASSWORD);
        PreferenceHelper.putList("roles", List.of());
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            AddUser add = start(AddUser.class, null);
            type(add, R.id.joinname, "Dan");
            type(add, R.id.joinemail, "dan@acme.test");
            add.doAddUser(null);
            waitFor(() -> str(R.string.user_added).equals(message()));
            UserListResponse users = call(cb -> api().usersList(cb));
            String dan = users.users.get(1).id;
            // The new user got the default role even though the spinner offered none.
            assertEquals(seed.defaultRoleId, server.user(dan).roleId);
            // Changed on the server directly, so the edit has a non-default role that it must
            // keep.
            server.user(dan).roleId = seed.adminRoleId;
            AddUser edit = start(AddUser.class, new Intent(add, AddUser.class).putExtra("id", dan));
            waitFor(() -> text(edit, R.id.joinname).equals("Dan"));
            type(edit, R.id.joinname, "Don");
            edit.doEditUser(null);
            waitFor(edit::isFinishing);
            assertEquals("Don " + seed.adminRoleId, server.user(dan).name + " " + server.user(dan).roleId);
        } finally {
            // Cleared in finally so later tests get Robolectric's usual spinner behaviour, even
            // after a failure.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void beaconFieldsAreCheckedAndOneGoneFromTheServerIsRemoved() {
        login(EMAIL, PASSWORD);
        String door = addBeacon("Door");
        // Saving with no name marks the name as required and sends nothing.
        AddEditBeaconActivity add = start(AddEditBeaconActivity.class, null);
        add.saveBeacon();
        assertEquals(str(R.string.required), error(add, R.id.name));
        AddEditBeaconActivity edit = start(AddEditBeaconActivity.class, new Intent().putExtra("beacon_id", door));
        // Clearing the exit comment makes it required.
        type(edit, R.id.exit_comment, "");
        edit.saveBeacon();
        assertEquals(str(R.string.required), error(edit, R.id.exit_comment));
        type(edit, R.id.exit_comment, "Out");
        // Status 2 is off for both entry and exit, which is refused with a toast.
        edit.entry_status.setSelection(2);
        edit.exit_status.setSelection(2);
        edit.saveBeacon();
        assertEquals(str(R.string.entry_exit_both_off_error), ShadowToast.getTextOfLatestToast());
        // Deleted on the server behind the screen's back; the next save finishes with
        // BEACON_LIST_MODIFIED_DATA and the beacon is gone from CompanyBeacons.
        call(cb -> api().beaconsDelete(door, cb));
        edit.exit_status.setSelection(1);
        edit.saveBeacon();
        waitFor(edit::isFinishing);
        assertEquals(BeaconList.BEACON_LIST_MODIFIED_DATA, shadowOf(edit).getResultCode());
        assertNull(CompanyBeacons.find(door));
    }
}
