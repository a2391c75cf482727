package com.priberen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VKUnityBridgeTest {
    final ByteArrayOutputStream unity = new ByteArrayOutputStream();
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
        VKUnityBridge.init("SomeObject", "SomeMethod");
        assertEquals("SomeObject SomeMethod {\"errorCode\":100,\"useSdkExit\":false,\"extraInfo\":\"\"}",
                unity.toString().trim());
    }

    static String language(String tag) {
        Locale.setDefault(Locale.forLanguageTag(tag));
        return VKUnityBridge.GetLanguage();
    }

    @Test
    public void languageAndCountryFollowTheLocale() {
        assertEquals("zh-CHS", language("zh-CN"));
        assertEquals("zh-CHS", language("zh"));
        assertEquals("zh-CHT", language("zh-TW"));
        assertEquals("en", language("en-US"));
        assertEquals("US", VKUnityBridge.GetCountryCode());
    }

    Intent resolve(String uri, String packageName) {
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
        resolve("market://details?id=", "com.other.store");
        Intent market = resolve("market://details?id=", "com.android.vending");
        VKUnityBridge.RequestReview();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(market.getData(), started.getData());
        assertEquals("com.android.vending.Main", started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
    }

    @Test
    public void reviewFallsBackToTheWebPageOrNothing() {
        VKUnityBridge.RequestReview();
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent web = resolve("https://play.google.com/store/apps/details?id=", "com.browser");
        VKUnityBridge.RequestReview();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(web.getData(), started.getData());
        assertNull(started.getComponent());
    }
}
