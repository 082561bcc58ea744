package com.lordabex.timeclock.helpers;

import android.app.Activity;
import android.content.Intent;

public class IntentHelper {
    private IntentHelper() {}

    /**
     * Opens the screen as the only one of a new task, so Back cannot return to the screens before
     * it, and finishes the calling activity.
     */
    public static void goToAndClearStack(Activity activity, Class<?> destination) {
        Intent intent = new Intent(activity, destination);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
