/*
 * Adapts ironSource rewarded video, in manual-load mode, to the mediator's provider contract. The
 * constructor registers the rewarded video listener, sets the user id and starts initialisation,
 * using the provider name as the app key. SDK events update loaded and inited and are forwarded
 * through the mediator's listener. Readiness and load failures become load results; open, close
 * and show failure become show results; clicks and rewards are passed on as well.
 */
package com.evvofen.ads;

import android.app.Activity;

import com.evvofen.ads.DagorAdsMediator.AdProvider;
import com.evvofen.common.DagorLogger;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoManualListener;

public class IronSrc extends DagorAdsMediator.AdProvider {

    public IronSrc(String n, Activity a, int p, DagorAdsMediator.AdsListener l) {
        super(n, a, p, l);
        DagorLogger.info("Ads: IS: initing");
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
        // Before init completes, NOT_INITED goes through the listener, so a mediator waterfall
        // moves on to the next provider.
        if ( isInited() ) {
            IronSource.loadRewardedVideo();
            return;
        }
        listener.onLoad(AdProvider.NOT_INITED, getClassName());
    }

    @Override
    public void show(){
        if ( !isInited() ){
            listener.onShow(AdProvider.NOT_INITED, getClassName());
            return;
        }
        if ( !isLoaded() ){
            listener.onShow(AdProvider.AD_NONE, getClassName());
            return;
        }
        // The outcome arrives later through the opened, closed, show-failed and rewarded
        // callbacks.
        IronSource.showRewardedVideo();
        return;
    }

    @Override
    public void pause(){
      IronSource.onPause(activity);
    }

    @Override
    public void resume(){
      IronSource.onResume(activity);
    }

    public final void initSdk(){

        // Set before IronSource.init is called. In manual mode an ad loads only when load calls
        // loadRewardedVideo.
        IronSource.setManualLoadRewardedVideo(new RewardedVideoManualListener() {

            // onReward
            @Override
            public void onRewardedVideoAdRewarded(Placement placement) {
                // Reward, close and show failure all clear loaded, so another show needs a fresh
                // load.
                loaded = false;
                int amount = 0;
                String name = "";
                // A null placement reports a reward of 0 with an empty name.
                if ( placement != null ){
                    amount = placement.getRewardAmount();
                    name = placement.getRewardName();
                }
                listener.onReward(amount, name, getClassName());
            }

            // onShow
            @Override
            public void onRewardedVideoAdOpened() {
                listener.onShow(AdProvider.SHOWING, getClassName());
            }

            // onShow
            @Override
            public void onRewardedVideoAdClosed() {
                loaded = false;
                listener.onShow(AdProvider.CLOSED, getClassName());
            }

            // onClick
            @Override
            public void onRewardedVideoAdClicked(Placement placement) {
                listener.onClick("", getClassName());
            }

            // onShow
            @Override
            public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
                DagorLogger.info("Ads: IS: show failed");
                loaded = false;
                listener.onShow(AdProvider.FAIL, getClassName());
            }

            // onLoad
            @Override
            public void onRewardedVideoAdReady() {
                loaded = true;
                DagorLogger.info("Ads: IS: loaded");
                listener.onLoad(AdProvider.AD_LOADED, getClassName());
            }

            // onLoad
            @Override
            public void onRewardedVideoAdLoadFailed(IronSourceError ironSourceError) {
                DagorLogger.info("Ads: IS: load failed");
                loaded = false;
                listener.onLoad(AdProvider.FAIL, getClassName());
            }

            @Override
            public void onRewardedVideoAvailabilityChanged(boolean available) { }

            @Override
            public void onRewardedVideoAdStarted() {}

            @Override
            public void onRewardedVideoAdEnded() {}

        });

        // Uses the device's advertiser id as the ironSource user id.
        IronSource.setUserId(IronSource.getAdvertiserId(activity));

        // Only this completion callback sets inited, so until it runs, load and show report
        // NOT_INITED.
        IronSource.init(activity, name, new InitializationListener() {
            @Override
            public void onInitializationComplete() {
                DagorLogger.info("Ads: IS: init complete");
                inited = true;
                listener.onInit(AdProvider.SUCCESS, getClassName());
            }
        }, IronSource.AD_UNIT.REWARDED_VIDEO);

        return;
    }
}
