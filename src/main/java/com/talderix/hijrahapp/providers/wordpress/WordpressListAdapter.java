/*
 * Feeds a RecyclerView from the posts list passed in, which the loaders fill. The adapter changes
 * that list only to insert or remove the header marker at index 0. setSlider and setCategories
 * store the header data and call updateHeader, and the loaders call notifyDataSetChanged
 * afterwards. getViewType picks HEADER for the marker, or one of three post layouts from simple
 * mode or the stored view mode. getViewHolder inflates the matching layout, and doBindViewHolder
 * fills title, relative date and thumbnail, or hands the header to bindHeader.
 */
package com.talderix.hijrahapp.providers.wordpress;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.chip.Chip;
import com.squareup.picasso.Picasso;
import com.talderix.hijrahapp.Config;
import com.talderix.hijrahapp.HolderActivity;
import com.talderix.hijrahapp.R;
import com.talderix.hijrahapp.providers.wordpress.ui.WordpressFragment;
import com.talderix.hijrahapp.util.InfiniteRecyclerViewAdapter;
import com.talderix.hijrahapp.util.ViewModeUtils;

import org.jsoup.Jsoup;

import java.util.ArrayList;
import java.util.List;

/**
 * Post list in the view mode of WordpressFragment. A SLIDER item at position 0 shows the slider of
 * featured images and the category chips. A tap reports id 2 (id 0 in simple mode), a long press
 * id 1, to the click listener, with the position of the post in the list.
 */
public class WordpressListAdapter extends InfiniteRecyclerViewAdapter {

    /**
     * The first three values double as the view modes from ViewModeUtils, so getViewType can
     * return a mode directly and setSlider can compare with POST_LARGE; HEADER must stay apart
     * from every mode.
     */
    private static final int POST_COMPACT = 0;
    private static final int POST_NORMAL = 1;
    private static final int POST_LARGE = 2;
    private static final int HEADER = 3;

    private final Activity activity;
    /**
     * Kept as given, not copied: inserting or removing the header marker changes the caller's list
     * too.
     */
    private final List<PostItem> posts;
    private final AdapterView.OnItemClickListener clickListener;
    private final boolean simpleMode;
    private final ViewModeUtils viewModeUtils;
    /**
     * Header data, kept apart from posts; categoryNames and categorySlugs are filled together and
     * matched by index.
     */
    private final List<String> sliderImages = new ArrayList<>();
    private final List<String> categoryNames = new ArrayList<>();
    private final List<String> categorySlugs = new ArrayList<>();
    private String site;

    public WordpressListAdapter(Activity activity, Context context, List<PostItem> posts, LoadMoreListener loadMoreListener,
                                AdapterView.OnItemClickListener clickListener, boolean simpleMode) {
        super(context, loadMoreListener);
        this.activity = activity;
        this.posts = posts;
        this.clickListener = clickListener;
        this.simpleMode = simpleMode;
        viewModeUtils = new ViewModeUtils(context, WordpressFragment.class);
    }

    /**
     * The slider shows the featured images of these posts; null or empty removes it. View mode 2
     * has no slider.
     */
    public void setSlider(List<PostItem> slider) {
        sliderImages.clear();
        // In view mode 2 the list is cleared and nothing is added, so the header stays only if
        // there are categories.
        if (slider != null && viewModeUtils.getViewMode() != POST_LARGE) {
            for (PostItem post : slider) sliderImages.add(post.getFeaturedImageUrl());
        }
        updateHeader();
    }

    public void removeSlider() {
        setSlider(null);
    }

    public void setCategories(String site, List<String> names, List<String> slugs) {
        this.site = site;
        categoryNames.clear();
        categoryNames.addAll(names);
        categorySlugs.clear();
        categorySlugs.addAll(slugs);
        updateHeader();
    }

    /**
     * Keeps a SLIDER marker at index 0 exactly while there is header data. Adding it shifts each
     * post down one position and removing it shifts them back: with 15 posts and categories
     * loaded, the list holds 16 items and the first post sits at position 1. After a loader clears
     * the list for page one, its setSlider call puts the marker back.
     */
    private void updateHeader() {
        boolean wanted = !sliderImages.isEmpty() || !categoryNames.isEmpty();
        boolean present = !posts.isEmpty() && posts.get(0).getPostType() == PostItem.PostType.SLIDER;
        if (wanted && !present) posts.add(0, new PostItem(PostItem.PostType.SLIDER));
        else if (!wanted && present) posts.remove(0);
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    protected int getViewType(int position) {
        // Checked first so the marker never reaches a post layout, whatever the mode.
        if (posts.get(position).getPostType() == PostItem.PostType.SLIDER) return HEADER;
        // Simple mode forces the compact row; otherwise the stored view mode is the view type.
        return simpleMode ? POST_COMPACT : viewModeUtils.getViewMode();
    }

    @Override
    protected RecyclerView.ViewHolder getViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == HEADER) {
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(R.layout.wp_list_header, parent, false)) {
            };
            requestFullSpan(holder);
            return holder;
        } else if (viewType == POST_COMPACT) {
            return new PostViewHolder(inflater.inflate(R.layout.fragment_video_row, parent, false),
                    R.id.userVideoTitleTextView, R.id.userVideoDateTextView, R.id.userVideoThumbImageView);
        } else if (viewType == POST_LARGE) {
            return new PostViewHolder(inflater.inflate(R.layout.listview_highlight, parent, false),
                    R.id.textViewHighlight, R.id.textViewDate, R.id.imageViewHighlight);
        }
        return new PostViewHolder(inflater.inflate(R.layout.listview_row, parent, false), R.id.title, R.id.date, R.id.thumbImage);
    }

    @Override
    protected void doBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only the header uses a plain ViewHolder, so anything else here is the header.
        if (!(holder instanceof PostViewHolder)) {
            bindHeader(holder.itemView);
            return;
        }
        PostViewHolder postHolder = (PostViewHolder) holder;
        PostItem post = posts.get(position);

        String title = displayTitle(post.getTitle());
        // A title that displayTitle leaves empty, e.g. one made only of hashtags, is replaced by
        // the content's plain text. That text is cut to 120 characters plus an ellipsis, so a
        // 300-character text shows its first 120.
        if (title.isEmpty()) {
            String text = Jsoup.parse(post.getContent() == null ? "" : post.getContent()).text();
            title = text.length() > 120 ? text.substring(0, 120) + "…" : text;
        }
        postHolder.title.setText(title);
        // Relative time such as "3 hours ago" for posts up to a week old, an absolute date after
        // that; a post without a date shows nothing.
        postHolder.date.setText(post.getDate() == null ? "" : DateUtils.getRelativeDateTimeString(context, post.getDate().getTime(),
                DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString());
        // The featured image wins. getImageCandidate already falls back to it, so here it adds
        // only the first image of the content.
        String image = post.getFeaturedImageUrl() != null ? post.getFeaturedImageUrl() : post.getImageCandidate();
        // Cleared first because holders are recycled; without this, a row with no image, or one
        // still loading, would show the previous post's thumbnail.
        postHolder.thumb.setImageDrawable(null);
        postHolder.thumb.setVisibility(image == null ? View.GONE : View.VISIBLE);
        if (image != null) {
            Picasso.get().load(image).placeholder(Config.MODEMALAM ? R.drawable.placeholder_dark : R.drawable.placeholder).into(postHolder.thumb);
        }

        // position is the adapter position at bind time and counts the header marker when present,
        // so it indexes this same posts list.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(null, v, position, simpleMode ? 0 : 2));
        holder.itemView.setOnLongClickListener(v -> {
            clickListener.onItemClick(null, v, position, 1);
            return true;
        });
    }

    private void bindHeader(View header) {
        ViewPager slider = header.findViewById(R.id.wp_slider);
        slider.setVisibility(sliderImages.isEmpty() ? View.GONE : View.VISIBLE);
        // The carousel gets a copy, so a later setSlider does not change a pager already built.
        slider.setAdapter(new CarouselAdapter(activity, context, new ArrayList<>(sliderImages), null));

        LinearLayout chips = header.findViewById(R.id.wp_chips);
        // Chips are rebuilt on each bind, so rebinding the header does not pile up duplicates.
        chips.removeAllViews();
        for (int i = 0; i < categoryNames.size(); i++) {
            // Relies on categorySlugs being at least as long as categoryNames; setCategories fills
            // both from one source.
            final String slug = categorySlugs.get(i);
            Chip chip = new Chip(header.getContext());
            chip.setText(Html.fromHtml(categoryNames.get(i)));
            // Opens a new screen with the same fragment for this site and slug. site is read when
            // the chip is tapped, so it is the value from the last setCategories.
            chip.setOnClickListener(v -> HolderActivity.startActivity(activity, WordpressFragment.class, "wordpress", new String[]{site, slug}));
            chips.addView(chip);
        }
    }

    private static class PostViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final ImageView thumb;

        PostViewHolder(View itemView, int titleId, int dateId, int thumbId) {
            super(itemView);
            title = itemView.findViewById(titleId);
            date = itemView.findViewById(dateId);
            thumb = itemView.findViewById(thumbId);
        }
    }

    /**
     * A post title as shown: hashtags and the "~<seconds>" start offset steer the app and are left out.
     */
    public static String displayTitle(String title) {
        // Example: "Talk &amp; Q #live ~90" decodes to "Talk & Q #live ~90", loses "#live", is cut
        // at the first "~" to "Talk & Q  " and trimmed to "Talk & Q". A title that starts with "~"
        // followed by text gives the empty string.
        return Html.fromHtml(title).toString().replaceAll("#\\w+", "").split("~")[0].trim();
    }
}
