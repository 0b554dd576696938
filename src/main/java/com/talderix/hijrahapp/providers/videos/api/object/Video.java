package com.talderix.hijrahapp.providers.videos.api.object;

import java.io.Serializable;
import java.util.Date;

/**
 * One video of a feed. A YouTube video has an id and no direct file; a video file has a
 * directVideoUrl.
 */
public class Video implements Serializable {

    private final String id;
    private final String title;
    private final String description;
    private final String channel;
    private final Date updated;
    private final String thumbUrl;
    private final String image;
    private final String directVideoUrl;
    private final String link;
    private final boolean homevid;

    public Video(String id, String title, String description, String channel, Date updated, String thumbUrl,
                 String image, String directVideoUrl, String link, boolean homevid) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.channel = channel;
        this.updated = updated;
        this.thumbUrl = thumbUrl;
        this.image = image;
        this.directVideoUrl = directVideoUrl;
        this.link = link;
        this.homevid = homevid;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getChannel() {
        return channel;
    }

    public Date getUpdated() {
        return updated;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getImage() {
        return image;
    }

    public String getDirectVideoUrl() {
        return directVideoUrl;
    }

    public String getLink() {
        return link;
    }

    /**
     * True for the mixed home feed, whose rows name the channel before the title.
     */
    public boolean isHomevid() {
        return homevid;
    }
}
