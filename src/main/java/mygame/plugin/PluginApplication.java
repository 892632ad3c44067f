/*
 * Holds no state of its own: the AppOpenManager constructor, called with this Application when the
 * process starts, does all of the launch work.
 */
package mygame.plugin;

import android.app.Application;

import mygame.plugin.openad.AppOpenManager;

/**
 * The start: Android creates this from the manifest, and it creates the app open ad manager.
 */
public class PluginApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        new AppOpenManager(this);
    }
}
