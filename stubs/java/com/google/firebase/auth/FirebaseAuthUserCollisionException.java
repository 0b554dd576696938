// Stand-in for a Firebase Authentication error (a sign-in service, not rebuilt here).
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String errorCode, String message) { super(errorCode, message); }
}
