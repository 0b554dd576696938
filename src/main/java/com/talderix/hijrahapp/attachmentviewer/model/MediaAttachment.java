/*
 * An immutable value: its factories pair a URL with a wildcard MIME type, and isVideo compares
 * that type, so anything not marked as video shows as an image. It is Serializable so it can
 * travel as an Intent extra.
 */
package com.talderix.hijrahapp.attachmentviewer.model;

import java.io.Serializable;

/**
 * An image or a video, by URL, to show in AttachmentActivity.
 */
public class MediaAttachment implements Serializable {

    public static final String MIME_IMAGE = "image/*";
    public static final String MIME_VIDEO = "video/*";

    private final String url;
    private final String mime;

    /**
     * Private, so mime can only be one of the two constants.
     */
    private MediaAttachment(String url, String mime) {
        this.url = url;
        this.mime = mime;
    }

    public static MediaAttachment withImage(String url) {
        return new MediaAttachment(url, MIME_IMAGE);
    }

    public static MediaAttachment withVideo(String url) {
        return new MediaAttachment(url, MIME_VIDEO);
    }

    public String getUrl() {
        return url;
    }

    public boolean isVideo() {
        return MIME_VIDEO.equals(mime);
    }
}
