/*
 * Robolectric tests of the methods MainActivity offers the game: launch and later links, sharing
 * text and images, clipboard, package lookup, Facebook reauthorization, SMS, vibration,
 * notification state, permission results, and exiting. Each test launches a fresh activity through
 * UnityGameExample.launch with the static message list cleared. Outcomes are checked through
 * Robolectric shadows for started intents and system services, through ShadowLog entries, and
 * through UnityPlayer.messages for what reaches the game.
 */
package com.obdaren.baseapp;

import static com.obdaren.islandking.android.UnityGameExample.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import com.obdaren.islandking.android.MainActivity;
import com.obdaren.islandking.android.UnityGameExample;
import com.obdaren.facebookmessengerhelper.FacebookMessengerHelper;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        // The message list is static, so it is cleared so that each test sees only its own
        // messages.
        UnityPlayer.messages.clear();
        activity = launch(null).get();
    }

    /**
     * Returns the messages logged under one tag, in the order they were logged.
     */
    private List<String> logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).toList();
    }

    @Test
    public void startSetsUpTheActivity() {
        // Launching sets the static currentActivity, which ClipboardTools.getTextFromClipboard
        // reads in place of a Context argument.
        assertSame(activity, CrazyPlanetInternationalBaseActivity.currentActivity);
        assertTrue(logged("[Aladin]").contains("onCreate..."));
        assertEquals("YOUR_MESSENGER_PAGE_ID", FacebookMessengerHelper.getFacebookMessengerPageId());
        assertNotNull(FacebookMessengerHelper.callbackManager);
        assertTrue(activity.getBackgroundThreadHandler().getLooper().getThread().isAlive());
        // Launched without a link, so the launch URL data is the empty string.
        assertEquals("", activity.getLaunchUrlData());
    }

    @Test
    public void launchLinkAndLaterLinkReachTheGame() {
        ActivityController<MainActivity> controller = launch("islandking://invite?from=7");
        assertEquals("islandking://invite?from=7", controller.get().getLaunchUrlData());
        // A link arriving later is sent to the game as OnNewIntentLink, while getLaunchUrlData
        // still returns the link the activity was launched with.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("islandking://gift/3")));
        assertEquals(List.of("Native.OnNewIntentLink: islandking://gift/3"), UnityPlayer.messages);
        assertEquals("islandking://invite?from=7", controller.get().getLaunchUrlData());
    }

    @Test
    public void shareTextStartsAChooserAndTheShareResultReachesTheGame() {
        activity.shareText("Island", "Come and play");
        // shareText starts a chooser; the actual send intent rides inside it as EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Come and play", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Island", send.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.LaunchNativeShare("Come and play");
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled share reaches the game as OnLaunchNativeShareComplete with 0.
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("Native.OnLaunchNativeShareComplete: 0"), UnityPlayer.messages);
    }

    @Test
    public void shareImgSharesTheBytesThroughTheFileProvider() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        activity.ShareImg(png);
        // The bytes are written unchanged to tempShare/pic.png under the app's files directory
        // before being shared.
        assertArrayEquals(png, Files.readAllBytes(new File(activity.getFilesDir(), "tempShare/pic.png").toPath()));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a content URI from the app's file provider authority, with the same
        // tempShare/pic.png path.
        assertEquals("content://com.obdaren.islandking.android.fileprovider/tempShare/pic.png", stream.toString());
    }

    @Test
    public void clipboardGivesBackWhatWasCopied() {
        // An empty clipboard yields "" rather than null, as ClipboardTools returns.
        assertEquals("", activity.getTextFromClipboard());
        activity.copyTextToClipboard("code 7F3K");
        assertEquals("code 7F3K", activity.getTextFromClipboard());
    }

    @Test
    public void isAppInstalledKnowsThisPackageOnly() {
        // Robolectric knows only the app's own package, so any other name reports false.
        assertTrue(activity.isAppInstalled("com.obdaren.islandking.android"));
        assertFalse(activity.isAppInstalled("com.example.absent"));
    }

    @Test
    public void reauthorizeFacebookDataAccessAsksFacebook() {
        activity.reauthorizeFacebookDataAccess();
        assertEquals(1, logged("LoginManager").size());
    }

    @Test
    public void jumpToSendSmsStartsAnSmsIntentOnlyWithBothFields() {
        // A phone number without text, and text without a number, each start nothing.
        activity.JumpToSendSMS("5551234", "");
        activity.JumpToSendSMS("", "hi");
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.JumpToSendSMS("5551234", "Join me");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // The number becomes an smsto: URI, and the text travels in the sms_body extra.
        assertEquals(Uri.parse("smsto:5551234"), sms.getData());
        assertEquals("Join me", sms.getStringExtra("sms_body"));
    }

    @Test
    public void vibrateAndNotificationState() {
        activity.vibrate(300);
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(activity.isNotificationEnabled());
        // Turning notifications off in the NotificationManager shadow flips the result, which
        // NotificationsUtils reads through NotificationManagerCompat.
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(activity.isNotificationEnabled());
    }

    @Test
    public void permissionResultsAreLoggedPerPermissionAndSettingsOpen() {
        // Results are matched to permissions by index, so CAMERA is logged Granted! and
        // RECORD_AUDIO Denied!.
        activity.onRequestPermissionsResult(101, new String[] {"CAMERA", "RECORD_AUDIO"},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        List<String> logs = logged("[Aladin]");
        assertTrue(logs.contains("onRequestPermissionsResult: CAMERA Granted!"));
        assertTrue(logs.contains("onRequestPermissionsResult: RECORD_AUDIO Denied!"));

        activity.requestPermission();
        // requestPermission opens the system settings screen rather than asking for a permission.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void exitGameEndsTheProcessAndDeviceInfoIsEmpty() {
        assertEquals("", activity.GetMacAddr());
        assertEquals("", activity.getDiveceInfo());
        // trapExit makes System.exit throw a SecurityException so that the test can see it, and
        // the finally block removes the security manager again so later tests can exit normally.
        UnityGameExample.trapExit();
        try {
            assertThrows(SecurityException.class, activity::OnExitGame);
        } finally {
            System.setSecurityManager(null);
        }
    }
}
