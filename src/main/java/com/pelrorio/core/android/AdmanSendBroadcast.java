/*
 * Turns Adman's state into broadcasts for this app. Every send builds its intent through intent(),
 * which sets the flavored action, limits delivery to this package and tags the sender as Adman,
 * then adds a type or method. putAd is shared by the PLAYING broadcast and the parameters reply,
 * so both carry the same ad and companion extras.
 */
package com.pelrorio.core.android;

import android.content.Context;
import android.content.Intent;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTInline;

import static com.pelrorio.core.android.AdmanBroadcastReceiver.*;

/**
 * Sends Adman's events as broadcasts within the app, for views that only listen to broadcasts:
 * PLAYING carries the current ad and its companion, PROGRESS the position and total in ms, and a
 * parameters request gets the state of the ad as its reply.
 */
public class AdmanSendBroadcast {

    private final Adman adman;

    public AdmanSendBroadcast(Adman adman) {
        this.adman = adman;
    }

    public void admanEvent(Context context, AdmanEvent.Type type) {
        Intent intent = intent(context, FILTER_ADMAN);
        intent.putExtra(NAME_TYPE, type);
        context.sendBroadcast(intent);
    }

    public void playerEvent(Context context, PlayerEvent.Type type) {
        Intent intent = intent(context, FILTER_PLAYER);
        intent.putExtra(NAME_TYPE, type);
        IAudioPlayer player = adman.getPlayer();
        // Types other than PLAYING and PROGRESS carry only the type and, when a player exists, its
        // state; PROGRESS without a player carries no position or total.
        switch (type) {
            case PLAYING:
                putAd(intent);
                break;
            case PROGRESS:
                if (player != null) {
                    intent.putExtra(NAME_PLAYER_POSITION, player.getPosition());
                    intent.putExtra(NAME_PLAYER_TOTAL, player.getDuration());
                }
                break;
        }
        if (player != null)
            intent.putExtra(NAME_PLAYER_STATE, player.getState());
        context.sendBroadcast(intent);
    }

    /**
     * Replies to a request on FILTER_REQUEST_PARAMETERS with the same method.
     */
    public void parametersEvent(Context context, Intent request) {
        Intent intent = intent(context, FILTER_PARAMETERS);
        // A null request still gets a reply, with a null method extra.
        intent.putExtra(NAME_METHOD, request == null ? null : request.getStringExtra(NAME_METHOD));
        intent.putExtra(NAME_PLAYING, adman.isPlaying());
        intent.putExtra(NAME_VOICE_RECORDING, adman.isVoiceRecording());
        putAd(intent);
        context.sendBroadcast(intent);
    }

    private void putAd(Intent intent) {
        VASTInline ad = adman.getCurrentAd();
        // Without a current ad, no ad extras are added, so receivers must handle their absence.
        if (ad == null)
            return;
        intent.putExtra(NAME_CURRENT_AD, ad.id);
        // Keyed by the class's simple name, as is the companion below.
        intent.putExtra(VASTInline.class.getSimpleName(), ad);
        // The selector picks one companion or none; when it returns null, that extra is left out.
        VASTCompanion companion = adman.getSelector().selectCompanion(ad.companions);
        if (companion != null)
            intent.putExtra(VASTCompanion.class.getSimpleName(), companion);
    }

    private static Intent intent(Context context, String action) {
        Intent intent = new Intent(getActionWithFlavor(context, action));
        intent.setPackage(context.getPackageName());
        intent.putExtra(NAME_SENDER, MODULE_ADMAN);
        return intent;
    }
}
