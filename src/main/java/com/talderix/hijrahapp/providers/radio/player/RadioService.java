package com.talderix.hijrahapp.providers.radio.player;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.talderix.hijrahapp.attachmentviewer.MusicService;
import com.talderix.hijrahapp.util.ApiModelHelper;

/**
 * Plays a radio stream in the foreground, apart from MusicService so a station and an audio
 * kajian each keep their own player and notification.
 */
public class RadioService extends MusicService {

    @Override
    protected Intent contentIntent() {
        return getPackageManager().getLaunchIntentForPackage(getPackageName());
    }

    @Override
    protected int notificationId() {
        return 3102;
    }

    @Override
    protected void goForeground(int id, Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ApiModelHelper.startForeground(this, id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(id, notification);
        }
    }
}
