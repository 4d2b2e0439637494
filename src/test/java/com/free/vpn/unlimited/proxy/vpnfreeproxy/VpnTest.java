/*
 * Exercises the VPN path end to end in the harness. It covers the bundled profile imported through
 * ConfigConverter, connect and disconnect through the real OpenVPNService, moving to the next port
 * after a fatal state, the button freeing after early failures, a profile that fails validation,
 * the root helper options, and status listening across pause and resume. Each test starts from a
 * ready screen with the share, rate and connect-ad prompts off. State changes are injected with
 * VpnStatus.updateStateString and then the looper is settled.
 */
package com.free.vpn.unlimited.proxy.vpnfreeproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import apiserver.ApiServer;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

// The bundled profile, connect, disconnect, fallback, root helpers, lifecycle.
@RunWith(RobolectricTestRunner.class)
public class VpnTest {

    private AppHarness phone;

    @Before
    public void startReady() throws Exception {
        phone = new AppHarness();
        ApiServer.settings.setProperty("shareProb", "0");
        ApiServer.settings.setProperty("rateProb", "0");
        ApiServer.settings.setProperty("connectAdProb", "0");
        phone.launch();
        assertTrue(phone.ready());
    }

    @Test
    public void importsTheBundledProfile() {
        // The bundled config's remote settings must come through ConfigConverter as localhost,
        // port 443 and TCP.
        VpnProfile profile = ProfileManager.getInstance(phone.app).getProfileByName("vpn");
        assertEquals("localhost", profile.remoteHost);
        assertEquals("443", profile.remotePort);
        assertTrue(profile.useTcp);
    }

    @Test
    public void connectHandsTheEngineTheLoginsServerAndPort() {
        // Index 3 of the app's port list is port 80 over UDP, as the assertions below show.
        phone.prefs().edit().putInt("portIndex", 3).commit();
        assertTrue(phone.tap("Disconnect"));
        VpnProfile profile = phone.service.getManagement().profile;
        // The engine gets the stored username with " free" appended, and the host comes from the
        // server ip the login stored rather than from the profile.
        assertEquals(phone.prefs().getString("username", "") + " free", profile.authUsername);
        assertEquals("127.0.0.1", profile.remoteHost);
        assertEquals("80", profile.remotePort);
        assertTrue(profile.useUdp);
        assertFalse(profile.useTcp);
        assertEquals("VPN connection established.", phone.text(R.id.infoText));
        assertEquals("Tap to disconnect.", phone.notificationText());
    }

    @Test
    public void disconnectStopsTheTunnel() {
        assertTrue(phone.tap("Disconnect"));
        assertTrue(phone.tap("Connect"));
        // After disconnect the service has no management, and connected is stored as false.
        assertNull(phone.service.getManagement());
        assertFalse(phone.prefs().getBoolean("connected", true));
    }

    @Test
    public void aFatalStateMovesToTheNextPortWithNoAdAndATunErrorStays() {
        // Relaunches so the login returns connectAdProb 101 and mi 0, which makes the connect ad
        // due on every connect.
        phone.controller.pause().stop().destroy();
        ApiServer.settings.setProperty("connectAdProb", "101");
        ApiServer.settings.setProperty("mi", "0");
        phone.launch();
        assertTrue(phone.ready());
        // From index 11 the fatal state below moves to index 0, which is port 443 over TCP.
        phone.prefs().edit().putInt("portIndex", 11).commit();
        assertTrue(phone.tap("Disconnect"));
        long adShown = phone.prefs().getLong("interstitialLastShow", 0);
        assertTrue(adShown > 0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        VpnStatus.updateStateString("FATAL", "Connection refused", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        assertTrue(phone.settle(Duration.ofMillis(100), () -> "Disconnect".equals(phone.text(R.id.connectVpnButton))));
        assertEquals(0, phone.prefs().getInt("portIndex", -1));
        assertEquals("443", phone.service.getManagement().profile.remotePort);
        assertTrue(phone.service.getManagement().profile.useTcp);
        // The reconnect on the next port shows no ad, even though mi 0 would allow one.
        assertEquals(adShown, phone.prefs().getLong("interstitialLastShow", 0));

        // A TUN error is not retried: the CONNECTED that follows does not bring back Disconnect,
        // and the info text keeps the error.
        VpnStatus.updateStateString("NOPROCESS", "Cannot open TUN", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        phone.settle(Duration.ofMillis(100), () -> true);
        assertTrue(phone.text(R.id.infoText).startsWith("Error: Cannot Open TUN"));
        assertEquals("Connect", phone.text(R.id.connectVpnButton));
    }

    @Test
    public void anAttemptThatFailsBeforeConnectingFreesTheButtonOrRetriesOnAFatal() {
        // An engine whose next start fails before the tunnel is up: the login is refused, then a
        // fatal error comes at the level an unknown state gets. Later starts connect.
        OpenVPNService engine = phone.service;
        // A one-shot failure: the wrapper reports failWith once, then clears it so later starts go
        // to the real engine.
        final VpnStatus.ConnectionStatus[] failWith = {VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED};
        phone.service = new OpenVPNService() {
            @Override
            public int onStartCommand(Intent intent, int flags, int startId) {
                if (failWith[0] == null) {
                    return engine.onStartCommand(intent, flags, startId);
                }
                // UNKNOWN_LEVEL is reported under the state FATAL, and any other level under
                // AUTH_FAILED, each with that level.
                VpnStatus.updateStateString(failWith[0] == VpnStatus.ConnectionStatus.UNKNOWN_LEVEL ? "FATAL" : "AUTH_FAILED", "", 0, failWith[0]);
                failWith[0] = null;
                return START_NOT_STICKY;
            }
        };
        // The auth failure frees the button back to Connect without a retry. The next two taps
        // then connect and disconnect through the real engine.
        assertTrue(phone.tap("Connect"));
        assertTrue(phone.tap("Disconnect"));
        assertTrue(phone.tap("Connect"));

        failWith[0] = VpnStatus.ConnectionStatus.UNKNOWN_LEVEL;
        phone.prefs().edit().putInt("portIndex", 3).commit();
        // The fatal start moves portIndex from 3 to 4, which is port 45000, and the real engine
        // then connects on that port.
        assertTrue(phone.tap("Disconnect"));
        assertEquals(4, phone.prefs().getInt("portIndex", -1));
        assertEquals("45000", engine.getManagement().profile.remotePort);
    }

    @Test
    public void aProfileThatFailsValidationShowsTheConfigError() {
        // Blanking the host makes validate return no_remote_defined, which the app shows in its
        // config error dialog.
        ProfileManager.getInstance(phone.app).getProfileByName("vpn").remoteHost = "";
        ShadowAlertDialog.reset();
        phone.activity.findViewById(R.id.connectVpnButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(phone.app.getString(R.string.config_error_found), shadowOf(dialog).getTitle().toString());
        assertEquals(phone.app.getString(R.string.no_remote_defined), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void failedRootHelpersLeaveTheConnectGoing() {
        // These default-pref options ask for root helpers. The test expects them to fail here, and
        // connecting must still reach Disconnect.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
                .putBoolean("loadTunModule", true).putBoolean("useCM9Fix", true).commit();
        assertTrue(phone.tap("Disconnect"));
    }

    @Test
    public void pausedActivityHearsNoStatesAndRebindsOnResume() {
        phone.controller.pause();
        // Pausing unbinds the service. A state sent while the activity is paused leaves connected
        // still reading false.
        assertNull(phone.activity.vpnService);
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        assertFalse(phone.prefs().getBoolean("connected", true));

        phone.controller.resume();
        // Duration.ZERO is enough because only the bind made on resume needs delivering, not any
        // clock time.
        assertTrue(phone.settle(Duration.ZERO, () -> phone.activity.vpnService == phone.service));
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        assertTrue(phone.settle(Duration.ZERO, () -> "Disconnect".equals(phone.text(R.id.connectVpnButton))));
    }
}
