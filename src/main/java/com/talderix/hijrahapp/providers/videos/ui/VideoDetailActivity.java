/*
 * Fills the media detail layout from a Video passed in the intent and wires up its buttons. The
 * title, a relative date prefixed by the channel when one is set, and the description come from
 * the extras, and the web part of the layout is hidden. The image and the play button both call
 * play(), which picks the player by whether the video has a direct file. Saving stores the video
 * in the favourites database under the provider extra.
 */
package com.talderix.hijrahapp.providers.videos.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.talderix.hijrahapp.R;
import com.talderix.hijrahapp.attachmentviewer.model.MediaAttachment;
import com.talderix.hijrahapp.attachmentviewer.ui.AttachmentActivity;
import com.talderix.hijrahapp.providers.fav.FavDbAdapter;
import com.talderix.hijrahapp.providers.videos.api.object.Video;
import com.talderix.hijrahapp.providers.videos.player.YoutubeFullScreen;

/**
 * Description of one video, with play, share and save. Extras: "videoitem" (Video), "provider"
 * (the favourite provider it is saved under) and "params" (the description; the video's own when
 * absent).
 */
public class VideoDetailActivity extends AppCompatActivity {

    private Video video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_detail);
        video = (Video) getIntent().getSerializableExtra("videoitem");
        final String provider = getIntent().getStringExtra("provider");
        String description = getIntent().getStringExtra("params");

        ((TextView) findViewById(R.id.detail_title)).setText(video.getTitle());
        // Within a week the date is shown relative to now; beyond that it is shown as an
        // abbreviated absolute date.
        String date = DateUtils.getRelativeDateTimeString(this, video.getUpdated().getTime(),
                DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString();
        ((TextView) findViewById(R.id.detail_meta)).setText(video.getChannel() == null || video.getChannel().isEmpty() ? date : video.getChannel() + " · " + date);
        ((TextView) findViewById(R.id.detail_text)).setText(description != null ? description : video.getDescription());
        findViewById(R.id.detail_web).setVisibility(View.GONE);

        ImageView image = findViewById(R.id.detail_image);
        // The large image is preferred and the thumbnail is the fallback; with neither, nothing is
        // loaded.
        String imageUrl = video.getImage() != null ? video.getImage() : video.getThumbUrl();
        if (imageUrl != null) Picasso.get().load(imageUrl).placeholder(R.color.gray).into(image);
        image.setOnClickListener(v -> play());
        findViewById(R.id.detail_play).setOnClickListener(v -> play());

        findViewById(R.id.detail_share).setOnClickListener(v -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, video.getTitle() + "\n\nlink: " + video.getLink());
            share.putExtra(Intent.EXTRA_SUBJECT, video.getTitle());
            share.setType("text/plain");
            // The chooser offers every app that accepts plain text.
            startActivity(Intent.createChooser(share, getString(R.string.share_header)));
        });
        findViewById(R.id.detail_save).setOnClickListener(v -> {
            FavDbAdapter dbHelper = new FavDbAdapter(this);
            dbHelper.open();
            // A true result from checkEvent leads to adding the favourite and the success toast;
            // false leads only to the duplicate toast.
            if (dbHelper.checkEvent(video.getTitle(), video, provider)) {
                dbHelper.addFavorite(video.getTitle(), video, provider);
                Toast.makeText(this, getString(R.string.favorite_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.favorite_duplicate), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A video file plays in the attachment viewer, a YouTube video in the full-screen player.
     */
    private void play() {
        // A non-null direct URL decides the player, even when the video also has an id.
        if (video.getDirectVideoUrl() != null) {
            AttachmentActivity.startActivity(this, MediaAttachment.withVideo(video.getDirectVideoUrl()));
        } else {
            Intent intent = new Intent(this, YoutubeFullScreen.class);
            // These are the same extras that VideosFragment.play sends, so both screens open the
            // player the same way.
            intent.putExtra("video_id", video.getId());
            intent.putExtra("title", video.getTitle());
            intent.putExtra("date", video.getUpdated());
            startActivity(intent);
        }
    }
}
