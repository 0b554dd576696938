/*
 * Feeds a ViewPager with one page per string in the images list, where each string is either an
 * image URL or a text marker. Marker strings become blank layout pages, some of which open the
 * stored html in a web view when tapped. Image pages load through Picasso and offer a long-press
 * menu to view, download or share the image. Sharing loads the bitmap again, writes it as a JPEG
 * into the app's external pictures folder and hands a FileProvider uri to the system share
 * chooser.
 */
package com.talderix.hijrahapp.providers.wordpress;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;

import com.talderix.hijrahapp.Config;
import com.talderix.hijrahapp.HolderActivity;
import com.talderix.hijrahapp.R;
import com.talderix.hijrahapp.attachmentviewer.model.MediaAttachment;
import com.talderix.hijrahapp.attachmentviewer.ui.AttachmentActivity;
import com.talderix.hijrahapp.util.Helper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

class CarouselAdapter extends PagerAdapter {

    Context context;
    Activity activity;
    /**
     * Each entry is an image URL or a string carrying the "#error" or "#end" marker; the list
     * order sets the page order and its size sets the page count.
     */
    ArrayList<String> images;
    LayoutInflater mLayoutInflater;
    /**
     * HTML passed to the web view when an "#end" page whose text contains "selengkapnya" is
     * tapped.
     */
    String html;

    public CarouselAdapter(Activity activity,Context context, ArrayList<String> images, String html) {
        this.context = context;
        this.activity = activity;
        this.images = images;
        this.html = html;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull  View view, @NonNull Object object) {
        // The cast requires every inflated page root to be a LinearLayout, the same object
        // instantiateItem returns; destroyItem relies on the same cast.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        // The "#error" test comes first, so a string holding both markers yields an empty blank
        // page.
        if(images.get(position).contains("#error")){
            View itemView = mLayoutInflater.inflate(R.layout.carousel_blank, container, false);
            Objects.requireNonNull(container).addView(itemView);
            return itemView;
        } else if(images.get(position).contains("#end")){
            View itemView = mLayoutInflater.inflate(R.layout.carousel_blank, container, false);
            TextView title = itemView.findViewById(R.id.title);
            // Every "#end" occurrence is stripped, so "Baca selengkapnya#end" shows "Baca
            // selengkapnya" and, by the check below, becomes clickable.
            title.setText(images.get(position).replace("#end",""));
            Objects.requireNonNull(container).addView(itemView);
            if(images.get(position).contains("selengkapnya")) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HolderActivity.startWebViewActivity(context, "", false, false, html);
                    }
                });
            }
            return itemView;
        }else{
            View itemView = mLayoutInflater.inflate(R.layout.itemcarouselimage, container, false);
            ImageView image = itemView.findViewById(R.id.imageViewMain);
            // Config.MODEMALAM picks the dark placeholder, which shows until Picasso finishes
            // loading.
            Picasso.get().load(images.get(position)).placeholder(Config.MODEMALAM?R.drawable.placeholder_dark:R.drawable.placeholder).into(image);
            Objects.requireNonNull(container).addView(itemView);
            image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String[] menu = new String[]{"View/Lihat Poster","Download Poster", "Bagikan Poster"};
                    // The index i follows the order of the menu array, so reordering that array
                    // changes which action runs.
                    DialogInterface.OnClickListener listener = (dialogInterface, i) -> {
                        switch (i) {
                            case 0:
                                String item = images.get(position);
                                AttachmentActivity.startActivity(activity, MediaAttachment.withImage(item));
                                break;
                            case 1:
                                Helper.download(activity,images.get(position));
                                break;
                            case 2:
                                shareImage(images.get(position));
                                break;
                        }
                    };
                    new AlertDialog.Builder(activity)
                            .setItems(menu, listener).show();
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });


            return itemView;
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((LinearLayout) object);
    }






    private void shareImage(String url) {
        // A null url falls back to the fixed image in fallbackUrl.
        boolean imagefull = url != null;
        String fallbackUrl =  "https://media.example/wp-content/uploads/2023/01/shareha.jpg";
        // The anonymous Target receives the decoded bitmap; onPrepareLoad shows a toast before the
        // fetch, and only a successful load opens the chooser.
        Picasso.get().load(imagefull?url:fallbackUrl).into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM,getLocalBitmapUri(bitmap));
                share.setType("image/jpeg");
                // The read-permission flag lets the receiving app open the FileProvider uri.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_header)));
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Toast.makeText(context,"Gagal membagikan artikel",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Toast.makeText(context,"Menyiapkan data..",Toast.LENGTH_SHORT).show();
            }
        });
    }

    private Uri getLocalBitmapUri(Bitmap bitmap) {
        File file=null;
        Uri uri=null;
        try {
            file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "share_image_"+System.currentTimeMillis()+".jpg");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG,90,out);
            out.close();
            // The authority is the package name plus ".provider", which must match the
            // FileProvider declared for this app.
            uri = FileProvider.getUriForFile(context, activity.getPackageName()+".provider",file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If writing fails, the IOException is logged and null is returned, so the share intent
        // carries no stream.
        return uri;
    }

}
