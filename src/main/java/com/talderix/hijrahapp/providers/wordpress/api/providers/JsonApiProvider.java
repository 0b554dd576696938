/*
 * Builds request addresses for one site and turns list answers into PostItem objects. List
 * addresses end open at "page=" so the posts loader can append a page number, and getPageCount
 * tells it how many pages exist. parsePosts reads each post with its first content image, the tag
 * listed first, author and date, and marks it complete.
 */
package com.talderix.hijrahapp.providers.wordpress.api.providers;

import com.talderix.hijrahapp.Config;
import com.talderix.hijrahapp.providers.wordpress.PostItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Addresses and answers of the WordPress.com REST API v1.1 at Config.API_BASEURL for one site
 * (e.g. "portal.example"). List addresses end with "page=", so the page number is appended.
 */
public final class JsonApiProvider {

    /**
     * Also the divisor in getPageCount, so the page count matches the number= parameter of the
     * list addresses.
     */
    public static final int POSTS_PER_PAGE = 15;

    private JsonApiProvider() {
    }

    public static String getRecentPosts(String site) {
        return Config.API_BASEURL + site + "/posts/?number=" + POSTS_PER_PAGE + "&page=";
    }

    public static String getCategoryPosts(String site, String category) {
        // The category is URL-encoded here, unlike the search query.
        return Config.API_BASEURL + site + "/posts/?number=" + POSTS_PER_PAGE + "&category=" + encode(category) + "&page=";
    }

    /**
     * The query must already be URL-encoded.
     */
    public static String getSearchPosts(String site, String query) {
        return Config.API_BASEURL + site + "/posts/?number=" + POSTS_PER_PAGE + "&search=" + query + "&page=";
    }

    public static String getCategories(String site) {
        // Sorted by post count, largest first, so the number limit keeps the most used categories.
        return Config.API_BASEURL + site + "/categories/?number=" + Config.NUMBER_OF_CATEGORIES_WP + "&order_by=count&order=DESC";
    }

    public static String getPostUrl(long id, String site) {
        return Config.API_BASEURL + site + "/posts/" + id;
    }

    /**
     * Number of pages of a list answer ("found" posts in pages of POSTS_PER_PAGE).
     */
    public static int getPageCount(JSONObject answer) {
        int found = answer.optInt("found", 0);
        // Ceiling division: 31 found posts give (31 + 14) / 15 = 3 pages, 30 give 2, and a missing
        // "found" gives 0.
        return (found + POSTS_PER_PAGE - 1) / POSTS_PER_PAGE;
    }

    /**
     * The posts of a list answer; a post that cannot be read is left out.
     */
    public static ArrayList<PostItem> parsePosts(JSONObject answer) {
        ArrayList<PostItem> posts = new ArrayList<>();
        JSONArray array = answer.optJSONArray("posts");
        // An answer without a posts array yields an empty list, not null, so the loader treats it
        // as a page with no posts.
        if (array == null) return posts;
        for (int i = 0; i < array.length(); i++) {
            try {
                // A post that fails to read skips only itself; the loop carries on with the next
                // one.
                posts.add(parsePost(array.getJSONObject(i)));
            } catch (JSONException e) {
                com.talderix.hijrahapp.util.Log.printStackTrace(e);
            }
        }
        return posts;
    }

    private static PostItem parsePost(JSONObject post) throws JSONException {
        String content = post.optString("content", "");
        // The first img with a src in the content; its src becomes the image candidate.
        Element img = Jsoup.parse(content).selectFirst("img[src]");
        String featured = post.optString("featured_image", "");
        JSONObject tags = post.optJSONObject("tags");
        String tag = null;
        if (tags != null && tags.length() > 0) {
            // tags is a keyed object; the entry under its first key gives the name, or null when
            // that entry has none.
            tag = tags.getJSONObject(tags.names().getString(0)).optString("name", null);
        }
        JSONObject author = post.optJSONObject("author");
        PostItem item = new PostItem(post.getLong("ID"), post.optString("title", ""), post.optString("URL", null),
                content, featured.isEmpty() ? null : featured, img == null ? null : img.attr("src"), tag,
                author == null ? null : author.optString("name", null), parseDate(post.optString("date", "")));
        // The list answer carries the whole content, so WordpressDetailActivity does not load it
        // again.
        item.setPostCompleted();
        return item;
    }

    /**
     * Reads "2024-01-31T10:00:00+07:00" as well as "+0700"; null when neither fits.
     */
    public static Date parseDate(String date) {
        // XXX reads offsets such as +07:00 and also Z, while Z reads +0700. A new formatter is
        // made for each pattern, so parsing from the loader threads shares no formatter state.
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssZ"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(date);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the fallback to the raw
            // value is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
