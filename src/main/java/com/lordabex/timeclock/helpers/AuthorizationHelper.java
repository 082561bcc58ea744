package com.lordabex.timeclock.helpers;

import com.lordabex.models.Token;
import com.lordabex.preferencehelper.PreferenceHelper;

public class AuthorizationHelper {
    private AuthorizationHelper() {}

    /**
     * Stores both tokens and the id of the user they belong to. LoginActivity treats the app as
     * logged in once both tokens are non-empty.
     */
    public static void storeTokenResponse(Token token) {
        PreferenceHelper.put("accessToken", token.access_token, String.class);
        PreferenceHelper.put("refreshToken", token.refresh_token, String.class);
        PreferenceHelper.put("current_user_id", token.user.id, String.class);
    }
}
