package com.lordabex.timeclock;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.lordabex.Api;
import com.lordabex.Callback;
import com.lordabex.models.CreateCompanyResponse;
import com.lordabex.models.Token;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.timeclock.models.CompanyData;
import com.lordabex.timeclock.models.LastUpdatedAtData;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import retrofit2.Response;
import standin.ApiServer;
import standin.BugsnagServer;
import standin.S3Server;

/**
 * Shared test support. In a Robolectric test:
 *   server = servers();        // in @Before: stand-ins up, state reset
 *   seed = seedAdmin();        // company Acme with its admin EMAIL / PASSWORD
 *   login(EMAIL, PASSWORD);    // tokens and company data stored as the app does
 *   Token t = call(cb -> api().getTokens(EMAIL, PASSWORD, "executive", cb));
 *   Throwable e = failure(cb -> api().ok(cb));
 *   waitFor(() -> a.isFinishing()); // idles the main looper until true (10 s)
 */
public class TestSupport {
    public static final String EMAIL = "admin@acme.test";
    public static final String PASSWORD = "secret1";
    private static final String RUNNING = "standin.running";
    private static ApiServer server;

    /** Starts and resets the stand-ins; the copies another sandbox started stop first. */
    public static ApiServer servers() {
        try {
            Object old = System.getProperties().put(RUNNING, TestSupport.class);
            if (old != TestSupport.class) {
                if (old != null) ((Class<?>) old).getMethod("stopAll").invoke(null);
                server = ApiServer.start(8097);
                S3Server.start(S3Server.DEFAULT_PORT);
                BugsnagServer.start(BugsnagServer.DEFAULT_PORT);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        settle();
        server.reset();
        S3Server.reset();
        S3Server.accessKey = server.amazonAccessKey;
        S3Server.bucket = server.amazonBucket;
        return server;
    }

    /**
     * Lets the calls a finished test left in flight answer and runs their callbacks now, so they
     * can't reach into this test's state after its login.
     */
    private static void settle() {
        for (int quiet = 0; quiet < 3; ) {
            LockSupport.parkNanos(50_000_000L);
            boolean pending = server.busy() || !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pending ? 0 : quiet + 1;
        }
        // What they stored or started is the finished test's, not this one's.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    public static void stopAll() {
        server.stop();
        S3Server.stop();
        BugsnagServer.stop();
    }

    public static ApiServer.Seed seedAdmin() {
        return server.seedCompany("Acme", EMAIL, PASSWORD);
    }

    public static Api api() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).getApi();
    }

    /** What a good admin login stores: tokens, user id, company data. */
    public static void login(String email, String password) {
        Token token = call(cb -> api().getTokens(email, password, "executive", cb));
        PreferenceHelper.put("accessToken", token.access_token);
        PreferenceHelper.put("refreshToken", token.refresh_token);
        PreferenceHelper.put("current_user_id", token.user.id);
        CreateCompanyResponse my = call(cb -> api().companyMy("groups,roles,beacons", cb));
        CompanyData.saveNewData(my.companies);
        LastUpdatedAtData.saveNewData(my.companies, my.meta.last_updated_at);
    }

    /** The body a call answers; a failed call fails the test. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Consumer<Callback<T>> call) {
        Object got = run(call);
        if (got instanceof Throwable) throw new AssertionError("failed", (Throwable) got);
        return ((Response<T>) got).body();
    }

    /** What onFailure got from a call that must fail. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Throwable failure(Consumer<Callback> call) {
        Object got = run((Consumer) call);
        if (got instanceof Response) throw new AssertionError("answered " + ((Response<?>) got).code());
        return (Throwable) got;
    }

    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            LockSupport.parkNanos(10_000_000L);
        }
        throw new AssertionError("timed out");
    }

    private static <T> Object run(Consumer<Callback<T>> call) {
        Object[] got = new Object[1];
        call.accept(new Callback<T>() {
            public void onResponse(Response<T> response) {
                got[0] = response;
            }

            public void onFailure(Throwable t) {
                got[0] = t;
            }
        });
        waitFor(() -> got[0] != null);
        return got[0];
    }
}
