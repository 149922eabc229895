/*
 * Coordinates loading, playback and completion of audio, voice and video ads by registering itself
 * on its own EventDispatcher for control, request, player and module events and turning them into
 * AdmanEvent notifications, which are also broadcast once initBroadcast has run. A load hands the
 * configured requests to the "source" module. A successful RequestEvent queues the parsed inline
 * ads and starts the first one. startAd checks playability, selects the ad and posts startPlayer
 * to the main looper, which builds a silence, audio or video player with this object as its
 * listener. Player states become PlayerEvents, and ADMAN_COMPLETE either starts the next queued ad
 * or reports SKIPPED or COMPLETED.
 */
package com.pelrorio.adman;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.EventDispatcher;
import com.pelrorio.adman.event.ModuleEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.event.RequestEvent;
import com.pelrorio.adman.module.IAdmanModule;
import com.pelrorio.adman.source.AdmanSource;
import com.pelrorio.adman.statistic.LiveStatistic;
import com.pelrorio.adman.variable.SwitchingAdmanView;
import com.pelrorio.core.android.ActionIntentStorage;
import com.pelrorio.core.android.AdmanBroadcastReceiver;
import com.pelrorio.core.android.AdmanSendBroadcast;
import com.pelrorio.core.android.net.XmlLoader;
import com.pelrorio.core.net.Loader;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.player.SilencePlayer;
import com.pelrorio.vast.AdSelector;
import com.pelrorio.vast.VASTDispatcher;
import com.pelrorio.vast.VASTParser;
import com.pelrorio.vast.VASTPlayer;
import com.pelrorio.vast.VASTPlayerSilence;
import com.pelrorio.vast.VASTSelector;
import com.pelrorio.vast.VASTVideoPlayer;
import com.pelrorio.vast.model.VAST;
import com.pelrorio.vast.model.VASTAd;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTEvent;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;
import com.pelrorio.vast.model.VASTSkipOffset;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * The listener interfaces let both the dispatcher and the players call back into this one object;
 * playing, skipped, the player, vastDispatcher and adSelector.ad form the per-ad state that reset
 * clears.
 */
public class Adman implements IAdman,
        IAudioPlayer.CompleteListener, IAudioPlayer.StateListener, IAudioPlayer.ProgressListener,
        RequestEvent.Listener, PlayerEvent.Listener, ControlEvent.Listener, ModuleEvent.Listener,
        AudioManager.OnAudioFocusChangeListener {
    static { Loader.setUserAgent("Adman SDK 9.1.2-SNAPSHOT; " + Loader.getUserAgent()); }

    private static final String TAG = Adman.class.getSimpleName();
    /**
     * The same priority is used for all four of this object's own registrations in the
     * constructor.
     */
    private static final int EVENT_PRIORITY = 10;

    protected Context context;
    protected EventDispatcher dispatcher;
    /**
     * Set from every RequestEvent this object handles, so it names the request behind the latest
     * result; null until the first event arrives.
     */
    protected AdmanRequest request;
    /**
     * The full set given to the constructor; load hands all of them to the source module, and
     * sendCanShow reports each one.
     */
    protected AdmanRequest[] requests;
    protected UserId userId;
    protected AdSelector adSelector;
    /**
     * Queue of inline ads from the last successful response; index 0 is removed and started on
     * SUCCESS, and each later one on ADMAN_COMPLETE.
     */
    protected List<VASTInline> ads;
    protected VASTDispatcher vastDispatcher;
    /**
     * Set on an ad's first PLAYING state and cleared by reset; it separates a first start
     * (ADMAN_START) from a resume (PLAY) and gates the SKIP handling.
     */
    protected boolean playing;
    /**
     * Handed to each new player; start sets it true, preload sets it false, and setVASTBytes takes
     * it from its argument.
     */
    protected boolean startPlaying;
    protected float volume;
    protected IAudioPlayer player;
    protected Map<String, IAdmanModule> modules;
    protected final SwitchingAdmanView switchingView = new SwitchingAdmanView();

    /**
     * Keeps the SKIPPABLE or CLOSEABLE event to one dispatch; cleared again on each PLAYING state.
     */
    protected boolean sentSkip;
    /**
     * Set by the SKIP control and cleared by reset; it picks SKIPPED over COMPLETED and lets the
     * COMPLETE of a voice or video ad end that ad.
     */
    protected boolean skipped;

    /**
     * Toggled only by the RECORD_START and RECORD_STOP module events.
     */
    protected boolean voiceRecording = false;

    /**
     * Raw bytes of the last successful response with at least one usable ad, taken from its
     * RequestEvent.
     */
    protected byte[] vastBytes;

    /**
     * Non-null only between initBroadcast and doneBroadcast; while null, events are dispatched
     * locally only.
     */
    private AdmanSendBroadcast sendBroadcast;
    private AdmanBroadcastControl receiverControl;
    private AdmanBroadcastParameters receiverParameters;

    /**
     * Can be overridden through setParameters; when false, both audio focus methods return at
     * once.
     */
    private boolean needAudioFocus = true;
    /**
     * One-shot flag for ALMOST_COMPLETE, set again on each PLAYING state.
     */
    private boolean needAlmostComplete = true;
    /**
     * Can be overridden through setParameters; when true, startPlayer builds a silence player from
     * the ad's duration instead of a media player.
     */
    private boolean needSilencePlayer = false;

    /**
     * Registers for all four event types before any module is bound, so the dispatcher is ready
     * when the modules bind; later code looks them up by the ids "statistic" and "source".
     */
    public Adman(Context context, AdmanRequest[] requests) {
        Log.i(TAG, "version: " + getVersion());
        this.context = context;
        this.requests = requests;
        this.dispatcher = new EventDispatcher();
        this.dispatcher.addListener(ControlEvent.TYPE, this, EVENT_PRIORITY);
        this.dispatcher.addListener(RequestEvent.TYPE, this, EVENT_PRIORITY);
        this.dispatcher.addListener(PlayerEvent.TYPE, this, EVENT_PRIORITY);
        this.dispatcher.addListener(ModuleEvent.TYPE, this, EVENT_PRIORITY);
        this.adSelector = new AdSelector();
        this.playing = false;
        this.startPlaying = false;
        this.volume = 1.0f;
        this.modules = new HashMap<>();
        this.sentSkip = false;
        this.skipped = false;

        bindModule(new LiveStatistic());
        bindModule(new AdmanSource());

        // Once a user id resolves it is stored, and the statistic module's onLoad is called.
        UserIdResolver.resolve(context, new UserIdResolver.Callback() {
            @Override
            public void onResolved(UserId data) {
                userId = data;
                Log.d(TAG, userId.toString());

                getModuleAs("statistic", LiveStatistic.class).onLoad();
            }
        });
        // Given the application context rather than the context passed in.
        ActionIntentStorage.init(context.getApplicationContext());
    }
    /**
     * Wraps the single request in a one-element array.
     */
    public Adman(Context context, AdmanRequest request) { this(context, new AdmanRequest[]{request}); }

    public String getVersion() {
        return "9.1.2-SNAPSHOT";
    }

    public Context getContext() {
        return context;
    }
    public VASTDispatcher getVASTDispatcher() {
        return vastDispatcher;
    }
    public VASTSelector getSelector() {
        return adSelector.getSelector();
    }
    public List<VASTInline> getAds() {
        return ads;
    }
    public VASTInline getCurrentAd() {
        return adSelector.ad;
    }
    public IAudioPlayer getPlayer() { return player; }

    /**
     * False when no ad is selected; otherwise the source module decides. play uses this to choose
     * between resuming and loading again.
     */
    public boolean hasValidVAST() {
        if (getCurrentAd() == null) {
            Log.i(TAG, "VAST is absent");
            return false;
        }

        return getModuleAs("source", AdmanSource.class)
                .hasValidVAST();
    }
    /**
     * Prefers the request from the latest RequestEvent; before any event it falls back to the
     * first configured request, or null when the array is empty.
     */
    public AdmanRequest getRequest() {
        return this.request == null ?
                (requests.length > 0 ? requests[0] : null) : request;
    }
    /**
     * Applies the builder to the current request, when there is one, and to every configured
     * request, so the result of getRequest reflects the change either way.
     */
    public AdmanRequest updateRequest(AdmanRequest.Builder params, boolean allField) {
        if (request != null) {
            AdmanRequest.update(new AdmanRequest[] {request}, params, allField);
        }
        AdmanRequest.update(requests, params, allField);

        return getRequest();
    }

    public byte[] getVASTBytes() {
        return vastBytes;
    }
    /**
     * Feeds a VAST response supplied by the caller through the same path as a loaded one: after
     * reset, the parsed ads go out as a RequestEvent tagged with the current request, which
     * onRequestEvent handles as a load result.
     */
    public void setVASTBytes(byte[] vastBytes, boolean startPlaying) {
        Log.d(TAG, "setVASTBytes");
        reset();

        List<VASTAd> vastList = null;
        boolean isFailed = false;
        try {
            InputStream is = new ByteArrayInputStream(vastBytes);
            Document document = XmlLoader.extractDocument(is);
            vastList = VASTParser.parseDocument(document);

            is.close();
        } catch (Exception e) {
            isFailed = true;
            Log.e(TAG, "VAST parser exception", e);
        }

        // A parse failure returns before startPlaying is changed, so the earlier autoplay choice
        // stays.
        if (isFailed) {
            dispatcher.dispatch(new RequestEvent(this.request, RequestEvent.Type.FAILED));
            return;
        }
        this.startPlaying = startPlaying;

        // An empty ad list becomes NONE. On success a clone is passed on, so later writes to the
        // caller's array do not reach vastBytes.
        if (vastList.size() > 0) {
            byte[] byteArray = vastBytes.clone();
            dispatcher.dispatch(new RequestEvent(this.request, RequestEvent.Type.SUCCESS, vastList, byteArray));
        } else
            dispatcher.dispatch(new RequestEvent(this.request, RequestEvent.Type.NONE));
    }

    public List<VAST> getVASTHistory() {
        return getModuleAs("source", AdmanSource.class).getHistory();
    }

    public UserId getUser() {
        return userId;
    }
    public EventDispatcher getDispatcher() {
        return dispatcher;
    }
    /**
     * Client listeners receive only AdmanEvent dispatches, not the internal control, request,
     * player or module events.
     */
    public void addListener(AdmanEvent.Listener listener) {
        dispatcher.addListener(AdmanEvent.TYPE, listener);
    }
    public void removeListener(AdmanEvent.Listener listener) {
        dispatcher.removeListener(AdmanEvent.TYPE, listener);
    }

    /**
     * Same path as start, except that the next player is created with autoplay off.
     */
    public void preload() {
        load(false);
    }

    public void start() {
        load(true);
    }

    /**
     * Refused while an ad is playing. Otherwise it records the autoplay flag and, once the user id
     * resolves, passes all configured requests to the source module.
     */
    private void load(final boolean startPlaying) {
        if (isPlaying()) {
            Log.w(TAG, "Ad is already playing! Please complete the playback then request the new ad.");
            return;
        }
        this.startPlaying = startPlaying;

        UserIdResolver.resolve(context, new UserIdResolver.Callback() {
            @Override
            public void onResolved(UserId data) {
                getModuleAs("source", AdmanSource.class)
                        .load(requests);
            }
        });
    }

    /**
     * Voice ads need RECORD_AUDIO; video ads need RECORD_AUDIO and the ExoPlayer class on the
     * class path; any other ad passes. For example, a video ad with the permission granted but no
     * ExoPlayer class returns false.
     */
    private boolean isCompatibleAdAndMic(VASTInline ad) {
        boolean micPermission = context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        if (ad.isVoice()) {
            return micPermission;
        } else if (ad.isVideo()) {
            boolean hasClass  = isLoadClass("com.google.android.exoplayer2.ExoPlayer");
            return micPermission && hasClass;
        }

        return true;
    }
    /**
     * An unplayable ad sends FAILED and leaves the queue as it is. Otherwise the ad is selected,
     * gets a fresh VASTDispatcher, is announced to modules with UPDATE_CURRENT_AD, and player
     * creation is scheduled.
     */
    private void startAd(final VASTInline ad) {
        if (!isCompatibleAdAndMic(ad)) {
            Log.w(TAG, "Current ad - " + ad.type + " cannot be played");
            sendAdmanEvent(AdmanEvent.Type.FAILED);
            return ;
        }

        adSelector.ad = ad;
        vastDispatcher = new VASTDispatcher(adSelector);
        // View modules decide anew for each ad which of them shows it.
        switchingView.clear();
        dispatcher.dispatch(new ModuleEvent(ModuleEvent.Type.UPDATE_CURRENT_AD, TAG, ad));

        // Posting to the main looper defers player creation until the current call returns, even
        // when it is already on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Adman.this.startPlayer();
            }
        });
    }

    @SuppressWarnings("SpellCheckingInspection")
    protected void startPlayer() {
        // Media is picked for both orientations; the one matching the current orientation only
        // decides whether playback can go ahead, while both are passed to the player.
        final int duration = adSelector.getDurationIntroduction();
        final VASTMedia portraitMedia = adSelector.getMedia(true);
        final VASTMedia landscapeMedia = adSelector.getMedia(false);
        VASTMedia current = Utils.isPortraitOrientation(context) ? portraitMedia : landscapeMedia;

        // Missing media for the current orientation, or a negative introduction duration, fails
        // the ad before any player exists.
        if (current == null || duration < 0) {
            Log.e(TAG, "Unsupported ad medias: " + ((adSelector.ad == null) ? null : adSelector.ad.medias) + "; duration: " + duration);
            sendAdmanEvent(AdmanEvent.Type.FAILED);
            return;
        }

        // Reading through a weak reference lets the task stop quietly when this object is gone or
        // no ad is selected any more.
        final WeakReference<Adman> admanRef = new WeakReference<>(this);

        Runnable playbackTask = new Runnable() {
            @Override
            public void run() {
                Adman adman = admanRef.get();
                VASTInline adInline = adman == null ? null : adman.adSelector.ad;

                if (adInline == null) {
                    Log.i(TAG, "Playback is interrupted. VAST reset");
                    return;
                }

                // The new player is stored in the field, so pause, resume, skip, volume and reset
                // act on it from here on.
                player = needSilencePlayer ?
                            initSilencePlayer(adman, adInline.duration) :
                            initVASTPlayer(adman, portraitMedia, landscapeMedia);

                Log.d(TAG, "player is null " + (player == null));
            }
        };

        // The task runs synchronously here, so an exception while building the player is reported
        // to clients as FAILED.
        try {
            playbackTask.run();
        } catch (Exception e) {
            Log.e(TAG, "VAST playback exception", e);
            sendAdmanEvent(AdmanEvent.Type.FAILED);
        }
    }

    /**
     * Once a user id resolves, sends a "can_show" action for every configured request through the
     * statistic module.
     */
    public void sendCanShow() {
        UserIdResolver.resolve(context, new UserIdResolver.Callback() {
            @Override
            public void onResolved(UserId data) {
                LiveStatistic statModule = getModuleAs("statistic", LiveStatistic.class);
                for (AdmanRequest r : requests)
                    statModule.sendAction(r, "can_show");
            }
        });
    }

    /**
     * Dispatches locally first, then broadcasts only when initBroadcast has created a sender.
     */
    private void sendAdmanEvent(AdmanEvent.Type type) {
        dispatcher.dispatch(new AdmanEvent(type));

        if (sendBroadcast != null) {
            sendBroadcast.admanEvent(context, type);
        }
    }

    /**
     * With a valid VAST the current ad resumes; otherwise, for example when no ad is selected, a
     * new load starts with autoplay on.
     */
    public void play() {
        if (hasValidVAST())
            dispatcher.dispatch(new ControlEvent(ControlEvent.Type.RESUME));
        else {
            Log.i(TAG, "VAST expiration");
            start();
        }
    }
    public void pause() {
        dispatcher.dispatch(new ControlEvent(ControlEvent.Type.PAUSE));
    }
    /**
     * Goes through the dispatcher, so the SKIP branch of onControlEvent does the work.
     */
    public void skip() {
        dispatcher.dispatch(new ControlEvent(ControlEvent.Type.SKIP));
    }
    /**
     * Records a click on the current ad's tracking dispatcher, if there is one, and then opens the
     * selector's open link, if there is one; each step is independent of the other.
     */
    public void open() {
        if (vastDispatcher != null)
            vastDispatcher.dispatch(com.pelrorio.vast.model.VASTEvent.click);

        String link = adSelector.getOpenLink();
        if (link != null)
            ActionUtil.openUrl(context, link);
    }

    public boolean isPlaying() {
        return playing;
    }
    public boolean isVoiceRecording() {
        return voiceRecording;
    }

    /**
     * Reports the state that the switching view computed for this module id for the current ad.
     */
    public SwitchingAdmanView.StateSuitableVAST stateModuleVASTView(String id) {
        return switchingView.getState(id);
    }

    /**
     * Records a view module's priority and whether it suits the current ad, then recomputes the
     * choice; startAd clears these entries for each new ad.
     */
    public void setModuleVASTView(String id, int priority, boolean suitableVAST) {
        switchingView.add(id, priority, suitableVAST);
        switchingView.update();
    }

    /**
     * A module with an id that is already bound replaces the earlier one, which is unbound first,
     * so at most one module per id stays bound.
     */
    public void bindModule(IAdmanModule module) {
        if (modules.containsKey(module.getId()))
            modules.get(module.getId()).unbind();
        modules.put(module.getId(), module);
        module.bind(this);
    }
    /**
     * Looks up by id, so it unbinds whichever module holds that id, even if it is a different
     * instance from the one passed.
     */
    public void unbindModule(IAdmanModule module) {
        if (modules.containsKey(module.getId())) {
            modules.get(module.getId()).unbind();
            modules.remove(module.getId());
        }
    }
    /**
     * Unchecked cast: a wrong type shows up as a ClassCastException where the caller uses the
     * result, and an unknown id gives null.
     */
    @SuppressWarnings("unchecked")
    public <T extends IAdmanModule> T getModule(String id) {
        return (T)modules.get(id);
    }
    /**
     * The class argument only fixes T for the caller; no type check is made against it.
     */
    public <T extends IAdmanModule> T getModuleAs(String id, Class<T> moduleType) {
        return getModule(id);
    }

    /**
     * Builds media-session style metadata: a fixed media id always; a title from the linkTxt
     * extension; album art from a selected companion; the ad's id, type and ad system when set;
     * and the click-through link when the selector yields one.
     */
    public Bundle getMetadata() {
        Bundle extra = new Bundle();
        extra.putString("android.media.metadata.MEDIA_ID", "Pelrorio");

        if (adSelector.ad != null && adSelector.ad.extensions.containsKey("linkTxt"))
            extra.putString("android.media.metadata.TITLE", adSelector.ad.extensions.get("linkTxt").value);

        if (adSelector.ad != null) {
            VASTCompanion companion = adSelector.selectCompanion();
            if (companion != null)
                extra.putString("android.media.metadata.ALBUM_ART_URI", companion.url);

            if (adSelector.ad.id != null)
                extra.putString("adman.vast.ID", adSelector.ad.id);

            if (adSelector.ad.type != null)
                extra.putString("adman.vast.TYPE", adSelector.ad.type);

            if (adSelector.ad.adSystem != null)
                extra.putString("adman.vast.AD_SYSTEM", adSelector.ad.adSystem);
        }

        String link = adSelector.getOpenLink();
        if (link != null)
            extra.putString("adman.vast.CLICK_THROUGH", link);

        return extra;
    }
    /**
     * A null bundle is ignored. The auto-start flag defaults to true when absent, while the audio
     * focus and silence player flags keep their current values when absent; the bundle is also
     * passed to the source module.
     */
    public void setParameters(Bundle parameters) {
        if (parameters == null)
            return ;

        final boolean autoStart = parameters.getBoolean("adman.auto_start_positive_intent", true);
        ActionIntentStorage.setAutoStart(autoStart);

        getModuleAs("source", AdmanSource.class)
                .setParameters(parameters);

        needAudioFocus = parameters.getBoolean("adman.need_audio_focus", needAudioFocus);
        needSilencePlayer = parameters.getBoolean("adman.need_silence_player", needSilencePlayer);
    }

    public void startPositiveIntent(Context context) {
        ActionIntentStorage.start(context);
    }

    /**
     * Disposes the player and clears the per-ad state, but keeps the ads queue and vastBytes,
     * which lets ADMAN_COMPLETE start the next queued ad right after resetting.
     */
    public void reset() {
        Log.d(TAG, "reset");
        if (player != null) {
            player.dispose();
            player = null;
        }

        adSelector.ad = null;
        vastDispatcher = null;
        skipped = false;
        playing = false;
    }

    public float getVolume() {
        return volume;
    }
    /**
     * Stored even when there is no player yet.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume);
        }
    }

    // IAudioPlayer
    @Override
    public void onComplete() {
    }

    /**
     * Turns player states into PlayerEvents; only PLAYING and PAUSED also notify modules.
     */
    @Override
    public void onStateChange(IAudioPlayer.State state) {
        switch (state) {
            case PREPARE:
                dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PREPARE, TAG));
                break;
            case READY:
                dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.READY, TAG));
                break;
            case BUFFERING:
                dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.BUFFERING, TAG));
                break;
            // Re-arms both one-shot progress events. The first PLAYING of an ad sends ADMAN_START
            // and a PLAYING event, which onPlayerEvent turns into STARTED plus an audio focus
            // request; later ones are resumes and send PLAY.
            case PLAYING:
                needAlmostComplete = true;
                sentSkip = false;

                if (playing) {
                    dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PLAY, TAG));
                } else {
                    playing = true;
                    dispatcher.dispatch(new ModuleEvent(ModuleEvent.Type.ADMAN_START, TAG));
                    dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PLAYING));
                }

                break;
            case PAUSED:
                dispatcher.dispatch(new ModuleEvent(ModuleEvent.Type.ADMAN_PAUSE, TAG));
                dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PAUSE, TAG));
                break;
            case ERROR:
                dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.FAILED, TAG));
                break;
            case STOPPED:
                dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.COMPLETE, TAG));
                break;
        }
    }

    /**
     * Every progress tick is dispatched as PROGRESS before the null-ad check.
     */
    @Override
    public void onProgressChange(final int position, final int duration) {
        Log.d(TAG, "onProgressChange");
        dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PROGRESS, TAG));
        if (adSelector.ad == null) {
            Log.i(TAG, "Event onProgressChange. Ad is null!");
            return;
        }

        VASTSkipOffset offset       = adSelector.ad.skipoffset;
        PlayerEvent.Type type       = PlayerEvent.Type.SKIPPABLE;
        // Without a skip offset in the ad, an offset of 5000 is used instead and CLOSEABLE is sent
        // in place of SKIPPABLE.
        if (offset == null) {
            offset = new VASTSkipOffset(5000);
            type = PlayerEvent.Type.CLOSEABLE;
        }
        if (!sentSkip && VASTSkipOffset.eventHappened(offset, position, duration)) {
            dispatcher.dispatch(new PlayerEvent(type, TAG));
            sentSkip = true;
        }

        // Integer percentage, guarded against a zero duration. For example, position 22500 of
        // duration 30000 gives 2250000 / 30000 = 75, which sends ALMOST_COMPLETE once until the
        // next PLAYING state.
        final int currRate      = duration > 0 ? (position * 100) / duration : 0;
        if (currRate >= 75 && needAlmostComplete) {
            needAlmostComplete = false;
            sendAdmanEvent(AdmanEvent.Type.ALMOST_COMPLETE);
        }
    }

    //
    // Dispatch Adman events and player events
    //
    @Override
    public void onPlayerEvent(PlayerEvent event) {
        // Every player event is broadcast before it is handled, when broadcasting is on.
        if (sendBroadcast != null)
            sendBroadcast.playerEvent(context, event.getType());

        switch (event.getType()) {
            case READY:
                sendAdmanEvent(AdmanEvent.Type.READY);
                break;
            case PLAYING:
                requestAudioFocus();
                sendAdmanEvent(AdmanEvent.Type.STARTED);
                break;
            case FAILED:
                Log.d(TAG, "FAILED");
                // The player is torn down before clients hear FAILED, so isPlaying already returns
                // false for them.
                reset();
                sendAdmanEvent(AdmanEvent.Type.FAILED);
                break;
            case COMPLETE:
                // A COMPLETE for a voice or video ad ends the ad only when it was skipped; other
                // ad types end on any COMPLETE.
                boolean isVoiceOrVideo = adSelector.isVoice() || adSelector.isVideo();
                if (skipped || !isVoiceOrVideo)
                    dispatcher.dispatch(new ModuleEvent(ModuleEvent.Type.ADMAN_COMPLETE, TAG));
                break;
        }
    }

    // RequestEvent
    @Override
    public void onRequestEvent(RequestEvent event) {
        // The event's request becomes the current one for getRequest, whatever the event type.
        request = event.request;

        switch (event.getType()) {
            case LOAD:
                sendAdmanEvent(AdmanEvent.Type.PREPARE);
                break;
            case NONE:
                sendAdmanEvent(AdmanEvent.Type.NONE);
                break;
            case SUCCESS:
                // If none of the parsed ads converts to an inline ad, FAILED is sent and the bytes
                // are not kept; otherwise the first ad is removed from the queue and started.
                ads = VASTInline.toVASTInline(event.ads);
                if (ads.size() < 1) {
                    Log.d(TAG, "VAST-format is not valid!");
                    sendAdmanEvent(AdmanEvent.Type.FAILED);
                    break;
                }

                vastBytes = event.byteArray;
                this.startAd(ads.remove(0));
                break;
            case FAILED:
                sendAdmanEvent(AdmanEvent.Type.FAILED);
                break;
        }
    }

    // ControlEvent
    @Override
    public void onControlEvent(ControlEvent event) {
        switch (event.getType()) {
            case PAUSE:
                // Pausing also releases audio focus; RESUME asks for it again only when a player
                // exists.
                dispatcher.dispatch(new ModuleEvent(ModuleEvent.Type.ADMAN_PAUSE, TAG));

                abandonAudioFocus();
                break;
            case RESUME:
                if (player != null)
                    requestAudioFocus();
                dispatcher.dispatch(new ModuleEvent(ModuleEvent.Type.ADMAN_RESUME, TAG));
                break;
            case SKIP:
                // skipped is set even when nothing plays, and it stays set until reset. A STOPPED
                // state from the player becomes COMPLETE, which with skipped set dispatches
                // ADMAN_COMPLETE.
                skipped = true;

                if (playing) {
                    if (vastDispatcher != null)
                        vastDispatcher.dispatch(VASTEvent.skip);

                    if (player != null)
                        player.stop();
                }
                break;
            case CLICK:
                // Only untargeted clicks or clicks aimed at ADMAN open the link; clicks meant for
                // other modules are left to them.
                if (event.target == null || event.target == ControlEvent.Modules.ADMAN) {
                    open();
                }
                break;
            case RESTART:
                if (player != null) {
                    player.rewind();
                }
                break;
            case CLOSE:
                // CLOSE resumes the player only when it is paused; in any other state it does
                // nothing.
                if (player != null && player.getState() == IAudioPlayer.State.PAUSED) {
                    player.resume();
                }
                break;
        }
    }

    // ModuleEvent
    @Override
    public void onModuleEvent(ModuleEvent event) {
        Log.d(TAG, "ModuleEvent: " + event);
        switch (event.getType()) {
            case ADMAN_PAUSE:
                if (player != null)
                    player.pause();
                break;
            case ADMAN_RESUME:
                if (player != null)
                    player.resume();
                break;
            case ADMAN_COMPLETE:
                Log.d(TAG, "ADMAN_COMPLETE: sender " + event.sender + "; isSender: " + event.isSender("AdmanVoice"));
                // Copied before reset clears the field, because the outcome still needs it.
                final boolean skipped = this.skipped;

                Log.d(TAG, "ADMAN_COMPLETE");
                reset();

                // Queued ads play one after another. SKIPPED or COMPLETED is sent only after the
                // last one, followed by releasing audio focus and finishing the context when it is
                // an Activity.
                if (ads.size() > 0) {
                    startAd(ads.remove(0));
                    break;
                }

                abandonAudioFocus();
                sendAdmanEvent(skipped ? AdmanEvent.Type.SKIPPED : AdmanEvent.Type.COMPLETED);
                if (context != null && context instanceof Activity) {
                    ((Activity) context).finish();
                }
                break;
            case RECORD_START:
                voiceRecording = true;
                break;
            case RECORD_STOP:
                voiceRecording = false;
                break;
        }
    }

    /**
     * Permanent loss skips the ad, transient loss pauses it, and loss that allows ducking halves
     * the volume. Regained focus resumes at full volume, overwriting any caller's volume. Other
     * values are only logged.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        String event = "";
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS: {
                event = "AUDIOFOCUS_LOSS";
                skip();
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                event = "AUDIOFOCUS_LOSS_TRANSIENT";
                dispatcher.dispatch(new ModuleEvent(ModuleEvent.Type.ADMAN_PAUSE, TAG));
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                event = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                setVolume(0.5f);
                break;
            }
            case AudioManager.AUDIOFOCUS_GAIN: {
                event = "AUDIOFOCUS_GAIN";
                dispatcher.dispatch(new ModuleEvent(ModuleEvent.Type.ADMAN_RESUME, TAG));
                setVolume(1f);
                break;
            }
        }

        Log.d(TAG, "onAudioFocusChange: " + event + " (" + focusChange + ")");
    }

    //
    // Private methods
    //
    private SilencePlayer initSilencePlayer(Adman adman, int duration) {
        return new VASTPlayerSilence(duration, adman.vastDispatcher, adman.startPlaying,  adman, adman, adman);
    }

    /**
     * Video ads get both orientation media; audio plays a single URL, using portrait when present
     * and landscape otherwise.
     */
    private IAudioPlayer initVASTPlayer(Adman adman, VASTMedia portrait, VASTMedia landscape) {
        boolean isVideo = adSelector.ad != null && adSelector.ad.isVideo();

        if (isVideo) {
            VASTVideoPlayer vast_player = new VASTVideoPlayer(adman.context, portrait, landscape, true, adman.vastDispatcher, adman.startPlaying,    adman, adman, adman);
            vast_player.setName("VASTPlayer");
            return vast_player;
        } else {
            String mediaURL = portrait != null ? portrait.url : landscape.url;
            VASTPlayer vast_player = new VASTPlayer(adman.context, mediaURL, adman.vastDispatcher, adman.startPlaying,    adman, adman, adman);
            vast_player.setName("VASTPlayer");
            return vast_player;
        }
    }

    @SuppressWarnings("SameParameterValue")
    private boolean isLoadClass(String name) {
        Class cls = null;
        try {
            cls = getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            cls = null;
        }

        return cls != null;
    }

    /**
     * Disabled through the need_audio_focus parameter. On API 26 and later it requests transient
     * media focus through an AudioFocusRequest that accepts delayed gain; older versions use the
     * stream-based call. Focus changes arrive in onAudioFocusChange.
     */
    private void requestAudioFocus() {
        if (!needAudioFocus)
            return;

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            Log.d(TAG, "requestAudioFocus");

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                AudioAttributes mAudioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                AudioFocusRequest mAudioFocusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(mAudioAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(this)
                        .build();

                audioManager.requestAudioFocus(mAudioFocusRequest);
            } else {
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        }
    }
    /**
     * Abandons with this object as the listener on every API level; disabled by the same parameter
     * as the request.
     */
    private void abandonAudioFocus() {
        if (!needAudioFocus)
            return;

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            Log.d(TAG, "abandonAudioFocus");
            audioManager.abandonAudioFocus(this);
        }
    }

    //
    // Broadcast
    //

    @Override
    public void initBroadcast() {
        if (context == null)
            return ;

        if (receiverControl != null)
            doneBroadcast();

        sendBroadcast = new AdmanSendBroadcast(this);

        receiverControl = new AdmanBroadcastControl(context, "com.pelrorio.adman.controlEvent", "adman");
        receiverControl.init();

        receiverParameters = new AdmanBroadcastParameters(context, "com.pelrorio.adman.requestParametersEvents", "adman");
        receiverParameters.init();
    }

    @Override
    public void doneBroadcast() {
        if (context == null)
            return ;

        if (sendBroadcast != null)
            sendBroadcast = null;

        if (receiverControl != null) {
            receiverControl.done();
            receiverControl = null;
        }
        if (receiverParameters != null) {
            receiverParameters.done();
            receiverParameters = null;
        }
    }

    /**
     * Receives control intents on its action and target and turns them into control calls on the
     * enclosing object.
     */
    class AdmanBroadcastControl extends AdmanBroadcastReceiver {
        public AdmanBroadcastControl(Context context, String action, String target) {
            super(context, action, target);
        }

        @Override
        public void processReceive(Context context, Intent intent) {
            // The intent's serializable "type" extra names the control. A missing intent or extra
            // is logged and ignored; otherwise onControlEvent is called directly instead of going
            // through the dispatcher, so other control listeners do not see it.
            ControlEvent.Type type = intent != null && intent.hasExtra("type") ? (ControlEvent.Type)intent.getSerializableExtra("type") : null;
            if (type == null) {
                Log.w(TAG, "BroadcastControl, type is null");
                return ;
            }

            Log.d(TAG, String.format("BroadcastControl: target %s; type %s", target, type));
            Adman.this.onControlEvent(new ControlEvent(type));
        }
    }

    /**
     * Receives parameter intents and forwards each one to the sender's parametersEvent, doing
     * nothing once the sender has been cleared.
     */
    class AdmanBroadcastParameters extends AdmanBroadcastReceiver {
        public AdmanBroadcastParameters(Context context, String action, String target) {
            super(context, action, target);
        }

        @Override
        public void processReceive(Context context, Intent intent) {
            if (sendBroadcast != null)
                sendBroadcast.parametersEvent(context, intent);
        }
    }
}
