/*
 * Wraps constructors and calls that exist only from a given Android API level in static methods
 * marked @RequiresApi, so lint makes every call site check Build.VERSION.SDK_INT first. The
 * methods add no logic of their own and only forward their arguments.
 */
package com.talderix.hijrahapp.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.MediaRecorder;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.talderix.hijrahapp.attachmentviewer.MusicService;
import com.talderix.hijrahapp.providers.radio.player.RadioService;

public final class ApiModelHelper {

    // -------------------------------------------------------------
    // NotificationChannel — API 26+
    // -------------------------------------------------------------
    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel newNotificationChannel(
            String id, CharSequence name, int importance
    ) {
        return new NotificationChannel(id, name, importance);
    }

    // -------------------------------------------------------------
    // AudioFocusRequest — API 26+
    // -------------------------------------------------------------
    @RequiresApi(Build.VERSION_CODES.O)
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(
            int focusGain
    ) {
        return new AudioFocusRequest.Builder(focusGain);
    }

// -------------------------------------------------------------
// MediaRecorder(Context) — API 31+
// -------------------------------------------------------------

    @RequiresApi(Build.VERSION_CODES.S)
    public static MediaRecorder newMediaRecorder(Context ctx) {
        // The MediaRecorder(Context) constructor exists only from API 31 (S); before that, only
        // the no-argument constructor is available.
        return new MediaRecorder(ctx);
    }

// -------------------------------------------------------------
// Foreground Service dengan tipe layanan — API 29+
// -------------------------------------------------------------

    @RequiresApi(Build.VERSION_CODES.Q)
    public static void startForeground(MusicService svc, int id, Notification notification, int foregroundServiceType) {
        // The three-argument startForeground exists only from API 29. The type passed must be
        // among the foreground service types declared for the service in the manifest, or the
        // platform throws.
        svc.startForeground(id, notification, foregroundServiceType);
    }

    /**
     * A separate overload for RadioService that forwards the same way as the MusicService one.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    public static void startForeground(RadioService svc, int id, Notification notification, int foregroundServiceType) {
        svc.startForeground(id, notification, foregroundServiceType);
    }
}
