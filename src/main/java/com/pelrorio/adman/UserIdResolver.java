package com.pelrorio.adman;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Resolves the user id once per process: the installation id is created on first use and kept in
 * the SDK's preferences. The callback runs on the caller's thread.
 */
public class UserIdResolver {

    public interface Callback {
        void onResolved(UserId data);
    }

    private static UserId user;

    public static void resolve(Context context, Callback callback) {
        synchronized (UserIdResolver.class) {
            if (user == null) {
                SharedPreferences preferences = context.getSharedPreferences("adman", Context.MODE_PRIVATE);
                String deviceId = preferences.getString("device_id", null);
                if (deviceId == null) {
                    deviceId = UUID.randomUUID().toString();
                    preferences.edit().putString("device_id", deviceId).apply();
                }
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                user = new UserId(deviceId, androidId);
            }
        }
        callback.onResolved(user);
    }
}
