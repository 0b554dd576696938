package com.talderix.hijrahapp.providers.wordpress.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Utility class for image-related operations. */
public class ImageUtils {

    private static final String TAG = "ImageUtils";
    /**
     * JPEG quality is on the 0–100 scale; 90 trades a little detail for a smaller file.
     */
    private static final int JPEG_COMPRESSION_QUALITY = 90;
    private static final String IMAGE_FILE_PREFIX = "share_image_";
    private static final String IMAGE_FILE_EXTENSION = ".jpg";

    /**
     * Saves a bitmap to the app's external files directory as a JPEG and returns its URI.
     *
     * @param context The application context.
     * @param bitmap The bitmap to save.
     * @return The URI of the saved image, or null if an error occurs.
     */
    public static Uri getLocalBitmapUri(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null) {
            Log.e(TAG, "Context or Bitmap is null.");
            return null;
        }

        Uri bmpUri = null;
        // Declared outside the try so the finally block can close it. It stays null if the
        // constructor throws.
        FileOutputStream fos = null;

        // Only IOException is handled. An IllegalArgumentException from FileProvider, raised when
        // the file lies outside the provider's configured paths, reaches the caller.
        try {
            // Get the directory in the app-specific external files directory.
            File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Null when shared external storage is unavailable.
            if (directory == null) {
                Log.e(TAG, "External pictures directory is null.");
                return null;
            }

            // Create a unique file name to avoid overwriting.
            String imageFileName = IMAGE_FILE_PREFIX + System.currentTimeMillis() + IMAGE_FILE_EXTENSION;
            // Names differ only by millisecond, so two saves in the same millisecond write to the
            // same file.
            File file = new File(directory, imageFileName);

            // Create a new file output stream.
            fos = new FileOutputStream(file);

            // Compress and save the bitmap.
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_COMPRESSION_QUALITY, fos);
            fos.flush();

            // Get a content URI for the file.
            // The authority must match what's defined in your AndroidManifest.xml.
            bmpUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".provider",
                    file);

        } catch (IOException e) {
            Log.e(TAG, "Error creating or writing to file.", e);
            bmpUri = null;
        } finally {
            // Close the stream in a finally block to guarantee it's always closed.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing FileOutputStream.", e);
                }
            }
        }

        return bmpUri;
    }
}
