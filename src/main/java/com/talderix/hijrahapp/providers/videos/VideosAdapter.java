/*
 * Shows a list of videos in a RecyclerView, choosing one of three row layouts per position and
 * filling each row with a thumbnail, a title and a relative date. The first row, and every row in
 * highlight mode, uses the large layout; otherwise the mode that ViewModeUtils stores for
 * VideosFragment picks compact or normal. Thumbnails load through one shared Picasso built with
 * PicassoVideoThumbnailHandler, so a video with no image URL can still show a frame from its video
 * file. A tap goes to the caller's click listener, and a long press opens a four-item menu that
 * opens a download web page, saves a favorite, opens the detail screen or shares the link.
 */
package com.talderix.hijrahapp.providers.videos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.talderix.hijrahapp.Config;
import com.talderix.hijrahapp.HolderActivity;
import com.talderix.hijrahapp.R;
import com.talderix.hijrahapp.providers.fav.FavDbAdapter;
import com.talderix.hijrahapp.providers.videos.api.object.Video;
import com.talderix.hijrahapp.providers.videos.ui.VideoDetailActivity;
import com.talderix.hijrahapp.providers.videos.ui.VideosFragment;
import com.talderix.hijrahapp.util.InfiniteRecyclerViewAdapter;
import com.talderix.hijrahapp.util.ViewModeUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class VideosAdapter extends InfiniteRecyclerViewAdapter {

    /**
     * These codes serve both as view types and as stored view modes, since getViewType compares
     * the mode against them: mode 0 is compact, 1 is normal and 2 is highlight.
     */
    private static final int VIDEO_COMPACT = 0;
    private static final int VIDEO_NORMAL = 1;
    private static final int HIGHLIGHT_VIDEO = 2;

    private final Context mContext;
    /**
     * The caller's list is kept by reference, so getCount and binding read whatever it holds at
     * the time.
     */
    private final List<Video> videos;
    private final AdapterView.OnItemClickListener clickListener;
    private final ViewModeUtils viewModeUtils;
    // One loader for every list, as its threads and cache are never shut down.
    private static Picasso picasso;



    public VideosAdapter(Context context, List<Video> videos,
                         InfiniteRecyclerViewAdapter.LoadMoreListener loadMoreListener, AdapterView.OnItemClickListener clickListener) {
        super(context, loadMoreListener);
        this.mContext = context;
        this.videos = videos;
        this.clickListener = clickListener;
        viewModeUtils = new ViewModeUtils(context, VideosFragment.class);
        // Only the first adapter's context builds the shared loader; later adapters reuse it
        // whatever context they were given.
        if (picasso == null) picasso= PicassoVideoThumbnailHandler.picassoWithVideoSupport(mContext);

    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    protected int getViewType(int position) {
        // Position 0 is always a highlight row. Example: at position 3, mode 0 gives compact, mode
        // 1 gives normal and mode 2 gives highlight.
        if (position == 0 || viewModeUtils.getViewMode() == HIGHLIGHT_VIDEO) {
            return HIGHLIGHT_VIDEO;
        } else if (viewModeUtils.getViewMode() == VIDEO_COMPACT) {
            return VIDEO_COMPACT;
        } else {
            return VIDEO_NORMAL;
        }
    }

    @Override
    protected RecyclerView.ViewHolder getViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == VIDEO_COMPACT) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_video_row, parent, false);
            viewHolder = new VideoCompactViewHolder(view);
        } else if (viewType == HIGHLIGHT_VIDEO) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listview_highlight, parent, false);
            viewHolder = new HighlightViewHolder(view);
            requestFullSpan(viewHolder);
        } else if (viewType == VIDEO_NORMAL) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listview_row, parent, false);
            viewHolder = new VideoNormalViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    protected void doBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final Video video = videos.get(position);

        if (holder instanceof VideoViewHolder) {

            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;

            // Cleared first so a recycled row does not keep showing the previous video's picture
            // while the new one loads.
            videoViewHolder.thumb.setImageDrawable(null);

            // Compact rows use the small thumbnail URL; normal and highlight rows use the full
            // image.
            String thumbnailUrl = (holder instanceof VideoCompactViewHolder)
                    ? video.getThumbUrl()
                    : video.getImage();

            if (thumbnailUrl != null) {
                picasso.load(thumbnailUrl).placeholder(R.color.gray).into(videoViewHolder.thumb);
            }else{
                // With no image URL, the direct video URL is loaded instead, and if it contains
                // ".mp4" the video handler extracts a frame from it.
                picasso.load(video.getDirectVideoUrl()).placeholder(R.color.gray).into(videoViewHolder.thumb);
            }

            if (video.isHomevid()) {
                SpannableStringBuilder spannableString = new SpannableStringBuilder(video.getChannel() + " " + video.getTitle());
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                // Only the channel prefix is bold. Example: channel "News" and title "Today" give
                // "News Today" with characters 0 to 4 in bold.
                spannableString.setSpan(boldSpan, 0, video.getChannel().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                videoViewHolder.title.setText(spannableString);


            }else{
                videoViewHolder.title.setText(video.getTitle());

            }

            // Times less than a week old show as relative text with seconds as the smallest unit;
            // older times show an abbreviated date and time.
            videoViewHolder.date.setText(
                    DateUtils.getRelativeDateTimeString(mContext, video.getUpdated().getTime(),
                            DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString());

        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives a null parent and id 0, so it has only the bound position
                // to identify the video.
                clickListener.onItemClick(null, holder.itemView, position, 0);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String[] contextMenuItems = new String[]{"Download","Simpan Link","Deskripsi","Bagikan Link"};

                // The id argument is the index of the tapped menu item, so the case numbers follow
                // the order of contextMenuItems.
                DialogInterface.OnClickListener listener = (dialog, id) -> {
                    switch (id) {
                        case 0:
                            if(Config.ischatting) {
                                Toast.makeText(mContext, "Download via pihak ketiga", Toast.LENGTH_SHORT).show();

                                // Opens an in-app web view at Config.ytdownloader followed by the
                                // video id.
                                HolderActivity.startWebViewActivity(mContext, Config.ytdownloader + video.getId(),true,false,null);

                            }
                                else
                                Toast.makeText(mContext, "Fitur terkunci", Toast.LENGTH_SHORT).show();

                            break;
                        case 1:
                            // Only add the video if it is not already a favorite
                            FavDbAdapter dbHelper = new FavDbAdapter(mContext);
                            // The database is opened before checkEvent and addFavorite are called
                            // on it.
                            dbHelper.open();

                            if (dbHelper.checkEvent(video.getTitle(), video.getId(), "directyoutube")) {
                                // The favorite is stored by title and video id under the fixed
                                // type "directyoutube".
                                dbHelper.addFavorite(video.getTitle(), video.getId(), "directyoutube");

                                Toast.makeText(mContext, mContext.getResources().getString(R.string.favorite_success),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mContext, mContext.getResources().getString(R.string.favorite_duplicate),
                                        Toast.LENGTH_LONG).show();
                            }

                            break;
                        case 2:
                            Intent intent = new Intent(mContext, VideoDetailActivity.class);
                            // The detail screen receives the whole Video, the provider tag
                            // "youtube2" and the description as "params".
                            intent.putExtra("videoitem", video);
                            intent.putExtra("provider", "youtube2");
                            intent.putExtra("params", video.getDescription());
                            mContext.startActivity(intent);
                            break;

                        case 3:
                            Intent share = new Intent();
                            share.setAction(Intent.ACTION_SEND);
                            // Example: title "Talk" and link L give "Talk", a blank line, then
                            // "link: L".
                            share.putExtra(Intent.EXTRA_TEXT, video.getTitle()+ "\n\n" + "link: " + video.getLink());
                            share.putExtra(Intent.EXTRA_SUBJECT, video.getTitle());
                            share.setType("text/plain");
                            // Wrapping the intent in a chooser shows the app picker every time
                            // instead of going straight to a default app.
                            mContext.startActivity(Intent.createChooser(share, mContext.getResources().getString(R.string.share_header)));
                            break;
                    }

                };

                new AlertDialog.Builder(mContext)
                        .setItems(contextMenuItems, listener)
                        .show();
                // Returning true consumes the long press, so the tap listener does not also fire.
                return true;

            }
        });
    }

    /**
     * Binds the shared fields to the ids in the standard row layout.
     */
    private static class VideoNormalViewHolder extends VideoViewHolder {

        VideoNormalViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.date);
            thumb = itemView.findViewById(R.id.thumbImage);
        }

    }

    /**
     * Binds the shared fields to the ids in the compact row layout.
     */
    static class VideoCompactViewHolder extends VideoViewHolder {

        VideoCompactViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.userVideoTitleTextView);
            date = itemView.findViewById(R.id.userVideoDateTextView);
            thumb = itemView.findViewById(R.id.userVideoThumbImageView);
        }

    }

    /**
     * Binds the shared fields to the ids in the large highlight layout.
     */
    private static class HighlightViewHolder extends VideoViewHolder {

        HighlightViewHolder(View itemView) {
            super(itemView);

            date = itemView.findViewById(R.id.textViewDate);
            title = itemView.findViewById(R.id.textViewHighlight);
            thumb = itemView.findViewById(R.id.imageViewHighlight);
        }

    }

    /**
     * Base holder for all three row types; each subclass constructor fills title, date and thumb,
     * so doBindViewHolder can fill any row without knowing its layout.
     */
    private abstract static class VideoViewHolder extends RecyclerView.ViewHolder {

        protected TextView title;
        protected TextView date;
        protected ImageView thumb;

        VideoViewHolder(View itemView) {
            super(itemView);
        }

    }

}
