/*
 * Checks the start-up account flow against the stub API server. A first start leaves a
 * 32-character username and reaches the idle screen. A later login stores the server's ip, group
 * and ad interval. Failed logins show the error dialog and leave the app unconnected. Each test
 * builds a fresh AppHarness, which resets the server settings, and changes settings or prefs
 * before launch so the app reads them at start. isValidIp is also tested directly.
 */
package com.free.vpn.unlimited.proxy.vpnfreeproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.free.vpn.unlimited.proxy.vpnfreeproxy.util.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import apiserver.ApiServer;

// Sign-up and login against the stub API server.
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void firstStartWithNoLaunchAdSignsUpAndLogsIn() throws Exception {
        AppHarness phone = new AppHarness();
        // With launchAdProb 0 no launch ad is due, so ready() can settle without waiting on one.
        phone.prefs().edit().putInt("launchAdProb", 0).commit();
        phone.launch();
        assertTrue(phone.ready());
        // The username written at sign-up must be 32 characters long.
        assertEquals(32, phone.prefs().getString("username", "").length());
        assertEquals("Tap to connect.", phone.notificationText());
    }

    @Test
    public void loginStoresTheServerDataAndWaitsForTheLaunchAd() throws Exception {
        AppHarness phone = new AppHarness();
        phone.launch();
        assertTrue(phone.ready());
        // Tears down the first activity. The next launch then starts over with the username the
        // first run stored, so it logs in instead of signing up.
        phone.controller.pause().stop().destroy();

        // The server settings change only after the first login, so only the second launch
        // receives these values.
        ApiServer.settings.setProperty("ip", "127.0.0.2");
        ApiServer.settings.setProperty("group", "premium");
        ApiServer.settings.setProperty("mi", "240");
        // With launchAdProb 101 the launch ad is due on this start, which keeps the loading screen
        // up.
        phone.prefs().edit().putInt("launchAdProb", 101).commit();
        MainActivity activity = phone.launch();
        // The clock stands still: the launch ad is polled a second after the start.
        assertTrue(phone.settle(Duration.ZERO, () -> activity.dataLoaded));
        assertEquals("127.0.0.2", phone.prefs().getString("serverIp", ""));
        assertEquals("premium", phone.prefs().getString("vpnGroup", ""));
        assertEquals("240", phone.prefs().getString("adInterval", ""));
        assertTrue(phone.loadingScreenUp());

        // Moving the clock in 100 ms steps lets the launch-ad poll run, and the loading screen
        // then clears.
        assertTrue(phone.settle(Duration.ofMillis(100), () -> !phone.loadingScreenUp()));
        assertEquals("Connect", phone.text(R.id.connectVpnButton));
    }

    @Test
    public void failedLoginsShowTheError() throws Exception {
        AppHarness phone = new AppHarness();
        // The first failure case is an ip that isn't a dotted IPv4 address.
        ApiServer.settings.setProperty("ip", "not.an.ip.address");
        assertLoginFails(phone);

        // A username the server does not know: a status other than OK.
        phone.prefs().edit().putString("username", "0123456789abcdef0123456789abcdef").commit();
        assertLoginFails(phone);

        // The third failure case has no server to reach. Clearing the field also makes the next
        // AppHarness start a fresh server.
        AppHarness.server.stop(0);
        AppHarness.server = null;
        assertLoginFails(phone);
    }

    private void assertLoginFails(AppHarness phone) {
        // Reset so that the dialog found below can only come from this launch.
        ShadowAlertDialog.reset();
        MainActivity activity = phone.launch();
        assertTrue(phone.settle(Duration.ofMillis(100), () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("VPN Server connection failed!", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.dataLoaded);
        // The default is true, so the check passes only if the app stored false.
        assertFalse(phone.prefs().getBoolean("connecting", true));
    }

    @Test
    public void isValidIpTakesFourNumbersUpTo255() {
        assertTrue(ApiClient.isValidIp("10.0.255.1"));
        assertFalse(ApiClient.isValidIp("10.0.256.1"));
        assertFalse(ApiClient.isValidIp("10.0.1"));
        assertFalse(ApiClient.isValidIp("10.0.1.1.1"));
        assertFalse(ApiClient.isValidIp("10.0.a.1"));
        assertFalse(ApiClient.isValidIp("10..1.1"));
        assertFalse(ApiClient.isValidIp(null));
    }
}
