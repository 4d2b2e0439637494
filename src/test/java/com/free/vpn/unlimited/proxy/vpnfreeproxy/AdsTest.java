/*
 * Covers the ads. A connect interstitial shows once and then waits out its interval. A server
 * weight of 0 turns that ad off. A resume interstitial is loaded on pause and shown on the next
 * start. The banner appears or not according to bannerProb. Before each test the share and rate
 * prompts are switched off with probability 0, so no dialog blocks the connect button.
 */
package com.free.vpn.unlimited.proxy.vpnfreeproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import apiserver.ApiServer;

// The banner and the resume and connect interstitials. The launch ad is in AccountTest.
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private AppHarness phone;

    @Before
    public void startServer() throws Exception {
        phone = new AppHarness();
        ApiServer.settings.setProperty("shareProb", "0");
        ApiServer.settings.setProperty("rateProb", "0");
    }

    @Test
    public void connectAdShowsWhenDueAndNotAgainWithinTheInterval() {
        ApiServer.settings.setProperty("connectAdProb", "101");
        phone.launch();
        assertTrue(phone.ready());
        // Moves the clock 181 s past the launch so the connect ad is due. The second connect below
        // falls inside the interval and leaves interstitialLastShow unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertTrue(phone.tap("Disconnect"));
        long adShown = phone.prefs().getLong("interstitialLastShow", 0);
        assertTrue(adShown > 0);
        assertFalse(phone.loadingScreenUp());

        assertTrue(phone.tap("Connect"));
        assertTrue(phone.tap("Disconnect"));
        assertEquals(adShown, phone.prefs().getLong("interstitialLastShow", 0));
    }

    @Test
    public void aWeightOfZeroLeavesTheConnectAdNotReady() {
        // A server weight of 0 for network 0 leaves the connect AdManager with no network on, so
        // isReady is false.
        ApiServer.settings.setProperty("ad0", "0");
        phone.launch();
        assertTrue(phone.ready());
        assertFalse(phone.activity.interstitialAds.isReady());
    }

    @Test
    public void resumeAdLoadedOnPauseShowsOnTheNextStart() {
        ApiServer.settings.setProperty("resumeAdProb", "101");
        phone.launch();
        assertTrue(phone.ready());
        phone.controller.pause();
        // Runs the posted work so the load started on pause has finished before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(phone.activity.resumeInterstitial.isLoaded());

        phone.controller.stop().start();
        // Once the ad has been shown on start, it is no longer loaded and a new load is already
        // under way.
        assertFalse(phone.activity.resumeInterstitial.isLoaded());
        assertTrue(phone.activity.resumeInterstitial.isLoading());
    }

    @Test
    public void bannerShowsOnlyWhenItsRollWins() {
        phone.prefs().edit().putInt("bannerProb", 101).commit();
        phone.launch();
        LinearLayout container = phone.activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(container.getChildAt(0) instanceof AdView);

        // Tears down the activity so the fresh one reads the new bannerProb when it is created.
        phone.controller.pause().stop().destroy();
        phone.prefs().edit().putInt("bannerProb", 0).commit();
        phone.launch();
        assertEquals(View.GONE, phone.activity.findViewById(R.id.adView).getVisibility());
    }
}
