/*
 * Collects the app's static helpers: connectivity checks and dialogs, blocking HTTP GET with JSON
 * parsing, DownloadManager downloads that open the file when done, email and voice-question flows,
 * adzan volume tests, and server sync of user and config data. getDataFromServer and getShortsData
 * run their fetches on a new single-thread executor and post results back through a main-looper
 * Handler, because getDataFromUrl blocks. State moves through SharedPreferences, Session user data
 * and static Config fields: getDataFromServer writes prefs that getApi and checkAndUpdateDay read
 * back. The static fields pDialog and player are shared across calls, so a later call replaces the
 * earlier reference.
 */
package com.talderix.hijrahapp.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

import com.talderix.hijrahapp.App;
import com.talderix.hijrahapp.Config;
import com.talderix.hijrahapp.HolderActivity;
import com.talderix.hijrahapp.R;
import com.talderix.hijrahapp.providers.CustomIntent;
import com.talderix.hijrahapp.providers.kuis.Constant;
import com.talderix.hijrahapp.providers.kuis.helper.ApiConfig;
import com.talderix.hijrahapp.providers.kuis.helper.Session;
import com.talderix.hijrahapp.providers.kuis.helper.Utils;
import com.talderix.hijrahapp.providers.photos.PhotoItem;
import com.talderix.hijrahapp.providers.videos.player.YoutubeFullScreen;
import com.talderix.hijrahapp.providers.wordpress.PostItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Helper {
    // aktifkan dengan mengganti nilai DISPLAY_DEBUG dengan true atau false
    private static final boolean DISPLAY_DEBUG = false;

    /**
     * checkAndUpdateDay and getDataFromServer store today's ISO date string here. WordpressFragment
     * stores an int 0 when the Hijri date is set by hand, which checkAndUpdateDay reads as a new day.
     */
    private static final String KEY_DAYSERVER = "dayserver";
    /**
     * checkAndUpdateDay and getDataFromServer both use this ISO_LOCAL_DATE formatter, so the
     * stored day string is always yyyy-MM-dd and a plain equals comparison between them works.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * Holds the single MediaPlayer that previews a recorded question. playRecording replaces it,
     * and stopPlaying releases it and sets it back to null.
     */
    private static MediaPlayer player;
    /**
     * Package of the mail app the email helpers prefer: when PackageUtils reports it installed,
     * the intent is pinned to it with setPackage; otherwise the system resolves any matching app.
     */
    private static final String emailPackage = "com.google.android.gm";
    /**
     * Progress dialog shared by getDataFromServer and getShortsData. Each refreshing call assigns
     * a new dialog here, and the later main-thread callback dismisses whatever this field holds at
     * that moment.
     */
    private static ProgressDialog pDialog;

    /**
     * Picks one of two dialogs after a failed request. If the device still reports a connected
     * network, the connection-error texts are used; otherwise the no-internet texts are used. The
     * guard skips finishing or destroyed activities, whose window can no longer host a dialog.
     */
    public static void noConnection(Activity activity, String msg) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            if (isOnline(activity)) {
                adb.setMessage("" + activity.getResources().getString(R.string.dialog_connection_description));
                adb.setPositiveButton(activity.getResources().getString(R.string.ok), null);
                adb.setTitle(activity.getResources().getString(R.string.dialog_connection_title));
            } else {
                adb.setMessage(activity.getResources().getString(R.string.dialog_internet_description));
                adb.setPositiveButton(activity.getResources().getString(R.string.ok), null);
                adb.setTitle(activity.getResources().getString(R.string.dialog_internet_title));
            }
            adb.show();
        }
    }

    public static void noConnection(Activity activity) {
        noConnection(activity, null);
    }

    // check internet connection before performing any action
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the connectivity service is missing, and also when there is no active
        // network, because netInfo is null then.
        if (cm == null) return false;
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * When online, returns true and shows nothing. When offline, shows the no-internet dialog
     * through noConnection and returns false so the caller can stop.
     */
    public static boolean isOnlineShowDialog(Activity activity) {
        if (isOnline(activity)) return true;
        noConnection(activity);
        return false;
    }

    // ---------------------------------------------------------------------------------------------

    public static void setStatusBarColor(Activity activity, int color) {
        // Sets the status bar color and turns off the light-status-bar appearance so the bar icons
        // are drawn light. Any exception is printed and ignored, so a failure leaves the bar as it
        // was.
        if (activity == null) return;
        try {
            Window window = activity.getWindow();
            if (window == null) return;
            window.setStatusBarColor(color);
            View decorView = window.getDecorView();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                //noinspection deprecation
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                WindowInsetsController wic = decorView.getWindowInsetsController();
                if (wic != null) {
                    // Passing 0 as the value with APPEARANCE_LIGHT_STATUS_BARS as the mask clears
                    // only that bit and leaves the other appearance flags unchanged. This matches
                    // the flag cleared by the pre-API-30 branch.
                    wic.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a whole asset into a String decoded as UTF-8. The buffer is sized from available() and
     * filled by a single read. Try-with-resources closes the stream. Returns null if the asset
     * cannot be opened or read.
     */
    public static String loadJSONFromAsset(Context context, String fileName) {
        String json;
        try (InputStream is = context.getAssets().open(fileName)) {
            int size = is.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            is.read(buffer);
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Swaps the list for the empty state: shows R.id.empty_view, hides R.id.list, and fills
     * R.id.title and R.id.subtitle from the given string resources. The fragment's view must
     * contain all four ids. The method returns early only when the fragment is null or not
     * attached to an activity.
     */
    static public void showEmptyView(Fragment fragment, int mainText, int subText) {
        if (fragment == null || fragment.getActivity() == null) return;
        ViewGroup rootView = (ViewGroup) fragment.getView();
        rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.list).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.title)).setText(fragment.getString(mainText));
        ((TextView) rootView.findViewById(R.id.subtitle)).setText(fragment.getString(subText));
    }

    /**
     * Undoes showEmptyView, and does nothing when the view is gone or has no empty_view. Unlike
     * showEmptyView, it does not check the fragment itself for null.
     */
    static public void hideEmptyView(Fragment fragment) {
        ViewGroup rootView = (ViewGroup) fragment.getView();
        if (rootView != null && rootView.findViewById(R.id.empty_view) != null) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
            rootView.findViewById(R.id.list).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shortens a positive number with a suffix from " kmbt". power is the integer part of log10
     * divided by 3. With '.' as the decimal separator, 12345 gives log10 ≈ 4.09 and power 1, so
     * 12.345 becomes "12.3" plus "k"; "12.3k" is longer than 4, so the fraction is cut, giving
     * "12k". 999 gives power 0 and "999 " with a trailing space. Zero and negatives return "0".
     */
    public static String formatValue(double value) {
        if (value > 0) {
            NumberFormat formatter = new DecimalFormat("#,###.#");
            int power = (int) StrictMath.log10(value) / 3;
            // The suffix string has five characters, so power can be at most 4. A value of 10^15
            // or more makes charAt throw StringIndexOutOfBoundsException.
            String ret = formatter.format(value / Math.pow(10, power * 3)) + " kmbt".charAt(power);
            return ret.length() > 4 ? ret.replaceAll("\\.[0-9]+", "") : ret;
        }
        return "0";
    }

    /**
     * Blocking GET that returns the response body with its line breaks dropped, because readLine
     * strips them and the lines are appended with no separator. On any IOException it logs the
     * error and returns whatever was read so far, possibly an empty string but never null. It must
     * not run on the main thread, where Android rejects network calls.
     */
    public static String getDataFromUrl(String url) {
        Log.v("INFO", "Requesting: " + url);
        StringBuffer dataBuffer = new StringBuffer();
        URL url_;
        HttpURLConnection connection;
        try {
            url_ = new URL(url);
            connection = (HttpURLConnection) url_.openConnection();
            connection.setRequestProperty("User-Agent", "Universal/2.0 (Android)");
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();

            int statusCode = connection.getResponseCode();
            // Handles a single redirect: the Location target is opened with the same User-Agent
            // plus the Set-Cookie value sent back as Cookie. That request goes out when
            // getInputStream is called below. A further redirect from that target gets no special
            // handling here.
            if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                String redirectUrl = connection.getHeaderField("Location");
                String cookies = connection.getHeaderField("Set-Cookie");
                connection = (HttpURLConnection) new URL(redirectUrl).openConnection();
                connection.setRequestProperty("Cookie", cookies);
                connection.setRequestProperty("User-Agent", "Universal/2.0 (Android)");
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                Log.v("INFO", "Redirect to URL : " + redirectUrl);
            }

            // InputStreamReader uses the platform default charset, which is UTF-8 on Android. Both
            // streams close when the block ends.
            try (InputStream inStream = connection.getInputStream();
                 BufferedReader bReader = new BufferedReader(new InputStreamReader(inStream))) {
                String curLine;
                while ((curLine = bReader.readLine()) != null)
                    dataBuffer.append(curLine);
            }
        } catch (IOException e) {
            Log.printStackTrace(e);
        }
        return dataBuffer.toString();
    }

    /**
     * Parses getDataFromUrl's body as a JSON object and returns null when parsing fails, which
     * includes the empty body left by a network error. Callers such as getShortsDataVideosWP check
     * for null.
     */
    public static JSONObject getJSONObjectFromUrl(String url) {
        String data = getDataFromUrl(url);
        JSONObject json = null;
        try {
            json = new JSONObject(data);
        } catch (Exception e) {
            Log.e("INFO", "Error parsing JSON. Printing stacktrace now");
            Log.printStackTrace(e);
        }
        return json;
    }

    /**
     * Same as getJSONObjectFromUrl but expects a top-level JSON array, and returns null on any
     * parse failure.
     */
    public static JSONArray getJSONArrayFromUrl(String url) {
        String data = getDataFromUrl(url);
        JSONArray json = null;
        try {
            json = new JSONArray(data);
        } catch (Exception e) {
            Log.e("INFO", "Error parsing JSON. Printing stacktrace now");
            Log.printStackTrace(e);
        }
        return json;
    }

    /**
     * Request code sent with the storage permission request. An activity that handles the answer
     * in onRequestPermissionsResult has to compare against this value.
     */
    private static final int PERMISSION_REQUEST_CODE = 123;

    /**
     * Queues the URL with DownloadManager into the public Downloads directory and registers a
     * receiver that opens the finished file. Below API 29 it first needs WRITE_EXTERNAL_STORAGE.
     * If that is missing, hasPermissionToDownload starts the request and this call returns, so the
     * user has to start the download again after granting.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static void download(Activity activity, String url) {
         if (!hasPermissionToDownload(activity)) {
            return;
        }
        if (url == null) {
            Toast.makeText(activity, activity.getResources().getString(R.string.download_unavailable), Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(activity, "sedang mendownload, cek notifikasi!", Toast.LENGTH_LONG).show();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(url);
        String filename;
        // With Config.isAudiokajian set, the name is Config.JUDULKAJIAN without '.' and ',' plus
        // ".mp3". The flag is cleared so only this one download uses that name. Otherwise the name
        // is the URL's last segment including its leading slash, so a URL ending in /b.pdf gives
        // "/b.pdf".
        if (Config.isAudiokajian) {
            filename = Config.JUDULKAJIAN;
            filename = filename.replace(".", "").replace(",", "");
            filename = filename + ".mp3";
            Config.isAudiokajian=false;
        } else {
            filename = url.substring(url.lastIndexOf("/"));
        }

        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        // The queue id is kept to match the completion broadcast, because ACTION_DOWNLOAD_COMPLETE
        // is sent for every download, not just this one. reference is a boxed Long; comparing it
        // with the primitive reference_ unboxes it, so the numbers themselves are compared.
        Long reference = dm.enqueue(request);

        // open downloaded file once it is downloaded
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Completions of other downloads are ignored. On the matching one, the receiver
                // unregisters itself before doing any work, so it acts at most once, and then
                // queries the download row for its status.
                long reference_ = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (reference_ == reference) {
                    context.unregisterReceiver(this);
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(reference_);
                    // Try-with-resources closes the cursor. If the row is gone, moveToFirst is
                    // false and nothing else happens.
                    try (Cursor c = dm.query(query)) {
                        if (c.moveToFirst()) {
                            int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            Uri fileUri;
                            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                                String uriString = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                                // The path part of COLUMN_LOCAL_URI becomes a File that is shared
                                // through the app's FileProvider. The provider's paths must cover
                                // the Downloads directory, or getUriForFile throws
                                // IllegalArgumentException.
                                fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(Uri.parse(uriString).getPath()));
                            } else {
                                Toast.makeText(context, context.getResources().getString(R.string.download_failed), Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (fileUri == null) return;
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                            viewIntent.setData(fileUri);
                            // FLAG_ACTIVITY_NEW_TASK is set because the receiver's context may not
                            // be an activity. FLAG_GRANT_READ_URI_PERMISSION lets the viewer read
                            // the content URI. The setDataAndType call below replaces the data set
                            // above and adds the MIME type DownloadManager reports.
                            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            viewIntent.setDataAndType(fileUri, dm.getMimeTypeForDownloadedFile(reference_));
                            // When no installed app can view this URI and type, a toast is shown
                            // instead of starting an intent that would throw
                            // ActivityNotFoundException.
                            if (context.getPackageManager().queryIntentActivities(viewIntent, 0).isEmpty()) {
                                Toast.makeText(context, context.getResources().getString(R.string.download_open_failed), Toast.LENGTH_LONG).show();
                                return;
                            }
                            context.startActivity(viewIntent);
                        }
                    }
                }
            }
        };
        // From API 33, a receiver registered at runtime must be flagged as exported or not.
        // RECEIVER_EXPORTED lets the completion broadcast, which the download provider sends from
        // outside the app, reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(downloadReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(downloadReceiver, intentFilter);
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public static void downloadAs(Context context, String url, String filename) {
        if (url == null) {
            Toast.makeText(context, context.getResources().getString(R.string.download_unavailable), Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(context, "sedang mendownload, cek notifikasi!", Toast.LENGTH_LONG).show();
        DownloadManager dm = (DownloadManager) context.getSystemService(Activity.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        Long reference = dm.enqueue(request);

        // open downloaded file once it is downloaded
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long reference_ = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (reference_ == reference) {
                    context.unregisterReceiver(this);
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(reference_);
                    try (Cursor c = dm.query(query)) {
                        if (c.moveToFirst()) {
                            int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            Uri fileUri;
                            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                                String uriString = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                                fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(Uri.parse(uriString).getPath()));
                            } else {
                                Toast.makeText(context, context.getResources().getString(R.string.download_failed), Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (fileUri == null) return;
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                            viewIntent.setData(fileUri);
                            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            viewIntent.setDataAndType(fileUri, dm.getMimeTypeForDownloadedFile(reference_));
                            if (context.getPackageManager().queryIntentActivities(viewIntent, 0).isEmpty()) {
                                Toast.makeText(context, context.getResources().getString(R.string.download_open_failed), Toast.LENGTH_LONG).show();
                                return;
                            }
                            context.startActivity(viewIntent);
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(downloadReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(downloadReceiver, intentFilter);
        }
    }


    /**
     * Sends the Quran last-read marker for the logged-in user. Only when the server's error flag
     * is false is it copied into Session as "quranlastread". Nothing is sent without a network or
     * a stored userId. A failed request or a JSON error leaves the Session value as it was, so the
     * local marker is not changed unless the server accepted it.
     */
    public static void UpdateQlastread(Activity activity, String qlastread) {
        // tanpa jaringan, tidak ada yang dikirim
        if (!Utils.isNetworkAvailable(activity)) return;

        String userId = Session.getUserData("userId");

        if (userId != null && !userId.isEmpty()) {
            Map<String, String> params = new HashMap<>();
            params.put(Constant.updateQlastread, "1");
            params.put(Constant.accessKey, Constant.accessKeyValue);
            params.put(Constant.userId, userId);
            params.put(Constant.quranlastread, qlastread);
            ApiConfig.RequestToVolley((result, response) -> {
                try {
                    if (result) {
                        JSONObject jsonObject = new JSONObject(response);
                        if (!jsonObject.getBoolean(Constant.ERROR)) {
                            Session.setUserData("quranlastread", qlastread);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, params);
        } else {
            Log.e("API_DEBUG", "User ID kosong! Tidak bisa refresh user.");
        }
    }
    /**
     * Sends the id only when it differs from the one cached in Session under "onesignal_id". A
     * null cached value counts as a change. currentOid itself must not be null, because equals is
     * called on it.
     */
    public static void syncOneSignalIdIfChanged(Context context, String currentOid) {
        String savedOid = Session.getUserData("onesignal_id");
        if (currentOid.equals(savedOid)) return;
        UpdateOneSignalId(context, currentOid);
    }

    /**
     * Posts the id for the stored userId and caches it in Session only after the server reports no
     * error. A failed attempt keeps the old cached value, so the next syncOneSignalIdIfChanged
     * call with the same id sends it again.
     */
    public static void UpdateOneSignalId(Context context, String oneSignalId) {
        if (!Utils.isNetworkAvailable(context)) return;

        String userId = Session.getUserData("userId");
        if (userId == null || userId.isEmpty()) return;

        Map<String, String> params = new HashMap<>();
        params.put("update_onesignal_id", "1");
        params.put(Constant.accessKey, Constant.accessKeyValue);
        params.put(Constant.userId, userId);
        params.put("onesignal_id", oneSignalId);

        ApiConfig.RequestToVolley((result, response) -> {
            try {
                if (result) {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.getBoolean(Constant.ERROR)) {
                        Session.setUserData("onesignal_id", oneSignalId);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, params);
    }


    /**
     * From API 29 it returns true without checking anything. Below that, it returns true only when
     * WRITE_EXTERNAL_STORAGE is granted. Otherwise it starts the permission request, which
     * completes asynchronously, and returns false at once.
     */
    public static boolean hasPermissionToDownload(Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // Jika izin belum diberikan, minta izin
            requestStoragePermission(activity);
            return false;
        }
    }

    /**
     * Shows the explanation dialog when the system says a rationale should be shown, which happens
     * after an earlier denial. Otherwise it asks directly. In both cases the answer comes back to
     * the activity with PERMISSION_REQUEST_CODE.
     */
    private static void requestStoragePermission(Activity activity) {
        // Cek apakah kita perlu menunjukkan rationale
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Tampilkan dialog rationale
            showPermissionExplanationDialog(activity);
        } else {
            // Langsung minta izin
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Offers three choices. Grant asks again with the same request code. Cancel only closes the
     * dialog. Settings opens the app's details screen, which is where the permission can still be
     * granted after the user has chosen not to be asked again.
     */
    private static void showPermissionExplanationDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.download_permission_explaination)
                .setPositiveButton(R.string.download_permission_grant, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSION_REQUEST_CODE);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User memilih untuk tidak memberikan izin
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Buka pengaturan aplikasi jika user menolak dengan "never ask again"
                        openAppSettings(activity);
                    }
                })
                .show();
    }

    private static void openAppSettings(Activity activity) {
        // A package: URI built from this app's package name selects the app's own page in the
        // system settings.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Picks one of five values that getDataFromServer stores. 1 to 4 map to "ipayt1" to "ipayt4",
     * and any other number, including 0 and negatives, maps to "ipayt5". Before the first
     * successful sync the keys are absent and "HijrahApp" is returned.
     */
    public static  String getApi(int idipa, SharedPreferences prefs) {
        switch (idipa) {
            case 1:
                return prefs.getString("ipayt1", "HijrahApp");
            case 2:
                return prefs.getString("ipayt2", "HijrahApp");
            case 3:
                return prefs.getString("ipayt3", "HijrahApp");
            case 4:
                return prefs.getString("ipayt4", "HijrahApp");
            default:
                return prefs.getString("ipayt5", "HijrahApp");
        }
    }
    /**
     * Reverses the characters by pushing each onto a stack and popping them off, so "abc" becomes
     * "cba". A null argument throws NullPointerException.
     */
    public static String reverse(String str) {
        var stack = new java.util.Stack<Character>();
        for(char c : str.toCharArray()) {
            stack.push(c);
        }
        StringBuilder reversed = new StringBuilder();
        while (!stack.empty()) {
            reversed.append(stack.pop());
        }

        return reversed.toString();
    }

    /**
     * Dialog with a 0–100 slider for the adzan level stored as "volumeadzanlevel" (default 50).
     * Before the dialog opens, the current notification stream volume is saved as
     * "currentvolumeLevel". Each slider release runs testAdzan, which may change that stream.
     * Simpan writes the saved volume back and cancels the test notification with id 1. The dialog
     * is not cancelable, so the user closes it through Simpan, which restores the volume.
     */
    public static void volumeadzan(Context context, final SharedPreferences prefs) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        SeekBar seekVolume = new SeekBar(context);
        seekVolume.setMax(100);
        seekVolume.setKeyProgressIncrement(1);
        seekVolume.setProgress(prefs.getInt("volumeadzanlevel", 50));
        builder.setTitle("Atur volume adzan");
        builder.setView(seekVolume);
        builder.setCancelable(false);
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final int currentvolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        prefs.edit().putInt("currentvolumeLevel", currentvolumeLevel).apply();
        builder.setPositiveButton("Simpan", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int currentvolume = prefs.getInt("currentvolumeLevel", 50);
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, currentvolume, 0);
                // bersihkan notif adzan
                NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nMgr.cancel(1);
            }
        });
        builder.show();
        seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // simpan volume level
                prefs.edit().putInt("volumeadzanlevel", seekBar.getProgress()).apply();
                Toast.makeText(context, "Volume Adzan : " + seekBar.getProgress(), Toast.LENGTH_SHORT).show();
                Helper.testAdzan(context, prefs);
            }
        });
    }

    /**
     * Posts the adzan sound once as a notification at the saved level. With notification-policy
     * access, the notification stream is set to that percentage of its maximum: level 50 with a
     * maximum of 7 gives 50 × 0.01 × 7 = 3.5, truncated to 3. Without that access, or on
     * SecurityException, the volume stays as it was.
     */
    public static void testAdzan(Context context, SharedPreferences prefs) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Volume Adzan
        try {
            NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nMgr.isNotificationPolicyAccessGranted()) {
                int audiozvol = (int) (prefs.getInt("volumeadzanlevel", 50) * 0.01 *
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audiozvol, 0);
            }
        } catch (SecurityException se) {
            // izin volume ditolak, lanjutkan tanpa mengubah volume
        }

        final Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.stomach);
        // Vibration timings in milliseconds alternate between off and on, starting with a delay.
        // So this waits 1 s, vibrates 1 s, pauses 1 s, vibrates 1 s, and pauses 1 s.
        long[] pola = {1000, 1000, 1000, 1000, 1000};
        // On API 26+, the sound, vibration and lights come from the channel with the id
        // Config.NOTIFICATION_IDX. Once that channel exists, later createNotificationChannel calls
        // do not change its sound or vibration. Below API 26, the sound is set on the builder in
        // the version check further down.
        String kanal = Config.NOTIFICATION_IDX;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = ApiModelHelper.newNotificationChannel(kanal, "Test adzan", importance);
            mChannel.setLightColor(Color.GRAY);
            mChannel.enableLights(true);
            mChannel.setDescription("Test adzan");
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(pola);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            mChannel.setSound(alarmSound, audioAttributes);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, kanal)
                .setSmallIcon(R.drawable.ic_launcher2)
                .setTicker("Test adzan")
                .setContentTitle("Test adzan")
                .setContentText("Test adzan")
                .setAutoCancel(true)
                .setVibrate(pola)
                .setLights(Color.BLUE, 300, 1000)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setSound(alarmSound);
        }

        if (notificationManager != null) {
            // Uses id 1, the same id volumeadzan cancels on Simpan, so each test replaces the
            // previous test notification.
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    /**
     * Menu of four message types. Choice 0 leads to the consultation terms dialog. Choices 1 to 3
     * go to sendEmail with the index as the type, which getJudulPesan turns into the subject
     * prefix.
     */
    public static void kirimpesan(Context context) {
        CharSequence[] options = new CharSequence[]{"Konsultasi Agama", "Teknis aplikasi", "Masukan/Saran", "Pertanyaan Lainnya"};
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case 0:
                    showKonsultasiDialog(context);
                    break;
                case 1, 2, 3:
                    sendEmail(context, which);
                    break;
            }
        };
        new AlertDialog.Builder(context)
                .setItems(options, dialogClickListener)
                .show();
    }

    private static void showKonsultasiDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(Html.fromHtml(context.getResources().getString(R.string.teks_ketentuan)));
        builder.setPositiveButton(context.getResources().getString(R.string.konsultasi), (dialog, which) -> {
            // The voice option is offered only when RECORD_AUDIO is already granted. This method
            // does not request it, so without it the user goes straight to a text consultation
            // email.
            if (ContextCompat.checkSelfPermission(App.app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                showKonsultasiOptions(context);
            } else {
                sendEmailKonsultasi(context, "");
            }
        });
        builder.show();
    }

    public static void showKonsultasiOptions(Context context) {
        CharSequence[] options = new CharSequence[]{"pertanyaan dengan tulisan", "pertanyaan dengan suara"};
        new AlertDialog.Builder(context)
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        sendEmailKonsultasi(context, "");
                    } else {
                        startRecording(context);
                    }
                })
                .show();
    }

    /**
     * After a confirmation dialog, opens an email draft to the support address with a subject from
     * getJudulPesan and a placeholder body. ACTION_SENDTO with a bare mailto: URI matches only
     * apps that handle mailto. When emailPackage is installed, the intent is pinned to it so no
     * chooser appears.
     */
    private static void sendEmail(Context context, int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(Html.fromHtml(context.getResources().getString(R.string.konfirmasiemail)));
        builder.setPositiveButton(context.getResources().getString(R.string.okpesan), (dialog, which) -> {
            String judulPesan = getJudulPesan(context, type);
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            boolean gmail = PackageUtils.isAppInstalled(emailPackage, context);
            if (gmail) {
                intent.setPackage(emailPackage);
            }
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, judulPesan);
            String tekspesan = "(tulis pertanyaan disini)\n";
            intent.putExtra(Intent.EXTRA_TEXT, tekspesan);
            try {
                ContextCompat.startActivity(context, intent, null);
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(context, "Gmail tidak terinstal.", Toast.LENGTH_SHORT).show();
            }
        });
        builder.show();
    }

    /**
     * Builds the subject from a prefix for the type (1 technical, 2 suggestion, 3 other, anything
     * else "HA "), then a fixed app version, Build.MODEL, and "api" followed by Config.buildModel.
     * Type 2 on a device whose model is X1 gives "HA SARAN - ", the version, " - X1 - api", then
     * Config.buildModel.
     */
    private static String getJudulPesan(Context context, int type) {
        String kat;
        switch(type) {
            case 1:
                kat = "HA TEKNIS - ";
                break;
            case 2:
                kat = "HA SARAN - ";
                break;
            case 3:
                kat = "HA LAINNYA - ";
                break;
            default:
                kat = "HA ";

        }
        kat += "7.7.2" + " - "+ Build.MODEL + " - api"+ Config.buildModel;
        return kat;
    }

    /**
     * The subject is "HA KONSULTASI" for an empty question. Otherwise it is the question after
     * "XUSTADZ " when Config.isSuperAdmin is set, or after "XREPLY " when it is not. pertanyaan
     * must not be null, because isEmpty is called on it.
     */
    public static void sendEmailKonsultasi(Context context, String pertanyaan) {
        final String tekspesan;
        final String judulPesan;
        if(pertanyaan.isEmpty()) {
            judulPesan = "HA KONSULTASI";
        } else {
            if(Config.isSuperAdmin) {
                judulPesan = "XUSTADZ "+pertanyaan;
            } else {
                judulPesan = "XREPLY "+pertanyaan;
            }
        }
        // The gender code becomes a salutation by replacing every "1" with "akhi " and every "2"
        // with "ukhti ". Gender "2" and name N give "pertanyaan dari ukhti N". The session must
        // hold a gender value, because replace is called on it.
        String getgender = Session.getUserData("gender").replace("1","akhi ").replace("2","ukhti ");
        tekspesan = "pertanyaan dari "+getgender+Session.getUserData("name")+"\n\n(tulis pertanyaan disini)\n";

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        boolean gmail = PackageUtils.isAppInstalled(emailPackage, context);
        if (gmail) {
            intent.setPackage(emailPackage);
        }
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, judulPesan);
        intent.putExtra(Intent.EXTRA_TEXT, tekspesan);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, "Gmail tidak terinstal.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records a spoken question from the microphone as AAC at 64 kbit/s and 48 kHz into a
     * timestamp-named file in the external cache. It then walks the user through stopping,
     * optional playback and sending. The setters run in the order MediaRecorder requires: audio
     * source, output format, encoder and its settings, output file, then prepare. Without
     * RECORD_AUDIO the method returns before touching the recorder.
     */
    public static void startRecording(Context context) {
        if(ContextCompat.checkSelfPermission(App.app, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return;
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String audiofileName = context.getExternalCacheDir().getAbsolutePath() + "/"+timeStamp+".mp3";
        final MediaRecorder recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(64000);
        recorder.setAudioSamplingRate(48000);
        recorder.setOutputFile(audiofileName);
        try {
            // A failed prepare (microphone busy, file not writable) releases the recorder and starts nothing.
            recorder.prepare();
        } catch (IOException e) {
            recorder.release();
            Toast.makeText(context, "Gagal merekam", Toast.LENGTH_SHORT).show();
            return;
        }

        final ProgressDialog mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setTitle("Merekam..\nsampaikan pertanyaanmu..");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        // Batal releases the recorder and ends the flow without offering to send anything.
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Batal", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mProgressDialog.dismiss();
                recorder.release();
            }
        });
        // Selesai releases the recorder, which ends the recording, then asks whether to listen
        // first or send. Listening plays the file and then stops playback before sending. Both
        // paths reach sendAudio with the same file name.
        mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Selesai", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mProgressDialog.dismiss();
                recorder.release();
                AlertDialog.Builder sendBuilder = new AlertDialog.Builder(context);
                sendBuilder.setCancelable(false);
                sendBuilder.setMessage("Dengarkan pertanyaan atau langsung kirim?");
                sendBuilder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                sendBuilder.setNeutralButton("Dengarkan", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        playRecording(audiofileName);
                        AlertDialog.Builder listenBuilder = new AlertDialog.Builder(context);
                        listenBuilder.setCancelable(false);
                        listenBuilder.setMessage("Sedang mendengarkan pertanyaan, pastikan volume suara hp aktif");
                        listenBuilder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                stopPlaying();
                            }
                        });
                        listenBuilder.setPositiveButton("Kirim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                stopPlaying();
                                sendAudio(context, audiofileName, "");
                            }
                        });
                        listenBuilder.show();
                    }
                });
                sendBuilder.setPositiveButton("Kirim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendAudio(context, audiofileName, "");
                    }
                });
                sendBuilder.show();

            }
        });
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                recorder.release();
            }
        });
        mProgressDialog.show();
        // Recording starts only after the dialog is visible, so its buttons are already there to
        // release the recorder.
        recorder.start();
    }

    /**
     * Shares the recording through FileProvider. The hard-coded authority matches the packageName
     * + ".provider" used in download only while the package name is com.talderix.hijrahapp. The
     * external cache directory must be among the provider's paths.
     */
    public static void sendAudio(Context context, String file, String pertanyaan) {
        Uri uri = FileProvider.getUriForFile(context, "com.talderix.hijrahapp.provider", new File(file));

        final String tekspesan;
        final String judulPesan;
        if(pertanyaan.isEmpty()) {
            judulPesan = "HA KONSULTASI";
        } else {
            if(Config.isSuperAdmin) {
                judulPesan = "XUSTADZ "+pertanyaan;
            } else {
                judulPesan = "XREPLY "+pertanyaan;
            }
        }

        String getgender = Session.getUserData("gender").replace("1","akhi ").replace("2","ukhti ");
        tekspesan = "pertanyaan dari "+getgender+Session.getUserData("name")+"\n\n(tulis pertanyaan disini)\n";

        // ACTION_SEND with EXTRA_STREAM attaches the recording through the content URI built
        // above. The subject and body follow the same rules as sendEmailKonsultasi, and the intent
        // is pinned to emailPackage when that app is installed.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("vnd.android.cursor.dir/email");
        boolean gmail = PackageUtils.isAppInstalled(emailPackage, context);
        if (gmail) {
            intent.setPackage(emailPackage);
        }
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, judulPesan);
        intent.putExtra(Intent.EXTRA_TEXT, tekspesan);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            ContextCompat.startActivity(context, intent, null);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, "Aplikasi email tidak terinstal.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plays the file through a new MediaPlayer kept in the static player field, so the dialog
     * buttons can stop it through stopPlaying. The end of playback also calls stopPlaying. prepare
     * is synchronous, so this call blocks until the local file is ready to play.
     */
    private static void playRecording(final String audioFile) {
        player = new MediaPlayer();
        try {
            player.setDataSource(audioFile);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });
            player.prepare();
            player.start();
        } catch (IOException e) {
        }
    }

    /**
     * Releases and clears the shared player. A second call, for example from the completion
     * listener and then a button, finds null and does nothing.
     */
    private static void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
    }


    // Hapus semua counter dzikir yang tersimpan
    public static void resetAllDzikirCounters(SharedPreferences prefs) {

        // Removals collect in the editor and take effect only at apply, so the map being iterated
        // does not change during the loop. All matching keys go in one write.
        SharedPreferences.Editor editor = prefs.edit();
        Map<String, ?> allEntries = prefs.getAll();

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("dzikir_counter_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Returns true once per calendar day in the device time zone and stores today's ISO date. If
     * the key holds an int (WordpressFragment's reset), reading it as a string throws. The key is
     * then removed, and "LEGACY-n" never equals an ISO date, so such a value always counts as a
     * new day.
     */
    public static boolean checkAndUpdateDay(SharedPreferences prefs) {
        // Menggunakan ISO_LOCAL_DATE (format: YYYY-MM-DD)
        // Objek DateTimeFormatter sudah didefinisikan sebagai konstanta kelas.

        // 1. Tentukan tanggal hari ini (yyyy-MM-dd)
        String today = LocalDate.now().format(FORMATTER);

        // 2. Ambil tanggal yang tersimpan. Menggunakan "" sebagai nilai default.
        String lastDay = "";
        // A value stored as an int makes getString throw ClassCastException, which sends control
        // into the legacy branch.
        try {
            // Coba baca sebagai String
            lastDay = prefs.getString(KEY_DAYSERVER, "");
        } catch (ClassCastException e) {
            // 3. Baca sebagai Integer legacy, lalu konversi.
            int oldDay = prefs.getInt(KEY_DAYSERVER, -1);

            // -1 means no int was found either, so lastDay stays empty. The 0 that
            // WordpressFragment writes becomes "LEGACY-0".
            if (oldDay != -1) {
                // Jika berhasil dibaca sebagai Integer, kita abaikan nilai lama,
                // tapi kita tandai agar penyimpanan berikutnya menggunakan format String yang benar.
                lastDay = String.format("LEGACY-%d", oldDay);
            }

            // Hapus key lama untuk menghindari konflik tipe data.
            prefs.edit().remove(KEY_DAYSERVER).apply();
        }


        // 4. Logika Pergantian Hari
        if (!today.equals(lastDay)) {
            // Hari telah berganti!
            prefs.edit().putString(KEY_DAYSERVER, today).apply();
            // The first call of a day returns true and writes today. Later calls that day read the
            // same string and return false. An empty lastDay, as on a fresh install, also counts
            // as a new day.
            return true;
        }

        return false;
    }

    /**
     * Reloads the remote configuration. On the calling thread it first resets the daily reading
     * positions and the dzikir counters. It then fetches the config JSON on a new executor and
     * copies its "hijri" fields into prefs and Config. Back on the main thread it refreshes the
     * user's Session data. With refresh true, a non-cancelable progress dialog is shown, and
     * afterwards the app restarts from its launch activity.
     */
    public static void getDataFromServer(Activity activity, Context context, SharedPreferences prefs, boolean refresh) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // reset shared preference shalat list
        prefs.edit().putInt("last_read_pagi", 0).apply();
        prefs.edit().putInt("last_read_petang", 0).apply();
        prefs.edit().putInt("last_read_tidur", 0).apply();
        prefs.edit().putInt("last_read_shalat", 0).apply();
        resetAllDzikirCounters(prefs);
        // tampilkan progress dialog kalau tombol setting di klik
        if (refresh) {
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Menyegarkan data...");
            pDialog.setCancelable(false);
            pDialog.show();
        }
        // This block runs on the executor thread, which keeps the blocking getDataFromUrl off the
        // main thread. UI work goes back through handler.
        executor.execute(() -> {
            String data = Helper.getDataFromUrl("https://api.example/config");
            // Fields are read in order with getString, which throws when a key is missing. The
            // catch then skips every later field, while the values already written stay in prefs
            // and Config.
            try {
                JSONObject json = new JSONObject(data);
                JSONObject apihijri = json.getJSONObject("hijri");
                String iskonsultasi = apihijri.getString("konsultasion");
                // Consultation counts as on only for "1", ignoring case. Any other value turns it
                // off in both prefs and Config.isKonsultasi.
                if (iskonsultasi.equalsIgnoreCase("1")) {
                    prefs.edit().putBoolean("iskonsultasi", true).apply();
                    Config.isKonsultasi = true;
                } else {
                    prefs.edit().putBoolean("iskonsultasi", false).apply();
                    Config.isKonsultasi = false;

                }
                String sdate = (apihijri.getString("valuechange"));
                // valuechange, person1, person2 and homevid have to be integer strings, because
                // they are stored as ints.
                int sdate2 = Integer.parseInt(sdate);
                prefs.edit().putInt("hijridate", sdate2).apply();
                // The key name comes from Config.IS_CHATTING_ON. Only "yes", in any letter case,
                // turns chatting on.
                String ischat = (apihijri.getString(Config.IS_CHATTING_ON));
                if (ischat.equalsIgnoreCase("yes")) {
                    prefs.edit().putBoolean("ischatting", true).apply();
                } else {
                    prefs.edit().putBoolean("ischatting", false).apply();
                }
                String family = (apihijri.getString("person1"));
                int family2 = Integer.parseInt(family);
                prefs.edit().putInt("person1", family2).apply();
                Config.person1 = family2;
                String relawan = (apihijri.getString("person2"));
                prefs.edit().putInt("person2", Integer.parseInt(relawan)).apply();
                Config.person2 = Integer.parseInt(relawan);
                String ipaf = (apihijri.getString("ipaf"));
                prefs.edit().putString("ipaf", ipaf).apply();
                Config.IPAF = ipaf;

                String sharedlink = (apihijri.getString("sharedlink"));
                prefs.edit().putString("sharedlink", sharedlink).apply();
                Config.SHARED_LINK = sharedlink;

                String beras1 = (apihijri.getString("beras1"));
                prefs.edit().putString("beras1", beras1).apply();
                Config.beras1 = beras1;
                String beras2 = (apihijri.getString("beras2"));
                prefs.edit().putString("beras2", beras2).apply();
                Config.beras2 = beras2;
                String beras3 = (apihijri.getString("beras3"));
                prefs.edit().putString("beras3", beras3).apply();
                Config.beras3 = beras3;
                String ytthumbnailf = (apihijri.getString("ytthumbnailf"));
                prefs.edit().putString("ytthumbnailf", ytthumbnailf).apply();
                Config.ytthumbnailf = ytthumbnailf;
                String ytthumbnaile = (apihijri.getString("ytthumbnaile"));
                prefs.edit().putString("ytthumbnaile", ytthumbnaile).apply();
                Config.ytthumbnaile = ytthumbnaile;
                String ytthumbnaile2 = (apihijri.getString("ytthumbnaile2"));
                prefs.edit().putString("ytthumbnaile2", ytthumbnaile2).apply();
                Config.ytthumbnaile2 = ytthumbnaile2;
                String ytdownloader = (apihijri.getString("ytdownloader"));
                prefs.edit().putString("ytdownloader", ytdownloader).apply();
                Config.ytdownloader = ytdownloader;
                prefs.edit().putString("ebookcategory", apihijri.getString("ebookcategory")).apply();
                // ebookcategory is read twice from the same object, once for prefs and once for
                // Config.EBOOK_CATEGORY, so both hold the same value.
                Config.EBOOK_CATEGORY = apihijri.getString("ebookcategory");
                // Stores today's ISO date under KEY_DAYSERVER, the form checkAndUpdateDay reads.
                String today = LocalDate.now().format(FORMATTER);
                prefs.edit().putString(KEY_DAYSERVER, today).apply();
                // nilai dari server dibalik, lalu "*" -> "K" dan "+" -> "D"
                String ipadangps = (apihijri.getString("ipamosque"));
                ipadangps = Helper.reverse(ipadangps).replace("*","K").replace("+","D");
                prefs.edit().putString("ipamosque", ipadangps).apply();
                Config.IPAMOSQUE = ipadangps;

                String ipayt1 = (apihijri.getString("ipayt1"));
                ipayt1 = Helper.reverse(ipayt1).replace("*","K").replace("+","D");
                prefs.edit().putString("ipayt1", ipayt1).apply();
                // ipayt1 is the only one of the five values also mirrored into Config, as
                // Config.IPA. ipayt2 to ipayt5 live only in prefs, where getApi reads them by
                // number.
                Config.IPA = ipayt1;

                String ipayt2 = (apihijri.getString("ipayt2"));
                ipayt2 = Helper.reverse(ipayt2).replace("*","K").replace("+","D");
                prefs.edit().putString("ipayt2", ipayt2).apply();

                String ipayt3 = (apihijri.getString("ipayt3"));
                ipayt3 = Helper.reverse(ipayt3).replace("*","K").replace("+","D");
                prefs.edit().putString("ipayt3", ipayt3).apply();

                String ipayt4 = (apihijri.getString("ipayt4"));
                ipayt4 = Helper.reverse(ipayt4).replace("*","K").replace("+","D");
                prefs.edit().putString("ipayt4", ipayt4).apply();

                String ipayt5 = (apihijri.getString("ipayt5"));
                ipayt5 = Helper.reverse(ipayt5).replace("*","K").replace("+","D");
                prefs.edit().putString("ipayt5", ipayt5).apply();

                String homevid = (apihijri.getString("homevid"));
                int homevid2 = Integer.parseInt(homevid);
                prefs.edit().putInt("homevid", homevid2).apply();

                JSONArray jsonArray = apihijri.getJSONArray("superadmin");
                String[] listdata = new String[jsonArray.length()];
                String jsonString = jsonArray.toString();
                // The superadmin list is stored as the array's JSON text under "superadmin".
                prefs.edit().putString("superadmin", jsonString).apply();
                for (int i = 0; i < jsonArray.length(); i++) {
                    listdata[i] = jsonArray.getString(i);
                }
            } catch (JSONException je) {
                // A JSON failure still marks today as synced under KEY_DAYSERVER, the same as a
                // complete success.
                String today = LocalDate.now().format(FORMATTER);
                prefs.edit().putString(KEY_DAYSERVER, today).apply();
            }
            // Runs after the fetch whether it succeeded or not. refreshUserData sends its own
            // request. With refresh, the dialog in pDialog is dismissed and the app restarts:
            // finishAffinity closes this task's activities, and the launch intent with
            // FLAG_ACTIVITY_CLEAR_TOP starts it again.
            handler.post(() -> {
                // Update Data user
                Helper.refreshUserData(context);
                if (refresh) {
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    Toast.makeText(context, "Aplikasi memuat ulang untuk penyegaran", Toast.LENGTH_SHORT).show();
                    // tombol setting force restart semua aplikasi.
                    Intent i = context.getPackageManager()
                            .getLaunchIntentForPackage(context.getPackageName());
                    assert i != null;
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.finishAffinity();
                    context.startActivity(i);
                }
            });
        });
    }

    /**
     * Returns true at the first char in the Unicode ARABIC block, so one such letter in mixed text
     * is enough. An empty string gives false. Characters in other Arabic-related blocks, such as
     * the presentation forms, do not count.
     */
    public static boolean isProbablyArabic(String s) {
        for (char c : s.toCharArray()) {
            if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.ARABIC)
                return true;
        }
        return false;
    }

    // fetch shorts internet list
    public static void getShortsData(Context context, boolean refresh, String shortsid, int category, int postnum, String title) {
        // Positions above 49 open the player directly. Text after the first "~" in the title is
        // the start time in seconds, hashtags left out, so "Judul~95.5 #video" starts at 95.5. A
        // non-numeric suffix throws NumberFormatException.
        if (postnum>49) {
            Intent i = new Intent(context, YoutubeFullScreen.class);
            i.putExtra("video_id", shortsid);
            i.putExtra("title", title);
            if (title.contains("~")) {
                String retval=title.substring(title.indexOf("~")+1).replaceAll("#\\w+", "");
                float durationindex = Float.parseFloat(retval);
                i.putExtra("extra_time_start", durationindex);
            }
            context.startActivity(i);
            return;
        }
        // Loads the chosen category into the Config shorts lists on a new executor. Then, on the
        // main thread and only when refresh is true, it closes the dialog and opens the shorts
        // VideoActivity through HolderActivity. With refresh false, the lists are filled but
        // nothing is opened.
        ExecutorService executor;
        Handler handler;
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        if (refresh) {
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Memuat data..");
            pDialog.setCancelable(false);
            pDialog.show();
        }
        executor.execute(() -> {
            getShortsDataVideosWP(category, shortsid);
            handler.post(() -> {
                if (refresh) {
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    HolderActivity.startActivity(context, CustomIntent.class, "custom", new String[]{"com.talderix.hijrahapp.providers.shorts.VideoActivity", "activity"});
                }
            });
        });
    }

    /**
     * Fetches up to 50 posts, with the page parameter left empty, from the category chosen by
     * number: 1 panduan, 2 video, anything else shorts. When the response does not parse, the
     * Config lists keep their previous content; otherwise they are replaced.
     */
    private static void getShortsDataVideosWP(int category, String shortsid) {
        SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        String url = Config.API_BASEURL + "site.example/posts/?number=50&fields=ID,title,content,tags,date&page=";
        JSONObject json;
        if (category==1) {
            json = Helper.getJSONObjectFromUrl(url + "&category=panduan");
        } else if (category==2) {
            json = Helper.getJSONObjectFromUrl(url + "&category=video");
        } else {
            json = Helper.getJSONObjectFromUrl(url + "&category=shorts");
        }
        if (json != null) {
            Config.urlVideoShorts = new ArrayList<>();
            Config.urlTitleShorts = new ArrayList<>();
            Config.urlDateShorts = new ArrayList<>();
            try {
                JSONArray jPosts = json.getJSONArray("posts");
                for (int i = 0; i < jPosts.length(); i++) {

                    JSONObject jPost = jPosts.getJSONObject(i);
                    JSONObject tags = jPost.getJSONObject("tags");
                    // Only posts with at least one tag are used. The name of the first tag becomes
                    // the video id and is added in step with the title and date.
                    if (tags.length() > 0) {
                        String judul = jPost.getString("title");
                        String publish_date = jPost.getString("date");
                        String tag = tags.getJSONObject(Objects.requireNonNull(tags.names()).getString(0)).getString("name");
                        Config.urlVideoShorts.add(tag);
                        Config.urlTitleShorts.add(judul);
                        try {
                            Config.urlDateShorts.add(inFormat.parse(publish_date));
                        } catch (ParseException eed) {
                            Log.printStackTrace(eed);
                        }
                        // When the clicked id turns up, the three lists restart with just that
                        // post. The loop keeps going, so later posts are appended after it and the
                        // clicked post ends up first.
                        if (tag.equals(shortsid)) {
                            // jika shorts clicked, timpa datanya dengan 1 data yg diclick.
                            Config.urlVideoShorts = new ArrayList<>();
                            Config.urlTitleShorts = new ArrayList<>();
                            Config.urlDateShorts = new ArrayList<>();
                            Config.urlVideoShorts.add(tag);
                            Config.urlTitleShorts.add(judul);
                            try {
                                Config.urlDateShorts.add(inFormat.parse(publish_date));
                            } catch (ParseException eed) {
                                Log.printStackTrace(eed);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.v("INFO", "JSONException: " + e);
            }
        }
    }



    /**
     * Reads a server time in yyyy-MM-dd HH:mm:ss form as Asia/Jakarta time and rewrites it as
     * weekday, day, month name, year and HH:mm in the device locale. The zone is the same on both
     * sides, so the clock time is unchanged. Any parse or format error returns the input
     * unchanged.
     */
    public static String formatDateEmailServer(String dataemail) {
        try {
            DateTimeFormatter serverfor = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Asia/Jakarta"));
            LocalDateTime date = LocalDateTime.parse(dataemail, serverfor);
            ZonedDateTime zonedDateTime = date.atZone(ZoneId.of("Asia/Jakarta"));
            DateTimeFormatter displayFor = DateTimeFormatter.ofPattern("EEEE, dd MMMM yyyy HH:mm", Locale.getDefault());
            dataemail = zonedDateTime.format(displayFor);
        } catch (Exception e) {
            // ignored
        }
        return dataemail;
    }

    // Bisa untuk filter image apa aja
    public static List<PhotoItem> extractImagesFromPost(PostItem post) {
        // Implementasi ekstraksi image dari post
        List<PhotoItem> images = new ArrayList<>();
        // Each img in the post HTML yields a PhotoItem carrying the post's id, url and title. The
        // image URL comes from data-orig-file, falling back to src. Jsoup's attr returns an empty
        // string for a missing attribute, which the isEmpty checks catch.
        String htmlContent = post.getContent();
        // Parse HTML menggunakan Jsoup
        Document doc = Jsoup.parse(htmlContent);
        // Select semua tag img dalam content
        org.jsoup.select.Elements imgElements = doc.select("img");

        for (Element img : imgElements) {
            // Ambil URL gambar dari atribut data-orig-file atau src
            String mediaUrl = img.attr("data-orig-file");
            if (mediaUrl == null || mediaUrl.isEmpty()) {
                mediaUrl = img.attr("src");
            }

            if (mediaUrl != null && !mediaUrl.isEmpty()) {
                // matches must cover the whole URL, so it passes only when the URL ends in png,
                // jpg, jpeg, gif or webp, in any letter case. Anything from the first '?' onward
                // is then cut off.
                if (mediaUrl.matches("(?i).+\\.(png|jpe?g|gif|webp)")) {
                    if (mediaUrl.contains("?")) {
                        mediaUrl = mediaUrl.substring(0, mediaUrl.indexOf("?"));
                    }

                    images.add(
                            new PhotoItem(
                                    String.valueOf(post.getId()),
                                    post.getUrl(),
                                    mediaUrl,
                                    post.getTitle(),
                                    mediaUrl,
                                    null,
                                    null,
                                    1
                            )
                    );
                }
            }
        }
        return images;
    }

    // -------------------------------
    // YOUTUBE PARSER (RETURN videoId, time)
    // -------------------------------
    public static class Pair<K, V> {
        /**
         * Immutable holder that here carries a video id and an optional start time. toString
         * labels first as videoId and prints "Tidak ada" when second is null.
         */
        public final K first;
        public final V second;
        public Pair(K first, V second) {
            this.first = first;
            this.second = second;
        }

        @NonNull
        @Override
        public String toString() {
            return "Pair{" +
                    "videoId='" + first + '\'' +
                    ", time=" + (second != null ? second : "Tidak ada") +
                    '}';
        }
    }

    /**
     * Finds the first youtu.be/, youtube.com/watch?v=, /shorts/ or /embed/ link in the text. Group
     * 1 is the id: letters, digits, '_' and '-'. A later query parameter ending in t= followed by
     * digits gives the time in seconds, so id abc followed by ?t=42 returns ("abc", 42). With no
     * link, the id is "" and the time is null. Digits too large for an int also leave the time
     * null.
     */
    public static Pair<String, Integer> extractYouTubeParams(String text) {
        // Regex sekali pakai:
        // youtu.be/xxxx atau youtube.com/watch?v=, /shorts/, /embed/
        // Bisa menangkap parameter t=123 / ?t=123 / &t=123
        String regex = "(?:youtu\\.be/|youtube\\.com/(?:watch\\?v=|shorts/|embed/))([\\w-]+)(?:[?&][^#\\s]*?t=(\\d+))?";

        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(regex);
        java.util.regex.Matcher matcher = pattern.matcher(text);

        String videoId = null;
        Integer time = null;

        if (matcher.find()) {
            videoId = matcher.group(1);
            if (matcher.group(2) != null) {
                try {
                    time = Integer.parseInt(matcher.group(2));
                } catch (NumberFormatException ignored) {}
            }
        }

        // fallback untuk raw ID tanpa t=
        if (videoId == null) {
            java.util.regex.Pattern fallback = java.util.regex.Pattern.compile(
                    "(?:youtu\\.be/|youtube\\.com/(?:watch\\?v=|shorts/|embed/))([\\w-]+)");
            java.util.regex.Matcher fm = fallback.matcher(text);
            if (fm.find()) videoId = fm.group(1);
        }
        return new Pair<>(videoId != null ? videoId : "", time);
    }

    /**
     * Loads the user record for the stored userId and writes it into Session through
     * saveUserDetail. Without a userId, nothing is sent. A failed request, an empty body, a server
     * error or a JSON error each show a toast, and Session keeps its old data.
     */
    public static void refreshUserData(Context context) {
        Map<String, String> params = new HashMap<>();

        String userId = Session.getUserData("userId");
        if (userId == null || userId.isEmpty()) {
            Log.e("API_DEBUG", "User ID kosong! Tidak bisa refresh user.");
            return;
        }

        params.put(Constant.accessKey, Constant.accessKeyValue);
        params.put("get_user_by_id", "1");
        params.put("id", userId);

        Log.d("API_DEBUG", "refreshUserData id: " + userId);

        ApiConfig.RequestToVolley((result, response) -> {
            Log.d("API_DEBUG", "refreshUserData response: " + response);

            // Guard: request gagal
            if (!result) {
                Toast.makeText(context, "Gagal menghubungi server", Toast.LENGTH_SHORT).show();
                return;
            }
            // Guard: response kosong
            if (response == null || response.trim().isEmpty()) {
                Log.e("API_DEBUG", "Server tidak memberikan response!");
                Toast.makeText(context, "Gagal menerima data dari server!", Toast.LENGTH_LONG).show();
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(response);

                // Guard: field ERROR bisa tidak ada jika server return HTML error
                if (jsonObject.getBoolean(Constant.ERROR)) {
                    String errMsg = jsonObject.optString("message", "Terjadi kesalahan");
                    Log.e("API_DEBUG", "refreshUserData ERROR: " + errMsg);
                    Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                    return;
                }

                // The first nine fields are required: if any is missing, getString throws and
                // nothing is saved. The email count, thread count and last thread date default to
                // "0", "0" and "" when absent.
                JSONObject data = jsonObject.getJSONObject(Constant.DATA);

                Session.saveUserDetail(
                        data.getString("id"),
                        data.getString(Constant.name),
                        data.getString(Constant.email),
                        data.getString(Constant.mobile),
                        data.getString(Constant.gender),
                        data.getString(Constant.quranlastread),
                        data.getString(Constant.PROFILE),
                        data.getString(Constant.REFER_CODE),
                        data.getString(Constant.type),
                        data.optString(Constant.EMAIL_COUNT, "0"),
                        data.optString(Constant.THREAD_COUNT, "0"),
                        data.optString(Constant.LAST_THREAD_DATE, "")
                );

            } catch (JSONException e) {
                Log.e("API_DEBUG", "JSON error: ", e);
                Toast.makeText(context, "Gagal parsing data pengguna", Toast.LENGTH_SHORT).show();
            }

        }, params);
    }

    /** Ambil jumlah email terpisah **/
    public static void fetchEmailCount(Consumer<Integer> callback) {
        // Passes the count for the stored email to callback. Every failure inside, whether a
        // missing email, a failed request, a server error flag or bad JSON, passes 0 instead, so 0
        // can mean either a real zero or a failure.
        String email = Session.getUserData("email");
        if (email == null || email.isEmpty()) {
            Log.e("API_DEBUG", "Email kosong! Tidak bisa ambil email_count.");
            callback.accept(0);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put(Constant.accessKey, Constant.accessKeyValue);
        params.put("get_email_count_by_email", "1");
        params.put("email", email);

        ApiConfig.RequestToVolley((result, response) -> {
            if (result) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.getBoolean("error")) {
                        int count = json.optInt("email_count", 0);
                        callback.accept(count);
                    } else {
                        Log.e("API_DEBUG", "Error dari server: " + json.optString("message"));
                        callback.accept(0);
                    }
                } catch (JSONException e) {
                    Log.e("API_DEBUG", "JSON parsing error", e);
                    callback.accept(0);
                }
            } else {
                Log.e("API_DEBUG", "Request gagal: " + response);
                callback.accept(0);
            }
        }, params);

    }

    /**
     * Maps a choice number to a gradient drawable, but the drawable names do not follow the
     * numbers: 3 gives gradient_five, and any value outside 1 to 4 gives gradient_three.
     */
    public static int getGradient(int gradient) {
        return switch (gradient) {
            case 1 -> R.drawable.gradient_one;
            case 2 -> R.drawable.gradient_two;
            case 3 -> R.drawable.gradient_five;
            case 4 -> R.drawable.gradient_four;
            default -> R.drawable.gradient_three;
        };
    }
}
