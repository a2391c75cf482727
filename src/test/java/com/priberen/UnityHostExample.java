/*
 * Runs each plug-in call once the way a Unity host would and prints what it returns or shows, so a
 * person can read the outcome for a chosen locale, permission state and store setup. System
 * properties pick these: the locale tag, whether permissions start held or the system prompt
 * denies, and which store handler can resolve. The static helpers of VKUnityBridgeTest install
 * those handlers, press the dialog button and feed back the permission result. Messages meant for
 * Unity appear on standard output through the UnityPlayer stub.
 */
package com.priberen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays Unity's part for one pass of every call a game makes; asserts nothing. Run it with
 * mvn -q test -Dtest=UnityHostExample [-Dlocale=en-US] [-Dpermissions=grant|deny|granted] [-Dstore=market|web|none]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Shows title, message and positive button label on one line.
     */
    static void print(AlertDialog dialog) {
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                + " / [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
    }

    @Test
    public void run() {
        // The default locale is set before the bridge reads it; with en-US the bridge reports "US"
        // and "en", as the test asserts.
        Locale.setDefault(Locale.forLanguageTag(System.getProperty("locale", "en-US")));
        String permissions = System.getProperty("permissions", "grant");
        String store = System.getProperty("store", "market");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any bridge call, as the tests also do, since the dialog and the started
        // activities are read back through this activity.
        UnityPlayer.currentActivity = activity;
        // With "granted" all four permissions are held up front, so CheckPermissions shows no
        // dialog and the block below is skipped.
        if (permissions.equals("granted")) {
            shadowOf(activity.getApplication()).grantPermissions(VKUnityBridgeTest.ALL_PERMISSIONS);
        }
        // "market" registers a Play Store handler, "web" only a browser for the web page, and
        // "none" neither, so RequestReview then starts nothing.
        if (store.equals("market")) {
            VKUnityBridgeTest.resolve(activity, "market://details?id=", "com.android.vending");
        } else if (store.equals("web")) {
            VKUnityBridgeTest.resolve(activity, "https://play.google.com/store/apps/details?id=", "com.browser");
        }

        VKUnityBridge.init("HostObject", "OnBridgeMessage");
        System.out.println("country: " + VKUnityBridge.GetCountryCode());
        System.out.println("language: " + VKUnityBridge.GetLanguage());
        VKUnityBridge.CheckPermissions("Permissions", "The game needs these to run.", "Allow");
        // Null when no dialog was shown because every permission was already held.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null) {
            print(dialog);
            // Presses the button and returns the permission request the bridge started.
            IntentForResult request = VKUnityBridgeTest.tap(activity, dialog);
            String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            System.out.println("system prompt asks for: " + Arrays.toString(asked));
            // A new int array is all zeros and PERMISSION_GRANTED is 0, so every permission is
            // granted unless "deny" marks the first one denied.
            int[] results = new int[asked.length];
            if (permissions.equals("deny")) {
                results[0] = PackageManager.PERMISSION_DENIED;
            }
            VKUnityBridgeTest.answer(activity, request, results);
            // A different latest dialog means the denial brought the dialog back; it is printed
            // and left unanswered.
            if (ShadowAlertDialog.getLatestDialog() != dialog) {
                print((AlertDialog) ShadowAlertDialog.getLatestDialog());
            }
        }

        VKUnityBridge.RequestReview();
        // Null when no handler matched either store address, as with store=none.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println(started == null ? "review: none started" : "review: " + started.getData()
                + (started.getComponent() == null ? "" : " in " + started.getComponent().getPackageName()));
    }
}
