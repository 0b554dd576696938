package com.talderix.hijrahapp.providers.fav;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The saved items ("Item tersimpan"): one SQLite table of titles, each with the saved object
 * (Java-serialized) and the provider that tells FavFragment how to open it. A title is saved once
 * per provider.
 */
public class FavDbAdapter {
    private static final String DATABASE_NAME = "favorites.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "favorites";

    private final Context mContext;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, obj BLOB, provider TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public FavDbAdapter(Context context) {
        mContext = context;
    }

    public FavDbAdapter open() {
        if (mDb == null) {
            mDb = new DatabaseHelper(mContext.getApplicationContext()).getWritableDatabase();
        }
        return this;
    }

    /**
     * True when the title is not saved yet under this provider.
     */
    public boolean checkEvent(String title, Serializable obj, String provider) {
        try (Cursor c = mDb.query(TABLE, new String[]{"_id"}, "title=? AND provider=?",
                new String[]{title, provider}, null, null, null)) {
            return c.getCount() == 0;
        }
    }

    public void addFavorite(String title, Serializable obj, String provider) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("obj", serializeObject(obj));
        values.put("provider", provider);
        mDb.insert(TABLE, null, values);
    }

    /**
     * Columns _id, title, obj and provider, newest first when desc.
     */
    public Cursor getFavorites(boolean desc) {
        return mDb.query(TABLE, new String[]{"_id", "title", "obj", "provider"}, null, null, null, null,
                "_id " + (desc ? "DESC" : "ASC"));
    }

    /**
     * In the order the saved-items list shows ("order_desc" of "fav_prefs", newest first by
     * default), so a list position finds its row.
     */
    public Cursor getFavorites() {
        return getFavorites(mContext.getSharedPreferences("fav_prefs", Context.MODE_PRIVATE).getBoolean("order_desc", true));
    }

    public void deleteFav(String title) {
        mDb.delete(TABLE, "title=?", new String[]{title});
    }

    public void emptyDatabase() {
        mDb.delete(TABLE, null, null);
    }

    private static byte[] serializeObject(Serializable obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }

    /**
     * The saved object back, or null when the bytes hold none.
     */
    public static Serializable readSerializedObject(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (Serializable) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            return null;
        }
    }
}
