// Stand-in for com.google.firebase.FirebaseApp (Firebase, not served by a registry here): gives the Auth and
// Installations stand-ins the running application, found the way the framework keeps it (no Context is handed in).
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();

    public static FirebaseApp getInstance() {
        return INSTANCE;
    }

    public Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application context", e);
        }
    }
}
