package com.google.firebase;

import android.app.Activity;

/**
 * Stand-in for Firebase's Unity player activity, the engine's activity that the base activity
 * extends. The engine is not rebuilt here: this is a plain Activity.
 */
public class MessagingUnityPlayerActivity extends Activity {
}
