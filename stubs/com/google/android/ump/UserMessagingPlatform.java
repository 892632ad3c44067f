/* Stand-in for the User Messaging Platform (UMP) SDK, which no registry here serves: only what the plug-in calls. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/**
 * The update succeeds, but fails on a finishing activity; the form is dismissed with no error.
 * Nothing is written to the preferences.
 */
public class UserMessagingPlatform {

    public static ConsentInformation getConsentInformation(Context context) {
        return (activity, params, onSuccess, onFailure) -> {
            if (activity.isFinishing()) {
                onFailure.onConsentInfoUpdateFailure(new FormError(3, "The activity is finishing."));
            } else {
                onSuccess.onConsentInfoUpdateSuccess();
            }
        };
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        // Dismisses at once with no error, while the real SDK first shows the form when required.
        listener.onConsentFormDismissed(null);
    }
}
