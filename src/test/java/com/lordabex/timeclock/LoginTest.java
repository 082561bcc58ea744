/*
 * Drives the app from its launcher activity under Robolectric against an in-process ApiServer. It
 * checks login, company creation, password reset and expired sessions end to end, then the form
 * checks and permission rules beneath them. Each test seeds the server, starts the launcher with
 * start, fills forms through logIn or join, and waits for background work with awaitStarted or
 * TestSupport.waitFor. Results are read back from preferences via pref, from field errors, from
 * the latest alert dialog, and from the intents the application shadow records.
 * getNextStartedActivity removes the intent it returns, so each started intent is read once, in
 * order.
 */
package com.lordabex.timeclock;

import static com.lordabex.timeclock.TestSupport.EMAIL;
import static com.lordabex.timeclock.TestSupport.PASSWORD;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.timeclock.models.CompanyRoles;
import com.scottyab.aescrypt.AESCrypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.ApiServer;

/** Login and company creation from the app's start on the server stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Reassigned before every test from TestSupport.servers, then seeded and inspected directly by
     * the tests.
     */
    ApiServer server;
    Application app;

    @Before
    public void setUp() {
        server = TestSupport.servers();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startShowsSlidesButtonsAndTermsOrGoesToScannerWhenLoggedIn() {
        Activity a = start();
        ViewPager pager = a.findViewById(R.id.view_pager);
        // A page count far above the number of slides, so the pager can keep scrolling and wrap
        // around.
        assertEquals(100, pager.getAdapter().getCount());
        // Asserting page 1 after 4.1 seconds pins the automatic advance to exactly one step in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(1, pager.getCurrentItem());
        // Page 7 wraps to slide 2, between slides 1 and 3.
        pager.setCurrentItem(7, false);
        idle();
        // Gathers the titles of the pages the pager keeps as children around page 7, which must be
        // exactly the three neighbouring slides.
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++)
            titles.add(((TextView) pager.getChildAt(i).findViewById(R.id.slide_title)).getText().toString());
        assertEquals(Set.of(s(R.string.simple_in_out), s(R.string.barcode_caps), s(R.string.reports_caps)), titles);
        assertTrue(a.findViewById(R.id.loginbutton).isShown() && a.findViewById(R.id.joinbutton).isShown());
        TextView tos = a.findViewById(R.id.tos);
        Spanned terms = (Spanned) tos.getText();
        // The loop below relies on getSpans returning the terms link first and the privacy link
        // second.
        ClickableSpan[] links = terms.getSpans(0, terms.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        int[] phrases = {R.string.agreement_and_terms, R.string.privacy_policy};
        String[] pages = {"/legal/terms", "/legal/privacy"};
        for (int i = 0; i < 2; i++) {
            assertEquals(s(phrases[i]), terms.subSequence(terms.getSpanStart(links[i]), terms.getSpanEnd(links[i])).toString());
            links[i].onClick(tos);
            // Each click must start an activity whose data URI ends with the matching legal path.
            assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith(pages[i]));
        }

        // With a stored login, the launcher finishes at once and starts ScanActivity instead of
        // showing the slides.
        TestSupport.seedAdmin();
        TestSupport.login(EMAIL, PASSWORD);
        assertTrue(start().isFinishing());
        awaitStarted(ScanActivity.class);
    }

    @Test
    public void logInStoresTokensAndCompanyThenOpensScanner() {
        ApiServer.Seed seed = TestSupport.seedAdmin();
        // A group added before login must appear in the stored groups, which proves the groups are
        // fetched during login.
        server.addGroup(seed.companyId, "Drivers");
        logIn(start(), EMAIL, PASSWORD);
        assertTrue(awaitStarted(ScanActivity.class).getBooleanExtra("fresh_login", false));
        assertFalse(pref("accessToken").isEmpty() || pref("refreshToken").isEmpty());
        assertEquals(seed.adminId, pref("current_user_id"));
        ApiServer.Co co = server.company(seed.companyId);
        assertEquals(co.badgeSalt, pref("salt"));
        assertEquals(seed.adminRoleId, CompanyRoles.getAdminRole().id);
        assertTrue(pref("groups").contains("Drivers"));
        // The stored version counters must match the server's, so later scans can tell when a
        // refetch is due; salt_version holds the settings version.
        assertEquals(co.groupsVersion, (long) PreferenceHelper.get("groups_version", 0L));
        assertEquals(co.settingsVersion, (long) PreferenceHelper.get("salt_version", 0L));
    }

    @Test
    public void createCompanyLogsInMakesBadgesAndOpensScannerWithAddUserDialog() {
        // Both passwords match and are seven characters long, so they pass the mismatch and
        // six-character checks.
        join(start(), "Bolt", "Bea Bolt", "bea@bolt.test", "bolt123", "bolt123");
        Intent scan = awaitStarted(ScanActivity.class);
        assertTrue(scan.getBooleanExtra("new_company", false));
        ApiServer.Co co = server.companyNamed("Bolt");
        assertEquals(co.badgeSalt, pref("salt"));
        ApiServer.U admin = server.user(pref("current_user_id"));
        assertEquals("bea@bolt.test", admin.email);
        assertEquals("en", admin.lang);
        assertEquals(co.adminRoleId, CompanyRoles.getAdminRole().id);

        // Granted first, so that setting up ScanActivity does not stop at the camera permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        // The new_company extra makes ScanActivity open an add-users dialog, and its positive
        // button must lead to AddUser.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(s(R.string.add_users_text), message.getText().toString());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AddUser.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordSendsResetAndReturnsTheEmail() {
        TestSupport.seedAdmin();
        Activity a = start();
        a.findViewById(R.id.loginbutton).performClick();
        field(a, R.id.email).setText(EMAIL);
        ArrayList<View> links = new ArrayList<>();
        // Finds the forgot-password link by its text inside the login layout, because the lookup
        // goes by text and not by id.
        a.findViewById(R.id.loginlayout).findViewsWithText(links, s(R.string.forgot_password), View.FIND_VIEWS_WITH_TEXT);
        links.get(0).performClick();
        Intent request = shadowOf(app).getNextStartedActivity();
        // The started intent is built into a real ForgotPassword activity, which must prefill the
        // email typed on the login form.
        ForgotPassword f = Robolectric.buildActivity(ForgotPassword.class, request).setup().get();
        assertEquals(EMAIL, field(f, R.id.email).getText().toString());

        // An empty email is refused with the required error before any reset request is made.
        field(f, R.id.email).setText("");
        f.findViewById(R.id.send).performClick();
        assertEquals(s(R.string.required), error(f, R.id.email));
        field(f, R.id.email).setText(EMAIL);
        f.findViewById(R.id.send).performClick();
        // The reset request completes in the background, so the test waits until the activity
        // finishes.
        TestSupport.waitFor(f::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        assertEquals(List.of(EMAIL), server.passwordResets);

        // The login email is cleared first, so seeing it restored proves it came back through the
        // result intent.
        field(a, R.id.email).setText("");
        // receiveResult delivers the reset screen's result to the login activity's
        // onActivityResult.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(f).getResultIntent());
        assertEquals(s(R.string.forgot_password_dialog), dialogMessage());
        assertEquals(EMAIL, field(a, R.id.email).getText().toString());
    }

    @Test
    public void expiredLoginEndsOnLoginScreenWithDialog() throws Exception {
        ApiServer.Seed seed = TestSupport.seedAdmin();
        TestSupport.login(EMAIL, PASSWORD);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, awaitStarted(ScanActivity.class)).setup().get();
        // Revoking the tokens makes the scan's authenticated call fail, which must end the
        // session.
        server.revokeTokens();
        Badges.scan(scan, AESCrypt.encrypt(pref("salt"), seed.adminId));
        Intent login = awaitStarted(LoginActivity.class);
        assertTrue(login.getBooleanExtra("token_failure", false));
        // Exactly NEW_TASK with CLEAR_TASK, so the login screen replaces the whole task instead of
        // stacking on the scanner.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(scan.isFinishing());
        // Both the token and the badge salt must be wiped when the session expires.
        assertTrue(pref("accessToken").isEmpty() && pref("salt").isEmpty());
        // The token_failure extra on this intent makes the login screen show the expired dialog.
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        assertEquals(s(R.string.login_expired_text), dialogMessage());
    }

    // The rules the jobs rest on.

    @Test
    public void requiredFieldsAreFlaggedOneAtATimeInOrder() {
        Activity a = start();
        // With every field empty, only the first field, email, is flagged.
        logIn(a, "", "");
        assertEquals(s(R.string.required), error(a, R.id.email));
        assertNull(error(a, R.id.password));
        logIn(a, EMAIL, "");
        assertEquals(s(R.string.required), error(a, R.id.password));
        int[] fields = {R.id.companyname, R.id.joinname, R.id.joinemail};
        String[][] forms = {{"", "", ""}, {"Bolt", "", ""}, {"Bolt", "Bea", ""}};
        // Round i leaves field i empty and fills the ones before it. For example, i = 1 gives a
        // company name but no user name, so only joinname is flagged.
        for (int i = 0; i < 3; i++) {
            // Errors persist on a TextView until cleared, so each round starts from clean fields.
            for (int id : fields) field(a, id).setError(null);
            join(a, forms[i][0], forms[i][1], forms[i][2], "bolt123", "bolt123");
            for (int j = 0; j < 3; j++) assertEquals(j == i ? s(R.string.required) : null, error(a, fields[j]));
        }
        idle();
        // No form got past validation, so nothing was started.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void passwordMismatchIsCheckedBeforeLength() {
        Activity a = start();
        // Both passwords are too short, but only the mismatch is reported; the matching
        // five-character pair then fails the six-character minimum.
        join(a, "Bolt", "Bea", "bea@bolt.test", "abc", "abd");
        assertEquals(s(R.string.passwords_dont_match), error(a, R.id.joinpassword2));
        join(a, "Bolt", "Bea", "bea@bolt.test", "abcde", "abcde");
        assertEquals(s(R.string.minimum_6_chars), error(a, R.id.joinpassword));
        idle();
        // After the looper runs, no company exists, so neither failed form reached the server.
        assertNull(server.companyNamed("Bolt"));
    }

    @Test
    public void invalidAndTakenEmailsAreSetOnTheEmailField() {
        TestSupport.seedAdmin();
        Activity a = start();
        // The first address has no @ and gives invalid; the second belongs to the seeded admin and
        // gives taken.
        String[] emails = {"bea.bolt.test", EMAIL};
        int[] kinds = {R.string.invalid_er, R.string.taken};
        for (int i = 0; i < 2; i++) {
            // The previous round's error is cleared, so waitFor waits for this round's error.
            field(a, R.id.joinemail).setError(null);
            join(a, "Bolt", "Bea", emails[i], "bolt123", "bolt123");
            // The error can arrive after a background call, so the test waits for it.
            TestSupport.waitFor(() -> error(a, R.id.joinemail) != null);
            assertEquals(app.getString(R.string.format_error, s(R.string.email), s(kinds[i])), error(a, R.id.joinemail));
        }
        assertNull(server.companyNamed("Bolt"));
    }

    @Test
    public void wrongCredentialsSayInvalidAndStoreNothing() {
        TestSupport.seedAdmin();
        logIn(start(), EMAIL, "wrong1");
        // The refusal arrives as a dialog after the server replies.
        TestSupport.waitFor(() -> dialogMessage() != null);
        assertEquals(s(R.string.invalid_username_or_password), dialogMessage());
        assertTrue(pref("accessToken").isEmpty());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void userWithoutManagePermissionGetsDialogAndNothingIsStored() {
        ApiServer.Seed seed = TestSupport.seedAdmin();
        // A second user in the same company with no role, so the user lacks the permission the app
        // requires.
        server.addUser(seed.companyId, "Emma", "emma@acme.test", PASSWORD, null);
        // A theme stored before the refused login must survive it, so the refusal clears only
        // login data.
        PreferenceHelper.put("colorTheme", 1);
        logIn(start(), "emma@acme.test", PASSWORD);
        TestSupport.waitFor(() -> dialogMessage() != null);
        assertEquals(app.getString(R.string.view_board_permission, s(R.string.app_name_timeclock)), dialogMessage());
        assertTrue(pref("accessToken").isEmpty() && pref("current_user_id").isEmpty());
        assertEquals(1, (int) PreferenceHelper.get("colorTheme", 3));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void storedDataIsKeptOnlyForTheStoredAdminRole() {
        ApiServer.Seed seed = TestSupport.seedAdmin();
        server.addUser(seed.companyId, "Boss", "boss@acme.test", PASSWORD, seed.adminRoleId);
        String otherRole = server.seedCompany("Other", "boss@other.test", PASSWORD).adminRoleId;
        // Logs in as three admins in turn: the seeded admin, a second user with the same admin
        // role, and the admin of another company.
        String[] emails = {EMAIL, "boss@acme.test", "boss@other.test"};
        // 3 is the default read when colorTheme is absent. The theme set to 1 survives only the
        // login with the same admin role; round 2 keeps it, and round 3's other role clears it.
        int[] themeAfter = {3, 1, 3};
        for (int i = 0; i < 3; i++) {
            Activity a = start();
            logIn(a, emails[i], PASSWORD);
            awaitStarted(ScanActivity.class);
            assertEquals(themeAfter[i], (int) PreferenceHelper.get("colorTheme", 3));
            // Keeps the company data and settings.
            PreferenceHelper.put("colorTheme", 1);
            Logout.logout(a, false);
        }
        // After the last round, the stored role is the other company's admin role.
        assertEquals(otherRole, CompanyRoles.getAdminRole().id);
    }

    /** The activity of the manifest's launcher intent, as a launcher starts it. */
    private Activity start() {
        // Resolves the launcher activity named by the manifest, so the test follows whatever
        // activity the app launches first.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<?> type = Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class), launch).setup().get();
            // Runs the work that setup posted, so the returned activity has already acted, for
            // example finished or started another activity.
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void logIn(Activity a, String email, String password) {
        // The login button reveals the login form before its fields are filled.
        a.findViewById(R.id.loginbutton).performClick();
        field(a, R.id.email).setText(email);
        field(a, R.id.password).setText(password);
        a.findViewById(R.id.doLogin).performClick();
    }

    private void join(Activity a, String company, String name, String email, String pw1, String pw2) {
        // The join button reveals the creation form; the five values fill the fields in the same
        // order as ids.
        a.findViewById(R.id.joinbutton).performClick();
        int[] ids = {R.id.companyname, R.id.joinname, R.id.joinemail, R.id.joinpassword, R.id.joinpassword2};
        String[] values = {company, name, email, pw1, pw2};
        for (int i = 0; i < ids.length; i++)
            field(a, ids[i]).setText(values[i]);
        a.findViewById(R.id.doCreate).performClick();
    }

    private Intent awaitStarted(Class<?> type) {
        // The activity start follows a background server reply, so the test waits until an intent
        // is recorded before removing it.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String dialogMessage() {
        // Returns null when there is no dialog or it is hidden, so the method can serve directly
        // as a waitFor condition.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private String s(int id) {
        return app.getString(id);
    }

    private static TextView field(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String error(Activity a, int id) {
        CharSequence error = field(a, id).getError();
        // null when the field has no error, so tests can assertNull.
        return error == null ? null : error.toString();
    }

    private static String pref(String key) {
        // Missing keys read as "", so cleared values compare equal to empty.
        return PreferenceHelper.get(key, "");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
