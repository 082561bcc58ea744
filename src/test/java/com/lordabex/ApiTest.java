package com.lordabex;

import static com.lordabex.timeclock.TestSupport.EMAIL;
import static com.lordabex.timeclock.TestSupport.PASSWORD;
import static com.lordabex.timeclock.TestSupport.api;
import static com.lordabex.timeclock.TestSupport.call;
import static com.lordabex.timeclock.TestSupport.failure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lordabex.models.Beacon;
import com.lordabex.models.CreateBeaconResponse;
import com.lordabex.models.CreateUserResponse;
import com.lordabex.models.UserListResponse;
import com.lordabex.models.StatusNoFingerprint;
import com.lordabex.models.Token;
import com.lordabex.models.User;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.timeclock.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;

import standin.ApiServer;

/**
 * The error shapes the screens read, each through the real Api against the server stand-in:
 * message = the ApiError message, cause message = its first detail.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private ApiServer server;
    /**
     * Ids of the seeded company, its admin and its default role, compared against what the calls
     * return.
     */
    private ApiServer.Seed seed;

    /**
     * The order matters: login needs the admin that seedAdmin creates, and api() calls then carry
     * the stored token.
     */
    @Before
    public void setUp() {
        server = TestSupport.servers();
        seed = TestSupport.seedAdmin();
        TestSupport.login(EMAIL, PASSWORD);
    }

    /**
     * A minimal request body: only name and email, with empty phone and membership lists.
     */
    private static User newUser(String name, String email) {
        User user = new User();
        user.name = name;
        user.email = email;
        user.phones = new ArrayList<>();
        user.memberships = new ArrayList<>();
        return user;
    }

    /**
     * The cause must be present, or its getMessage throws and the test fails there instead of on
     * an assertion.
     */
    private static void assertShape(Throwable t, int code, String message, String detail) {
        assertTrue(t instanceof ApiException);
        assertEquals(code, ((ApiException) t).code);
        assertEquals(message, t.getMessage());
        assertEquals(detail, t.getCause().getMessage());
    }

    @Test
    public void validationErrorsNameTheFieldAndTheKind() {
        // AddUser: invalid email, taken email (any case), then the user limit before anything else.
        assertShape(failure(cb -> api().usersCreate(newUser("Ann", "ann.example.com"), cb)), 422, "email", "invalid");
        // The email differs from a taken one only in letter case, and it is still refused as
        // taken.
        assertShape(failure(cb -> api().usersCreate(newUser("Ann", "ADMIN@acme.test"), cb)), 422, "email", "taken");
        // The admin already counts as one user, so a limit of 1 refuses any new user with
        // base/greater_than even though the email is valid.
        server.userLimit = 1;
        assertShape(failure(cb -> api().usersCreate(newUser("Ann", "ann@acme.test"), cb)), 422, "base", "greater_than");
        // With a limit of 2, Ann becomes the second user, and Bob would be the third, so Bob is
        // refused.
        server.userLimit = 2;
        CreateUserResponse ann = call(cb -> api().usersCreate(newUser("Ann", "ann@acme.test"), cb));
        // No role was sent, so the server gives Ann the company's default role.
        assertEquals(seed.defaultRoleId, ann.users.role_id);
        assertShape(failure(cb -> api().usersCreate(newUser("Bob", "bob@acme.test"), cb)), 422, "base", "greater_than");

        // LoginActivity: company creation with the temporary token checks the email the same way.
        Token temp = call(cb -> api().temporaryAuth(ApiServer.CLIENT_ID, ApiServer.CLIENT_SECRET, "executive", cb));
        // A temporary token belongs to no user yet.
        assertNull(temp.user);
        assertShape(failure(cb -> api().companyCreate(temp.access_token, "Beta", "Bea", "bea", "secret1", null, cb)),
                422, "email", "invalid");
        // An email used in one company is taken for a new company too.
        assertShape(failure(cb -> api().companyCreate(temp.access_token, "Beta", "Bea", EMAIL, "secret1", "en", cb)),
                422, "email", "taken");
        // Edit: an email held by another user is taken, one's own is not.
        User edit = newUser("Admin", "ann@acme.test");
        assertShape(failure(cb -> api().usersUpdateProfile("", seed.adminId, edit, cb)), 422, "email", "taken");
        // The admin's own email in upper case is accepted and stored in the case sent, as the next
        // assertion shows.
        edit.email = EMAIL.toUpperCase();
        CreateUserResponse edited = call(cb -> api().usersUpdateProfile("", seed.adminId, edit, cb));
        assertEquals(EMAIL.toUpperCase(), edited.users.email);
    }

    @Test
    public void missingRecordsGive404() {
        Beacon beacon = new Beacon();
        beacon.name = "Door";
        beacon.uuid = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
        CreateBeaconResponse created = call(cb -> api().beaconsCreate(beacon, cb));
        String id = created.beacons.id;
        // The first delete succeeds, so the two calls after it hit a record that is gone.
        Object deleted = call(cb -> api().beaconsDelete(id, cb));
        // AddEditBeaconActivity compares the message with "404" exactly.
        assertShape(failure(cb -> api().beaconsDelete(id, cb)), 404, "404", "not_found");
        assertShape(failure(cb -> api().beaconsUpdate(id, beacon, cb)), 404, "404", "not_found");

        // ScanActivity: a badge of a user of another company, or of no user.
        String stranger = server.seedCompany("Other", "boss@other.test", "secret1").adminId;
        StatusNoFingerprint toggle = new StatusNoFingerprint("toggle", "bye", "hi", null, false);
        for (String userId : new String[]{stranger, "no such user"}) {
            Throwable t = failure(cb -> api().usersUpdateStatusNoFingerprint(userId, toggle, "user", cb));
            assertShape(t, 404, "404", "not_found");
        }
        // Reading another company's profile gives 404, not 403.
        assertShape(failure(cb -> api().usersProfile(null, stranger, "phones", cb)), 404, "404", "not_found");
        assertShape(failure(cb -> api().passwordReset("nobody@acme.test", cb)), 404, "404", "not_found");
    }

    @Test
    public void refusedCredentialsAndTokensGive401() {
        // LoginActivity.failedLogin reads this exact message; a wrong password and an unknown
        // email look the same.
        String revoked = "The access token was revoked";
        assertShape(failure(cb -> api().getTokens(EMAIL, "wrong1", "executive", cb)), 401, revoked, "invalid_grant");
        assertShape(failure(cb -> api().getTokens("who@acme.test", PASSWORD, "executive", cb)), 401, revoked, "invalid_grant");
        // Wrong client credentials: only the code is checked here.
        assertEquals(401, ((ApiException) failure(cb -> api().temporaryAuth("timeclock-kiosk", "guess", "executive", cb))).code);

        // Calls carry the stored token: the stored one works, another one is refused.
        Object ok = call(cb -> api().ok(cb));
        PreferenceHelper.put("accessToken", "not-a-token");
        assertEquals(401, ((ApiException) failure(cb -> api().ok(cb))).code);
        // An empty stored token is refused like a wrong one.
        PreferenceHelper.put("accessToken", "");
        assertEquals(401, ((ApiException) failure(cb -> api().companyMy("roles", cb))).code);
        // The temporary token only creates a company.
        Token temp = call(cb -> api().temporaryAuth(ApiServer.CLIENT_ID, ApiServer.CLIENT_SECRET, "executive", cb));
        // A temporary token in place of a login token.
        PreferenceHelper.put("accessToken", temp.access_token);
        assertEquals(401, ((ApiException) failure(cb -> api().ok(cb))).code);

        // A token the server has revoked stops working for every call.
        Token token = call(cb -> api().getTokens(EMAIL, PASSWORD, "executive", cb));
        PreferenceHelper.put("accessToken", token.access_token);
        UserListResponse list = call(cb -> api().usersList(cb));
        // After revocation the token issued just above is refused with invalid_token, and a 401
        // has no 403 body to parse.
        server.revokeTokens();
        assertShape(failure(cb -> api().usersList(cb)), 401, revoked, "invalid_token");
        assertNull(((ApiException) failure(cb -> api().usersList(cb))).error403());
    }

    @Test
    public void forbiddenCallsCarryTheCompanyAndTheUser() {
        // While the company is disabled, every call below answers 403 with a body naming the
        // company and the calling user.
        server.companyDisabled = true;
        ApiException disabled = (ApiException) failure(cb -> api().companyMy("groups", cb));
        assertEquals(403, disabled.code);
        assertNotNull(disabled.getCause().getMessage());
        SendModels.Error403 body = disabled.error403();
        assertTrue(body.company.disabled);
        assertEquals(seed.adminId, body.user.id);
        // Even the own profile and ok answer 403 while the company is disabled.
        assertEquals(403, ((ApiException) failure(cb -> api().ok(cb))).code);
        assertEquals(403, ((ApiException) failure(cb -> api().usersMyProfile(null, "role", cb))).code);
        // Re-enabled, the same token works again.
        server.companyDisabled = false;
        Object ok = call(cb -> api().ok(cb));

        // A user whose role lacks manage_company_and_users: refused everywhere but the own profile.
        server.addUser(seed.companyId, "Eve", "eve@acme.test", "secret2", null);
        Token eve = call(cb -> api().getTokens("eve@acme.test", "secret2", "executive", cb));
        assertFalse(eve.user.roles.manage_company_and_users);
        PreferenceHelper.put("accessToken", eve.access_token);
        // The 403 body names the calling user, Eve, not the admin.
        ApiException refused = (ApiException) failure(cb -> api().companyCreateBadges(cb));
        body = refused.error403();
        assertFalse(body.company.disabled);
        assertEquals("eve@acme.test", body.user.email);
        assertFalse(body.user.roles.manage_company_and_users);
        CreateUserResponse own = call(cb -> api().usersMyProfile(null, "role", cb));
        assertFalse(own.users.roles.manage_company_and_users);
    }

    /**
     * No server answers, so there is no HTTP code (0) and no error body. The message comes from
     * the IOException cause: its own message, or its class name when that message is null.
     */
    @Test
    public void noConnectionHasAMessageAndItsCause() {
        // Nothing listens on port 9 of this machine.
        Api offline = new Api("http://127.0.0.1:9/");
        Throwable t = failure(cb -> offline.companyMy("groups", cb));
        assertEquals(0, ((ApiException) t).code);
        assertNotNull(t.getMessage());
        assertTrue(t.getCause() instanceof IOException);
        assertEquals(t.getCause().getMessage() == null ? t.getCause().getClass().getName() : t.getCause().getMessage(),
                t.getMessage());
        assertNull(((ApiException) t).errorBody);
    }
}
