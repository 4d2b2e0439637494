/*
 * Drives MainActivity in Robolectric the way the device would. The constructor makes sure the stub
 * API server is running and resets both the server and the OpenVPN engine's static state. launch
 * binds a newly created OpenVPNService and builds the activity. settle pumps the main looper and
 * delivers the activities and services the app asked to start. Tests call the constructor, then
 * launch, then settle through ready or tap. The static server is shared by every test in the run.
 */
package com.free.vpn.unlimited.proxy.vpnfreeproxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Plays the phone for MainActivity in Robolectric, doing only what Android would: it runs the stub
 * API server, binds the real OpenVPNService, starts the activities and the service the app asks
 * for, and accepts the VPN permission request as a user would.
 */
public class AppHarness {

    static HttpServer server;
    /**
     * A copy of the server's settings taken when the class loads, before any test changes them.
     * Each constructor restores this copy.
     */
    private static final Properties serverDefaults = (Properties) ApiServer.settings.clone();

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> opened = new ArrayList<>();
    public OpenVPNService service;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    // Starts the stub API server once, with its default settings.
    public AppHarness() throws IOException {
        if (server == null) {
            server = ApiServer.start(ApiServer.DEFAULT_PORT);
        }
        // Clearing before restoring also removes keys a test added, not just the ones it changed.
        ApiServer.settings.clear();
        ApiServer.settings.putAll(serverDefaults);
        // The engine's profiles and listeners live in memory, gone with the process, as on a new start.
        ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
        ReflectionHelpers.<List<?>>getStaticField(VpnStatus.class, "listeners").clear();
    }

    public MainActivity launch() {
        // Creates a new service for each launch, created but not started. Its binder is what
        // answers the app's bind request.
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        Intent bind = new Intent(app, OpenVPNService.class).setAction("de.blinkt.openvpn.START_SERVICE");
        // Registers the service's binder for this START_SERVICE intent, so the app's bind with
        // that intent connects to this service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVPNService.class), service.onBind(bind));
        // setup runs the activity through create, start, resume and visible, so it is resumed when
        // this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    // Runs the main looper, its clock moving step at a time, and delivers what the app started
    // until done holds; false after 20 s.
    public boolean settle(Duration step, BooleanSupplier done) {
        // The timeout uses wall-clock time because the looper clock is simulated and stands still
        // when the step is Duration.ZERO.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                // ConfigConverter is run as a real activity, so the imported profile lands in
                // ProfileManager.
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ConfigConverter.class.getName())) {
                    Robolectric.buildActivity(ConfigConverter.class, intent).setup();
                } else if (intent.getAction() == null && intent.getComponent() == null) {
                    shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
                } else {
                    // Every other intent, such as a browser or store link, is kept in opened for
                    // tests to inspect.
                    opened.add(intent);
                }
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Started services go straight to the current phone.service, so a test can swap
                // that field to change how starts are handled.
                service.onStartCommand(intent, 0, 1);
            }
            // done is checked only after a pump, so even a condition that is already true costs
            // one pass through the looper.
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // A short real sleep lets work on other threads make progress between pumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public SharedPreferences prefs() {
        return app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public boolean loadingScreenUp() {
        return activity.findViewById(R.id.loadingScreen).getVisibility() == View.VISIBLE;
    }

    // The text of the app's latest notification, or "" when none shows.
    public String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only notification id 1 is read.
        Notification notification = shadowOf(manager).getNotification(1);
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    // Taps the connect button and settles until it reads buttonText.
    public boolean tap(String buttonText) {
        activity.findViewById(R.id.connectVpnButton).performClick();
        return settle(Duration.ofMillis(100), () -> buttonText.equals(text(R.id.connectVpnButton)));
    }

    // Settles until the screen is ready to connect: the login is done and the loading screen gone.
    public boolean ready() {
        // All three must hold at once: the button and the info text show the idle state, and the
        // loading screen is gone.
        return settle(Duration.ofMillis(100), () -> "Connect".equals(text(R.id.connectVpnButton)) && !loadingScreenUp()
                && "Tap button above to connect".equals(text(R.id.infoText)));
    }
}
