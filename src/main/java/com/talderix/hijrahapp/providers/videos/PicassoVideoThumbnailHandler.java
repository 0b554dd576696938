/*
 * Makes Picasso able to show a still frame from a video file for any request whose URI contains
 * ".mp4", instead of decoding the URI as an image. Picasso asks canHandleRequest to decide, then
 * calls load, which pulls a frame with MediaMetadataRetriever. picassoWithVideoSupport builds a
 * Picasso instance with this handler registered.
 */
package com.talderix.hijrahapp.providers.videos;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;
import java.util.HashMap;

public class PicassoVideoThumbnailHandler extends RequestHandler {
    public String EXTENSION = ".mp4";

    @Override
    public boolean canHandleRequest(Request data) {
        // The check matches anywhere in the URI, so "clip.mp4?x=1" is accepted as well as a URI
        // ending in ".mp4".
        String uriString = data.uri.toString();
        if (uriString.contains(EXTENSION)) {
            return true;
        }
        return false;
    }

    @Override
    public RequestHandler.Result load(Request request, int networkPolicy) throws IOException {
        Bitmap bitmap=null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                retriever.setDataSource(request.uri.toString(), new HashMap<String, String>());
                // With no time argument, the retriever picks a representative frame, which need
                // not be the first one.
                bitmap = retriever.getFrameAtTime();
            } finally {
                // Released in finally so the native retriever is freed even when the source cannot
                // be opened.
                retriever.release();
            }
        } catch ( Exception e) {
            e.printStackTrace();
            // Any failure, whatever its type, reaches Picasso as a plain IOException.
            throw new IOException();
        }


        return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.NETWORK);
    }
    public static Picasso picassoWithVideoSupport(Context context) {
        Picasso.Builder builder = new Picasso.Builder(context);
        builder.addRequestHandler(new PicassoVideoThumbnailHandler());
        return builder.build();
    }
}
