/*
 * Stores the online time under "mem_time_online", the key where launchBookkeeping waits for the
 * parsed server date.
 */
package mygame.plugin.util;

import android.content.Context;

public class TimeUtil {

    /**
     * Keeps the online time (ms since the epoch, from a web server's Date header).
     */
    public static void setTimeLocal(Context context, long timeOnline) {
        PreUtil.setLong(context, "mem_time_online", timeOnline);
    }
}
