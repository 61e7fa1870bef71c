/*
 * Adapts the Unity Ads placement Rewarded_Android to the mediator's provider contract. The
 * constructor initialises the SDK with the provider name as the game id and test mode off. load
 * and show each pass a one-off listener whose callbacks set loaded and forward results through the
 * mediator's listener. An ad watched to completion is reported as a reward rather than a close.
 */
package com.evvofen.ads;

import android.app.Activity;

import com.evvofen.ads.DagorAdsMediator.AdProvider;
import com.evvofen.common.DagorLogger;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

public class UnityAd extends DagorAdsMediator.AdProvider {

    public UnityAd(String n, Activity a, int p, DagorAdsMediator.AdsListener l) {
        super(n, a, p, l);
        DagorLogger.info("Ads: Unity: initing");
        initSdk();
    }

    @Override
    public boolean isInited(){
        return inited;
    }

    @Override
    public boolean isLoaded(){
        return loaded;
    }

    @Override
    public void load(){
        // Called without checking inited. A waterfall may call it before this provider's init
        // completes, because startLoad needs only one provider to be inited.
        UnityAds.load("Rewarded_Android", new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                DagorLogger.info("Ads: Unity: loaded " + placementId);
                loaded = true;
                listener.onLoad(AdProvider.AD_LOADED, getClassName());
            }
            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                DagorLogger.info("Ads: Unity: load failed " + placementId + " " + message);
                loaded = false;
                listener.onLoad(AdProvider.FAIL, getClassName());
            }
        });
    }

    @Override
    public void show(){

        // No local inited or loaded check is made here; showProvider performs both before calling
        // this.
        UnityAds.show(activity, "Rewarded_Android", new UnityAdsShowOptions(), new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                DagorLogger.info("Ads: Unity: show failed " + placementId + " " + message);
                loaded = false;
                listener.onShow(AdProvider.FAIL, getClassName());
            }

            @Override
            public void onUnityAdsShowStart(String placementId) {
                DagorLogger.info("Ads: Unity: show started " + placementId);
                listener.onShow(AdProvider.SHOWING, getClassName());
            }

            @Override
            public void onUnityAdsShowClick(String placementId) {
                listener.onClick("", getClassName());
            }
            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                DagorLogger.info("Ads: Unity: show complete " + placementId);
                loaded = false;
                // COMPLETED sends only onReward, with value 0 and an empty name; any other
                // completion state sends CLOSED instead.
                if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                    DagorLogger.info("Ads: Unity: show reward");
                    // Reward the user for watching the ad to completion.
                    listener.onReward(0, "", getClassName());
                } else {
                    listener.onShow(AdProvider.CLOSED, getClassName());
                }
            }
        });

    }

    /**
     * Nothing is forwarded on pause or resume, although pauseAll and resumeAll still call these
     * for an inited provider.
     */
    @Override
    public void pause(){

    }

    @Override
    public void resume(){

    }

    public final void initSdk(){

        // Initialises with the application context rather than the activity.
        UnityAds.initialize(activity.getApplicationContext(),name, false, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                DagorLogger.info("Ads: Unity success");
                inited = true;
                listener.onInit(AdProvider.SUCCESS, getClassName());
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                DagorLogger.info("Ads: Unity fail " + message);
                inited = false;
            }
        });

    }
}
