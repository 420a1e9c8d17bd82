package com.obdaren.facebookmessengerhelper;

import com.facebook.CallbackManager;

/**
 * Holds the app's Facebook Messenger page id and the Facebook callback manager that the activity
 * hands its results to.
 */
public class FacebookMessengerHelper {
    public static CallbackManager callbackManager;
    private static FacebookMessengerHelper helper;
    private static String facebookMessengerPageId;

    public static FacebookMessengerHelper instance() {
        if (helper == null) {
            helper = new FacebookMessengerHelper();
        }
        return helper;
    }

    public static void setFacebookMessengerPageId(String pageId) {
        facebookMessengerPageId = pageId;
    }

    public static String getFacebookMessengerPageId() {
        return facebookMessengerPageId;
    }
}
