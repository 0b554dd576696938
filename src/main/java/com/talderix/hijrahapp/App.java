/*
 * Sets up process-wide state once, in onCreate: it stores itself in two static fields, fills
 * Config's context and auth, books the next daily alarm run, creates the data holders and loads
 * the Arabic typefaces. Screens reach this state through getApp or getInstance. The files are
 * opened later by the load methods, which hand each holder its path under the external files
 * directory. getSuraName reads its names lazily from resources, and deleteAllData clears the
 * downloaded data folder.
 */
package com.talderix.hijrahapp;

import android.app.Application;
import android.graphics.Typeface;
import android.widget.Toast;

import com.talderix.hijrahapp.providers.alarm.service.DailyAlarmScheduler;
import com.talderix.hijrahapp.providers.beatifulquran.model.MetaData;
import com.talderix.hijrahapp.providers.beatifulquran.model.QArti;
import com.talderix.hijrahapp.providers.beatifulquran.model.QIndopack;
import com.talderix.hijrahapp.providers.beatifulquran.model.QUstmani;
import com.talderix.hijrahapp.providers.dzikir.ZikirDatabase;
import com.talderix.hijrahapp.providers.fus.FusDB;
import com.talderix.hijrahapp.providers.hisnulmuslim.HisnulDatabase;
import com.talderix.hijrahapp.providers.kamus.KamusDatabase;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;

/**
 * The application: holds the database holders, the Quran metadata and the Arabic typefaces that
 * every screen shares. The databases are the files util.Extractor unpacks into the external files
 * directory; each loader opens its file, and reopens nothing that is already open.
 */
public class App extends Application {
    /**
     * Set in onCreate to the same object as instance, and null before it runs, so the static
     * getters work only once the application exists.
     */
    public static App app;
    public static App instance;

    public MetaData metaData;
    public QArti qarti;
    public QIndopack qIndopack;
    public QUstmani qUstmani;
    public FusDB fusDB;
    public KamusDatabase kamusDB;
    public ZikirDatabase zikirDB;
    public HisnulDatabase hisnulDB;

    public Typeface faceIndopak;
    public Typeface faceUthmani;
    public Typeface faceIndopak2;

    /**
     * Filled on the first getSuraName call and then kept for the life of the process.
     */
    private String[] suraNames;

    public static App getApp() {
        return app;
    }

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static references are assigned first, so anything called later in onCreate can
        // already reach the application.
        app = this;
        instance = this;
        Config.appContext = getApplicationContext();
        // Runs on every process start; DailyAlarmScheduler's PendingIntent uses a fixed request
        // code with FLAG_UPDATE_CURRENT, so this replaces any earlier booking rather than adding
        // one.
        DailyAlarmScheduler.schedule(this);
        Config.mAuth = FirebaseAuth.getInstance();

        metaData = new MetaData();
        qarti = new QArti();
        qIndopack = new QIndopack();
        qUstmani = new QUstmani();
        fusDB = new FusDB();
        kamusDB = new KamusDatabase();
        zikirDB = new ZikirDatabase();
        hisnulDB = new HisnulDatabase();

        faceIndopak = Typeface.createFromAsset(getAssets(), "fonts/indopak.ttf");
        faceUthmani = Typeface.createFromAsset(getAssets(), "fonts/uthmani.ttf");
        // A bold style derived from the IndoPak face, not a separate font file.
        faceIndopak2 = Typeface.create(faceIndopak, Typeface.BOLD);
    }

    /**
     * Name of sura number sura (1..114), from R.array.sura_name_id.
     */
    public static String getSuraName(int sura) {
        if (app.suraNames == null) {
            app.suraNames = app.getResources().getStringArray(R.array.sura_name_id);
        }
        // The sura number is 1-based and the array is 0-based: sura 1 reads index 0, and sura 114
        // reads index 113.
        return app.suraNames[sura - 1];
    }

    private String dbPath(String name) {
        // For example, "qarti" becomes the absolute path of a file named qarti in the app's
        // external files directory.
        return new File(getExternalFilesDir(null), name).getAbsolutePath();
    }

    public boolean loadQarti() {
        return qarti.load(this, dbPath("qarti"));
    }

    public boolean loadQIndopack() {
        return qIndopack.load(this, dbPath("qindopack"));
    }

    public boolean loadQUstmani() {
        return qUstmani.load(this, dbPath("quranustmani"));
    }

    public boolean loadFus() {
        return fusDB.load(this, dbPath("fus"));
    }

    public boolean loadKamus() {
        return kamusDB.load(this, dbPath("kamus"));
    }

    public boolean loadDzikir() {
        return zikirDB.load(this, dbPath("dzikir"));
    }

    public boolean loadHisnul() {
        return hisnulDB.load(this, dbPath("hisnulmuslim"));
    }

    /**
     * Opens every extracted database; each is tried even when an earlier one fails.
     */
    public boolean loadAllData() {
        // The &= operator evaluates its right side even when ok is already false, unlike &&, so a
        // failed load never skips the ones after it.
        boolean ok = loadQarti();
        ok &= loadQIndopack();
        ok &= loadQUstmani();
        ok &= loadDzikir();
        ok &= loadFus();
        ok &= loadKamus();
        ok &= loadHisnul();
        return ok;
    }

    /**
     * Deletes what the app downloaded (murattal, dzikir and doa audio under data/); the databases
     * stay, as they come with the app.
     */
    public boolean deleteAllData() {
        boolean ok = deleteRecursive(new File(getExternalFilesDir(null), "data"));
        Toast.makeText(this, ok ? "Data unduhan dihapus" : "Gagal menghapus data", Toast.LENGTH_SHORT).show();
        return ok;
    }

    private static boolean deleteRecursive(File file) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops at
        // leaves.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // Gives true when the path is already gone. The children's results are ignored, and the
        // return value is only this path's own delete, which fails while any child is left.
        return !file.exists() || file.delete();
    }
}
