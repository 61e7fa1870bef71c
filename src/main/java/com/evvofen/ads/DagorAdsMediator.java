/*
 * Mediates rewarded ads across several provider implementations and reports each outcome to native
 * code through JNI callbacks. The static entry points forward to a single instance created by
 * init, or report NOT_INITED when there is none. Providers are built reflectively on the UI thread
 * and kept by name in providers. Each provider receives the shared listener, whose load results
 * feed handleLoad. startLoad fills queue with enabled providers in descending priority and tries
 * them one at a time until one loads; showNext then shows the head of that queue, or else any
 * provider that is loaded.
 */
package com.evvofen.ads;

import android.app.Activity;

import com.evvofen.common.DagorLogger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class DagorAdsMediator {

    /**
     * Set once by init and never reset here; every static entry point checks it for null before
     * using it.
     */
    public static volatile DagorAdsMediator instance;
    /**
     * Passed to each provider constructor, and used to post provider creation onto the UI thread.
     */
    public Activity activity;
    /**
     * Waterfall for the current load. Index 0 is the provider being loaded or, after AD_LOADED,
     * the one to show. It is cleared by loadProvider, by showNext and by a final failure in
     * handleLoad.
     */
    public ArrayList<AdProvider> queue;
    /**
     * Keyed by the string passed to instantiateProvider, while showNext looks providers up by
     * getClassName; the two match when that string is the class's simple name, such as IronSrc.
     */
    public HashMap<String,AdProvider> providers;

    /**
     * Creates the instance on the first call that has a non-null activity. Later calls return the
     * existing instance and ignore their argument. A null activity before creation leaves instance
     * null, and null is returned.
     */
    public static DagorAdsMediator init ( Activity a ){
        synchronized (DagorAdsMediator.class) {
            if ( instance == null && a != null){
                instance = new DagorAdsMediator(a);
            }
        }
        return instance;
    }

    /**
     * Returns true as soon as creation is posted, not when it succeeds; the real outcome arrives
     * later through the init callback. Returns false only when init has not created an instance.
     */
    public static boolean addProviderInit(String providerClass, String name){
      return (instance!=null)?instance.instantiateProvider(providerClass,name,0):false;
    }

    public static boolean addProviderInitWithPriority(String providerClass, String name, int priority){
      return (instance!=null)?instance.instantiateProvider(providerClass,name,priority):false;
    }

    public static String getProvidersStatus(){
        return (instance!=null)?instance.buildStatusJson():"";
    }

    /**
     * With no instance, the load result is reported at once as NOT_INITED with an empty provider
     * name.
     */
    public static void loadAds(){
      if ( instance != null )
        instance.startLoad();
        else
        try {
          DagorAdsMediator.nativeOnLoadCallback(AdProvider.NOT_INITED, "");
        }  catch (Exception e){
        }
    }

    public static void loadAdsForProvider(String provider){
      if ( instance != null )
        instance.loadProvider(provider);
        else
        try {
          DagorAdsMediator.nativeOnLoadCallback(AdProvider.NOT_INITED, provider);
        }  catch (Exception e){
        }
    }

    /**
     * Ignored when there is no instance or the name is unknown; the new priority affects only the
     * ordering of the next startLoad.
     */
    public static void setPriorityForProvider(String provider, int priority){
      if ( instance != null )
        instance.setProviderPriority(provider,priority);
    }

    public static void showAds(){
      if ( instance != null )
        instance.showNext();
        else
        try {
          DagorAdsMediator.nativeOnShowCallback(AdProvider.NOT_INITED, "");
        }  catch (Exception e){
        }
    }

    public static void showAdsForProvider(String provider){
      if ( instance != null )
        instance.showProvider(provider);
        else
        try {
          DagorAdsMediator.nativeOnShowCallback(AdProvider.NOT_INITED, provider);
        }  catch (Exception e){
        }
    }

    public static boolean isAdsInited(){
      return (instance!=null)?instance.isAnyInited():false;
    }

    public static boolean isAdsInitedForProvider(String provider){
      return (instance!=null)?instance.isInitedForProvider(provider):false;
    }

    public static boolean isAdsLoaded(){
      return (instance!=null)?instance.isAnyLoaded():false;
    }

    public static boolean isAdsLoadedForProvider(String provider){
      return (instance!=null)?instance.isLoadedForProvider(provider):false;
    }

    /**
     * Forwards activity pause to each provider that reports itself inited, in HashMap iteration
     * order.
     */
    public void pauseAll(){
      providers.forEach((k,v) -> pauseProvider(k,v));
    }

    public void resumeAll(){
      providers.forEach((k,v) -> resumeProvider(k,v));
    }

    /**
     * Shared by every provider. Load results go through handleLoad, so a failure can advance the
     * waterfall; init, show, click and reward go straight to the native callbacks.
     */
    public AdsListener listener = new AdsListener() {
        @Override
        public void onInit(int result, String provider) {
          callInit(DagorAdsMediator.this,result, provider);
        }

        @Override
        public void onLoad(int result, String provider) {
          callLoad(DagorAdsMediator.this,result, provider);
        }

        @Override
        public void onShow(int result, String provider) {
          callShow(DagorAdsMediator.this,result, provider);
        }

        @Override
        public void onClick(String slot, String provider) {
          callClick(DagorAdsMediator.this,slot, provider);
        }

        @Override
        public void onReward(int value, String name, String provider) {
          callReward(DagorAdsMediator.this,value, name, provider);
        }
    };

    public DagorAdsMediator(Activity a) {
        activity = a;
        providers = new HashMap<String,AdProvider>();
        queue = new ArrayList<>();
    }

    /**
     * Runs on the UI thread, so it completes after this method returns. It loads com.evvofen.ads
     * plus the given name and passes (name, activity, priority, listener) to the first public
     * constructor, matching the AdProvider constructor. An already registered name, a missing
     * class or a constructor that throws each end in an init callback with FAIL for that name.
     */
    public final boolean instantiateProvider(String provider, String name, int priority){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if ( !getProviders(DagorAdsMediator.this).containsKey(provider)) {
                        // getConstructors()[0] throws when the class has no public constructor,
                        // and the catch turns that into FAIL.
                        Constructor<?> constructor = Class.forName("com.evvofen.ads." + provider).getConstructors()[0];
                        if ( constructor != null ) {
                            Object o = constructor.newInstance(name, getActivity(DagorAdsMediator.this), priority, listener);
                            if ( o !=null ) {
                                // The early return skips the FAIL report; success is reported
                                // later by the provider itself through onInit.
                                getProviders(DagorAdsMediator.this).put(provider, (AdProvider)o);
                                return;
                            }
                            DagorLogger.info("ads: Unable to init "+provider);
                        }
                    }
                } catch (Exception e){
                    DagorLogger.info("Ads: Unable to init "+provider+", error "+e.getMessage());
                }
                // fail
                callInit(DagorAdsMediator.this,AdProvider.FAIL, provider);
            }
        });

        return true;
    }

    /**
     * Builds a JSON array by string concatenation in HashMap iteration order, without escaping.
     * One inited, unloaded IronSrc with priority 5 gives
     * [{"provider":"IronSrc","isInited":true,"isLoaded":false,"priority":5}]; an empty map gives
     * [].
     */
    public final String buildStatusJson(){
        String json = "[";
        // Adds a comma before every entry except the first.
        Boolean inserted = false;
        for (Map.Entry<String, AdProvider> entry : providers.entrySet()) {
            if ( inserted )
            json+=",";
            AdProvider value = entry.getValue();
            json+="{\"provider\":\""+entry.getKey()+"\""+
                ",\"isInited\":"+value.isInited()+
                ",\"isLoaded\":"+value.isLoaded()+
                ",\"priority\":"+value.getPriority()+"}";
            inserted = true;
        }
        json+="]";
        return json;
    }

    public final boolean isAnyInited(){
        for (Map.Entry<String, AdProvider> entry : providers.entrySet()) {
            AdProvider value = entry.getValue();
            if ( value.isInited() )
                return true;
        }
        return false;
    }

    public final boolean isInitedForProvider(String provider){
        AdProvider p = providers.get(provider);
        return (p!=null)? p.isInited() : false;
    }

    public final boolean isAnyLoaded(){
        for (Map.Entry<String, AdProvider> entry : providers.entrySet()) {
            AdProvider value = entry.getValue();
            if ( value.isLoaded() )
                return true;
        }
        return false;
    }

    public final boolean isLoadedForProvider(String provider){
        AdProvider p = providers.get(provider);
        return (p!=null)? p.isLoaded() : false;
    }

    /**
     * Starts a priority waterfall, first clearing the queue to drop any earlier one. If no
     * provider is inited, or none has a priority of zero or more, handleLoad sees an empty queue
     * and reports the code directly with an empty name.
     */
    public final void startLoad(){
        queue.clear();

        if ( !isAnyInited() ) {
          handleLoad(AdProvider.NOT_INITED, "");
            return;
        }

        // Providers that are not yet inited still enter the queue. Their load reports its own
        // failure, which handleLoad uses to move on to the next provider.
        queue.addAll(filterEnabled(sortedByPriority()));

        if ( queue.size() == 0 ) {
          handleLoad(AdProvider.FAIL, "");
            return;
        }

        loadNextInQueue();
    }

    /**
     * Loads one named provider outside the waterfall. Clearing the queue makes handleLoad report
     * this provider's failure directly instead of trying another provider. A provider that is
     * already loaded is reported as AD_LOADED without a new load.
     */
    public final void loadProvider(String provider){
        queue.clear();

        AdProvider p = providers.get(provider);

        if ( p == null ) {
          handleLoad(AdProvider.PROV_ERROR, provider);
            return;
        }

        if ( !p.isInited() ) {
          handleLoad(AdProvider.NOT_INITED, provider);
            return;
        }

        if ( p.isLoaded() ) {
          handleLoad(AdProvider.AD_LOADED, provider);
            return;
        }

        p.load();
    }

    public final void setProviderPriority(String provider, int priority){
        AdProvider p = providers.get(provider);
        if ( p != null )
            p.setPriority(priority);
    }

    /**
     * Prefers the head of the last waterfall queue, which after AD_LOADED is the provider that
     * loaded; the queue is cleared so the next load starts fresh. With an empty queue it falls
     * back to the first inited and loaded provider in HashMap order, and otherwise reports
     * AD_NONE.
     */
    public final void showNext(){
        if ( queue.size()>0 ) {
            AdProvider p = queue.get(0);
            queue.clear();
            DagorLogger.info("Ads: showing ads from queue "+p.getClassName());
            showProvider(p.getClassName());
            return;
        }

        for (Map.Entry<String, AdProvider> e : providers.entrySet() ) {
            AdProvider p = e.getValue();
            if ( p.isInited() && p.isLoaded() ) {
                showProvider(p.getClassName());
                return;
            }
        }

        notifyShow(AdProvider.AD_NONE, "");
    }

    /**
     * Apart from these immediate checks, show results arrive later from the provider through the
     * listener's onShow.
     */
    public final void showProvider(String provider){

        AdProvider p = providers.get(provider);

        if ( p == null ) {
            notifyShow(AdProvider.PROV_ERROR, provider);
            return;
        }

        if ( !p.isInited() ) {
            notifyShow(AdProvider.NOT_INITED, provider);
            return;
        }

        if ( !p.isLoaded() ) {
            notifyShow(AdProvider.AD_NONE, provider);
            return;
        }

        p.show();

        return;
    }

    /**
     * A negative priority excludes a provider from startLoad only; loadProvider and showProvider
     * still accept it.
     */
    public final ArrayList<AdProvider> filterEnabled(ArrayList<AdProvider> p){
        ArrayList<AdProvider> result = new ArrayList<AdProvider>();
        for (AdProvider provider : p) {
            if ( provider.getPriority() >=0 )
                result.add(provider);
        }
        return result;
    }

    /**
     * A head that is already loaded is reported as AD_LOADED at once instead of being loaded
     * again. Otherwise the provider's own result comes back through handleLoad.
     */
    public final void loadNextInQueue(){
        if ( queue.size()>0 ){
            AdProvider p = queue.get(0);
            DagorLogger.info("Ads: loading next Ads by order "+p.getClassName());
            if ( p.isLoaded() ) {
                notifyLoad(AdProvider.AD_LOADED, p.getClassName());
            } else {
                p.load();
            }

        } else {
            notifyLoad(AdProvider.FAIL, "");
        }
    }

    /**
     * Every load result passes through here, whether it comes from a provider or from the
     * mediator's own checks. AD_LOADED is reported and the queue is kept. Any other code drops the
     * head and tries the next entry while more than one remains. On the last entry, or with no
     * waterfall, the queue is cleared and that code is reported. With A and B queued, A failing
     * loads B, and B then failing reports FAIL for B.
     */
    public final void handleLoad(int r, String provider){

        if ( r == AdProvider.AD_LOADED ) {

            notifyLoad(r, provider );

            return;
        }

        if ( queue.size() > 1 ){

            DagorLogger.info("Ads: onLoad failed "+r+" for "+provider);
            queue.remove(0);
            loadNextInQueue();

        } else {
            queue.clear();
            notifyLoad(r,provider);
        }
    }

    /**
     * Copies the providers and sorts them by descending priority: priorities 3, 10 and -1 give 10,
     * 3, -1, and filterEnabled then drops -1. Ties keep their HashMap order because
     * Collections.sort is stable.
     */
    public final ArrayList<AdProvider> sortedByPriority(){

        ArrayList<AdProvider> p = new ArrayList<AdProvider>(providers.values());

        Collections.sort(p, new Comparator<AdProvider>() {
            public int compare(AdProvider a, AdProvider b) {
                return b.getPriority()-a.getPriority();
            }
        });

        return p;
    }

    /**
     * Static bridges called by the anonymous listener. Only callLoad goes through handleLoad; the
     * others report directly.
     */
    public static void callInit(DagorAdsMediator mediator, int result, String provider){
      mediator.notifyInit(result,provider);
    }

    /**
     * Exceptions from the native call are caught and discarded, here and in the other notify
     * methods.
     */
    public final void notifyInit(int result, String provider){
        try {
            DagorAdsMediator.nativeOnInitCallback(result, provider);
        }  catch (Exception e){
        }
    }

    public static void callLoad(DagorAdsMediator mediator, int result, String provider){
      mediator.handleLoad(result,provider);
    }

    public final void notifyLoad(int result, String provider){
        try {
            DagorAdsMediator.nativeOnLoadCallback(result, provider);
        }  catch (Exception e){
        }
    }

    public static void callShow(DagorAdsMediator mediator, int result, String provider){
      mediator.notifyShow(result,provider);
    }

    public final void notifyShow(int result, String p){
        try {
            DagorAdsMediator.nativeOnShowCallback(result, p);
        }  catch (Exception e){
        }
    }

    public static void callClick(DagorAdsMediator mediator, String slot, String provider){
      mediator.notifyClick(slot,provider);
    }

    public final void notifyClick(String slot, String provider){
        try {
            DagorAdsMediator.nativeOnClickCallback(slot,provider);
        }  catch (Exception e){
        }
    }

    public static void callReward(DagorAdsMediator mediator, int value, String name, String provider){
      mediator.notifyReward(value,name,provider);
    }

    public final void notifyReward(int value, String name, String provider){
        try {
            DagorAdsMediator.nativeOnRewardCallback(value,name,provider);
        }  catch (Exception e){
        }
    }

    // native methods
    private static native void nativeOnInitCallback(int result, String provider);
    private static native void nativeOnLoadCallback(int result, String provider);
    private static native void nativeOnShowCallback(int result, String provider);
    private static native void nativeOnClickCallback(String slot, String provider);
    private static native void nativeOnRewardCallback(int value, String name, String provider);


    /**
     * Raw-typed accessor that the posted Runnable uses to reach the map.
     */
    public static HashMap getProviders(DagorAdsMediator m){
      return m.providers;
    }

    public static Activity getActivity(DagorAdsMediator m){
      return m.activity;
    }

    /**
     * Only inited providers receive lifecycle calls.
     */
    public static void pauseProvider(String className, AdProvider p){
      if ( p.isInited() ){
        p.pause();
      }
    }

    public static void resumeProvider(String className, AdProvider p){
      if ( p.isInited() ){
        p.resume();
      }
    }

    /**
     * An inner class, not a static one, so each instance belongs to a mediator; the mediator's
     * listener field is the instance that providers receive.
     */
    public abstract class AdsListener {
        public abstract void onInit(int result, String provider);
        public abstract void onLoad(int result, String provider);
        public abstract void onShow(int result, String provider);
        public abstract void onClick(String slot, String provider);
        public abstract void onReward(int value, String name, String provider);
    }

    /**
     * Base class for each provider. Subclasses set inited and loaded from their SDK callbacks and
     * report results with these codes through listener. The constructor's parameters match what
     * instantiateProvider passes reflectively.
     */
    public static abstract class AdProvider {

        /**
         * Result codes passed unchanged to the native callbacks. SUCCESS is used for init, SHOWING
         * and CLOSED for show events, and AD_LOADED for load.
         */
        public static final int AD_NONE = 2;
        public static final int AD_LOADED = 6;

        public static final int SHOWING = 5;
        public static final int CLOSED = 4;
        public static final int FAIL = 3;
        public static final int NOT_INITED = 1;
        public static final int PROV_ERROR = 7;

        public static final int SUCCESS = 10;

        public String className;
        public String name;
        public Activity activity;
        public AdsListener listener;
        public boolean loaded;
        public boolean inited;
        /**
         * Providers with a priority of zero or more take part in startLoad, and higher values are
         * tried first.
         */
        public int priority;

        public AdProvider (String n, Activity a, int p, AdsListener l) {
            name = n;
            activity = a;
            listener = l;
            priority = p;
            loaded = false;
            inited = false;
            // Uses the runtime simple name, so an IronSrc instance reports IronSrc; this is the
            // name carried in every callback.
            className = this.getClass().getSimpleName();
        }

        public int getPriority(){
            return priority;
        }

        public String getClassName(){
            return className;
        }

        public void setPriority(int p){
            priority = p;
        }

        public abstract boolean isInited();

        public abstract boolean isLoaded();

        public abstract void load();

        public abstract void show();

        public abstract void pause();

        public abstract void resume();

    }
}
