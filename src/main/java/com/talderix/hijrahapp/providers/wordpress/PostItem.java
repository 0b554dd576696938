package com.talderix.hijrahapp.providers.wordpress;

import java.io.Serializable;
import java.util.Date;

/**
 * One WordPress post. A SLIDER item is no post: it marks the list's header row (slider and
 * category chips) so that list positions and post indexes stay the same.
 */
public class PostItem implements Serializable {

    public enum PostType {
        NORMAL, SLIDER
    }

    private final PostType postType;
    private long id;
    private String title;
    private String url;
    private String content;
    private String featuredImageUrl;
    private String imageCandidate;
    private String tag;
    private String author;
    private Date date;
    private boolean postCompleted;

    public PostItem(PostType postType) {
        this.postType = postType;
    }

    public PostItem(long id, String title, String url, String content, String featuredImageUrl,
                    String imageCandidate, String tag, String author, Date date) {
        this(PostType.NORMAL);
        this.id = id;
        this.title = title;
        this.url = url;
        this.content = content;
        this.featuredImageUrl = featuredImageUrl;
        this.imageCandidate = imageCandidate;
        this.tag = tag;
        this.author = author;
        this.date = date;
    }

    public PostType getPostType() {
        return postType;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFeaturedImageUrl() {
        return featuredImageUrl;
    }

    /**
     * The first image of the content, else the featured image; null when the post has neither.
     */
    public String getImageCandidate() {
        return imageCandidate != null ? imageCandidate : featuredImageUrl;
    }

    /**
     * The name of the post's first tag; null when it has none.
     */
    public String getTag() {
        return tag;
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Marks the content as the full text (JsonApiPostLoader).
     */
    public void setPostCompleted() {
        postCompleted = true;
    }

    public boolean isPostCompleted() {
        return postCompleted;
    }
}
