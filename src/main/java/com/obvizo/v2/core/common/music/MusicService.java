/*
 * Plays a playlist handed in by the start intent: play() publishes a track's metadata on the media
 * session, asks the cover cache for its image and prepares the player asynchronously, and
 * onPrepared starts it. Each state change goes through setState, which publishes a playback state
 * whose allowed actions depend on the current index, then asks the notification manager to show
 * the notification for that track's section and playlist. Commands from the notification come back
 * through the session callback, which calls play() or the player directly; all these paths share
 * mIndex and mPlaylist.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Service de lecture musicale en arrière-plan : joue une playlist avec {@link MediaPlayer}, publie
 * le morceau courant et l'état de lecture sur sa {@link MediaSessionCompat} et affiche la
 * notification de {@link MusicNotificationManager}, dont les boutons reviennent par la session.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    /** La playlist, une ArrayList de {@link MediaMetadataCompat}. */
    public static final String EXTRA_PLAYLIST = "EXTRA_PLAYLIST";
    /** L'index du morceau à jouer en premier. */
    public static final String EXTRA_INDEX = "EXTRA_INDEX";

    private MediaSessionCompat mSession;
    private MediaPlayer mPlayer;
    private MusicNotificationManager mNotificationManager;
    /**
     * Replaced by each start command; play() and setState index into it with mIndex, so mIndex
     * must stay within 0..size-1.
     */
    private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    private int mIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(mCallback);
        mSession.setActive(true);
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        // Created after the session and player; a RemoteException from its constructor is rethrown
        // unchecked, so the service fails to start.
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing EXTRA_INDEX gives 0, so the first track plays.
        mPlaylist = intent.getParcelableArrayListExtra(EXTRA_PLAYLIST);
        play(intent.getIntExtra(EXTRA_INDEX, 0));
        // START_NOT_STICKY keeps Android from restarting the service with a null intent after its
        // process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The notification is stopped first, while the player and session it works with still
        // exist.
        mNotificationManager.stopNotification();
        mPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public MediaSessionCompat.Token getSessionToken() {
        return mSession.getSessionToken();
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    /**
     * Joue le morceau d'index donné : publie ses métadonnées, demande sa pochette et le prépare.
     */
    private void play(int index) {
        // Set first because setState, reached below, reads it to choose the skip actions and the
        // track for the notification.
        mIndex = index;
        MediaMetadataCompat track = mPlaylist.get(index);
        mSession.setMetadata(track);
        String cover = track.getString(MusicNotificationManager.METADATA_KEY_LARGE_THUMBNAIL);
        // Only starts the cover's background load early; the returned bitmap is not used here.
        if (Utils.isStringValid(cover)) AlbumArtCache.getInstance().getBigImage(cover);
        // reset() brings the player back to its idle state, the only one in which setDataSource is
        // accepted, whatever the previous track left behind.
        mPlayer.reset();
        try {
            mPlayer.setDataSource(this, Uri.parse(track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)));
            mPlayer.prepareAsync();
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (IOException e) {
            // A source that cannot be opened publishes the error state; no other track is tried.
            setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        setState(PlaybackStateCompat.STATE_PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Example: with two tracks, finishing index 0 plays index 1, and finishing index 1 stops.
        if (mIndex < mPlaylist.size() - 1) {
            play(mIndex + 1);
        } else {
            setState(PlaybackStateCompat.STATE_STOPPED);
        }
    }

    /**
     * Publie l'état de lecture sur la session, puis met à jour la notification.
     */
    private void setState(int state) {
        // Play from media id, pause and stop are always offered. Example: with two tracks, index 0
        // adds only skip-to-next and index 1 only skip-to-previous.
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP;
        if (mIndex > 0) actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        if (mIndex < mPlaylist.size() - 1) actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        // The player's position is published only while playing or paused; other states publish 0.
        boolean started = state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions)
                .setState(state, started ? mPlayer.getCurrentPosition() : 0, 1f).build());
        // Requested on every state change, so the notification follows the current track's section
        // and playlist.
        MediaMetadataCompat track = mPlaylist.get(mIndex);
        mNotificationManager.startNotification(track.getString(MusicNotificationManager.SECTION_ID),
                track.getString(MusicNotificationManager.PLAYLIST_ID));
    }

    private String getMediaId(int index) {
        return mPlaylist.get(index).getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
    }

    private final MediaSessionCompat.Callback mCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The current track is checked first, then the first match in list order, so when
            // tracks share an id the current one restarts from the beginning; an unknown id does
            // nothing.
            int index = mediaId.equals(getMediaId(mIndex)) ? mIndex : -1;
            for (int i = 0; index < 0 && i < mPlaylist.size(); i++) {
                if (mediaId.equals(getMediaId(i))) index = i;
            }
            if (index >= 0) play(index);
        }

        @Override
        public void onPause() {
            // Pausing while buffering or stopped publishes nothing.
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                setState(PlaybackStateCompat.STATE_PAUSED);
            }
        }

        @Override
        public void onStop() {
            mPlayer.stop();
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onSkipToNext() {
            if (mIndex < mPlaylist.size() - 1) play(mIndex + 1);
        }

        @Override
        public void onSkipToPrevious() {
            if (mIndex > 0) play(mIndex - 1);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            if (MusicNotificationManager.ACTION_RESET.equals(action)) {
                // vide le tampon du flux en direct
                mPlayer.reset();
                setState(PlaybackStateCompat.STATE_NONE);
            }
        }
    };
}
