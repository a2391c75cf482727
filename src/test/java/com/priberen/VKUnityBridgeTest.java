/*
 * Checks VKUnityBridge under Robolectric by reading what it sends to Unity: the UnityPlayer stub
 * prints each message, setUp redirects standard output into a buffer and tearDown restores it.
 * Each test builds a fresh activity and publishes it through UnityPlayer.currentActivity before
 * calling the bridge. Static helpers fake store handlers in the package manager, press the
 * permission dialog's button and return a permission result, and UnityHostExample reuses them.
 */
package com.priberen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VKUnityBridgeTest {
    /**
     * Collects every line sent to Unity; autoflush makes each println visible to toString at once.
     */
    final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    /**
     * The real standard output, kept so tearDown can put it back.
     */
    final PrintStream out = System.out;
    Activity activity;

    @Before
    public void setUp() {
        System.setOut(new PrintStream(unity, true));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void tearDown() {
        System.setOut(out);
    }

    @Test
    public void initAnswersTheRegisteredObjectAndMethod() {
        // One line, "object method json", with errorCode 100 and the registered names echoed back.
        VKUnityBridge.init("SomeObject", "SomeMethod");
        assertEquals("SomeObject SomeMethod {\"errorCode\":100,\"useSdkExit\":false,\"extraInfo\":\"\"}",
                unity.toString().trim());
    }

    /**
     * The default locale is changed and not restored, so later reads in the same test see the last
     * tag set.
     */
    static String language(String tag) {
        Locale.setDefault(Locale.forLanguageTag(tag));
        return VKUnityBridge.GetLanguage();
    }

    @Test
    public void languageAndCountryFollowTheLocale() {
        // Both zh-CN and bare zh map to "zh-CHS" and zh-TW to "zh-CHT", while other locales give
        // their plain language code.
        assertEquals("zh-CHS", language("zh-CN"));
        assertEquals("zh-CHS", language("zh"));
        assertEquals("zh-CHT", language("zh-TW"));
        assertEquals("en", language("en-US"));
        // Read from the last default set, en-US.
        assertEquals("US", VKUnityBridge.GetCountryCode());
    }

    /**
     * Makes the package manager resolve a view intent for uri plus this app's package name to an
     * activity named packageName + ".Main"; the intent is returned so a test can compare its data.
     */
    static Intent resolve(Activity activity, String uri, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri + activity.getPackageName()));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
        return intent;
    }

    @Test
    public void reviewOpensThePlayStoreApp() {
        // Two handlers match the market address; the class name check below proves the bridge
        // picks com.android.vending over the other.
        resolve(activity, "market://details?id=", "com.other.store");
        Intent market = resolve(activity, "market://details?id=", "com.android.vending");
        VKUnityBridge.RequestReview();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(market.getData(), started.getData());
        assertEquals("com.android.vending.Main", started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
    }

    @Test
    public void reviewFallsBackToTheWebPageOrNothing() {
        // No handler registered yet, so nothing may be started.
        VKUnityBridge.RequestReview();
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent web = resolve(activity, "https://play.google.com/store/apps/details?id=", "com.browser");
        VKUnityBridge.RequestReview();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(web.getData(), started.getData());
        // Unlike the market case, the web fallback names no component.
        assertNull(started.getComponent());
    }

    /**
     * The four permissions the bridge requires; tests grant a subset to leave the rest missing.
     */
    static final String[] ALL_PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE};
    /**
     * Sent once every permission is held: errorCode 101.
     */
    static final String OK = "{\"errorCode\":101,\"useSdkExit\":false,\"extraInfo\":\"\"}";

    /**
     * Returns the latest dialog, or null when the bridge showed none.
     */
    AlertDialog checkPermissions(String... granted) {
        shadowOf(activity.getApplication()).grantPermissions(granted);
        VKUnityBridge.init("Game", "OnResult");
        VKUnityBridge.CheckPermissions("Title", "Why", "Retry");
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static IntentForResult tap(Activity activity, AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work runs on the main looper, so it is idled before the started request is
        // read.
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Builds what the system permission screen returns: the requested names and one result per
     * entry in the same order, then delivers it and idles so the bridge's handling runs.
     */
    static void answer(Activity activity, IntentForResult request, int... results) {
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void missingPermissionsAreAskedForThroughTheDialog() {
        AlertDialog dialog = checkPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE);
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Why", shadowOf(dialog).getMessage());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertFalse(shadowOf(dialog).isCancelable());
        IntentForResult request = tap(activity, dialog);
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Sorted so the check does not depend on the order the bridge asks in.
        Arrays.sort(asked);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        answer(activity, request, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertTrue(unity.toString().trim().endsWith("Game OnResult " + OK));
        // No fragment is left attached once every permission is granted.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void heldPermissionsAnswerAtOnce() {
        assertNull(checkPermissions(ALL_PERMISSIONS));
        assertTrue(unity.toString().trim().endsWith(OK));
    }

    @Test
    public void aDenialOrAnEmptyResultShowsTheDialogAgain() {
        // Nothing granted, so all four are missing; the second answer marks one denied.
        AlertDialog dialog = checkPermissions();
        answer(activity, tap(activity, dialog), PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        // An empty result array also brings the dialog back, and the OK message is never sent.
        answer(activity, tap(activity, again));
        assertNotSame(again, ShadowAlertDialog.getLatestDialog());
        assertFalse(unity.toString().contains(OK));
    }
}
