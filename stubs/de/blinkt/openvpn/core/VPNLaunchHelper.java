// Stand-in for the OpenVPN engine's launcher (the engine opens a device tunnel, which can't run here).
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import com.free.vpn.unlimited.proxy.vpnfreeproxy.VpnProfile;

public class VPNLaunchHelper {

    // Starts OpenVPNService for that profile.
    public static void startOpenVpn(VpnProfile profile, Context context) {
        ProfileManager.setConnectedVpnProfile(context, profile.uuid.toString());
        // The intent carries no profile; the service reads ProfileManager.
        context.startService(new Intent(context, OpenVPNService.class));
    }
}
