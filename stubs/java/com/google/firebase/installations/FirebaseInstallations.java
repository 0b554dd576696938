// Stand-in for com.google.firebase.installations.FirebaseInstallations (Firebase, not served by a registry
// here). The installation id is made on this device: a random id created on first use and kept in the app's
// own SharedPreferences, handed out through a real play-services Task.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.android.gms.tasks.Tasks;

import java.nio.ByteBuffer;
import java.util.UUID;

public class FirebaseInstallations {
    private static FirebaseInstallations instance;
    private final SharedPreferences store;

    private FirebaseInstallations(Context context) {
        store = context.getSharedPreferences("firebase_installations_standin", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) instance = new FirebaseInstallations(FirebaseApp.getInstance().getApplicationContext());
        return instance;
    }

    public synchronized Task<String> getId() {
        String fid = store.getString("fid", null);
        if (fid == null) {
            UUID uuid = UUID.randomUUID();
            ByteBuffer bytes = ByteBuffer.allocate(16);
            bytes.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
            fid = Base64.encodeToString(bytes.array(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            store.edit().putString("fid", fid).apply();
        }
        return Tasks.forResult(fid);
    }
}
