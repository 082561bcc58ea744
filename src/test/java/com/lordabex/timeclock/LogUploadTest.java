package com.lordabex.timeclock;

import static android.view.View.VISIBLE;
import static com.lordabex.timeclock.TestSupport.EMAIL;
import static com.lordabex.timeclock.TestSupport.PASSWORD;
import static com.lordabex.timeclock.TestSupport.waitFor;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Error;
import com.bugsnag.android.Severity;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.scottyab.aescrypt.AESCrypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.ApiServer;
import standin.S3Server;

// The daily log upload from the scan screen, on the API, S3 and Bugsnag stand-ins.
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    ApiServer server;
    ApiServer.Seed seed;
    /**
     * Bob's user id as addUser returned it; it is the badge's plain text.
     */
    String bob;

    @Before
    public void setUp() {
        server = TestSupport.servers();
        seed = TestSupport.seedAdmin();
        bob = server.addUser(seed.companyId, "Bob", "bob@acme.test", "secret9", null);
        // Without camera permission ScanActivity has no camera, and Badges.scan throws.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void aScanUploadsTheLogsOnceADayWhileTheSettingIsOn() throws Exception {
        ScanActivity a = start();
        // The first scan, with the setting off, uploads nothing; only the second scan, with it on,
        // leads to last_amazon_upload being set.
        PreferenceHelper.put("send_logs_automatically", false);
        scan(a);
        PreferenceHelper.put("send_logs_automatically", true);
        scan(a);
        waitFor(() -> PreferenceHelper.get("last_amazon_upload", 0L) > 0);
        // The upload used keys fetched from the API server and stored them.
        assertEquals(server.amazonAccessKey, PreferenceHelper.get("amazon_access_key", ""));

        Map<String, String> objects = S3Server.objects();
        assertEquals(1, objects.size());
        String key = objects.keySet().iterator().next();
        assertTrue(key, key.matches("app-logs/" + PreferenceHelper.get("current_user_id", "") + "/timeclock-android/[^/]+\\.txt"));
        assertTrue(objects.get(key).contains("ScanActivity onResume"));

        // A third scan on the same day: the sleep and idle give any upload time to happen, and
        // still only one object exists.
        scan(a);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(1, S3Server.objects().size());
    }

    @Test
    public void keysTheS3StandInRefusesAreReplacedByFreshOnes() {
        PreferenceHelper.put("amazon_access_key", "AKIARETIRED");
        PreferenceHelper.put("amazon_secret_key", "retired");
        PreferenceHelper.put("amazon_bucket", server.amazonBucket);
        PreferenceHelper.put("send_logs_automatically", true);
        scan(start());
        waitFor(() -> S3Server.objects().size() == 1);
        assertEquals(server.amazonAccessKey, PreferenceHelper.get("amazon_access_key", ""));
    }

    @Test
    public void theSameRefusedKeysAgainEndAsFailed() {
        // The stored keys match the server's, but S3 now expects another access key. Fetching
        // gives back the same keys, so the upload is given up, nothing is stored and
        // last_amazon_upload stays 0.
        PreferenceHelper.put("amazon_access_key", server.amazonAccessKey);
        PreferenceHelper.put("amazon_secret_key", server.amazonSecretKey);
        PreferenceHelper.put("amazon_bucket", server.amazonBucket);
        PreferenceHelper.put("send_logs_automatically", true);
        S3Server.accessKey = "AKIANEWER";
        scan(start());
        waitFor(() -> logs().contains("Amazon Upload Failed - Keys have not changed"));
        assertTrue(S3Server.objects().isEmpty());
        assertEquals(0L, (long) PreferenceHelper.get("last_amazon_upload", 0L));
    }

    // Bugsnag 4 sends only once a network callback said the device is online, which Robolectric's
    // connectivity never does, so the report is read as Bugsnag.notify builds it.
    @Test
    public void aServerWithoutKeysEndsAsFailedAndTellsBugsnag() {
        // Every report is captured here as it is built, before any sending.
        List<Error> reports = new ArrayList<>();
        Bugsnag.beforeNotify(error -> reports.add(error));
        // The server then has no keys to hand out.
        server.amazonAccessKey = null;
        server.amazonSecretKey = null;
        server.amazonBucket = null;
        PreferenceHelper.put("send_logs_automatically", true);
        scan(start());
        waitFor(() -> logs().contains("Amazon Upload Failed - The amazon keys are not set"));
        assertEquals(1, reports.size());
        assertEquals("API Keys not set", reports.get(0).getExceptionMessage());
        assertEquals(Severity.ERROR, reports.get(0).getSeverity());
        assertEquals("API_KEYS", reports.get(0).getGroupingHash());
        assertTrue(S3Server.objects().isEmpty());
    }

    // The app's start with an admin's tokens stored ends on the scan screen.
    ScanActivity start() {
        // Tokens are stored before LoginActivity starts, so it goes straight on to the next
        // screen.
        TestSupport.login(EMAIL, PASSWORD);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The intent LoginActivity started is reused, so ScanActivity gets the same extras.
        Intent next = shadowOf(login).getNextStartedActivity();
        return (ScanActivity) Robolectric.buildActivity(ScanActivity.class, next).setup().get();
    }

    // Bob's badge checks him in or out; the overlay is then let go so the next scan is taken.
    void scan(ScanActivity a) {
        try {
            // The badge text is Bob's id encrypted with the stored salt; any error from encryption
            // or the scan fails the test.
            Badges.scan(a, AESCrypt.encrypt(PreferenceHelper.get("salt", ""), bob));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        waitFor(() -> a.success_overlay.getVisibility() == VISIBLE);
        // Runs four seconds of main-looper time, so the overlay's delayed release runs before the
        // next scan.
        ShadowLooper.idleMainLooper(4, SECONDS);
    }

    /**
     * Returns an empty string while the log file is missing or can't be read, so waitFor keeps
     * polling.
     */
    static String logs() {
        try {
            return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                    "simple_amazon_logs.txt").toPath()));
        } catch (Exception e) {
            return "";
        }
    }
}
