// Stand-in for the OpenVPN engine's profile store (the engine opens a device tunnel, which can't
// run here). Profiles stay in memory: the app imports its bundled one again at a start that lacks it.
package de.blinkt.openvpn.core;

import android.content.Context;

import com.free.vpn.unlimited.proxy.vpnfreeproxy.VpnProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileManager {

    private static ProfileManager instance;

    private final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();

    // The profile the tunnel runs, or null.
    VpnProfile connectedProfile;

    // The one instance.
    public static synchronized ProfileManager getInstance(Context context) {
        // The context goes unused, so no saved profiles are read, as the engine's store does on
        // first use.
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    // The profile with that name, or null.
    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.name.equals(name)) {
                return profile;
            }
        }
        return null;
    }

    // Adds an imported profile, replacing one of the same name.
    public void addProfile(VpnProfile profile) {
        VpnProfile old = getProfileByName(profile.name);
        if (old != null) {
            profiles.remove(old.uuid.toString());
        }
        profiles.put(profile.uuid.toString(), profile);
    }

    // Makes the profile with that uuid the one the tunnel runs (after it was edited or launched).
    public static void setConnectedVpnProfile(Context context, String uuid) {
        ProfileManager manager = getInstance(context);
        manager.connectedProfile = uuid == null ? null : manager.profiles.get(uuid);
    }

    // Forgets the profile the tunnel ran (on disconnect).
    public static void setConnectedVpnProfileDisconnected(Context context) {
        getInstance(context).connectedProfile = null;
    }
}
