package com.talderix.hijrahapp.providers.wordpress.api;

import android.os.Handler;
import android.os.Looper;

import com.talderix.hijrahapp.providers.wordpress.PostItem;
import com.talderix.hijrahapp.providers.wordpress.api.providers.JsonApiProvider;
import com.talderix.hijrahapp.util.Helper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Loads pages of a post list into a WordpressGetTaskInfo. Each get method starts page one and
 * returns the list's address ("session url"), which loadMorePosts takes to fetch the next page.
 */
public final class WordpressPostsLoader {

    private static final int SLIDER_SIZE = 5;

    private WordpressPostsLoader() {
    }

    public static String getRecentPosts(WordpressGetTaskInfo info) {
        String url = JsonApiProvider.getRecentPosts(info.baseurl);
        loadPosts(info, url, 1, true);
        return url;
    }

    public static String getCategoryPosts(WordpressGetTaskInfo info, String category) {
        String url = JsonApiProvider.getCategoryPosts(info.baseurl, category);
        loadPosts(info, url, 1, false);
        return url;
    }

    public static String getSearchPosts(WordpressGetTaskInfo info, String query) {
        String url = JsonApiProvider.getSearchPosts(info.baseurl, query);
        loadPosts(info, url, 1, false);
        return url;
    }

    public static void loadMorePosts(WordpressGetTaskInfo info, String url) {
        loadPosts(info, url, info.curpage + 1, false);
    }

    /**
     * Page one replaces the list; with withSlider its first posts that have a featured image
     * also go to the slider. A failed first page shows the connection dialog.
     */
    private static void loadPosts(final WordpressGetTaskInfo info, final String url, final int page, final boolean withSlider) {
        info.isLoading = true;
        final Handler handler = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            JSONObject answer = Helper.getJSONObjectFromUrl(url + page);
            final ArrayList<PostItem> posts = answer == null ? null : JsonApiProvider.parsePosts(answer);
            final int pages = answer == null ? 0 : JsonApiProvider.getPageCount(answer);
            handler.post(() -> {
                info.isLoading = false;
                if (posts == null) {
                    if (page == 1) Helper.noConnection(info.context);
                    return;
                }
                if (page == 1) info.posts.clear();
                info.posts.addAll(posts);
                info.curpage = page;
                info.pages = pages;
                if (page == 1) {
                    List<PostItem> slider = new ArrayList<>();
                    for (PostItem post : posts) {
                        if (withSlider && slider.size() < SLIDER_SIZE && post.getFeaturedImageUrl() != null) slider.add(post);
                    }
                    info.adapter.setSlider(slider);
                }
                info.adapter.notifyDataSetChanged();
            });
        });
    }
}
