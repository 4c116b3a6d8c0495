/*
 * Robolectric tests that drive MusicService through MusicStart's helpers and check the
 * notification posted as id 103: the helpers start the service on a generated playlist, press
 * buttons by sending the actions' own pending intents and idle the main looper so posted work
 * runs. They cover what each state shows, how buttons change the playback state, live and disabled
 * sections, following a replaced session, the tap intent, cleanup and cover loading. Some tests
 * read private fields by name, so renaming mSession, mNotificationManager or mController breaks
 * them.
 */
package com.obvizo.v2.core.common.music;

import static com.obvizo.v2.core.common.music.MusicStart.app;
import static com.obvizo.v2.core.common.music.MusicStart.playlist;
import static com.obvizo.v2.core.common.music.MusicStart.press;
import static com.obvizo.v2.core.common.music.MusicStart.shown;
import static com.obvizo.v2.core.common.music.MusicStart.start;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.media.session.MediaController;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {

    private static final String A = "file:///music/a.mp3";
    private static final String B = "file:///music/b.mp3";

    /**
     * Expected lists use the app's French button labels.
     */
    private static List<String> buttons() {
        List<String> labels = new ArrayList<>();
        for (Notification.Action action : shown().actions) labels.add(action.title.toString());
        return labels;
    }

    private static String title() {
        return shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /**
     * Reads the state as a client would, through a controller on the service's session token.
     */
    private static int state(MusicService service) {
        return new MediaControllerCompat(app, service.getSessionToken()).getPlaybackState().getState();
    }

    private static MediaMetadataCompat with(MediaMetadataCompat track, String key, String value) {
        return new MediaMetadataCompat.Builder(track).putString(key, value).build();
    }

    private static boolean showsImage(Bitmap image) {
        return shown().getLargeIcon().getBitmap().sameAs(image);
    }

    @Test
    public void playingShowsTheNotification() {
        MusicService service = start(playlist("music", "p", A, B));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("media_channel", notification.getChannelId());
        assertEquals("Track 1", title());
        assertEquals(A, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_audiotrack_white_24dp, notification.getSmallIcon().getResId());
        // With no cover key set, the large icon is expected to be the app icon.
        assertTrue(showsImage(BitmapFactory.decodeResource(app.getResources(), R.drawable.icon)));
        assertEquals(List.of("Pause", "Suivant"), buttons());
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Each generated track lasts 180 s in the simulated player, so idling 181 s passes the end
        // of track 1 and onCompletion plays track 2; a second 181 s ends the last track, playback
        // stops and only previous and play remain.
        ShadowLooper.idleMainLooper(181, SECONDS);
        assertEquals("Track 2", title());
        assertEquals(List.of("Précédent", "Pause"), buttons());
        ShadowLooper.idleMainLooper(181, SECONDS);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(service));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(List.of("Précédent", "Lecture"), buttons());
    }

    @Test
    public void buttonsActOnThePlayer() throws Exception {
        MusicService service = start(playlist("music", "p", A, B));
        press("next");
        assertEquals("Track 2", title());
        press("pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(service));
        assertEquals(List.of("Précédent", "Lecture"), buttons());
        // Play reaches onPlayFromMediaId with the current track's id; both tracks share the id
        // "music" and the current index is checked first, so track 2 stays.
        press("play");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
        assertEquals("Track 2", title());
        assertEquals(List.of("Précédent", "Pause"), buttons());
        press("previous");
        assertEquals("Track 1", title());

        ArrayList<MediaMetadataCompat> playlist = playlist("music", "p", A);
        // With an empty media id, play after pause is expected to leave the state paused.
        playlist.set(0, with(playlist.get(0), MediaMetadataCompat.METADATA_KEY_MEDIA_ID, ""));
        service = start(playlist);
        press("pause");
        press("play");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(service));
    }

    @Test
    public void liveSectionsStopOrReset() throws Exception {
        MusicService service = start(playlist("tv", "p", A));
        // The tv section expects a stop icon on its first button, and pause then stops playback.
        assertEquals(R.drawable.ic_stop_white_24dp, shown().actions[0].getIcon().getResId());
        press("pause");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(service));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(List.of("Lecture"), buttons());

        service = start(playlist("radio", "p", A));
        press("pause");
        // STATE_NONE is set only by MusicService's ACTION_RESET custom action, so for radio, whose
        // liveNoBufferWhenStopped is set, pause is expected to send that reset; the notification
        // stays after leaving the foreground.
        assertEquals(PlaybackStateCompat.STATE_NONE, state(service));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(shown());

        ArrayList<MediaMetadataCompat> playlist = playlist("music", "p", A, B);
        // Section settings are read per track: after skipping to a tv track, pause stops as above.
        playlist.set(1, with(playlist.get(1), MusicNotificationManager.SECTION_ID, "tv"));
        service = start(playlist);
        press("next");
        press("pause");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(service));
    }

    @Test
    public void noNotificationWhenDisabledOrWithoutIds() {
        // podcast has disableNotificationPlayer set, so nothing is shown and no foreground
        // notification exists; a null playlist id below also shows nothing.
        MusicService service = start(playlist("podcast", "p", A));
        assertNull(shown());
        assertNull(shadowOf(service).getLastForegroundNotification());
        start(playlist("music", null, A));
        assertNull(shown());
    }

    @Test
    public void followsTheSession() throws Exception {
        MusicService service = start(playlist("tv", "p", A));
        press("pause");
        MediaSessionCompat session = new MediaSessionCompat(app, "next");
        // Swaps the service's session for a new one and releases the old; the relay stubs report
        // the release to the manager's controller, and each idle lets posted callbacks run.
        MediaSessionCompat old = ReflectionHelpers.getField(service, "mSession");
        ReflectionHelpers.setField(service, "mSession", session);
        old.release();
        ShadowLooper.idleMainLooper();
        session.setMetadata(playlist("tv", "p", B).get(0));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service).isForegroundStopped());
        // The notification must follow the new session: its metadata, its token in the
        // media-session extra, and ongoing once it reports playing.
        assertEquals(B, shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(session.getSessionToken().getToken(), shown().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        session.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 1f).build());
        ShadowLooper.idleMainLooper();
        assertTrue((shown().flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void tapOpensTheAppOnTheTrack() throws Exception {
        start(playlist("music", "p", A));
        shown().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), opened.getComponent().getClassName());
        // Deep-link scheme plus the track's section and its UNFORMATTED_ID, which the playlist
        // helper sets to the track number, here 1; the splash screen must stay open on it and be
        // the launcher activity.
        assertEquals(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=music&item=1", opened.getDataString());
        assertFalse(Robolectric.buildActivity(SplashscreenActivity.class, opened).setup().get().isFinishing());
        assertEquals(opened.getComponent(), app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent());

        ArrayList<MediaMetadataCompat> playlist = playlist("music", "p", A);
        playlist.set(0, with(playlist.get(0), MusicNotificationManager.UNFORMATTED_ID, null));
        start(playlist);
        // Without UNFORMATTED_ID the intent's data is expected to be empty.
        assertEquals("", shadowOf(shown().contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void endOfServiceRemovesTheNotification() {
        MusicService service = start(playlist("music", "p", A));
        MusicNotificationManager manager = ReflectionHelpers.getField(service, "mNotificationManager");
        MediaControllerCompat controller = ReflectionHelpers.getField(manager, "mController");
        // Destroying must remove the notification, leave the foreground and drop every receiver
        // and controller callback.
        service.onDestroy();
        assertNull(shown());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertTrue(shadowOf((MediaController) controller.getMediaController()).getCallbacks().isEmpty());
        // A second stop and a later setStarted(true) must not register a receiver again.
        manager.stopNotification();
        manager.setStarted(true);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void coverShowsOnceLoaded() throws Exception {
        File file = File.createTempFile("cover", ".png");
        Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<MediaMetadataCompat> playlist = playlist("music", "p", A, B);
        String key = MusicNotificationManager.METADATA_KEY_LARGE_THUMBNAIL;
        // Track 1's cover points at a missing file, so its load fails and the audiotrack icon is
        // expected instead.
        playlist.set(0, with(playlist.get(0), key, file.toURI() + ".missing"));
        playlist.set(1, with(playlist.get(1), key, file.toURI().toString()));
        start(playlist);
        assertTrue(showsImage(BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_audiotrack_white_24dp)));
        // The first call starts the background load of track 2's cover; later calls poll the cache
        // every 10 ms, up to 500 tries, about 5 s.
        for (int i = 0; i < 500 && AlbumArtCache.getInstance().getBigImage(file.toURI().toString()) == null; i++) {
            Thread.sleep(10);
        }
        press("next");
        assertTrue(showsImage(cover));
    }
}
