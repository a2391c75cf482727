/*
 * Makes sure the app holds four runtime permissions and reports the result to Unity through
 * VKUnityBridge. CheckAndRequestPermissions collects the permissions not yet granted. On success
 * it sends callback code 101. Otherwise it either shows a blocking dialog or asks the system
 * through a fragment with no view. The dialog's button calls CheckAndRequestPermissions again with
 * doRequest true, and a denied request shows the dialog again, so the cycle repeats until every
 * permission is granted. Every dialog and fragment uses the activity given to the constructor, so
 * that activity must stay alive while the flow runs.
 */
package com.priberen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.HashSet;

/**
 * Holds the dialog texts and the activity for one permission flow; each call to
 * VKUnityBridge.CheckPermissions creates a new instance.
 */
public class PermissionRequest {
    String titleText;
    String descText;
    String buttonText;
    Activity currentActivity;

    /**
     * Checked in onRequestPermissionsResult, so that the fragment handles only results for its own
     * request.
     */
    static final int PERMISSIONS_REQUEST_CODE = 1;
    public PermissionRequest(String title, String desc, String button, Activity activity){
        titleText = title;
        descText = desc;
        buttonText = button;
        currentActivity = activity;
    }

    /**
     * With doRequest false, a missing permission first shows the explanation dialog; with true, it
     * goes straight to the system prompt.
     */
    public void CheckAndRequestPermissions(boolean doRequest){
        // Below Android 6.0 permissions are granted at install time, so success is reported
        // without checking.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M){
            RequestSucceed();
        }else{
            String[] permissions = new String[]{
                android.Manifest.permission.INTERNET,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_WIFI_STATE,
                android.Manifest.permission.ACCESS_NETWORK_STATE
            };
            // The set keeps each missing permission only once; the order of the array built from
            // it is not fixed.
            HashSet<String> permissionsNeedRequest = new HashSet<>();
            for (int i = 0; i < permissions.length; i++) {
                int requestState = ContextCompat.checkSelfPermission(currentActivity, permissions[i]);
                if(requestState != PackageManager.PERMISSION_GRANTED){
                    permissionsNeedRequest.add(permissions[i]);
                }
            }
            if(permissionsNeedRequest.isEmpty()){
                RequestSucceed();
            }else{
                if(doRequest){
                    RequestPermission(permissionsNeedRequest.toArray(new String[permissionsNeedRequest.size()]));
                }else{
                    ShowPermissionGrantFailedDialog();
                }
            }
        }
    }

    /**
     * The fragment is added without a container view (id 0), so it has no UI. It asks for the
     * permissions in onStart, once it is attached and started, and removes itself after it handles
     * the result.
     */
    @TargetApi(android.os.Build.VERSION_CODES.M)
    private void RequestPermission(String[] permissions){
        try{
            final FragmentManager fragmentManager = currentActivity.getFragmentManager();
            // Headless fragment used to receive the permission result callback
            Fragment request = new Fragment(){
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onStart() {
                    super.onStart();
                    requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
                }

                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    if(requestCode == PERMISSIONS_REQUEST_CODE){
                        // An empty result array counts as a failure; otherwise every entry must be
                        // granted.
                        boolean res = grantResults.length > 0;
                        for (int i = 0; res && i < grantResults.length; i++) {
                            if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                                res = false;
                                break;
                            }
                        }
                        if(res){
                            RequestSucceed();
                        }else{
                            RequestFail();
                        }

                        // Removing the fragment after the result keeps it from staying attached to
                        // the activity.
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.remove(this);
                        fragmentTransaction.commit();
                    }
                }
            };

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(0, request);
            fragmentTransaction.commit();

        }catch (Exception exception) {
            // If creating or committing the fragment throws, the dialog is shown so the user can
            // try again.
            ShowPermissionGrantFailedDialog();
        }
    }

    private void RequestSucceed(){
        VKUnityBridge.callbackToUnity(101);
    }

    private void RequestFail(){
        ShowPermissionGrantFailedDialog();
    }

    /**
     * The dialog can't be cancelled, so its button is the only way out, and the button starts a
     * request for whatever permissions are still missing.
     */
    private void ShowPermissionGrantFailedDialog(){
        new AlertDialog.Builder(currentActivity).setTitle(titleText).
        setMessage(descText).
        setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                CheckAndRequestPermissions(true);
            }
        }).
        setCancelable(false).
        show();
    }
}
