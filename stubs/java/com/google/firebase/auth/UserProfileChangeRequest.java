// Stand-in for Firebase Authentication's profile change (a sign-in service, not rebuilt here).
package com.google.firebase.auth;

/**
 * Only a display name; Firebase's builder also has setPhotoUri.
 */
public class UserProfileChangeRequest {
    private final String displayName;

    private UserProfileChangeRequest(String displayName) { this.displayName = displayName; }

    public String getDisplayName() { return displayName; }

    public static class Builder {
        private String displayName;

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public UserProfileChangeRequest build() { return new UserProfileChangeRequest(displayName); }
    }
}
