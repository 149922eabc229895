package com.pelrorio.adman;

import android.content.Context;
import android.os.Bundle;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.EventDispatcher;
import com.pelrorio.adman.module.IAdmanModule;
import com.pelrorio.adman.variable.SwitchingAdmanView;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.vast.VASTDispatcher;
import com.pelrorio.vast.VASTSelector;
import com.pelrorio.vast.model.VAST;
import com.pelrorio.vast.model.VASTInline;

import java.util.List;

/**
 * Interface for Adman
 * Defines common methods
 *
 * @see Adman
 */
public interface IAdman {

    /**
     * Returns the library version
     *
     * @return version
     */
    String getVersion();

    /**
     * The accessors below take no arguments; each returns the object this Adman instance currently
     * holds.
     */
    Context getContext();

    VASTDispatcher getVASTDispatcher();

    VASTSelector getSelector();

    List<VASTInline> getAds();

    VASTInline getCurrentAd();

    IAudioPlayer getPlayer();

    boolean hasValidVAST();

    AdmanRequest getRequest();

    AdmanRequest updateRequest(AdmanRequest.Builder builder, boolean allField);

    byte[] getVASTBytes();

    /**
     * The bytes and the startPlaying choice are passed in one call, so replacing the VAST data and
     * deciding on preparation go together.
     */
    void setVASTBytes(byte[] vastBytes, boolean startPlaying);

    List<VAST> getVASTHistory();

    /**
     * Returns current user
     *
     * @return user
     */
    UserId getUser();

    /**
     * Returns event dispatcher for this Adman instance
     *
     * @return dispatcher
     */
    EventDispatcher getDispatcher();

    /**
     * Adds listener
     *
     * @param listener user defined callback
     */
    void addListener(AdmanEvent.Listener listener);

    /**
     * Removes listener
     *
     * @param listener user defined callback
     */
    void removeListener(AdmanEvent.Listener listener);

    /**
     * Preloads ads
     */
    void preload();

    /**
     * Loads ads and then plays them
     *
     * @see #preload()
     */
    void start();

    void sendCanShow();

    /**
     * Starts or resumes playback
     */
    void play();

    /**
     * Pauses playback
     */
    void pause();

    /**
     * Resets playback
     */
    void reset();

    /**
     * Skips playback
     */
    void skip();

    boolean isPlaying();

    void open();

    /**
     * Interface methods are implicitly public, so this modifier changes nothing; unbindModule
     * below takes the same module type.
     */
    public void bindModule(IAdmanModule module);

    void unbindModule(IAdmanModule module);

    <T extends IAdmanModule> T getModule(String name);

    <T extends IAdmanModule> T getModuleAs(String name, final Class<T> tClass);

    Bundle getMetadata();

    void setParameters(Bundle params);
    /**
     * Takes its own Context instead of using getContext(), so the caller decides which context
     * starts the intent.
     */
    void startPositiveIntent(Context context);
    void initBroadcast();
    void doneBroadcast();

    boolean isVoiceRecording();

    /**
     * View modules report whether they suit the current ad; the highest priority suitable one is
     * TRUE. Null when the module has not reported for this ad.
     */
    SwitchingAdmanView.StateSuitableVAST stateModuleVASTView(String id);

    void setModuleVASTView(String id, int priority, boolean suitableVAST);
}
