// Stand-in for Firebase Authentication's extra sign-in info (a sign-in service, not rebuilt here).
package com.google.firebase.auth;

public class AdditionalUserInfo {
    private final boolean newUser;

    AdditionalUserInfo(boolean newUser) { this.newUser = newUser; }

    /** True when this sign-in made the account. */
    public boolean isNewUser() { return newUser; }
}
