// Stand-in for Firebase Authentication's user (a sign-in service, not rebuilt here): one account kept on this
// device by the FirebaseAuth stand-in.
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;
    private String displayName;
    private final Uri photoUrl;
    private boolean emailVerified;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String displayName, Uri photoUrl, boolean emailVerified) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.emailVerified = emailVerified;
    }

    public String getUid() { return uid; }

    @Nullable
    public String getEmail() { return email; }

    @Nullable
    public String getDisplayName() { return displayName; }

    @Nullable
    public Uri getPhotoUrl() { return photoUrl; }

    public boolean isEmailVerified() { return emailVerified; }

    /** No mail can be sent here: this step stands for the user opening the link, and marks the address verified. */
    public Task<Void> sendEmailVerification() {
        emailVerified = true;
        auth.update(this);
        return Tasks.forResult(null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        displayName = request.getDisplayName();
        auth.update(this);
        return Tasks.forResult(null);
    }
}
