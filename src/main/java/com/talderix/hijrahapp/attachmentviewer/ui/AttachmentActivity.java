/*
 * Reads a MediaAttachment from its launch intent and fills one of two views. For a video it builds
 * an ExoPlayer, attaches it to the PlayerView and starts it; for an image it hides the player and
 * loads the URL through Picasso. The player exists only for videos, lives until onDestroy, and is
 * paused in onStop.
 */
package com.talderix.hijrahapp.attachmentviewer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;
import com.squareup.picasso.Picasso;
import com.talderix.hijrahapp.R;
import com.talderix.hijrahapp.attachmentviewer.model.MediaAttachment;

/**
 * Shows one attachment on a black screen: an image, or a video with player controls.
 */
public class AttachmentActivity extends AppCompatActivity {

    private static final String EXTRA_ATTACHMENT = "attachment";
    private ExoPlayer player;

    public static void startActivity(Context context, MediaAttachment attachment) {
        Intent intent = new Intent(context, AttachmentActivity.class);
        // The attachment goes in as a Serializable extra and is read back in onCreate under the
        // same key.
        intent.putExtra(EXTRA_ATTACHMENT, attachment);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment);
        // onCreate expects the extra that startActivity sets; without it, attachment is null and
        // isVideo throws.
        MediaAttachment attachment = (MediaAttachment) getIntent().getSerializableExtra(EXTRA_ATTACHMENT);
        ImageView image = findViewById(R.id.attachment_image);
        PlayerView video = findViewById(R.id.attachment_video);
        if (attachment.isVideo()) {
            image.setVisibility(View.GONE);
            player = new ExoPlayer.Builder(this).build();
            video.setPlayer(player);
            player.setMediaItem(MediaItem.fromUri(attachment.getUrl()));
            player.prepare();
            player.play();
        } else {
            video.setVisibility(View.GONE);
            Picasso.get().load(attachment.getUrl()).placeholder(R.drawable.placeholder_dark).into(image);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pausing in onStop stops the sound while the screen is in the background; player is null
        // for images.
        if (player != null) player.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release frees the player's decoders; the activity does not reuse it afterwards.
        if (player != null) player.release();
    }
}
