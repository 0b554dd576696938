/*
 * Renders a WordPress item's title into an off-screen view, draws it into a bitmap, and saves that
 * bitmap as a JPEG that other apps can open through a FileProvider URI. loadBitmapFromView
 * inflates the view through generateView, measures and lays it out by hand, then draws it.
 * saveBitmap writes the result to the app's external pictures folder.
 * requestPermissionWritePublicStorage checks the storage-write permission and runs the given
 * action only when it is already granted.
 */
package com.talderix.hijrahapp.providers.wordpress.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.talderix.hijrahapp.Config;
import com.talderix.hijrahapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapHelper {
    /**
     * Request code passed to requestPermissions; the host activity's permission-result callback
     * receives this same value.
     */
    private static final int MY_REQUEST_PERMISSION = 999;

    /**
     * The context must be an Activity, because of the cast on the request branch. When the
     * permission is missing, doWhenGranted is not run here, and any follow-up has to come from the
     * activity's result callback. When it is granted, the action is posted to the current thread's
     * looper, so it runs after this method returns.
     */
    public static void requestPermissionWritePublicStorage(Context context, Runnable doWhenGranted) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_REQUEST_PERMISSION);
        } else {
            new Handler().post(doWhenGranted);
        }
    }


    /**
     * The width is the screen width, but never less than 720 px: a 1080 px screen gives 1080, and
     * a 480 px screen gives 720. The height is unconstrained, so it comes from the content.
     */
    public static Bitmap loadBitmapFromView(WordpressConstant card, Context context) {
        final View view = generateView(card, context);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        final int minWidth = 720;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(width, minWidth), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.measure(widthSpec, heightSpec);
        // Layout has to happen before getWidth/getHeight are read, since they are zero until then
        // and createBitmap rejects zero sizes.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.layout(0, 0, view.getWidth(), view.getHeight());
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Both layouts must contain all five IDs looked up below, or setVisibility fails on null. Only
     * the title stays visible; the others are GONE, so they add no height to the measured view.
     */
    private static View generateView(WordpressConstant card, Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout viewLayout = new LinearLayout(context);
        if(Config.MODEMALAM){
            inflater.inflate(R.layout.dummy_layout2, viewLayout, true);
        }else{
            inflater.inflate(R.layout.dummy_layout, viewLayout, true);
        }

        TextView judul = viewLayout.findViewById(R.id.judul);
        TextView firman = viewLayout.findViewById(R.id.firman);
        TextView suratAyat = viewLayout.findViewById(R.id.dummy_surat_ayat);
        TextView ayatIndo = viewLayout.findViewById(R.id.dummy_ayat_indo);
        TextView ayatArab = viewLayout.findViewById(R.id.dummy_ayat_arab);
        judul.setVisibility(View.VISIBLE);
        firman.setVisibility(View.GONE);
        suratAyat.setVisibility(View.GONE);
        ayatIndo.setVisibility(View.GONE);
        ayatArab.setVisibility(View.GONE);
        judul.setText(card.getjudul());

        return viewLayout;
    }

    /**
     * The file name holds the current time in milliseconds, so repeated saves make separate files.
     * If opening the file throws IOException, the result is null. The URI authority is the package
     * name plus ".provider", which must match a provider declared for the app.
     */
    public static Uri saveBitmap(Bitmap bm, Context context) {
        final String FILE_NAME = "HA_" + System.currentTimeMillis() + ".jpg";
        Uri uriFile = null;

        try {
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), FILE_NAME);
            FileOutputStream out = new FileOutputStream(file);

            uriFile = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            // JPEG quality 70 on a 0–100 scale.
            bm.compress(Bitmap.CompressFormat.JPEG, 70, out);

            out.close();
        } catch (IOException e) {

        }
        return uriFile;

    }



}
