package com.pelrorio.adman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the ad's actions (a click-through, a voice answer's intent).
 */
public class ActionUtil {

    public static void openUrl(Context context, String url) {
        startActivityWithFirst(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Starts the intent in front of the current task; outside an activity it needs a new task.
     */
    public static void startActivityWithFirst(Context context, Intent intent) {
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
