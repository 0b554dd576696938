/*
 * Shows one audio track that actually plays in MusicService. play starts the service with the URL
 * and title, and only then does the screen bind. A 500 ms ticker polls the bound service to update
 * the seek bar, time and button. Prev and next rebuild a murattal URL from the shared Config
 * lists, update Config, and call play again. onDestroy stops the ticker and unbinds, but the sound
 * keeps going because the service was also started.
 */
package com.talderix.hijrahapp.attachmentviewer.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.talderix.hijrahapp.App;
import com.talderix.hijrahapp.Config;
import com.talderix.hijrahapp.R;
import com.talderix.hijrahapp.attachmentviewer.MusicService;
import com.talderix.hijrahapp.providers.murattal.model.StringFormatter;
import com.talderix.hijrahapp.util.Helper;

/**
 * Audio player screen: title, position, play/pause and download (named by Config.JUDULKAJIAN
 * when Config.isAudiokajian is set). The sound plays in MusicService and goes on after the screen
 * is closed. For a murattal recitation (the track Config.listServer, listSurah and
 * posisimurattal1/2 point at) previous and next step through the reciter's suras.
 */
public class AudioPlayerActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The current track's URL; download uses it, and murattalIndex compares against it.
     */
    private String url;
    /**
     * Null until the bind completes and after a disconnect, so every use checks it first.
     */
    private MusicService service;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private Button playButton;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because MusicService runs in-process and returns its LocalBinder.
            service = ((MusicService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                long duration = service.getDuration();
                long position = service.getPosition();
                // Both values are in milliseconds; while the duration is unknown it is 0, so the
                // bar's maximum is 0.
                seekBar.setMax((int) duration);
                seekBar.setProgress((int) position);
                // formatElapsedTime takes seconds: a position of 75000 ms becomes 75, shown as
                // 01:15.
                timeView.setText(DateUtils.formatElapsedTime(position / 1000) + " / " + DateUtils.formatElapsedTime(duration / 1000));
                playButton.setText(service.isPlaying() ? R.string.audio_pause : R.string.audio_play);
            }
            // Reposts itself every time, even before the service is bound; only onDestroy removes
            // it.
            handler.postDelayed(this, 500);
        }
    };

    public static void startActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, AudioPlayerActivity.class);
        intent.putExtra(MusicService.EXTRA_URL, url);
        intent.putExtra(MusicService.EXTRA_TITLE, title);
        // Starting an activity from a context that is not an Activity needs NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        titleView = findViewById(R.id.audio_title);
        timeView = findViewById(R.id.audio_time);
        seekBar = findViewById(R.id.audio_seek);
        playButton = findViewById(R.id.audio_play);

        playButton.setOnClickListener(v -> {
            if (service != null) service.togglePlayback();
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags by the user seek; the ticker's setProgress reports fromUser as false,
                // so it does not feed back into seekTo.
                if (fromUser && service != null) service.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        findViewById(R.id.audio_download).setOnClickListener(v -> Helper.download(this, url));
        findViewById(R.id.audio_prev).setOnClickListener(v -> stepMurattal(-1));
        findViewById(R.id.audio_next).setOnClickListener(v -> stepMurattal(1));

        // Starting the service before binding makes it a started service, so it outlives the
        // unbind in onDestroy.
        play(getIntent().getStringExtra(MusicService.EXTRA_URL), getIntent().getStringExtra(MusicService.EXTRA_TITLE));
        bindService(new Intent(this, MusicService.class), connection, Context.BIND_AUTO_CREATE);
        handler.post(ticker);
    }

    private void play(String url, String title) {
        this.url = url;
        titleView.setText(title);
        Intent intent = new Intent(this, MusicService.class);
        intent.putExtra(MusicService.EXTRA_URL, url);
        intent.putExtra(MusicService.EXTRA_TITLE, title);
        // A foreground-service start obliges the service to call startForeground soon;
        // MusicService.play does this through showNotification.
        ContextCompat.startForegroundService(this, intent);
        // Prev and next are shown only when the URL matches the murattal track that Config points
        // at.
        int visibility = murattalIndex() >= 0 ? View.VISIBLE : View.GONE;
        findViewById(R.id.audio_prev).setVisibility(visibility);
        findViewById(R.id.audio_next).setVisibility(visibility);
    }

    /**
     * The position of the playing track in the current reciter's sura list, or -1 when the track
     * is no murattal recitation.
     */
    private int murattalIndex() {
        int reciter = Config.posisimurattal1;
        // The reciter position must be valid in both lists. For example, with reciter 0, a sura
        // list of "1,2,3" and posisimurattal2 1, the index is in range, and 1 is returned if the
        // built URL equals url.
        if (reciter < 0 || reciter >= Config.listServer.size() || reciter >= Config.listSurah.size()) return -1;
        String[] suras = Config.listSurah.get(reciter).split(",");
        int index = Config.posisimurattal2;
        if (index < 0 || index >= suras.length) return -1;
        // Built the same way stepMurattal builds its URL, so after a step murattalIndex finds the
        // new track.
        String track = Config.listServer.get(reciter) + new StringFormatter().formatId(suras, index) + ".mp3";
        return track.equals(url) ? index : -1;
    }

    private void stepMurattal(int step) {
        int current = murattalIndex();
        if (current < 0) return;
        int reciter = Config.posisimurattal1;
        String[] suras = Config.listSurah.get(reciter).split(",");
        int index = current + step;
        // Stepping stops at the ends with no wrap: step -1 from index 0 gives -1, and nothing
        // happens.
        if (index < 0 || index >= suras.length) return;
        int sura;
        try {
            // The entry must parse as an integer because getSuraName takes a number; an entry that
            // does not parse blocks the step.
            sura = Integer.parseInt(suras[index]);
        } catch (NumberFormatException e) {
            return;
        }
        // Config is updated before play, because play calls murattalIndex to set the buttons'
        // visibility and needs the new index to match the new URL.
        Config.posisimurattal2 = index;
        // If there is no reciter name at this position, an empty name is used.
        String qari = reciter < Config.listQari.size() ? Config.listQari.get(reciter) : "";
        Config.JUDULKAJIAN = qari + " - " + App.getSuraName(sura);
        Config.isAudiokajian = true;
        play(Config.listServer.get(reciter) + new StringFormatter().formatId(suras, index) + ".mp3", qari + "\nQS. " + App.getSuraName(sura));
    }

    @Override
    protected void onDestroy() {
        // The ticker is removed before unbinding so it cannot run against a view that is going
        // away; playback continues in the service.
        handler.removeCallbacks(ticker);
        unbindService(connection);
        super.onDestroy();
    }
}
