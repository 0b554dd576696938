package com.talderix.hijrahapp.providers.wordpress.api;

import com.talderix.hijrahapp.providers.wordpress.PostItem;
import com.talderix.hijrahapp.providers.wordpress.api.providers.JsonApiProvider;
import com.talderix.hijrahapp.util.Helper;
import com.talderix.hijrahapp.util.Log;

import org.json.JSONObject;

/**
 * A helper class to asynchronously load the full content of a post
 * without blocking the user interface.
 */
public final class JsonApiPostLoader extends Thread {

    /**
     * An interface to notify the completion of the background process.
     */
    public interface BackgroundPostCompleterListener {
        void completed(PostItem postItem);
    }

    private PostItem item;
    private String apiBase;
    private BackgroundPostCompleterListener listener;

    public JsonApiPostLoader(PostItem item, String apiBase, BackgroundPostCompleterListener listener) {
        this.item = item;
        this.apiBase = apiBase;
        this.listener = listener;
    }

    /**
     * The method that runs on the separate thread to load the post content.
     * It fetches the data from the network and populates the PostItem.
     */
    @Override
    public void run() {
        // Construct the URL to fetch the full post content from the API provider.
        String url = JsonApiProvider.getPostUrl(item.getId(), apiBase);

        // Fetch the JSON object from the URL.
        JSONObject jsonPost = Helper.getJSONObjectFromUrl(url);

        // A null or malformed response throws inside this block and reports null to the listener,
        // as does a status other than "ok".
        try {
            // Check the status of the API response.
            if (jsonPost.getString("status").equalsIgnoreCase("ok")) {
                // Extract the full post content from the JSON object.
                JSONObject post = jsonPost.getJSONObject("post");
                item.setContent(post.getString("content"));
                item.setPostCompleted();

                // Notify the listener that the post loading is complete.
                if (listener != null) {
                    // Called on this background thread, so UI work must be posted to the main
                    // thread.
                    listener.completed(item);
                }
            } else if (listener != null) {
                listener.completed(null);
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
            // If an exception occurs, notify the listener with a null item.
            if (listener != null) {
                // An exception thrown by completed(item) also lands here, so the listener can be
                // called a second time, with null.
                listener.completed(null);
            }
        }
    }
}
