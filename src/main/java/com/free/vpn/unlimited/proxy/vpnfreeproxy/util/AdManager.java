/*
 * Wraps one interstitial ad. The constructor stores the app context, reads the ad weights and
 * starts a load. show displays the ad only when it is loaded, a network is on and the activity is
 * both started and resumed; otherwise it calls MainActivity.resumeAfterAd at once. The activity
 * must forward start, resume, pause, stop and destroy, because those flags decide whether show can
 * display. The context, firstAdNetwork and the weights are static, so every instance shares them
 * with reloadWeights.
 */
package com.free.vpn.unlimited.proxy.vpnfreeproxy.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.free.vpn.unlimited.proxy.vpnfreeproxy.MainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The connect interstitial. It weighs the ad networks the app links (one: the ad SDK's
 * interstitial) by the weights the login stored, and shows only while the activity is in front.
 */
public class AdManager {

    /**
     * adWeights is sized from this value when the class loads, and reloadWeights and pickNetwork
     * loop up to it.
     */
    public static int adCount = 1;

    /**
     * Set by each constructor. Until a constructor runs, reloadWeights returns early and every
     * weight stays 0, so pickNetwork gives -1 and no ad loads.
     */
    private static Context appContext;
    private static int firstAdNetwork;
    private static final int[] adWeights = new int[adCount];

    private final Activity activity;
    private InterstitialAd interstitial;
    /**
     * started and resumed mirror the activity's lifecycle calls, and show needs both of them to be
     * true.
     */
    private boolean started;
    private boolean resumed;
    /**
     * True from show until the ad closes or destroy runs.
     */
    private boolean showing;

    public AdManager(Activity activity, String adUnitId) {
        this.activity = activity;
        appContext = activity.getApplicationContext();
        reloadWeights();

        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(adUnitId);
        // When the ad closes, the listener clears showing and hands control back to the activity,
        // so the activity resumes the same way after a shown ad as after a skipped one.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                showing = false;
                ((MainActivity) AdManager.this.activity).resumeAfterAd();
            }
        });
        // Starts loading at once so the ad can be ready by the first show.
        load();
    }

    /**
     * Reads firstAdNetwork and adWeight0.. from MainActivity.PREFS_NAME. A weight of 0 turns a
     * network off; a weight never stored leaves it on.
     */
    public static void reloadWeights() {
        if (appContext == null) {
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
        firstAdNetwork = prefs.getInt("firstAdNetwork", 0);
        for (int i = 0; i < adCount; i++) {
            adWeights[i] = prefs.getInt("adWeight" + i, 1);
        }
    }

    // firstAdNetwork while it is on, else the heaviest network that is on, else -1.
    private static int pickNetwork() {
        // If firstAdNetwork is 0 but its weight is 0, control falls through to the loop; with one
        // network the loop then finds none and the method returns -1.
        if (firstAdNetwork >= 0 && firstAdNetwork < adCount && adWeights[firstAdNetwork] > 0) {
            return firstAdNetwork;
        }
        int best = -1;
        for (int i = 0; i < adCount; i++) {
            // The strict comparison keeps the lowest index when two weights are equal.
            if (adWeights[i] > 0 && (best < 0 || adWeights[i] > adWeights[best])) {
                best = i;
            }
        }
        return best;
    }

    public void load() {
        // Skips the load after destroy, when every network is off, and while an ad is already
        // loaded or loading.
        if (interstitial != null && pickNetwork() >= 0 && !interstitial.isLoaded() && !interstitial.isLoading()) {
            interstitial.loadAd(new AdRequest.Builder().build());
        }
    }

    public boolean isReady() {
        return interstitial != null && pickNetwork() >= 0 && interstitial.isLoaded();
    }

    /**
     * Shows the ad and stores "interstitialLastShow"; resumeAfterAd follows when it closes, or at
     * once when it can't show.
     */
    public void show() {
        // If any of these checks fails, the ad is skipped but the activity is still resumed, so
        // the caller's flow goes on.
        if (!isReady() || !started || !resumed) {
            ((MainActivity) activity).resumeAfterAd();
            return;
        }
        // The same clock that MainActivity.showInterstitialIfDue reads.
        Time now = new Time();
        now.setToNow();
        // commit writes synchronously, so the time is stored before the ad opens.
        appContext.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong("interstitialLastShow", now.toMillis(true)).commit();
        // Set before the ad opens, so consumeBackPress already returns true while the ad is on
        // screen.
        showing = true;
        interstitial.show();
    }

    // True while an ad it showed is still open.
    public boolean consumeBackPress() {
        return showing;
    }

    public void pause() {
        resumed = false;
    }

    public void resume() {
        resumed = true;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void destroy() {
        // After the ad is dropped, load does nothing, and isReady and show treat the ad as not
        // ready from then on.
        interstitial = null;
        showing = false;
    }
}
