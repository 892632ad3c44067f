/* Stand-in for the Unity player, the engine that hosts the plug-in; it is not rebuilt here. */
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    /** Prints each message that would reach the game's object. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }

    public void resume() {
        // Only prints, while the real player resumes its engine here.
        System.out.println("UnityPlayer.resume()");
    }
}
