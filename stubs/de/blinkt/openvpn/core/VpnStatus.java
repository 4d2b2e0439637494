// Stand-in for the OpenVPN engine's status hub (the engine opens a device tunnel, which can't run
// here). Only the members the app calls.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    // Told of each state the engine goes through.
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    // How far the tunnel is.
    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_AUTH_FAILED,
        LEVEL_NOTCONNECTED,
        UNKNOWN_LEVEL
    }

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();

    // Registers a listener.
    public static void addStateListener(StateListener listener) {
        if (!listeners.contains(listener)) {
            // The new listener is not told the current state, unlike the engine, which replays the
            // last one to it.
            listeners.add(listener);
        }
    }

    // Unregisters a listener.
    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    // Tells every listener of a new state.
    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        for (StateListener listener : listeners) {
            listener.updateState(state, msg, resId, level);
        }
    }

    // Logs an error given as a string resource id.
    public static void logError(int resId) {
        Log.e("VpnStatus", "error, resource " + resId);
    }
}
