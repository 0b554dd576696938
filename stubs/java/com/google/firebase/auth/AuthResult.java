// Stand-in for Firebase Authentication's sign-in result (a sign-in service, not rebuilt here).
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;
    private final AdditionalUserInfo additionalUserInfo;

    AuthResult(FirebaseUser user, AdditionalUserInfo additionalUserInfo) {
        this.user = user;
        this.additionalUserInfo = additionalUserInfo;
    }

    public FirebaseUser getUser() { return user; }

    public AdditionalUserInfo getAdditionalUserInfo() { return additionalUserInfo; }
}
