package com.talderix.hijrahapp.providers.wordpress.api;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.talderix.hijrahapp.providers.wordpress.PostItem;
import com.talderix.hijrahapp.providers.wordpress.WordpressListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one post list, shared by its fragment, the loaders and the adapter: the posts, the
 * site, and the paging (curpage of pages, isLoading while a request runs).
 */
public class WordpressGetTaskInfo {
    public Activity context;
    public String baseurl;
    public boolean simpleMode;
    public List<PostItem> posts = new ArrayList<>();
    public WordpressListAdapter adapter;
    public boolean isLoading = false;
    public int curpage = 0;
    public int pages = 0;

    public WordpressGetTaskInfo(RecyclerView listView, Activity context, String baseurl, boolean simpleMode) {
        this.context = context;
        this.baseurl = baseurl;
        this.simpleMode = simpleMode;
    }
}
