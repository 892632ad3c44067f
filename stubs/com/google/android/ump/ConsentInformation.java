/* Stand-in for the User Messaging Platform (UMP) SDK, which no registry here serves: only what the plug-in calls. */
package com.google.android.ump;

import android.app.Activity;

/**
 * Only the update request here; the real interface also reports consent status.
 */
public interface ConsentInformation {

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                  OnConsentInfoUpdateSuccessListener onSuccess,
                                  OnConsentInfoUpdateFailureListener onFailure);
}
