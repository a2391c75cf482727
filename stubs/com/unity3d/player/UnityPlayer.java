// Stand-in for Unity's own UnityPlayer, which comes with the Unity engine and can't be had here.
// It holds only the two members the plug-in calls; the game's real class replaces it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** Unity sets this to its player activity. */
    public static Activity currentActivity;

    /** Prints the message that Unity would deliver to the method of the named object. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println(gameObject + " " + methodName + " " + message);
    }
}
