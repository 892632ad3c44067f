/*
 * Listener calls that the plug-in makes for every rewarded and full-screen native ad event. Each
 * call carries the type, the placement and the ad unit id, so one listener can serve every
 * placement. The failure calls add an error message; the tests expect empty id and network strings
 * when no ad exists.
 */
package mygame.plugin.myads.adsmob;

/**
 * The game's listener for ad events. type is 5 for a rewarded ad, 3 for a full-screen native ad
 * (30 with its icon). adNet is the mediation adapter's class name.
 */
public interface IFAdsAdmobMy {
    void onLoaded(int type, String placement, String adUnitId, String adNet);

    void onLoadFail(int type, String placement, String adUnitId, String err);

    void onShowed(int type, String placement, String adUnitId, String adNet);

    void onShowFail(int type, String placement, String adUnitId, String adNet, String err);

    void onImpresstion(int type, String placement, String adUnitId, String adNet);

    void onClick(int type, String placement, String adUnitId, String adNet);

    void onDismissed(int type, String placement, String adUnitId, String adNet);

    void onRewarded(int type, String placement, String adUnitId, String adNet);

    /**
     * value is the ad's value in micros times 1000.
     */
    void onPaidEvent(int type, String placement, String adUnitId, String mediaDetail, int precisionType, String currencyCode, long value);
}
