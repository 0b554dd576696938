/*
 * Fetches the category list on a background thread and posts the result to the main thread, where
 * the adapter rebuilds its header. Nothing is fetched while WP_CHIPS is off. A failed answer, or
 * one without a categories array, leaves the adapter untouched.
 */
package com.talderix.hijrahapp.providers.wordpress.api;

import android.os.Handler;
import android.os.Looper;

import com.talderix.hijrahapp.Config;
import com.talderix.hijrahapp.providers.wordpress.api.providers.JsonApiProvider;
import com.talderix.hijrahapp.util.Helper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Loads the site's most used categories (at most Config.NUMBER_OF_CATEGORIES_WP) and hands them
 * to the list adapter, which shows them as chips when Config.WP_CHIPS is set.
 */
public class WordpressCategoriesLoader {

    private final WordpressGetTaskInfo info;

    public WordpressCategoriesLoader(WordpressGetTaskInfo info) {
        this.info = info;
    }

    public void load() {
        if (!Config.WP_CHIPS) return;
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each load starts its own single-thread executor, which keeps the network call off the
        // main thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            JSONObject answer = Helper.getJSONObjectFromUrl(JsonApiProvider.getCategories(info.baseurl));
            JSONArray categories = answer == null ? null : answer.optJSONArray("categories");
            if (categories == null) return;
            final List<String> names = new ArrayList<>();
            final List<String> slugs = new ArrayList<>();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                // Entries without a slug are skipped because the slug is what a chip opens. A
                // missing name falls back to the slug, so both lists always grow together.
                if (category == null || category.optString("slug").isEmpty()) continue;
                names.add(category.optString("name", category.optString("slug")));
                slugs.add(category.optString("slug"));
            }
            // The adapter and its list are touched only on the main thread, as RecyclerView
            // requires.
            handler.post(() -> {
                info.adapter.setCategories(info.baseurl, names, slugs);
                info.adapter.notifyDataSetChanged();
            });
        });
    }
}
