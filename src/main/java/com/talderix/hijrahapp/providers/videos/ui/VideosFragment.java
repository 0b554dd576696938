/*
 * Loads a YouTube-style JSON feed page by page into a grid and opens a tapped video in the
 * full-screen player. load() builds the request URL from the fragment arguments, then fetches and
 * parses on a worker thread. It posts the result to the main thread, where the page replaces or
 * extends videos and the next page token is stored. isLoading and nextPageToken gate both
 * pull-to-refresh and the adapter's load-more requests, so neither starts a request while one is
 * in flight.
 */
package com.talderix.hijrahapp.providers.videos.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talderix.hijrahapp.Config;
import com.talderix.hijrahapp.MainActivity;
import com.talderix.hijrahapp.R;
import com.talderix.hijrahapp.providers.videos.VideosAdapter;
import com.talderix.hijrahapp.providers.videos.api.object.Video;
import com.talderix.hijrahapp.providers.videos.player.YoutubeFullScreen;
import com.talderix.hijrahapp.providers.wordpress.api.providers.JsonApiProvider;
import com.talderix.hijrahapp.util.Helper;
import com.talderix.hijrahapp.util.InfiniteRecyclerViewAdapter;
import com.talderix.hijrahapp.util.ViewModeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Endless list of a YouTube feed in the form of the YouTube Data API v3 ("items" with an id and a
 * "snippet", paged by "nextPageToken"). Arguments: the feed URL, then optionally a parameter name
 * and its value (e.g. "channel" and a channel id). A tap plays the video.
 */
public class VideosFragment extends Fragment implements InfiniteRecyclerViewAdapter.LoadMoreListener {

    private final List<Video> videos = new ArrayList<>();
    private String[] data;
    private VideosAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String nextPageToken;
    private boolean isLoading;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_refresh, container, false);
        data = requireArguments().getStringArray(MainActivity.FRAGMENT_DATA);
        RecyclerView list = rootView.findViewById(R.id.list);
        // In row mode 1, each 360 dp of screen width gives one column, e.g. 800 dp gives 2, with
        // at least one column; any other mode gives a single column.
        int columns = Config.VIDEOS_ROW_MODE == 1 ? Math.max(1, getResources().getConfiguration().screenWidthDp / 360) : 1;
        list.setLayoutManager(new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL));
        // The adapter holds this same list object, so the in-place clear and addAll in load() are
        // what it shows.
        adapter = new VideosAdapter(requireContext(), videos, this, (parent, view, position, id) -> play(videos.get(position)));
        list.setAdapter(adapter);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (!isLoading) load(null);
            // The refresh indicator is cleared at once; the list changes when the reload's result
            // is posted.
            swipeRefreshLayout.setRefreshing(false);
        });
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        load(null);
        final ViewModeUtils viewModeUtils = new ViewModeUtils(requireContext(), VideosFragment.class);
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                viewModeUtils.inflateOptionsMenu(menu, menuInflater);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                viewModeUtils.handleSelection(menuItem, () -> adapter.notifyDataSetChanged());
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public void onMoreRequested() {
        // A null token, either after the last page or before the first answer, stops further
        // paging.
        if (!isLoading && nextPageToken != null) load(nextPageToken);
    }

    private void play(Video video) {
        Intent intent = new Intent(requireContext(), YoutubeFullScreen.class);
        intent.putExtra("video_id", video.getId());
        intent.putExtra("title", video.getTitle());
        intent.putExtra("date", video.getUpdated());
        startActivity(intent);
    }

    /**
     * Loads the page with the given token; null loads the first page and replaces the list.
     */
    private void load(final String pageToken) {
        isLoading = true;
        // The page size is joined with & when the feed URL already has a query and with ? when it
        // has none.
        StringBuilder url = new StringBuilder(data[0]).append(data[0].contains("?") ? "&" : "?")
                .append("maxResults=").append(Config.homevid);
        // The optional name and value pair needs both arguments; with only two arguments, the
        // second is ignored.
        if (data.length > 2) url.append('&').append(data[1]).append('=').append(data[2]);
        if (pageToken != null) url.append("&pageToken=").append(pageToken);
        // Every video of the page gets the same home-feed flag, decided by whether the feed URL
        // contains homevid.
        final boolean homevid = data[0].contains("homevid");
        final Handler handler = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            JSONObject answer = Helper.getJSONObjectFromUrl(url.toString());
            final List<Video> page = answer == null ? null : parseVideos(answer.optJSONArray("items"), homevid);
            final String next = answer == null ? null : answer.optString("nextPageToken", null);
            handler.post(() -> {
                isLoading = false;
                // isLoading is reset before the attached check, so a result that arrives after the
                // view is gone does not block later loads.
                if (!isAdded()) return;
                if (page == null) {
                    // A failed first page reports no connection; a failed later page is dropped
                    // silently and keeps the old token, so the next load-more request asks for it
                    // again.
                    if (pageToken == null) Helper.noConnection(requireActivity());
                    return;
                }
                if (pageToken == null) videos.clear();
                videos.addAll(page);
                // An empty token is treated like a missing one and ends paging.
                nextPageToken = next == null || next.isEmpty() ? null : next;
                adapter.notifyDataSetChanged();
            });
        });
    }

    private static List<Video> parseVideos(JSONArray items, boolean homevid) {
        List<Video> result = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            JSONObject idObject = item.optJSONObject("id");
            // An id object, as in search results, holds videoId; otherwise id is read as a string,
            // and either one missing gives an empty id.
            String id = idObject != null ? idObject.optString("videoId", "") : item.optString("id", "");
            JSONObject snippet = item.optJSONObject("snippet");
            // Items without an id or a snippet are skipped, so a page can come out shorter than
            // requested, or empty.
            if (id.isEmpty() || snippet == null) continue;
            JSONObject thumbnails = snippet.optJSONObject("thumbnails");
            String fallback = Config.ytthumbnailf + id + Config.ytthumbnaile2;
            String thumb = thumbnailUrl(thumbnails, "medium", fallback);
            // A null parse result becomes the epoch date, so every video from this parser has a
            // date for the detail screen.
            java.util.Date date = JsonApiProvider.parseDate(snippet.optString("publishedAt", ""));
            // The thumbnail falls back from the medium size to the URL built from the id, and the
            // large image falls back from the high size to that thumbnail.
            result.add(new Video(id, snippet.optString("title", ""), snippet.optString("description", ""),
                    snippet.optString("channelTitle", ""), date == null ? new java.util.Date(0) : date, thumb,
                    thumbnailUrl(thumbnails, "high", thumb), null, "https://www.youtube.com/watch?v=" + id, homevid));
        }
        return result;
    }

    private static String thumbnailUrl(JSONObject thumbnails, String size, String fallback) {
        // Missing thumbnails, a missing size, or a size without a url all give the fallback.
        JSONObject thumbnail = thumbnails == null ? null : thumbnails.optJSONObject(size);
        return thumbnail == null ? fallback : thumbnail.optString("url", fallback);
    }
}
