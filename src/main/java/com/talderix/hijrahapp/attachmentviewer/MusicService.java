/*
 * Holds one ExoPlayer for the life of the service, built on the first play call and reused
 * afterwards. onStartCommand either stops the service or passes the URL and title to play. play
 * reloads the media only when the URL changes, then refreshes a foreground notification. Bound
 * screens get the service object itself through LocalBinder and poll its position and duration.
 * contentIntent, notificationId and goForeground are protected so a subclass can change them.
 */
package com.talderix.hijrahapp.attachmentviewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.talderix.hijrahapp.R;
import com.talderix.hijrahapp.attachmentviewer.ui.AudioPlayerActivity;
import com.talderix.hijrahapp.util.ApiModelHelper;

/**
 * Plays one audio stream in the foreground (type mediaPlayback), so it goes on when its screen is
 * closed. Started with EXTRA_URL and EXTRA_TITLE; ACTION_STOP (the notification's button) ends
 * it. Screens bind to it to show and steer the playback.
 */
public class MusicService extends Service {

    /**
     * These keys are shared with AudioPlayerActivity's intents and with contentIntent, so a screen
     * opened from the notification reads the same extras.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String ACTION_STOP = "com.talderix.hijrahapp.action.STOP_AUDIO";
    /**
     * On Android 8 (O) and later the channel is created on each showNotification call; creating a
     * channel with an existing id does not add a second one.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The binder hands out the service instance directly, so only clients in the same process can
     * use it.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Null before the first play and after onDestroy; every accessor checks it and falls back to 0
     * or false.
     */
    private ExoPlayer player;
    private String url;
    private String title;

    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // stopForeground(true) removes the notification. While a screen is still bound, the
            // service lives on until that screen unbinds, and only then does onDestroy release the
            // player.
            stopForeground(true);
            stopSelf();
        } else if (intent != null && intent.getStringExtra(EXTRA_URL) != null) {
            play(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE));
        }
        // NOT_STICKY: if the process is killed, the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Starts the stream unless it is the one already loaded.
     */
    public void play(String url, String title) {
        // The title is stored even when the URL is unchanged, so the notification always shows the
        // latest title.
        this.title = title;
        if (player == null) {
            player = new ExoPlayer.Builder(this).build();
            // The second argument makes the player handle audio focus, pausing when another app
            // takes it.
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true);
            player.setHandleAudioBecomingNoisy(true);
        }
        // For the same URL the position and buffer are kept and playback just resumes, so
        // reopening the screen for the playing track does not restart it.
        if (!url.equals(this.url)) {
            this.url = url;
            player.setMediaItem(MediaItem.fromUri(url));
            player.prepare();
        }
        player.play();
        showNotification();
    }

    public void togglePlayback() {
        if (player == null) return;
        player.setPlayWhenReady(!player.getPlayWhenReady());
    }

    /**
     * True while playback is wanted, buffering included.
     */
    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    public String getUrl() {
        return url;
    }

    public long getPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    /**
     * Length in ms; 0 while unknown (and for live streams).
     */
    public long getDuration() {
        // C.TIME_UNSET is a large negative constant; mapping it to 0 keeps the screen's seek bar
        // maximum non-negative.
        return player == null || player.getDuration() == C.TIME_UNSET ? 0 : player.getDuration();
    }

    /**
     * The player's audio session (for a visualizer); 0 before anything plays.
     */
    public int getAudioSessionId() {
        return player == null ? 0 : player.getAudioSessionId();
    }

    public void seekTo(long position) {
        if (player != null) player.seekTo(position);
    }

    @Override
    public void onDestroy() {
        if (player != null) player.release();
        // Nulling the field after release makes later calls return defaults instead of touching a
        // released player.
        player = null;
        super.onDestroy();
    }

    /**
     * The screen the notification opens.
     */
    protected Intent contentIntent() {
        // Carrying the current URL means the reopened screen calls play with the same URL, which
        // the service treats as already loaded.
        return new Intent(this, AudioPlayerActivity.class).putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title);
    }

    protected int notificationId() {
        // This one value is the notification id and the request code of both PendingIntents, so
        // each refresh replaces the previous notification. The two intents target different
        // components, so they do not collide.
        return 3101;
    }

    /**
     * Enters the foreground as a media playback service.
     */
    protected void goForeground(int id, Notification notification) {
        // The overload that takes a service type exists from Android 10 (Q); older versions use
        // the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ApiModelHelper.startForeground(this, id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(id, notification);
        }
    }

    private void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    ApiModelHelper.newNotificationChannel(CHANNEL_ID, getString(R.string.audio_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // UPDATE_CURRENT replaces the extras of an existing PendingIntent, so the open action
        // carries the current URL and title; IMMUTABLE is required when targeting Android 12 and
        // later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent open = PendingIntent.getActivity(this, notificationId(), contentIntent(), flags);
        // getClass() sends the stop action to the running class, a subclass included.
        PendingIntent stop = PendingIntent.getService(this, notificationId(), new Intent(this, getClass()).setAction(ACTION_STOP), flags);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentIntent(open)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop), stop)
                .setOngoing(true)
                .build();
        // Runs on every play, so both the foreground state and the notification follow the current
        // track.
        goForeground(notificationId(), notification);
    }
}
