package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for Facebook's login manager: logging out clears the current access token.
 */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        // The stand-in has one way of logging in, whatever the behaviour asked for
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
