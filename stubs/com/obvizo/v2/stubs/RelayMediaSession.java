package com.obvizo.v2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the system's media session service, which Robolectric lacks (session side): it
 * records each session by its token with its callback, and hands its metadata and its release on
 * to the controllers built from that token ({@link RelayMediaController}).
 */
@Implements(MediaSession.class)
public class RelayMediaSession extends ShadowMediaSession {

    static final Map<MediaSession.Token, RelayMediaSession> SESSIONS = new ConcurrentHashMap<>();

    @RealObject private MediaSession session;
    final List<MediaController> controllers = new ArrayList<>();
    MediaSession.Callback callback;
    MediaMetadata metadata;

    @Filter
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        this.callback = callback;
        SESSIONS.put(session.getSessionToken(), this);
    }

    @Filter
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
        for (MediaController controller : controllers) shadowOf(controller).executeOnMetadataChanged(metadata);
    }

    @Filter
    protected void release() {
        SESSIONS.remove(session.getSessionToken());
        for (MediaController controller : controllers) shadowOf(controller).executeOnSessionDestroyed();
    }
}
