/*
 * A controller built from a recorded session's token joins that session, takes its current
 * metadata and sends transport calls straight to its callback.
 */
package com.obvizo.v2.stubs;

import android.content.Context;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the system's media session service, which Robolectric lacks (controller side): a
 * controller built from a recorded session's token gets that session's metadata, and its
 * transport controls call the session's callback, as the system would relay them.
 */
@Implements(MediaController.class)
public class RelayMediaController extends ShadowMediaController {

    @RealObject private MediaController controller;

    @Implementation
    @Override
    protected void __constructor__(Context context, MediaSession.Token token) {
        super.__constructor__(context, token);
        RelayMediaSession session = RelayMediaSession.SESSIONS.get(token);
        if (session == null) return;
        session.controllers.add(controller);
        setMetadata(session.metadata);
        Object binder = ReflectionHelpers.getField(controller, "mSessionBinder");
        ReflectionHelpers.setField(controller, "mSessionBinder", Proxy.newProxyInstance(
                ISessionController.class.getClassLoader(), new Class<?>[] {ISessionController.class},
                (proxy, method, args) -> {
                    // Runs the callback at once on the caller's thread, where Android posts it to
                    // the session's handler.
                    MediaSession.Callback callback = session.callback;
                    switch (method.getName()) {
                        case "play": callback.onPlay(); return null;
                        case "pause": callback.onPause(); return null;
                        case "stop": callback.onStop(); return null;
                        case "next": callback.onSkipToNext(); return null;
                        case "previous": callback.onSkipToPrevious(); return null;
                        case "playFromMediaId": callback.onPlayFromMediaId((String) args[1], (Bundle) args[2]); return null;
                        case "sendCustomAction": callback.onCustomAction((String) args[1], (Bundle) args[2]); return null;
                        default:
                            try {
                                return method.invoke(binder, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                    }
                }));
    }
}
