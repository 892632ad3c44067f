/*
 * Acts only on screen-off, and only once AppOpenManager has an instance, by setting its isScrOff
 * flag; screenOffMarksTheNextReturn shows the next foreground clearing it.
 */
package mygame.plugin.openad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Marks that the screen went off, so that the next return to the foreground knows it.
 */
public class BrcScrOffForOpenAd extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && AppOpenManager.Instance != null) {
            AppOpenManager.Instance.isScrOff = true;
        }
    }
}
