/*
 * Builds the post screen from the intent's PostItem: the header views first, then the content
 * wrapped in a small HTML page with the post URL as base. When the post is not marked complete and
 * a site is given, JsonApiPostLoader fetches the full text in the background and showContent draws
 * the same item again. Links inside the content open in the app's web view screen, not here. The
 * share, save and comment buttons act on the fields read in onCreate.
 */
package com.talderix.hijrahapp.providers.wordpress.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.talderix.hijrahapp.Config;
import com.talderix.hijrahapp.HolderActivity;
import com.talderix.hijrahapp.R;
import com.talderix.hijrahapp.attachmentviewer.model.MediaAttachment;
import com.talderix.hijrahapp.attachmentviewer.ui.AttachmentActivity;
import com.talderix.hijrahapp.providers.fav.FavDbAdapter;
import com.talderix.hijrahapp.providers.wordpress.PostItem;
import com.talderix.hijrahapp.providers.wordpress.api.JsonApiPostLoader;
import com.talderix.hijrahapp.providers.wordpress.utils.BitmapHelper;
import com.talderix.hijrahapp.providers.wordpress.utils.WordpressBuilder;

/**
 * One post: featured image, title, author and date, and the content in a WebView. Extras:
 * "postitem" (PostItem), "apiurl" (the site, from which the post's full text is loaded) and,
 * optionally, "disqus" (the Disqus forum whose comments the comment button opens). The post can
 * be shared as a title card and saved.
 */
public class WordpressDetailActivity extends AppCompatActivity {

    /**
     * Set once in onCreate. title holds the decoded title, used for display, the favourite entry
     * and the share card.
     */
    private PostItem item;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_detail);
        // The extra is required: the lines below read item without a null check.
        item = (PostItem) getIntent().getSerializableExtra("postitem");
        final String disqus = getIntent().getStringExtra("disqus");

        title = Html.fromHtml(item.getTitle()).toString();
        ((TextView) findViewById(R.id.detail_title)).setText(title);
        String meta = item.getDate() == null ? "" : DateUtils.getRelativeDateTimeString(this, item.getDate().getTime(),
                DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString();
        // Example: author "Admin" with a date gives "Admin · 2 days ago"; with no date, just
        // "Admin".
        if (item.getAuthor() != null) meta = item.getAuthor() + (meta.isEmpty() ? "" : " · " + meta);
        ((TextView) findViewById(R.id.detail_meta)).setText(meta);

        ImageView image = findViewById(R.id.detail_image);
        if (item.getFeaturedImageUrl() == null) {
            image.setVisibility(View.GONE);
        } else {
            Picasso.get().load(item.getFeaturedImageUrl()).placeholder(Config.MODEMALAM ? R.drawable.placeholder_dark : R.drawable.placeholder).into(image);
            // A tap on the featured image opens it in the attachment viewer.
            image.setOnClickListener(v -> AttachmentActivity.startActivity(this, MediaAttachment.withImage(item.getFeaturedImageUrl())));
        }

        // The plain text view is hidden because the content is shown as HTML in the WebView.
        findViewById(R.id.detail_text).setVisibility(View.GONE);
        WebView web = findViewById(R.id.detail_web);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Each link tapped in the content opens a separate web view screen; returning true
                // keeps this WebView on the post.
                HolderActivity.startWebViewActivity(WordpressDetailActivity.this, request.getUrl().toString(), false, false, null);
                return true;
            }
        });
        showContent(web);
        // The full text of the post from the site, unless the list gave it already; the list's copy
        // shows until it arrives.
        String apiurl = getIntent().getStringExtra("apiurl");
        if (apiurl != null && !item.isPostCompleted()) {
            // On a non-null result the content is drawn again from item, on the UI thread, since
            // the callback may run on another thread.
            new JsonApiPostLoader(item, apiurl, post -> {
                if (post != null) runOnUiThread(() -> showContent(web));
            }).start();
        }

        Button comments = findViewById(R.id.detail_play);
        // The comment button needs both a forum and the post URL, because the embed address names
        // the thread by that URL.
        if (disqus == null || item.getUrl() == null) {
            comments.setVisibility(View.GONE);
        } else {
            comments.setText(R.string.detail_comments);
            // The post URL is encoded so its own ? and & characters do not break the embed query.
            comments.setOnClickListener(v -> HolderActivity.startWebViewActivity(this,
                    "https://disqus.com/embed/comments/?base=default&f=" + disqus + "&t_u=" + Uri.encode(item.getUrl()), false, false, null));
        }
        findViewById(R.id.detail_share).setOnClickListener(v -> share());
        findViewById(R.id.detail_save).setOnClickListener(v -> save());
    }

    private void showContent(WebView web) {
        // The viewport meta and the max-width style keep wide images and embeds inside the screen;
        // the post URL as base resolves relative links.
        web.loadDataWithBaseURL(item.getUrl(), "<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<style>img,iframe,video{max-width:100%;height:auto}</style></head><body>"
                + (item.getContent() == null ? "" : item.getContent()) + "</body></html>", "text/html", "UTF-8", null);
    }

    /**
     * The favourite provider under which FavFragment opens the post again.
     */
    protected String favProvider() {
        return "wordpress";
    }

    private void save() {
        FavDbAdapter dbHelper = new FavDbAdapter(this);
        dbHelper.open();
        // A true result is the only case that adds the entry. Otherwise the duplicate message
        // shows, so saving the same post twice leaves one entry.
        if (dbHelper.checkEvent(title, item, favProvider())) {
            dbHelper.addFavorite(title, item, favProvider());
            Toast.makeText(this, getString(R.string.favorite_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.favorite_duplicate), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares the link with a card showing the title; without the card (it could not be saved) the
     * link alone.
     */
    private void share() {
        // The card is built from the post id and the decoded title and drawn to a bitmap.
        // saveBitmap then stores it; a null uri sends the link alone.
        Bitmap card = BitmapHelper.loadBitmapFromView(WordpressBuilder.getInstance().setId((int) item.getId()).setJudul(title).build(), this);
        Uri uri = BitmapHelper.saveBitmap(card, this);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, title + "\n\nlink: " + item.getUrl());
        if (uri == null) {
            share.setType("text/plain");
        } else {
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the saved image through the uri.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // A chooser lets the user pick the target app each time.
        startActivity(Intent.createChooser(share, getString(R.string.share_header)));
    }
}
