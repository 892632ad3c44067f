/*
 * Resume callback; listeners are added and removed through AppOpenManager's register methods.
 */
package mygame.plugin.openad;

import android.app.Activity;

/**
 * Told by AppOpenManager each time the Unity activity resumes, while registered.
 */
public interface MyAppLifecycle {
    void onActivityResume(Activity activity);
}
