/*
 * Loads one rewarded ad for a placement, shows it, and forwards each ad event to the IFAdsAdmobMy
 * callback with the type code 5. load starts a request only when none is in flight and no unused
 * ad is held. Its callbacks set isLoading, isLoaded and giftAd, which show reads to choose between
 * showing the ad and reporting a show failure. A dismissal or a failed show clears isLoaded, so
 * load must run again before the next show can succeed, while the ad object stays in giftAd for
 * events that arrive later.
 */
package mygame.plugin.myads.adsmob;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdmobMyGift extends AdmobMyBaseFull {

    /**
     * Holds the last loaded ad, kept after its show for late reward and paid events. show() tests
     * this field and isLoaded, which a dismiss or a show failure clears, to decide whether to show.
     */
    RewardedAd giftAd = null;

    /**
     * Stores the activity, placement and callback in the inherited fields; nothing is requested
     * until load is called.
     */
    public AdmobMyGift(Activity act, String placement, IFAdsAdmobMy callBack) {
        this.activity = act;
        this.mCb = callBack;
        this.placement = placement;
    }

    /**
     * Requests a rewarded ad for adUnitId. A call made while a request is in flight, or while a
     * loaded ad has not yet been dismissed or failed, only logs the current flags, so repeated
     * calls cannot start parallel requests or replace an unshown ad.
     */
    public void load(String adUnitId) {
        if (!isLoading && !isLoaded) {
            AdsAdmobMy.log("gift " + placement + " load=" + adUnitId);
            // Setting isLoading before the request makes a second call during the wait take the
            // logging branch.
            isLoading = true;
            isLoaded = false;
            // Drops the ad from the previous show before the new request, so show reports failure
            // until a new ad arrives.
            giftAd = null;

            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(activity, adUnitId,
                    adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedAd rewardedAd) {
                            super.onAdLoaded(rewardedAd);
                            String revenueNet = AdsAdmobMy.getNetAd(rewardedAd.getResponseInfo());
                            AdsAdmobMy.log("gift " + placement + " onloaded=" + revenueNet);
                            // The flags and giftAd are set before mCb.onLoaded, so a show
                            // triggered from that callback already finds a loaded ad.
                            isLoaded = true;
                            isLoading = false;
                            giftAd = rewardedAd;

                            mCb.onLoaded(5, placement,
                                    giftAd.getAdUnitId(),
                                    giftAd.getResponseInfo().getMediationAdapterClassName());

                            // Attached right after loading, so revenue from any later show of this
                            // ad is reported.
                            giftAd.setOnPaidEventListener(new OnPaidEventListener() {
                                @Override
                                public void onPaidEvent(AdValue adValue) {
                                    // Reads the giftAd field when the event fires rather than the
                                    // rewardedAd argument.
                                    String mediaDetail = AdsAdmobMy.getNetAd(giftAd.getResponseInfo());
                                    // The value is passed as 1000 times the micros; for example,
                                    // 2,500 micros become 2,500,000.
                                    mCb.onPaidEvent(5,
                                            placement,
                                            giftAd.getAdUnitId(),
                                            mediaDetail,
                                            adValue.getPrecisionType(),
                                            adValue.getCurrencyCode(), 1000 * adValue.getValueMicros()
                                    );
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);

                            AdsAdmobMy.log("gift " + placement + " onload fail=" + loadAdError.getCode() + "-" + loadAdError.getMessage());
                            // Clearing both flags lets the next load call start a request; the
                            // reported unit id is the load parameter because no ad object exists.
                            isLoaded = false;
                            isLoading = false;
                            giftAd = null;
                            mCb.onLoadFail(5, placement, adUnitId, loadAdError.getCode() + "-" + loadAdError.getMessage());
                        }
                    });

        } else {
            AdsAdmobMy.log("gift " + placement + " load=" + adUnitId + ", loading=" + isLoading + ", loaded=" + isLoaded);
        }
    }

    public void show() {
        // Both checks are needed: giftAd stays set after a show, but a dismissal or show failure
        // clears isLoaded, so an ad that has ended is not shown again.
        if (giftAd != null && isLoaded) {
            AdsAdmobMy.log("gift " + placement + " show=" + giftAd.getAdUnitId());

            // The content callback is set before show so that the shown, impression, click,
            // dismiss and failure events of this show are caught.
            giftAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    AdsAdmobMy.log("gift " + placement + " onshowfail=" + adError.getCode() + "-" + adError.getMessage());
                    // Clearing isLoaded lets load request a replacement after a failed show.
                    isLoaded = false;
                    mCb.onShowFail(5, placement, giftAd.getAdUnitId(),
                            giftAd.getResponseInfo().getMediationAdapterClassName(), adError.getCode() + "-" + adError.getMessage());
                }


                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    AdsAdmobMy.log("gift " + placement + " onshow");

                    mCb.onShowed(5, placement, giftAd.getAdUnitId(), giftAd.getResponseInfo().getMediationAdapterClassName());
                }


                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    AdsAdmobMy.log("gift " + placement + " onclick");
                    mCb.onClick(5, placement, giftAd.getAdUnitId(), giftAd.getResponseInfo().getMediationAdapterClassName());
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    AdsAdmobMy.log("gift " + placement + " ondismiss");
                    // Only dismissal and show failure end the loaded state; being shown, clicked
                    // or counted as an impression leaves it true.
                    isLoaded = false;

                    mCb.onDismissed(5, placement, giftAd.getAdUnitId(), giftAd.getResponseInfo().getMediationAdapterClassName());
                }


                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    AdsAdmobMy.log("gift " + placement + " onimpression");
                    mCb.onImpresstion(5, placement, giftAd.getAdUnitId(), giftAd.getResponseInfo().getMediationAdapterClassName());
                }
            });


            // The reward listener is separate from the content callback and forwards the reward
            // without reading the RewardItem amount or type.
            giftAd.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    AdsAdmobMy.log("gift " + placement + " onrw");
                    mCb.onRewarded(5, placement, giftAd.getAdUnitId(), giftAd.getResponseInfo().getMediationAdapterClassName());
                }
            });
        } else {
            // no unused ad is loaded, so there is no unit id or adapter to report
            AdsAdmobMy.log("gift " + placement + "not show=");
            mCb.onShowFail(5, placement, "", "", "ad gift null");
        }
    }

}
