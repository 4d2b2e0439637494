/*
 * Runs one default launch through AppHarness with the server's stock settings and writes four
 * lines of screen state to standard output for a person to read.
 */
package com.free.vpn.unlimited.proxy.vpnfreeproxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is the phone. Starts the stub API server, opens MainActivity, runs the
 * main looper until the start-up settles and prints what the screen shows. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHarness phone = new AppHarness();
        phone.launch();
        // The false that ready returns on timeout is ignored, so the lines below print whatever
        // state the start reached.
        phone.ready();
        System.out.println("Button:         " + phone.text(R.id.connectVpnButton));
        System.out.println("Info text:      " + phone.text(R.id.infoText));
        System.out.println("Loading screen: " + (phone.loadingScreenUp() ? "up" : "gone"));
        System.out.println("Notification:   " + phone.notificationText());
    }
}
