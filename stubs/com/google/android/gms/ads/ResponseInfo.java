/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the plug-in calls. */
package com.google.android.gms.ads;

/**
 * Every ad here is served by the stand-in itself, and says so.
 */
public class ResponseInfo {
    public String getMediationAdapterClassName() {
        return AdStandIn.class.getName();
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return new AdapterResponseInfo();
    }
}
