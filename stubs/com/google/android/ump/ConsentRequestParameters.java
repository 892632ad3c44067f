/* Stand-in for the User Messaging Platform (UMP) SDK, which no registry here serves: only what the plug-in calls. */
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {
        /**
         * Settings are dropped here; the real builder keeps them.
         */
        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
