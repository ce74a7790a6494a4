package com.facebook;

/**
 * Stand-in for Facebook's access token (the Facebook SDK is not rebuilt here): it holds the
 * account that the user gave at login, and the current token that the trackers report.
 */
public class AccessToken {
    private static AccessToken current;

    final String userId;
    final String name;
    final String email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        if (old != token) {
            AccessTokenTracker.reportChange(old, token);
        }
    }
}
