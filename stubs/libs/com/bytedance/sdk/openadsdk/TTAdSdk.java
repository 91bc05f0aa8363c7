// Stand-in for the Pangle ad SDK: initialises and starts, but has no ad fill (splash and reward loads
// fail), except that a test may switch reward fill on; not the SDK's code.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

/**
 * init only stores the config and always returns true without checking it, and start succeeds at
 * once whenever a config is stored.
 */
public final class TTAdSdk {
    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    private static final String SDK_VERSION = "stand-in";
    private static final int NO_FILL = 20001;
    private static final String NO_FILL_MSG = "暂无广告填充";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile TTAdConfig config;
    private static volatile boolean rewardFill;

    private TTAdSdk() {
    }

    public static boolean init(Context context, TTAdConfig adConfig) {
        config = adConfig;
        return true;
    }

    public static void start(Callback callback) {
        if (config == null) {
            callback.fail(4000, "SDK未初始化");
        } else {
            callback.success();
        }
    }

    public static TTAdManager getAdManager() {
        return config == null ? null : Manager.INSTANCE;
    }

    /** Test hook: while true, reward loads fill with an ad whose show grants the reward. */
    public static void setTestRewardFill(boolean fill) {
        rewardFill = fill;
    }

    private static final class Manager implements TTAdManager {
        static final Manager INSTANCE = new Manager();

        @Override
        public String getSDKVersion() {
            return SDK_VERSION;
        }

        @Override
        public TTAdNative createAdNative(Context context) {
            return new AdNative();
        }
    }

    private static final class AdNative implements TTAdNative {
        @Override
        public void loadSplashAd(AdSlot adSlot, CSJSplashAdListener listener, int timeout) {
            MAIN.post(() -> listener.onSplashLoadFail(new CSJAdError(NO_FILL, NO_FILL_MSG)));
        }

        @Override
        public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
            if (!rewardFill) {
                MAIN.post(() -> listener.onError(NO_FILL, NO_FILL_MSG));
                return;
            }
            RewardAd ad = new RewardAd(adSlot);
            MAIN.post(() -> {
                listener.onRewardVideoAdLoad(ad);
                listener.onRewardVideoCached(ad);
            });
        }
    }

    private static final class RewardAd implements TTRewardVideoAd, MediationBaseManager {
        private final AdSlot slot;
        private RewardAdInteractionListener listener;

        RewardAd(AdSlot slot) {
            this.slot = slot;
        }

        @Override
        public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
            this.listener = listener;
        }

        @Override
        public void showRewardVideoAd(Activity activity) {
            MediationAdSlot reward = slot.getMediationAdSlot();
            int amount = reward != null ? reward.getRewardAmount() : 1;
            String name = reward != null ? reward.getRewardName() : null;
            // Nothing is displayed: the whole callback sequence from show to close, with the
            // reward granted, fires in one main-thread turn, unlike a real ad, which plays first.
            MAIN.post(() -> {
                RewardAdInteractionListener l = listener;
                if (l == null) {
                    return;
                }
                l.onAdShow();
                l.onVideoComplete();
                l.onRewardVerify(true, amount, name, 0, "");
                l.onRewardArrived(true, amount, new Bundle());
                l.onAdClose();
            });
        }

        @Override
        public MediationBaseManager getMediationManager() {
            return this;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public MediationAdEcpmInfo getShowEcpm() {
            // Fixed zero eCPM and network name, not figures from a real auction.
            return new MediationAdEcpmInfo("0", "pangle", slot.getCodeId());
        }
    }
}
