/*
 * Carries internal messages between Adman and its bound modules, such as playback phases and
 * recording start and stop. Each is tagged with the sender's name, so receivers can check it with
 * isSender. The shared TYPE descriptor routes each one to onModuleEvent.
 */
package com.pelrorio.adman.event;

import com.pelrorio.vast.model.VASTInline;

/**
 * Between Adman and its modules; UPDATE_CURRENT_AD carries the ad that is about to play.
 */
public class ModuleEvent extends BaseEvent<ModuleEvent.Type, ModuleEvent.Listener> {

    public static final EventType<Type, ModuleEvent, Listener> TYPE = new EventType<Type, ModuleEvent, Listener>("module") {
        @Override
        public void callListener(ModuleEvent event, Listener listener) {
            listener.onModuleEvent(event);
        }
    };

    public enum Type {
        ADMAN_START, ADMAN_PAUSE, ADMAN_RESUME, ADMAN_COMPLETE, RECORD_START, RECORD_STOP, UPDATE_CURRENT_AD
    }

    public final VASTInline ad;

    /**
     * Leaves ad null; only the three-argument form attaches an ad.
     */
    public ModuleEvent(Type type, String sender) {
        this(type, sender, null);
    }

    public ModuleEvent(Type type, String sender, VASTInline ad) {
        super(type, sender);
        this.ad = ad;
    }

    @Override
    public EventType<Type, ModuleEvent, Listener> getEventType() {
        return TYPE;
    }

    public interface Listener extends EventListener {
        void onModuleEvent(ModuleEvent event);
    }
}
