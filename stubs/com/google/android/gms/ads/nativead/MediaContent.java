/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the plug-in calls. */
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** The stand-in's media: one solid grey image. */
public class MediaContent {
    /**
     * Package-private here, though public in the real SDK.
     */
    Drawable getMainImage() {
        return new ColorDrawable(Color.DKGRAY);
    }
}
