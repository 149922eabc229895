/*
 * Wraps a runtime-registered BroadcastReceiver for one action, extended by an optional
 * event_flavor string resource. init() registers it once. Each intent goes to the subclass's
 * processReceive unless the intent's target and this receiver's target are both set and differ,
 * ignoring case. done() unregisters it and drops the context, after which init() and done() do
 * nothing.
 */
package com.pelrorio.core.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

public abstract class AdmanBroadcastReceiver {

    private static final String TAG = "Adman." + AdmanBroadcastReceiver.class.getSimpleName();

    public static final String FILTER_ADMAN = "com.pelrorio.adman.admanEvents";
    public static final String FILTER_CONTROL = "com.pelrorio.adman.controlEvent";
    public static final String FILTER_PLAYER = "com.pelrorio.adman.playerEvents";
    public static final String FILTER_VOICE = "com.pelrorio.adman.voiceEvents";
    public static final String FILTER_REQUEST_PARAMETERS = "com.pelrorio.adman.requestParametersEvents";
    public static final String FILTER_PARAMETERS = "com.pelrorio.adman.parametersEvents";

    public static final String MODULE_ADMAN = "adman";
    public static final String MODULE_ADMAN_VOICE = "adman_voice";
    public static final String MODULE_ADMAN_VIEW = "adman_view";

    public static final String NAME_TYPE = "type";
    public static final String NAME_SENDER = "sender";
    public static final String NAME_TARGET = "target";
    public static final String NAME_METHOD = "method";
    public static final String NAME_CURRENT_AD = "current_ad";
    public static final String NAME_PLAYING = "playing";

    public static final String NAME_PLAYER_STATE = "player_state";
    public static final String NAME_PLAYER_POSITION = "player_position";
    public static final String NAME_PLAYER_TOTAL = "player_total";
    public static final String NAME_VOICE_RECORDING = "voice_recording";

    private BroadcastReceiver receiver;
    protected String action;
    protected String target;
    protected Context context;

    public static String getActionWithFlavor(Context context, String action) {
        // The resource is looked up by name at run time. An id of 0 means it is absent and the
        // action is returned unchanged; otherwise its value is appended.
        int idResource = context.getResources().getIdentifier("event_flavor", "string", context.getPackageName());
        String event_flavor = (idResource == 0) ? null : context.getResources().getString(idResource);
        return (event_flavor == null) ? action : action + event_flavor;
    }

    public AdmanBroadcastReceiver(Context context, String action, String target) {
        this.context = context;
        this.action = getActionWithFlavor(context, action);
        this.target = target;
    }

    public AdmanBroadcastReceiver(Context context, String action) {
        this(context, action, null);
    }

    public void init() {
        // Guards against running without a context and against registering twice.
        if (context == null || receiver != null) return;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String receiveTarget = ((intent != null) && (intent.hasExtra(NAME_TARGET))) ? (String) intent.getSerializableExtra(NAME_TARGET) : null;
                Log.d(TAG, String.format("action %s; target %s;  receive target %s", action, target, receiveTarget));
                // A missing target on either side accepts the intent; only two differing targets
                // drop it.
                if ((target != null) && (receiveTarget != null) && (target.compareToIgnoreCase(receiveTarget) != 0))
                    return;

                processReceive(context, intent);
            }
        };

        IntentFilter filter = new IntentFilter(action);
        // From Android 13 a receiver registered at run time must say whether it is exported;
        // NOT_EXPORTED keeps out broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

    }

    /**
     * Call only after init(): Context.unregisterReceiver throws IllegalArgumentException for a
     * receiver it does not hold.
     */
    public void done() {
        if (context == null) return;
        context.unregisterReceiver(receiver);
        receiver = null;
        context = null;
    }

    /**
     * Called for each intent that passed the target check, with the context the system passed to
     * onReceive.
     */
    abstract public void processReceive(Context context, Intent intent);
}
