package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

/**
 * The start: does the host's part for {@link MusicService} under Robolectric, and no more. It plays
 * the audio addresses of -Dtracks (section -Dsection, playlist -Dplaylist) on Robolectric's
 * simulated player, prints what the notification shows, then presses the buttons named in -Dpress
 * (previous, pause, play, next) in turn through the notification's own intents. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicStart {

    static final Application app = RuntimeEnvironment.getApplication();

    /** A playlist of the given audio addresses, titled "Track 1", "Track 2"... */
    static ArrayList<MediaMetadataCompat> playlist(String section, String playlistId, String... uris) {
        ArrayList<MediaMetadataCompat> playlist = new ArrayList<>();
        for (String uri : uris) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)),
                    new ShadowMediaPlayer.MediaInfo(180_000, 0));
            int number = playlist.size() + 1;
            playlist.add(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, section)
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uri)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Track " + number)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, uri)
                    .putString(MusicNotificationManager.SECTION_ID, section)
                    .putString(MusicNotificationManager.PLAYLIST_ID, playlistId)
                    .putString(MusicNotificationManager.UNFORMATTED_ID, String.valueOf(number))
                    .build());
        }
        return playlist;
    }

    /** Starts the service on the playlist, as Android would, and runs what it posts. */
    static MusicService start(ArrayList<MediaMetadataCompat> playlist) {
        Intent intent = new Intent(app, MusicService.class)
                .putExtra(MusicService.EXTRA_PLAYLIST, playlist).putExtra(MusicService.EXTRA_INDEX, 0);
        MusicService service = Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** The notification as the notification manager shows it, or null. */
    static Notification shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(103);
    }

    /** Presses the notification's button named previous, pause, play or next. */
    static void press(String button) throws Exception {
        String label = app.getString(app.getResources().getIdentifier("label_" + button, "string", app.getPackageName()));
        for (Notification.Action action : shown().actions) {
            if (label.contentEquals(action.title)) action.actionIntent.send();
        }
        ShadowLooper.idleMainLooper();
    }

    static String describe(MusicService service) {
        Notification notification = shown();
        if (notification == null) return "no notification";
        StringBuilder buttons = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            buttons.append(' ').append(action.title).append('(')
                    .append(app.getResources().getResourceEntryName(action.getIcon().getResId())).append(')');
        }
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | buttons:" + buttons
                + " | foreground: " + !shadowOf(service).isForegroundStopped()
                + " | ongoing: " + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void run() throws Exception {
        MusicService service = start(playlist(System.getProperty("section", "music"),
                System.getProperty("playlist", "playlist"), System.getProperty("tracks", "").split(",")));
        System.out.println(describe(service));
        for (String button : System.getProperty("press", "").split(",")) {
            if (button.isEmpty()) continue;
            press(button);
            System.out.println(button + " -> " + describe(service));
        }
    }
}
