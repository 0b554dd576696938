// Stand-in for Firebase Authentication's error base (a sign-in service, not rebuilt here).
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
    }
}
