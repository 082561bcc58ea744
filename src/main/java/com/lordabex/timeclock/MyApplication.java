package com.lordabex.timeclock;

import android.app.Application;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.lordabex.Api;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

/**
 * Sets up what the static helpers need before any activity starts, and holds the API client and
 * the app's own client credentials (used for the temporary token of company creation).
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    private Api api;

    public String applicationID;
    public String secret;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PreferenceHelper.init(this);
        SimpleAmazonLogs.init(this, getString(R.string.s3_endpoint));
        initBugsnag();
        LanguageSupport.init(this);

        applicationID = getString(R.string.client_id);
        secret = getString(R.string.client_secret);
        api = new Api(getString(R.string.api_base_url));
    }

    /**
     * Reports and sessions go to the endpoints in the settings, so nothing leaves this machine.
     */
    private void initBugsnag() {
        Configuration config = new Configuration(getString(R.string.bugsnag_api_key));
        config.setEndpoints(getString(R.string.bugsnag_notify_endpoint), getString(R.string.bugsnag_sessions_endpoint));
        Bugsnag.init(this, config);
    }

    /**
     * For what is handed no context, such as the badge print adapter.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    public Api getApi() {
        return api;
    }

    /**
     * True only under an instrumented UI test, which has Espresso on the class path. The scan
     * screen then leaves the camera off.
     */
    public boolean isTest() {
        try {
            Class.forName("androidx.test.espresso.Espresso");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
