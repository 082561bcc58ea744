package com.lordabex.timeclock;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.timeclock.models.CompanyBeacons;

public class Logout {
    private Logout() {}

    /**
     * Blanks the tokens and the user id and stops beacon advertising. clearAll also removes every
     * stored value; without it the company data (roles, groups, beacons, salt, versions) and the
     * settings stay, so the next login by an admin of the same company keeps them.
     */
    public static void logout(Activity activity, boolean clearAll) {
        logout((Context) activity, clearAll);
    }

    /**
     * For ParseError, which may get a context that is not an activity.
     */
    static void logout(Context context, boolean clearAll) {
        PreferenceHelper.put("accessToken", "");
        PreferenceHelper.put("refreshToken", "");
        PreferenceHelper.put("current_user_id", "");
        // Also blanks beacon_enabled, so a later login does not resume advertising.
        CompanyBeacons.disableAll();

        if (clearAll) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        }
    }
}
