package com.pelrorio.core.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the screen's on and off broadcasts; isScreenOn is true until a screen-off arrives.
 */
public class PhoneUnlockedReceiver extends BroadcastReceiver {

    private static boolean screenOn = true;

    public static boolean isScreenOn() {
        return screenOn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        screenOn = !Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
    }
}
