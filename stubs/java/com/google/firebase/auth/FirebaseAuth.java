// Stand-in for Firebase Authentication, a sign-in service that is not rebuilt here. Accounts are kept on this
// device only (the app's own SharedPreferences): sign up and sign in with e-mail and password, sign-in with a
// Google ID token credential, password reset and e-mail verification without mail, sign out.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class FirebaseAuth {
    /** Stored in place of a password hash after a reset was asked for. */
    private static final String RESET = "reset";
    private static FirebaseAuth instance;
    private final SharedPreferences store;

    private FirebaseAuth(Context context) {
        store = context.getSharedPreferences("firebase_auth_standin", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth(FirebaseApp.getInstance().getApplicationContext());
        return instance;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        String email = store.getString("current", null);
        return email == null ? null : load(email);
    }

    /**
     * Neither the address nor the password is checked here, unlike Firebase Authentication, which
     * rejects an empty address or password, a malformed address and a password under six
     * characters.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (load(email) != null) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), email, null, null, false);
        save(user, hash(user.getUid(), password));
        return signedIn(user, true);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = load(email);
        if (user == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        String stored = account(email).optString("password", "");
        if (stored.equals(RESET)) {
            // A reset was asked for: the next password given for this address becomes its password.
            save(user, hash(user.getUid(), password));
        } else if (!stored.equals(hash(user.getUid(), password))) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        return signedIn(user, false);
    }

    /** Signs in with a Google ID token (a JWT): its e-mail names the local account, made on first use. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        JSONObject claims;
        try {
            // Only the token's payload is read and its signature is never verified, unlike
            // Firebase Authentication, which checks the token with its servers before signing in.
            String[] parts = credential.getIdToken().split("\\.");
            claims = new JSONObject(new String(Base64.decode(parts[1],
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8));
        } catch (RuntimeException | JSONException e) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed."));
        }
        String email = claims.optString("email", "");
        if (email.isEmpty()) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential has no email."));
        }
        FirebaseUser user = load(email);
        boolean isNew = user == null;
        String uid = isNew ? UUID.randomUUID().toString().replace("-", "") : user.getUid();
        String name = claims.optString("name", isNew ? null : user.getDisplayName());
        String picture = claims.optString("picture", "");
        Uri photo = picture.isEmpty() ? (isNew ? null : user.getPhotoUrl()) : Uri.parse(picture);
        user = new FirebaseUser(this, uid, email, name, photo, true);
        save(user, isNew ? "" : account(email).optString("password", ""));
        return signedIn(user, isNew);
    }

    /** No mail is sent: this stands for the reset link; the next password given at sign-in becomes the password. */
    public Task<Void> sendPasswordResetEmail(String email) {
        FirebaseUser user = load(email);
        if (user == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        save(user, RESET);
        return Tasks.forResult(null);
    }

    public void signOut() {
        store.edit().remove("current").apply();
    }

    void update(FirebaseUser user) {
        save(user, account(user.getEmail()).optString("password", ""));
    }

    private Task<AuthResult> signedIn(FirebaseUser user, boolean isNew) {
        store.edit().putString("current", key(user.getEmail())).apply();
        // The returned task is already complete, as is every task this stub returns; Firebase
        // Authentication completes its tasks later, once its servers answer.
        return Tasks.forResult(new AuthResult(user, new AdditionalUserInfo(isNew)));
    }

    private JSONObject account(String email) {
        try {
            return new JSONObject(store.getString("account:" + key(email), "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private FirebaseUser load(String email) {
        JSONObject stored = account(email);
        if (!stored.has("uid")) return null;
        String photo = stored.optString("photo", "");
        return new FirebaseUser(this, stored.optString("uid"), stored.optString("email"),
                stored.isNull("name") ? null : stored.optString("name"), photo.isEmpty() ? null : Uri.parse(photo),
                stored.optBoolean("verified"));
    }

    private void save(FirebaseUser user, String passwordHash) {
        JSONObject stored = new JSONObject();
        try {
            stored.put("uid", user.getUid()).put("email", user.getEmail()).put("name", user.getDisplayName())
                    .put("photo", user.getPhotoUrl() == null ? "" : user.getPhotoUrl().toString())
                    .put("verified", user.isEmailVerified()).put("password", passwordHash);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        store.edit().putString("account:" + key(user.getEmail()), stored.toString()).apply();
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase();
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
