/*
 * Base for the limbo screens that supplies the logout button handler: it logs out with the true
 * flag and opens login with a cleared back stack.
 */
package com.lordabex.timeclock.limbo;

import android.view.View;

import com.lordabex.timeclock.LoginActivity;
import com.lordabex.timeclock.Logout;
import com.lordabex.timeclock.activities.SioActivity;
import com.lordabex.timeclock.helpers.IntentHelper;

public class BaseLimboActivity extends SioActivity {
    public void logoutOnClick(View view) {
        Logout.logout(this, true);
        IntentHelper.goToAndClearStack(this, LoginActivity.class);
    }
}
