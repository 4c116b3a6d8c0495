package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.IntentUtils;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Gère la notification qui est affichée lorsque le service de lecture musicale
 * tourne en arrière-plan.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    private static final String ACTION_PAUSE = "com.obvizo.sampleapp.pause";
    private static final String ACTION_PLAY = "com.obvizo.sampleapp.play";
    private static final String ACTION_STOP = "com.obvizo.sampleapp.stop";
    private static final String ACTION_PREV = "com.obvizo.sampleapp.prev";
    private static final String ACTION_NEXT = "com.obvizo.sampleapp.next";
    static final String ACTION_RESET = "ACTION_RESET";

    private static final int NOTIFICATION_ID = 103;
    private static final int REQUEST_CODE = 100;

    static final String UNFORMATTED_ID = "__UNFORMATTED_ID__";
    static final String SECTION_ID = "__SECTION_ID__";
    static final String PLAYLIST_ID = "__PLAYLIST_ID__";
    static final String METADATA_KEY_LARGE_THUMBNAIL = "__LARGE_THUMBNAIL__";

    private MediaControllerCompat.TransportControls mTransportControls;
    private MusicService mMusicService;
    private NotificationManagerCompat mNotificationManager;

    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;
    private MediaControllerCompat mController;
    private MediaSessionCompat.Token mSessionToken;
    private boolean mNotificationDisplayed;
    private final int mNotificationColor;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;
    private String mSectionId;
    private String mPlaylistId;
    private boolean mIsLiveStream;

    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        updateSessionToken();
        mNotificationColor = Color.DKGRAY;
        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        int pendingIntentFlag = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);
        // All five broadcasts share REQUEST_CODE and differ only by action, which is enough
        // for the system to keep them apart. FLAG_CANCEL_CURRENT replaces any left from an earlier
        // instance. setPackage limits delivery to this app.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg), pendingIntentFlag);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg), pendingIntentFlag);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg), pendingIntentFlag);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg), pendingIntentFlag);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg), pendingIntentFlag);
        // Clears any notification left by a previous run of the service.
        mNotificationManager.cancelAll();
    }

    /**
     * Démarre la notification pour le playlistId donné.
     * @param sectionId
     * @param playlistId
     */
    public void startNotification(String sectionId, String playlistId) {
        // Nothing is shown when either id is null or the section disables the notification player.
        if (sectionId != null && playlistId != null && !Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) {
            mMetadata = mController.getMetadata();
            mPlaybackState = mController.getPlaybackState();
            Notification notification = createNotification();
            // createNotification has just reloaded mPlaylistId from the current metadata, so this
            // compares the requested playlist with the metadata's playlist, not with the one from
            // the previous call.
            boolean notificationParamsChanged = !playlistId.equals(mPlaylistId);

            if ((!mNotificationDisplayed || notificationParamsChanged) && notification != null) {
                // enregistre le callback du MediaController pour les évènements
                // onPlaybackStateChanged et onMetadataChanged, ainsi que le receiver
                // des actions de la notification.
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_NEXT);
                // Both stop and pause are listened for: a live stream's button sends stop and any
                // other stream's button sends pause (addPlayPauseAction), and new metadata can
                // change the section without a new registration.
                filter.addAction(ACTION_STOP);
                filter.addAction(ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_PREV);
                mMusicService.registerReceiver(this, filter);
            }

            if (notification != null) {
                mNotificationDisplayed = true;
                // Called on every start so the service stays in the foreground with the latest
                // notification.
                mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName){
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * Efface la notification et sort le {@link MusicService} du premier plan.
     */
    public void stopNotification() {
        // The flag makes repeated calls harmless.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered. Because cancel sits in the same block, it runs first.
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // pas besoin de faire quelque chose si le receiver avait déjà été désenregistré
            }
        }
    }

    /**
     * This only sets the flag. It neither registers the callback nor registers the receiver.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) return;
        switch (action) {
            case ACTION_PAUSE:
                mTransportControls.pause();
                break;
            case ACTION_PLAY:
                // Play restarts from the current media id rather than resuming. It does nothing
                // when the id is empty.
                String mediaId = mMetadata.getDescription().getMediaId();
                if (Utils.isStringValid(mediaId)) mTransportControls.playFromMediaId(mediaId, null);
                break;
            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;
            case ACTION_PREV:
                mTransportControls.skipToPrevious();
                break;
            case ACTION_STOP:
                // mSectionId comes from the last built notification. When the setting is on, the
                // custom reset action is sent instead of stop.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction(ACTION_RESET, null);
                }  else {
                    mTransportControls.stop();
                }
                break;
        }
    }

    /**
     * Si on a reçu un jeton différent (ou un pour la première fois), on crée un nouveau
     * MediaControllerCompat.
     *
     * @throws RemoteException (Exception liée à la manipulation d'objets IPC)
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // A new controller is created only when the token appears or changes. If the token becomes
        // null, the callback is detached, but mController and mTransportControls keep the old
        // instance.
        if ((mSessionToken == null && freshToken != null) || (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // The callback is re-attached only while the notification is shown, mirroring the
                // registration in startNotification.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    /**
     * Crée un nouveau PendingIntent lié à la {@link MediaDescriptionCompat} du média courant
     * pour l'ouvrir à l'intérieur de l'application.
     *
     * @param description {@link MediaDescriptionCompat} de la chanson courante
     * @return Un PendingIntent ouvrant l'application sur la musique courante
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        // Lance le SplashscreenActivity avec le lien interne de la musique courante.
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        // The link is stored as the intent data, and data takes part in intent matching. Each
        // distinct link therefore gets its own PendingIntent, while rebuilding with the same link
        // updates the existing one.
        return PendingIntent.getActivity(mMusicService, REQUEST_CODE, openUI, IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Crée le lien interne qui ouvrira la musique courante à l'intérieur de l'application.
     *
     * @param description {@link MediaDescriptionCompat} de la chanson courante
     * @return Le lien interne complet
     */
    private String createInternalLink(MediaDescriptionCompat description) {
        String sectionId = description.getMediaId();
        String musicId = mMetadata.getString(UNFORMATTED_ID);
        // Builds a link such as scheme + "#!section=12&item=345" when the media id is 12 and the
        // unformatted id is 345. If either is empty, it returns "", so the content intent carries
        // an empty Uri.
        return !TextUtils.isEmpty(sectionId) && !TextUtils.isEmpty(musicId) ? String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId, musicId) : "";
    }

    /**
     * Crée une nouvelle notification basée sur les métadonnées et l'état de lecture actuels.
     */
    private Notification createNotification() {
        // Callers treat null as "nothing to show".
        if (mMetadata == null || mPlaybackState == null) return null;
        mSectionId = mMetadata.getString(SECTION_ID);
        mPlaylistId = mMetadata.getString(PLAYLIST_ID);
        // String.valueOf turns a missing section id into the text "null" instead of throwing.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;
        // Android 8 et + (API level 26) imposent les notification channels
        String channelId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            channelId = createNotificationChannel("media_channel", "gb_media_channel");
        } else
            channelId = "media_channel";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, channelId);

        MediaDescriptionCompat description = mMetadata.getDescription();
        Bitmap art;

        // On utilise la grande image de la pochette si elle existe, sinon on prend celle par défaut pour la grande image
        Bitmap largeThumbnail = ((mMetadata.getString(METADATA_KEY_LARGE_THUMBNAIL) != null) &&(!mMetadata.getString(METADATA_KEY_LARGE_THUMBNAIL).isEmpty()))
                ? AlbumArtCache.getInstance().getBigImage(mMetadata.getString(METADATA_KEY_LARGE_THUMBNAIL)) : null;
        if (largeThumbnail != null) {
            art = largeThumbnail;
        } else {
            if (mMetadata.getString(METADATA_KEY_LARGE_THUMBNAIL) != null &&(!mMetadata.getString(METADATA_KEY_LARGE_THUMBNAIL).isEmpty())) {
                art = BitmapFactory.decodeResource(
                        mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp
                );
            } else {
                art = BitmapFactory.decodeResource(
                        mMusicService.getResources(), R.drawable.icon
                );
            }

        }

        // Index de l'action Play/Pause, seule affichée dans la vue compacte
        int playPauseIndex = 0;

        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(
                    R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            playPauseIndex = 1;
        }

        addPlayPauseAction(notificationBuilder);

        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(
                    R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        notificationBuilder.setColorized(true);

        notificationBuilder.setStyle(
                new MediaStyle().setShowActionsInCompactView(playPauseIndex)
                        .setMediaSession(mSessionToken)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(createActionIntent()))
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art);
        // setNotificationPlaybackState may turn this off again when not playing.
        if (!mIsLiveStream) notificationBuilder.setUsesChronometer(true);

        setNotificationPlaybackState(notificationBuilder);
        return notificationBuilder.build();
    }

    /**
     * Création d'un Intent MEDIA_BUTTON utilisé pour le bouton d'annulation de la notification.
     * La touche envoyée est un {@link KeyEvent#KEYCODE_UNKNOWN}.
     */
    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        // The cancel button sends a media button broadcast carrying KEYCODE_UNKNOWN to this app's
        // package.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, IntentUtils.getPendingIntentFlags(0));
    }

    /**
     * Ajouter une action Play ou Pause selon l'état de lecture actuel.
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            // For live streams the pause label is kept, but the stop icon and stop intent are
            // used.
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    /**
     * Ajoute au générateur de notification l'état de lecture actuel.
     */
    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // On the first startNotification call the flag is still false at this point, so the
        // service leaves the foreground and the notification is built without when, chronometer or
        // ongoing settings. The following startForeground call then puts it back in the
        // foreground.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            // Sort le service du premier plan sans retirer la notification
            mMusicService.stopForegroundForMusicService(false);
            return;
        }
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING && mPlaybackState.getPosition() >= 0) {
            // Backdating "when" by the position makes the chronometer show elapsed time. For
            // example, a position of 30000 ms starts the display at 0:30. A negative position
            // means it is unknown, so that case falls through to the else branch.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition()).setShowWhen(true);
            if (!mIsLiveStream) builder.setUsesChronometer(true);
        } else {
            // When not playing, no time or chronometer is shown.
            builder.setWhen(0).setShowWhen(false).setUsesChronometer(false);
        }

        // La notification ne peut être supprimée que si la lecture n'est pas en cours.
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * Callback recevant les mises à jour du service de lecture musicale. Met à jour les
     * métadonnées, l'état de lecture et le token de session pour refléter ces mises à jour.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            mPlaybackState = state;
            // STOPPED and NONE leave the foreground and keep the notification. Every state change
            // rebuilds it, so the play/pause button, chronometer and ongoing flag follow.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            }
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                // Uses notify rather than startForeground, so a metadata update never changes the
                // service's foreground status.
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            // If the refresh fails, the previous controller stays in use.
            try {
                updateSessionToken();
            } catch (RemoteException e) {
                // ignoré
            }
        }
    };
}
