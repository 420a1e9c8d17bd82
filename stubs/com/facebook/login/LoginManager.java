package com.facebook.login;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's LoginManager: Facebook's servers are not to be had, so a request
 * to reauthorize data access is only logged, under the tag "LoginManager".
 */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void reauthorizeDataAccess(Activity activity) {
        Log.i("LoginManager", "reauthorizeDataAccess from " + activity.getClass().getName());
    }
}
