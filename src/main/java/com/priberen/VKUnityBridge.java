/*
 * Holds the static entry points that Unity calls, plus the channel that sends results back to
 * Unity. init stores the target game object and method name. Each later callback sends a JSON
 * string with errorCode, useSdkExit false and an empty extraInfo to that target, so init must run
 * first. The other methods report locale data, start the PermissionRequest flow with Unity's
 * current activity, and open the app's store page.
 */
package com.priberen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VKUnityBridge {
    /**
     * This field and msFunction are null until init sets them.
     */
    static String msGameObject;
    static String msFunction;

    //return value keys
    final static String error_code = "errorCode";
    final static String use_sdk_exit = "useSdkExit";
    final static String extra_info = "extraInfo";

    public static void init(String UnityGameobject, String function)
    {
        msGameObject = UnityGameobject;
        msFunction = function;
        // Sends code 100 straight away, so Unity gets a callback as soon as the bridge is set up.
        callbackToUnity(100);
    }

    /**
     * For a permission success this builds {"errorCode":101,"useSdkExit":false,"extraInfo":""}. If
     * a JSONException is thrown it is only printed, and no message is sent.
     */
    static void callbackToUnity(int errorCode) {
        JSONObject result = new JSONObject();
        try {
            result.put(error_code, errorCode);
            result.put(use_sdk_exit,false);
            result.put(extra_info,"");
            callbackToUnity(result);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private static void callbackToUnity(JSONObject result) {
        UnityPlayer.UnitySendMessage(msGameObject,msFunction,result.toString());
    }

    public void Exit(){

    }

    /**
     * Returns the country code of the default locale, which can be an empty string.
     */
    public static String GetCountryCode(){
        return Locale.getDefault().getCountry();
    }

    @TargetApi(android.os.Build.VERSION_CODES.GINGERBREAD)
    public static String GetLanguage(){
        String language = Locale.getDefault().getLanguage();
        // Chinese is split by script. A zh locale with no country or with CN gives zh-CHS, and any
        // other country, such as TW, gives zh-CHT. Other languages, such as en, are returned
        // unchanged.
        if("zh".equals(language)){
            String country = Locale.getDefault().getCountry();
            if(country.isEmpty() || country.equals("CN")){
                language = "zh-CHS";
            }else{
                language = "zh-CHT";
            }
        }
        return language;
    }

    public static void CheckPermissions(String permissionTitle, String permissionDesc, String dialogButtonOK){
        PermissionRequest request = new PermissionRequest(permissionTitle, permissionDesc, dialogButtonOK, UnityPlayer.currentActivity);
        // Passing false means a missing permission shows the dialog first instead of the system
        // prompt.
        request.CheckAndRequestPermissions(false);
    }

    public static void RequestReview(){
        Activity context = UnityPlayer.currentActivity;
        String appId = context.getPackageName();
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
        boolean marketFound = false;
        final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(rateIntent, 0);
        for (final ResolveInfo otherApp : otherApps) {
            // When the Play Store app is among the handlers, the intent is pinned to it, so no
            // chooser or other store app picks it up.
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                final ActivityInfo otherAppActivity = otherApp.activityInfo;
                final ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                rateIntent.setComponent(componentName);
                marketFound = true;
                break;
            }
        }

        // market app not available on user's phone
        if (!marketFound) {
            final String playUrl = "https://play.google.com/store/apps/details?id=";
            rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(playUrl + appId));
            // Without the store app, the web page opens only if some activity can handle it, which
            // avoids ActivityNotFoundException.
            if (rateIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(rateIntent);
            }
            return;
        }

        // Starts the store in its own task, resets that task if needed, and clears any activities
        // above the target.
        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(rateIntent);
    }
}
