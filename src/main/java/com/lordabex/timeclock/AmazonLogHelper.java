/*
 * Uploads the app's logs to an S3 bucket through SimpleAmazonLogs, using credentials cached in the
 * default SharedPreferences. sendLogs is the entry point: if any cached value is empty, it first
 * fetches keys from the app API, and saveKeys stores changed keys and calls sendLogs again. An
 * upload failure with the InvalidAccessKeyId error code fetches keys again, and a fetch that
 * returns the same keys reports failure, which ends that cycle. The outcomes handled here report
 * through AmazonUploadCallback, with true after a successful upload and false after a log line is
 * added.
 */
package com.lordabex.timeclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Report;
import com.bugsnag.android.Severity;
import com.google.gson.JsonObject;
import com.lordabex.Callback;
import com.lordabex.simple_logger_android.SimpleAmazonLogCallback;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import retrofit2.Response;

/**
 * Helper class to upload logs to Amazon S3
 */
public class AmazonLogHelper {
    /**
     * The field and the shared editor are used both when saving keys and when recording the last
     * upload time. commit writes synchronously.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /**
     * Loaded once at construction, with an empty string when absent, which sendLogs treats as
     * unset.
     */
    String amazon_access_key;
    String amazon_secret_key;
    String amazon_bucket;
    Context context;

    public AmazonLogHelper(Context context) {
        this.context = context;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();

        amazon_access_key = preferences.getString("amazon_access_key", "");
        amazon_secret_key = preferences.getString("amazon_secret_key", "");
        amazon_bucket = preferences.getString("amazon_bucket", "");
    }

    public interface AmazonUploadCallback {
        public void callback(boolean succeeded);
    }

    /**
     * Records the reason in the log being collected, then reports false to the caller.
     */
    public void processFailed(String message, AmazonUploadCallback systemCallback) {
        SimpleAmazonLogs.addLog("Amazon Upload Failed - " + message);
        systemCallback.callback(false);
    }

    /**
     * Get the most recent AWS keys from the API
     */
    public void retrieveNewAmazonKeys(final AmazonUploadCallback systemCallback) {
        // The catch covers errors raised while starting the request, such as the application
        // context not being MyApplication. Later network failures arrive in the callback instead.
        try {
            ((MyApplication)context.getApplicationContext()).getApi().getApiKeys(getKeysCallback(systemCallback));
        } catch (Exception e) {
            e.printStackTrace();
            processFailed(e.getMessage(), systemCallback);
        }
    }

    public Callback<JsonObject> getKeysCallback(final AmazonUploadCallback systemCallback) {
        return new Callback<JsonObject>() {
            @Override
            public void onResponse(Response<JsonObject> response) {
                saveKeys(response.body(), systemCallback);
            }

            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
                processFailed(t.getMessage(), systemCallback);
            }
        };
    }

    /**
     * Every report sent with this callback gets ERROR severity and is grouped under the given
     * hash.
     */
    protected com.bugsnag.android.Callback getBugsnagCallback(final String hash) {
        return new com.bugsnag.android.Callback() {
            @Override
            public void beforeNotify(Report report) {
                report.getError().setSeverity(Severity.ERROR);
                report.getError().setGroupingHash(hash);
            }
        };
    }

    /**
     * Save the keys locally on the device so we can use them to upload logs
     */
    public void saveKeys(JsonObject response, final AmazonUploadCallback systemCallback) {
        String newAmazonKey;
        String newSecretKey;
        String newBucket;

        try {
            // A missing "keys" object, a missing entry or a null body throws here, which is
            // reported to Bugsnag and ends as a failure.
            JsonObject keys = response.getAsJsonObject("keys");
            newAmazonKey = keys.get("amazon_access_key").getAsString();
            newSecretKey = keys.get("amazon_secret_key").getAsString();
            newBucket = keys.get("amazon_bucket").getAsString();
        } catch (Exception e) {
            e.printStackTrace();

            Bugsnag.notify(new Exception("API Keys not set"), getBugsnagCallback("API_KEYS"));
            processFailed("The amazon keys are not set for this application", systemCallback);
            return;
        }

        // The comparison is case-insensitive. Unchanged keys stop the process instead of retrying
        // an upload with the same credentials.
        if (newAmazonKey.equalsIgnoreCase(amazon_access_key) &&
                newSecretKey.equalsIgnoreCase(amazon_secret_key) &&
                newBucket.equalsIgnoreCase(amazon_bucket)) {

            processFailed("Keys have not changed", systemCallback);
            return;
        }

        //Set the new keys as the current keys locally on the device
        amazon_access_key = newAmazonKey;
        amazon_secret_key = newSecretKey;
        amazon_bucket = newBucket;

        // The cached fields are updated first, so this helper instance uses the new keys without
        // rereading preferences.
        editor.putString("amazon_access_key", newAmazonKey);
        editor.putString("amazon_secret_key", amazon_secret_key);
        editor.putString("amazon_bucket", amazon_bucket);
        editor.commit();

        // sendLogs checks the keys again; if a fetched value was empty, it fetches once more and
        // the unchanged comparison then ends the process.
        sendLogs(systemCallback);
    }


    public void sendLogs(final AmazonUploadCallback callback) {
        if (amazon_access_key.isEmpty() || amazon_secret_key.isEmpty() || amazon_bucket.isEmpty()) {
            retrieveNewAmazonKeys(callback);
        } else {
            sendLogs_KeysAreSet(callback);
        }
    }

    public void sendLogs_KeysAreSet(final AmazonUploadCallback systemCallback) {
        // The path holds one folder per user; with no stored user id it becomes
        // "app-logs//timeclock-android/".
        String path = "app-logs/" + preferences.getString("current_user_id", "") + "/timeclock-android/";

        // The region is fixed at US_EAST_1 whatever bucket is stored.
        SimpleAmazonLogs.setAmazonCredentials(amazon_access_key, amazon_secret_key, amazon_bucket, Regions.US_EAST_1);
        SimpleAmazonLogs.uploadLogsToAmazon(path, getCallback(systemCallback));
    }

    /**
     * Get the callback to process request
     *
     * @param systemCallback Pass in the system callback we will use when we finish processing this
     *                       network request
     * @return The SimpleAmazonLogCallback to pass to the log upload
     */
    protected SimpleAmazonLogCallback getCallback(final AmazonUploadCallback systemCallback) {
        return new SimpleAmazonLogCallback() {
            @Override
            public void onSuccess(int attempts) {
                System.out.println("UPLOAD SUCCESS");

                // Stores the time of the last successful upload in epoch milliseconds.
                editor.putLong("last_amazon_upload", System.currentTimeMillis());
                editor.commit();
                systemCallback.callback(true);
            }

            @Override
            public void onFailure(Exception e, int attemptsLeft, int maxAttemps) {
                e.printStackTrace();

                //Invalid keys trigger a retry with freshly retrieved keys
                boolean errorDueToInvalidKeys = false;

                // This is an exact class match, so subclasses of AmazonS3Exception are not checked
                // for bad keys and go straight to failure.
                if (e.getClass() == AmazonS3Exception.class) {
                    errorDueToInvalidKeys = isErrorDueToInvalidKeys((AmazonS3Exception) e);
                }

                if (errorDueToInvalidKeys) {
                    retrieveNewAmazonKeys(systemCallback);

                } else {
                    processFailed(e.getMessage(), systemCallback);
                }
            }
        };
    }

    /**
     * Only the InvalidAccessKeyId error code, compared case-insensitively, counts as bad keys.
     * Every other S3 error is a plain failure.
     */
    protected boolean isErrorDueToInvalidKeys(AmazonS3Exception exception) {
        if (exception.getErrorCode().equalsIgnoreCase("InvalidAccessKeyId")) {
            return true;
        }

        return false;
    }
}
