/*
 * Manages AdMob banner, native and interstitial ads through one shared instance. Interstitials are
 * created under keys 0 to n-1 and all loaded at once, and closing any of them reloads every one.
 * showInterstitialAd only shows an ad once intervalTime seconds have passed since the last close.
 * It reports CODE_AD_CLOSED or CODE_AD_NOT_SHOWED to the latest listener. Banners must be
 * registered by initAdView before loadAdView can fetch them by id, while native ads are loaded
 * once and handed straight to the caller.
 */
package tools.browser.webbrowser.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdManager {

    /**
     * Banner views keyed by the caller's adViewId; registering the same id again replaces the
     * earlier view.
     */
    private SparseArray<AdView> mAdViews = new SparseArray<>();
    /**
     * Keys follow the order of ids given to initInterstitialAds, and the loading and showing code
     * relies on them running from 0.
     */
    private SparseArray<InterstitialAd> mInterstitialAds = new SparseArray<>();

    public static final int CODE_AD_CLOSED = 10000;
    public static final int CODE_AD_NOT_SHOWED = 10001;
    /**
     * Epoch seconds of the last interstitial close; starting at 0 lets the first show request pass
     * the interval check.
     */
    private long show_time = 0;
    // 不弹广告的间隔时间 单位s
    private long intervalTime = 120;
    /**
     * Set by each showInterstitialAd call, so any interstitial's later close is reported to the
     * newest listener.
     */
    private AdShowListener adShowListener;

    private AdManager(){

    }

    private int loadIndex;
    /**
     * The holder defers creating the instance until getInstance first runs, and class
     * initialization creates it only once.
     */
    private static class SingletonHolder{
        private static final AdManager INSTANCE = new AdManager();
    }

    public static AdManager getInstance() {
        return AdManager.SingletonHolder.INSTANCE;
    }

    /**
     * 初始化广告
     */
    public void initInterstitialAds(Context context, String... adIds){

        // Keys restart at 0 on each call, overwriting earlier entries; with no ids nothing is
        // stored or loaded.
        for (int i = 0; i < adIds.length; i++) {
            mInterstitialAds.put(i, getInterstitialAd(context, adIds[i]));
        }

        // 加载插页广告
        loadInterstitialAd();
    }

    /**
     * 初始化插页广告
     */
    public InterstitialAd getInterstitialAd(Context context, String adId) {

        InterstitialAd ad = new InterstitialAd(context);
        ad.setAdUnitId(adId);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                // No retry happens here; another load starts when an interstitial closes or when
                // the multi-ad branch of showInterstitialAd finds none ready.
                super.onAdFailedToLoad(i);

            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // 加载下一个广告
                loadInterstitialAd();

                // Starts the interval countdown and reports CODE_AD_CLOSED.
                adClosed();
            }
        });
        return ad;
    }

    /**
     * 初始化adview
     */
    public void initAdView(Context context, String adId, int adViewId) {

        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.SMART_BANNER);

        // A null or empty id falls back to a fixed unit id so the view still gets one.
        if (TextUtils.isEmpty(adId)) {
            adView.setAdUnitId("/6499/example/banner");
        } else {
            adView.setAdUnitId(adId);
        }

        mAdViews.put(adViewId, adView);
    }

    /**
     * 加载原生广告列表_admob
     */
    public void loadNativeAd(Context context, String adId, AdMobNativeAdLoaderListener adNativeListener) {

        // Same empty-id fallback as initAdView.
        if (TextUtils.isEmpty(adId)) {
            adId = "/6499/example/native";
        }

        AdLoader.Builder builder = new AdLoader.Builder(context, adId);

        // Loaded ads are not cached; each one and each failure or open goes directly to the
        // caller's listener.
        AdLoader adLoader = builder.forUnifiedNativeAd(adNativeListener::onUnifiedAdLoad)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        adNativeListener.onAdFailedToLoad(errorCode);
                    }

                    @Override
                    public void onAdOpened() {
                        adNativeListener.onAdOpened();
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * 请求AdMob Adview数据
     */
    public void loadAdView(int adViewId, AdViewListener adViewListener) {
        // Does nothing when no view was registered under adViewId.
        AdView adView = mAdViews.get(adViewId);

        if (adView != null) {
            // Replaces any earlier listener on this view, so only the latest adViewListener hears
            // of the load.
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adViewListener.adViewLoaded(adView);
                }
            });
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * 加载插页广告
     */
    private void loadInterstitialAd(){

        // get(i) assumes keys 0 to size-1, as initInterstitialAds stores them.
        for (int i = 0; i < mInterstitialAds.size(); i++) {
            mInterstitialAds.get(i).loadAd(new AdRequest.Builder().build());
            Log.d("br2", "load ad" + i);
        }
    }

    private void adClosed(){
        show_time = System.currentTimeMillis() / 1000;
        if(adShowListener != null) adShowListener.showFinish(CODE_AD_CLOSED);
    }

    private void adNotShowed(){
        Log.d("br2", "ad not showed");
        if(adShowListener != null) adShowListener.showFinish(CODE_AD_NOT_SHOWED);
    }

    /**
     * 展示广告
     */
    public void showInterstitialAd(boolean isFinishApp, AdShowListener adShowListener){
        // Clearing the close time makes timeOff exceed any interval, so this request is not
        // throttled.
        if(isFinishApp) show_time = 0;
        this.adShowListener = adShowListener;
        // 计算时间
        long time = System.currentTimeMillis() / 1000;
        // With intervalTime 120, a close at 1000 s and a request at 1100 s give timeOff 100 and
        // CODE_AD_NOT_SHOWED; at 1120 s it is 120 and an ad may show.
        long timeOff = time - show_time;

        // 1.时间大于间隔时间 弹广告
        if(timeOff >= intervalTime){
            Log.i("ad size", "s=" + mInterstitialAds.size());
            // Keys 0, 1 and 2 are tried in order; with only two ads key 2 is null and its check is
            // skipped.
            if(mInterstitialAds.size() > 1) {
                // 获取广告资源
                InterstitialAd interstitialAd = mInterstitialAds.get(0);
                InterstitialAd interstitialAd1 = mInterstitialAds.get(1);
                InterstitialAd interstitialAd2 = mInterstitialAds.get(2);

                if(interstitialAd != null && interstitialAd.isLoaded()){
                    interstitialAd.show();
                }else if(interstitialAd1 != null && interstitialAd1.isLoaded()){
                    interstitialAd1.show();
                }else if(interstitialAd2 != null && interstitialAd2.isLoaded()){
                    interstitialAd2.show();
                }else{
                    // 加载下一个广告
                    loadInterstitialAd();

                    adNotShowed();
                }

            }else{
                // Only key 0 is checked here, and no reload is started when it is not ready.
                InterstitialAd interstitialAd = mInterstitialAds.get(0);

                if(interstitialAd != null && interstitialAd.isLoaded()){
                    interstitialAd.show();
                }else {
                    adNotShowed();
                }
            }
        }else {
            adNotShowed();
        }
    }

    /**
     * Value in seconds, compared against time since the last close.
     */
    public void setIntervalTime(long time){
        this.intervalTime = time;
    }

    ///////////////////////////////接口/////////////////////////////////////
    public interface AdMobNativeAdLoaderListener {
        void onUnifiedAdLoad(UnifiedNativeAd ad);

        void onAdFailedToLoad(int code);

        void onAdOpened();
    }

    public interface AdViewListener {
        void adViewLoaded(AdView adView);
    }

    public interface AdShowListener{
        /**
         * Receives CODE_AD_CLOSED after a shown ad closes, or CODE_AD_NOT_SHOWED at once.
         */
        void showFinish(int result);
    }
}
