/*
 * Shows a list of WordPress posts that can be refreshed and scrolled endlessly, and reacts to taps
 * according to markers in each post's title. onCreateView reads the fragment arguments (API url,
 * optional category, optional value passed on as "disqus") and builds the WordpressGetTaskInfo
 * object that the loaders, the adapter and the listeners all share. onViewCreated starts the first
 * load through getPosts, which keeps the returned url in urlSession so that onMoreRequested can
 * fetch the following pages. A tap opens video, poster, last-read Quran aya or article actions,
 * and one of two option menus is built depending on Config.WORDPRESSTYPE, which onCreateView sets
 * from the API url.
 */
package com.talderix.hijrahapp.providers.wordpress.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talderix.hijrahapp.App;
import com.talderix.hijrahapp.Config;
import com.talderix.hijrahapp.HolderActivity;
import com.talderix.hijrahapp.MainActivity;
import com.talderix.hijrahapp.R;
import com.talderix.hijrahapp.SettingsFragment;
import com.talderix.hijrahapp.attachmentviewer.model.MediaAttachment;
import com.talderix.hijrahapp.attachmentviewer.ui.AttachmentActivity;
import com.talderix.hijrahapp.providers.CustomIntent;
import com.talderix.hijrahapp.providers.beatifulquran.ViewerActivity;
import com.talderix.hijrahapp.providers.beatifulquran.util.AyatQuran;
import com.talderix.hijrahapp.providers.beatifulquran.util.AyatQuranBuilder;
import com.talderix.hijrahapp.providers.beatifulquran.util.BitmapHelperQuran;
import com.talderix.hijrahapp.providers.fav.FavDbAdapter;
import com.talderix.hijrahapp.providers.kuis.helper.Session;
import com.talderix.hijrahapp.providers.photos.ui.PhotosFragment;
import com.talderix.hijrahapp.providers.wordpress.PostItem;
import com.talderix.hijrahapp.providers.wordpress.View.ImageUtils;
import com.talderix.hijrahapp.providers.wordpress.WordpressListAdapter;
import com.talderix.hijrahapp.providers.wordpress.api.WordpressCategoriesLoader;
import com.talderix.hijrahapp.providers.wordpress.api.WordpressGetTaskInfo;
import com.talderix.hijrahapp.providers.wordpress.api.WordpressPostsLoader;
import com.talderix.hijrahapp.util.Helper;
import com.talderix.hijrahapp.util.InfiniteRecyclerViewAdapter;
import com.talderix.hijrahapp.util.Log;
import com.talderix.hijrahapp.util.ViewModeUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

/**
 * Acts as the adapter's LoadMoreListener, so the adapter calls onMoreRequested when the list needs
 * another page.
 */
public class WordpressFragment extends Fragment implements InfiniteRecyclerViewAdapter.LoadMoreListener {
    /**
     * Set in onViewCreated and used by toasts, activity starts and doGoogleAppCheck, so those
     * paths expect the view to have been created first.
     */
    private Activity mAct;
    /**
     * Shared load state: the posts list, the adapter, the isLoading flag, the curpage and pages
     * counters and the context, read and written by the loaders and by this fragment.
     */
    private WordpressGetTaskInfo mInfo;
    /**
     * Static, so the same preferences object is seen by the item dialogs and by ShareRunnable; it
     * is assigned in onCreateView.
     */
    private static SharedPreferences prefs;
    private String[] arguments;
    /**
     * Url of the current query (recent, category or search), passed back to loadMorePosts so that
     * later pages continue the same query.
     */
    private String urlSession;
    /**
     * Static video id taken from the tapped post's tag, used by the download and share options of
     * the video dialog.
     */
    private static String linkApiVideo = "";
    private static String judulVideo;
    private FavDbAdapter mDbHelper;
    ViewModeUtils viewModeUtils;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Registered in onCreate because an activity-result launcher has to be registered while the
     * fragment is being created, before it is launched from the menu.
     */
    private ActivityResultLauncher<Intent> speechRecognizerLauncher;
    private static List<String> listUrl;
    private static List<String> listExtension;
    private static List<String> listOpsi;
    private static ProgressDialog pDialog;
    @Override @SuppressWarnings("ConstantConditions")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback receives the recognizer's reply and sends the first recognized phrase to
        // the web search page.
        speechRecognizerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled recognition or a reply without data leaves the screen unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        List<String> results = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                        // The results list is ordered by confidence, so index 0 is the best match;
                        // an empty or missing list does nothing.
                        if (results != null && !results.isEmpty()) {
                            String query = results.get(0);
                            // The phrase is passed through Uri.encode so that spaces and symbols
                            // stay valid inside the query string.
                            HolderActivity.startWebViewActivity(getContext(),"https://search.example/search/carii.html?q="+ Uri.encode(results.get(0)), false, false, null);
                            Toast.makeText(requireActivity(), "cari: " + query, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout root is cast to RelativeLayout, so the inflated layout must have a
        // RelativeLayout at its root.
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_list_refresh, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Index 0 is the API url; an optional index 1 selects a category and an optional index 2
        // is passed to the detail screen. getArguments must be non-null here, or this throws.
        arguments = this.getArguments().getStringArray(MainActivity.FRAGMENT_DATA);

        // The API url decides the list type: urls containing the portal host use Config.BERANDA,
        // and all others use 2, which matches the case 2 menu and the view-mode handling in
        // onMenuItemSelected.
        if(this.getArguments().getStringArray(MainActivity.FRAGMENT_DATA)[0].contains("portal.example"))
            Config.WORDPRESSTYPE = Config.BERANDA;
        else
            Config.WORDPRESSTYPE = 2;

        // Dispatches first on the id value the adapter reports for the row (1, 2 or any other),
        // then on markers found in the post title.
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // With id 1, a "#video" title with a tag opens the video dialog, a "#video" title
                // without a tag shows a toast, and any title without "ayatterakhir" opens the
                // poster dialog.
                if(id==1){
                    if(mInfo.posts.get(position).getTitle().contains("#video") && mInfo.posts.get(position).getTag()!=null){
                        linkApiVideo = mInfo.posts.get(position).getTag().trim().replace("https://youtu.be/","");
                        String[] items = {"Simpan Link", "Download Video", "Bagikan Link Video"};
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The which index follows the order of the items array: 0 saves, 1
                                // downloads, 2 shares.
                                switch (which){
                                    case 0:
                                        // A new database adapter is created and opened on each
                                        // save.
                                        mDbHelper = new FavDbAdapter(getContext());
                                        mDbHelper.open();

                                        // The same title, id and "directyoutube" type are used for
                                        // the check and the insert; a true result adds the
                                        // favorite and shows the success message, a false one
                                        // shows the duplicate message.
                                        if(mDbHelper.checkEvent(mInfo.posts.get(position).getTitle(),mInfo.posts.get(position).getTag().trim().replace("https://youtu.be/",""),"directyoutube")){
                                            mDbHelper.addFavorite(mInfo.posts.get(position).getTitle(),mInfo.posts.get(position).getTag().trim().replace("https://youtu.be/",""),"directyoutube");
                                            Toast.makeText(getContext(), requireContext().getResources().getString(R.string.favorite_success),Toast.LENGTH_SHORT).show();
                                        }
                                        else
                                            Toast.makeText(getContext(), requireContext().getResources().getString(R.string.favorite_duplicate),Toast.LENGTH_SHORT).show();
                                        break;
                                    case 1:
                                        // Download is offered only while Config.ischatting is
                                        // true; otherwise a toast reports the feature as locked.
                                        if(Config.ischatting==true){
                                            Toast.makeText(mAct, "Download via pihak ketiga", Toast.LENGTH_SHORT).show();
                                            // The bare video id is appended to the
                                            // Config.ytdownloader prefix and opened in the web
                                            // view.
                                            HolderActivity.startWebViewActivity(getContext(), Config.ytdownloader+ linkApiVideo,true, false, null);
                                        }else
                                            Toast.makeText(mAct, "Fitur terkunci", Toast.LENGTH_SHORT).show();
                                        break;
                                    case 2:
                                        // The share title drops "#video" and keeps the text before
                                        // the first '~'; for example "Kajian #video~x" becomes
                                        // "Kajian ". The link is rebuilt from the stored id.
                                        shareText(
                                                mInfo.posts.get(position).getTitle().replace("#video","").split("~")[0].replace("~", ""),
                                                "https://youtu.be/" + linkApiVideo);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("")
                                .setItems(items, dialogClickListener)
                                .show();

                    }else if(mInfo.posts.get(position).getTitle().contains("#video")){
                        // A "#video" title with no tag has nothing to open, so only a toast is
                        // shown.
                        Toast.makeText(mAct, "Link tidak ditemukan", Toast.LENGTH_LONG).show();
                    }else if(!mInfo.posts.get(position).getTitle().contains("ayatterakhir")){
                        // Titles containing "ayatterakhir", including "#doneayatterakhir", get no
                        // dialog in the id 1 branch.
                        String[] items = {"View/Lihat Poster", "Download Poster", "Bagikan Poster"};
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case 0:
                                        // The viewer opens only for urls ending in .png, .jpg or
                                        // .jpeg; a null url, another ending or upper-case
                                        // extensions do nothing.
                                        String url = mInfo.posts.get(position).getFeaturedImageUrl();
                                        if(url!=null) {
                                            if (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".jpeg")) {
                                                MediaAttachment attachment = MediaAttachment.withImage(url);
                                                AttachmentActivity.startActivity(mAct, attachment);
                                            }
                                        }
                                        break;
                                    case 1:
                                        // Download and share both use the image candidate, not the
                                        // featured image url used for viewing.
                                        Helper.download(getActivity(), mInfo.posts.get(position).getImageCandidate());
                                        break;
                                    case 2:
                                        shareImage(mInfo.posts.get(position).getImageCandidate());
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("")
                                .setItems(items, dialogClickListener)
                                .show();
                    }
                }else if(id==2){
                    // "#videopanduan" is tested before "#video" because it also contains "#video"
                    // and would otherwise be caught by the next branch.
                    if(mInfo.posts.get(position).getTitle().contains("#videopanduan")){
                        if(mInfo.posts.get(position).getTag()!=null){
                            // Both video branches pass the bare video id, position and title; they
                            // differ only in the mode argument, 1 here and 2 for plain "#video".
                            Helper.getShortsData(mInfo.context,true, mInfo.posts.get(position).getTag().trim().replace("https://youtu.be/",""),1, position, mInfo.posts.get(position).getTitle());
                        }else{
                            Toast.makeText(mAct, "Link tidak ditemukan", Toast.LENGTH_LONG).show();
                        }
                    }else if(mInfo.posts.get(position).getTitle().contains("#video")){
                        if(mInfo.posts.get(position).getTag()!=null){
                            Helper.getShortsData(mInfo.context,true, mInfo.posts.get(position).getTag().trim().replace("https://youtu.be/",""),2, position, mInfo.posts.get(position).getTitle());
                        }else{
                            Toast.makeText(mAct, "Link tidak ditemukan", Toast.LENGTH_LONG).show();
                        }
                    }else if(mInfo.posts.get(position).getTitle().contains("#ayatterakhir")){
                        // The dialog is shown only while the stored sura is at most 114; a larger
                        // stored value makes the tap do nothing.
                        if (prefs.getInt("prefSura", 1) <= 114) {
                            // Number of ayas in the stored sura, used to decide whether the next
                            // aya is in the same sura or rolls over to the next one.
                            final int maxAyas = App.app.metaData.getSura(prefs.getInt("prefSura", 1)).ayas;
                            String[] items = {"Tandai Sudah Dibaca", "Buka Quran", "Bagikan Ayat"};
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which){
                                        case 0:
                                            // One timestamp is used both for prefDate and for the
                                            // string sent to the server, so the two agree.
                                            Date now = new Date(System.currentTimeMillis());
                                            // Progress rule: with no stored aya, start at aya 1.
                                            // Otherwise move to the next aya, or roll over to the
                                            // next sura's aya 1. Example: with maxAyas 7 and
                                            // prefAya 7, prefSura goes up by one and prefAya
                                            // becomes 1; after the last sura (114) it is sura 1.
                                            if (!prefs.contains("prefAya")) {
                                                prefs.edit().putInt("prefAya", 1).apply();
                                            }
                                            else if (prefs.getInt("prefAya", 1) + 1 <= maxAyas)
                                                prefs.edit().putInt("prefAya",prefs.getInt("prefAya", 1) + 1).apply();
                                            else {
                                                prefs.edit().putInt("prefSura",prefs.getInt("prefSura", 1) % 114 + 1).apply();
                                                prefs.edit().putInt("prefAya", 1).apply();
                                            }
                                            // Recorded after every mark, whichever of the three
                                            // progress cases ran.
                                            prefs.edit().putLong("prefDate",now.getTime()).apply();

                                            // The string is built after the edits; apply() updates
                                            // the in-memory values at once, so it carries the new
                                            // position, for example "2:6:<millis>" after moving
                                            // from aya 5 of sura 2.
                                            if(Session.isLogin())
                                                Helper.UpdateQlastread(getActivity(), prefs.getInt("prefSura",1) + ":" + prefs.getInt("prefAya",1) + ":" + now.getTime());

                                            // The new title no longer contains "#ayatterakhir"
                                            // (the '#' is now followed by "done"), so a later id 2
                                            // tap on this row falls through to the generic post
                                            // branch. notifyDataSetChanged then rebinds the rows
                                            // with the changed title.
                                            mInfo.posts.get(position).setTitle("#doneayatterakhir");
                                            mInfo.adapter.notifyDataSetChanged();
                                            break;
                                        case 1:
                                            Intent myIntent = new Intent(getActivity(), ViewerActivity.class);
                                            // The stored paging choice is also copied into
                                            // Config.QURANPAGING, and the extra carries it plus
                                            // one.
                                            Config.QURANPAGING = prefs.getInt("paging",0);
                                            myIntent.putExtra("PAGING", Config.QURANPAGING + 1);
                                            myIntent.putExtra("SURA", prefs.getInt("prefSura", 1));
                                            myIntent.putExtra("AYA", prefs.getInt("prefAya", 1));
                                            // The viewer is opened at the aya after the stored
                                            // one. For example, sura 2 stored at its last aya
                                            // opens sura 3 aya 1, and sura 114 at its last aya
                                            // opens sura 1 aya 1.
                                            if (prefs.getInt("prefAya", 1) + 1 <= maxAyas) {
                                                myIntent.putExtra("SURA", prefs.getInt("prefSura", 1));
                                                myIntent.putExtra("AYA", prefs.getInt("prefAya", 1) + 1);
                                            }
                                            else {
                                                myIntent.putExtra("SURA", prefs.getInt("prefSura", 1) % 114 + 1);
                                                myIntent.putExtra("AYA", 1);
                                            }
                                            startActivity(myIntent);
                                            break;
                                        case 2:
                                            // The shared card shows the same next aya that "Buka
                                            // Quran" opens: Arabic text, translation and a "<sura
                                            // name> Ayat N" label.
                                            AyatQuranBuilder ayatQuranBuilder = AyatQuranBuilder.getInstance();
                                            // Example: sura 1 with 7 ayas stored at aya 3 gives 4
                                            // <= 7, so aya 4 of sura 1 is shared.
                                            if (prefs.getInt("prefAya", 1) + 1 <= maxAyas){
                                                ayatQuranBuilder.setAyatArabic(App.app.qIndopack.get(prefs.getInt("prefSura", 1), prefs.getInt("prefAya", 1) + 1));
                                                ayatQuranBuilder.setAyatIndonesian(App.app.qarti.getArti(prefs.getInt("prefSura", 1), prefs.getInt("prefAya", 1) + 1));
                                                ayatQuranBuilder.setSurahName(App.getSuraName(prefs.getInt("prefSura", 1)) + " Ayat " + (prefs.getInt("prefAya", 1)+1));
                                            }else {
                                                // At the last aya of a sura, aya 1 of the following
                                                // sura is shared, with 114 wrapping to 1.
                                                ayatQuranBuilder.setAyatArabic(App.app.qIndopack.get(prefs.getInt("prefSura", 1) % 114 + 1, 1));
                                                ayatQuranBuilder.setAyatIndonesian(App.app.qarti.getArti(prefs.getInt("prefSura", 1) % 114 + 1, 1));
                                                ayatQuranBuilder.setSurahName(App.getSuraName(prefs.getInt("prefSura", 1) % 114 + 1) + " Ayat 1");
                                            }
                                            AyatQuran ayatQuran = ayatQuranBuilder.build();

                                            // The sharing work is wrapped in a ShareRunnable and
                                            // handed to the storage-permission helper instead of
                                            // being run directly.
                                            BitmapHelperQuran.requestPermissionWritePublicStorage(getContext(), new ShareRunnable(ayatQuran));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("")
                                    .setItems(items, dialogClickListener)
                                    .show();
                        }
                    }else{
                        // Any other id 2 title is treated as a normal post; slider rows are
                        // ignored.
                        PostItem item = mInfo.posts.get(position);
                        PostItem.PostType postType = item.getPostType();
                        if (!postType.equals(PostItem.PostType.SLIDER)) {
                            // Trimmed content longer than 5 characters counts as an article and
                            // opens the detail screen; shorter content, such as whitespace only,
                            // is treated as an image post.
                            if(mInfo.posts.get(position).getContent().trim().length()>5){//kontent artikel lebih dari 5 ( teks dan gambar)
                                Intent intent = new Intent(mAct, WordpressDetailActivity.class);
                                intent.putExtra("postitem", item);
                                intent.putExtra("apiurl", arguments[0]);
                                if(arguments.length>2)
                                    intent.putExtra("disqus", arguments[2]);
                                startActivity(intent);
                            }else{
                                // Image-only posts reuse the viewer rule: only .png, .jpg or .jpeg
                                // urls open the attachment viewer.
                                String url = mInfo.posts.get(position).getFeaturedImageUrl();
                                if(url!=null) {
                                    if (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".jpeg")) {
                                        MediaAttachment attachment = MediaAttachment.withImage(url);
                                        AttachmentActivity.startActivity(mAct, attachment);
                                    }
                                }
                            }
                        }
                    }
                }else{
                    // For ids other than 1 and 2, every non-slider post opens the detail screen,
                    // whatever its title.
                    PostItem item = mInfo.posts.get(position);
                    PostItem.PostType postType = item.getPostType();

                    if (!postType.equals(PostItem.PostType.SLIDER)) {
                        Intent intent = new Intent(mAct, WordpressDetailActivity.class);
                        intent.putExtra("postitem", item);
                        intent.putExtra("apiurl", arguments[0]);
                        if(arguments.length>2)
                            intent.putExtra("disqus", arguments[2]);
                        startActivity(intent);
                    }
                }
            }
        };

        RecyclerView listView = rootView.findViewById(R.id.list);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // The task info is built before the adapter because the adapter receives its posts list
        // and simpleMode flag.
        mInfo = new WordpressGetTaskInfo(listView, this.getActivity(), arguments[0], false);
        // The fragment is passed as the LoadMoreListener and the click listener above is handed to
        // the adapter.
        mInfo.adapter = new WordpressListAdapter(this.getActivity(), this.getContext(), mInfo.posts, this, listener, mInfo.simpleMode);

        listView.setAdapter(mInfo.adapter);
        listView.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));
        // A pull while a load is running only shows a toast, so two loads never run over each
        // other from this path.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // update only if we are not currently loading an update
                if (!mInfo.isLoading) {
                    // The slider is cleared so that the fresh first page can set it again.
                    mInfo.adapter.setSlider(null);
                    getPosts();
                } else {
                    Toast.makeText(mAct, getString(R.string.already_loading), Toast.LENGTH_LONG).show();
                }
                // The spinner is hidden straight away in both cases; the loaders' own state
                // decides how progress is shown.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The stored setting is a string that is parsed; the default "9" selects fetching from the
        // server, and a non-numeric stored value would throw NumberFormatException here.
        int pilihanpenetapan =  Integer.parseInt(prefs.getString("hijridatesetting","9"));
        if(pilihanpenetapan==9) {
            // checkAndUpdateDay is always evaluated first; the flag defaults to true, so the first
            // run fetches even when the day check returns false.
            if(Helper.checkAndUpdateDay(prefs) || prefs.getBoolean("7.7.2", true))
                Helper.getDataFromServer(getActivity(), getContext(), prefs,false);
            // After this the flag is false, so later fetches depend only on the day check.
            prefs.edit().putBoolean("7.7.2", false).apply();
        }else{
            // Any other choice is stored directly as the hijri date value, and dayserver is reset
            // to 0.
            prefs.edit().putInt("hijridate", pilihanpenetapan).apply();
            prefs.edit().putInt("dayserver", 0).apply();
        }
        return rootView;
    }

    /**
     * Starts a fresh load and keeps the loader's url for paging; a non-empty arguments[1] selects
     * category posts, otherwise recent posts are loaded along with the category list.
     */
    @SuppressWarnings("ConstantConditions")
    public void getPosts(){
        // Clears the flag that the "lawas" menu item sets before it opens the web search.
        Config.isShorts = false;
        if (arguments.length > 1 && !arguments[1].isEmpty()) {
            urlSession = WordpressPostsLoader.getCategoryPosts(mInfo, arguments[1]);
        } else {
            urlSession = WordpressPostsLoader.getRecentPosts(mInfo);
            // load categories
            new WordpressCategoriesLoader(mInfo).load();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mAct is set before getPosts and before the menu is added, because the listeners and
        // doGoogleAppCheck use it.
        mAct = getActivity();
        getPosts();

        // Bound to the view lifecycle with RESUMED, so the menu is shown only while the view is
        // resumed and is removed when the view is destroyed.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Case 0 builds the portal home menu and case 2 builds the view-mode and search
                // menu; any other type adds no items.
                switch (Config.WORDPRESSTYPE) {
                    case 0:
                        if(arguments.length < 2) { // we only show menu items for the first category
                            // Clearing first drops items added earlier, so only the home menu
                            // remains.
                            menu.clear();
                            menuInflater.inflate(R.menu.menu_beranda, menu);
                            MenuItem searchItem = menu.findItem(R.id.app_bar_menu_search);
                            MenuItem shortsItem = menu.findItem(R.id.shorts);
                            MenuItem panduan = menu.findItem(R.id.panduan);
                            MenuItem settingPref = menu.findItem(R.id.setting);
                            MenuItem shareItem = menu.findItem(R.id.share);
                            shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Each launcher passes a screen class, a tag and a string
                                    // array that becomes that screen's arguments.
                                    HolderActivity.startActivity(mInfo.context, CustomIntent.class, "custom", new String[]{"", "shareha"});
                                    return false;
                                }
                            });
                            settingPref.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    HolderActivity.startActivity(mInfo.context, SettingsFragment.class, "setting", new String[]{});
                                    return false;
                                }
                            });
                            shortsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    HolderActivity.startActivity(mInfo.context, PhotosFragment.class, "shorts", new String[]{"portal.example","shorts"});
                                    return false;
                                }
                            });
                            panduan.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // The guide list opens another WordpressFragment with the
                                    // portal url and category "panduan". It therefore also uses
                                    // the home type, loads category posts, and shows no home menu
                                    // items because its arguments have length 2.
                                    HolderActivity.startActivity(mInfo.context, WordpressFragment.class, "wordpress", new String[]{"portal.example","panduan"});
                                    return false;
                                }
                            });

                            // The voice search item is made visible only when the Google app is
                            // installed and enabled.
                            if (doGoogleAppCheck()) {
                                MenuItem voiceSearchPref = menu.findItem(R.id.voicesearch);
                                voiceSearchPref.setVisible(true);
                                voiceSearchPref.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        getSpeechInput(); // Call the method that starts voice recognition

                                        // Return whether the menu item was handled (returning 'true' here means consumed)
                                        return true;
                                    }
                                });
                            }

                            // The action view is null-checked, so a menu item without a SearchView
                            // leaves search unwired.
                            SearchView searchView = (SearchView) searchItem.getActionView();
                            if (searchView != null) {
                                searchView.setQueryHint("penelusuran islami");
                                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                    @Override
                                    public boolean onQueryTextSubmit(String s) {
                                        // The typed text is appended to the URL encoded, as the
                                        // search in case 2 encodes it.
                                        HolderActivity.startWebViewActivity(getContext(),"https://search.example/search/carii.html?q="+Uri.encode(s), false, false, null);
                                        Toast.makeText(mAct, "cari: " + s, Toast.LENGTH_SHORT).show();
                                        return true;
                                    }

                                    @Override
                                    public boolean onQueryTextChange(String s) {
                                        return true;
                                    }
                                });
                            }
                            // Sets Config.isShorts before opening the web search page with an
                            // empty query; the next getPosts resets the flag.
                            MenuItem menuLawas = menu.findItem(R.id.lawas);
                            menuLawas.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    Config.isShorts=true;
                                    HolderActivity.startWebViewActivity(getContext(),"https://portal.example/?s=",false, false, null);
                                    return false;
                                }
                            });
                        }
                        break;
                    case 2:
                        // viewModeUtils is created here, and onMenuItemSelected uses it only for
                        // type 2, so the menu must be built before a selection is handled.
                        viewModeUtils = new ViewModeUtils(getContext(), getClass());
                        viewModeUtils.inflateOptionsMenu(menu, menuInflater);

                        menuInflater.inflate(R.menu.menu_search, menu);

                        // A SearchView is created in code and attached at the end as the action
                        // view of the search item.
                        SearchView searchView = new SearchView(mAct);
                        searchView.setQueryHint(getResources().getString(R.string.search_hint));
                        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextSubmit(String query) {
                                try {
                                    // The query is percent-encoded before it becomes part of the
                                    // request url; if encoding throws, the error is logged and the
                                    // raw query is used.
                                    query = URLEncoder.encode(query, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    Log.printStackTrace(e);
                                }
                                searchView.clearFocus();
                                // Replacing urlSession makes later onMoreRequested calls page
                                // through the search results instead of the previous list.
                                urlSession = WordpressPostsLoader.getSearchPosts(mInfo, query);
                                return true;
                            }
                            @Override
                            public boolean onQueryTextChange(String query) {
                                // Returning false leaves handling of each keystroke to the
                                // SearchView itself.
                                return false;
                            }
                        });
                        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                            @Override
                            public void onViewAttachedToWindow(View v) {
                            }

                            @Override
                            public void onViewDetachedFromWindow(View v) {
                            }
                        });
                        menu.findItem(R.id.action_search).setActionView(searchView);
                        break;
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // For type 2 the selection is passed to viewModeUtils; the method returns false in
                // every case.
                if (Config.WORDPRESSTYPE == 2) {
                    viewModeUtils.handleSelection(menuItem, new ViewModeUtils.ChangeListener() {
                        @Override
                        public void modeChanged() {
                            // View mode 2 drops the slider, and every mode change rebinds the
                            // list.
                            if (viewModeUtils.getViewMode() == 2) {
                                mInfo.adapter.removeSlider();
                            }
                            mInfo.adapter.notifyDataSetChanged();
                        }
                    });
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED); // passing the lifecycle owner adds an observer
    }

    @Override
    public void onMoreRequested() {
        // load more posts only if we are not currently loading an update
        if (!mInfo.isLoading && mInfo.curpage < mInfo.pages) {
            // Example: with curpage 3 and pages 3 nothing is requested; with curpage 2 the next
            // page of urlSession is fetched.
            WordpressPostsLoader.loadMorePosts(mInfo, urlSession);
        }
    }

    /**
     * Asks for free-form speech in Indonesian with partial results enabled; the reply arrives in
     * the callback registered in onCreate.
     */
    private void getSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "id-ID");
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        // Launch the intent using the new API
        speechRecognizerLauncher.launch(intent);
    }

    /**
     * Returns true only when the Google search app package is found and enabled; a missing package
     * makes the lookup throw, which yields false.
     */
    private boolean doGoogleAppCheck() {
        boolean appInstalled;
        try {
            ApplicationInfo info = mAct.getPackageManager().getApplicationInfo("com.google.android.googlequicksearchbox", 0);
            appInstalled = true;
            if (!info.enabled) appInstalled = false;
        } catch(PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }

        return appInstalled;
    }

    /**
     * Shares plain text through a chooser, with the title, a blank line and then "link: " followed
     * by the url.
     */
    private void shareText(String judul, String message) {
        message = judul + "\n\nlink: "+ message;
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, message);
        share.setType("text/plain");
        startActivity(Intent.createChooser(share, null));
    }

    /**
     * A null candidate falls back to a fixed share image on the portal, so a post without an image
     * still shares something.
     */
    private void shareImage(String imageCandidate){
        boolean shareMode = imageCandidate!=null;
        // The image is loaded asynchronously, and the share is started from the Target callbacks.
        Picasso.get().load(shareMode?imageCandidate:"https://portal.example/wp-content/uploads/2023/01/shareha.jpg")
                .into(new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        // The loaded bitmap is turned into a content Uri by ImageUtils and sent as
                        // the stream.
                        share.putExtra(Intent.EXTRA_STREAM, ImageUtils.getLocalBitmapUri(requireContext(),bitmap));
                        // This later setType call sets the type that is sent to image/jpeg.
                        share.setType("image/jpeg");
                        // Lets the receiving app read the stream Uri.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(share, requireActivity().getString(R.string.share_header)));
                    }
                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        Toast.makeText(getContext(),"Gagal membagikan artikel", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        Toast.makeText(getContext(), "Menyiapkan data..", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Renders an aya card to a bitmap, saves it and opens a share chooser for the saved image.
     */
    private class ShareRunnable implements Runnable {
        private final AyatQuran aq;

        public ShareRunnable(AyatQuran aq) {
            this.aq = aq;
        }

        @Override
        public void run() {
            // The card is drawn from the AyatQuran data using the shared preferences and the false
            // flag.
            Bitmap bitmap = BitmapHelperQuran.loadBitmapFromView(aq, getContext(), prefs,false);
            // The saved bitmap's Uri becomes the stream of the share intent.
            Uri uri = BitmapHelperQuran.saveBitmap(bitmap, requireContext());
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // The receiving app is granted read access to the saved image Uri.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "bagi menggunakan"));
        }
    }
}
