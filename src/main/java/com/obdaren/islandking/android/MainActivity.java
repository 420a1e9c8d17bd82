/*
 * Customizes the inherited base activity through three overrides, each returning a fixed string:
 * the Google Play public key, the log tag and the Messenger page id.
 */
package com.obdaren.islandking.android;

import com.obdaren.baseapp.CrazyPlanetInternationalBaseActivity;

public class MainActivity extends CrazyPlanetInternationalBaseActivity {
	@Override
	public String getGooglePlayPublicKey() {
    	return "";
    }

    @Override
    public String getLogTag() {
        return "[Aladin]";
    }

    @Override
    public String getMessengerPageId() {
        return "YOUR_MESSENGER_PAGE_ID";
    }
}
