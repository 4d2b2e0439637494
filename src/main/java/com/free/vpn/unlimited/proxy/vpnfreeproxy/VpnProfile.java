/*
 * Holds one VPN profile: its name, a random UUID fixed at creation, login credentials, and the
 * server host, port and transport. validate checks whether the profile can be started.
 */
package com.free.vpn.unlimited.proxy.vpnfreeproxy;

import android.content.Context;

import java.util.UUID;

public class VpnProfile {

    public String name;
    public final UUID uuid = UUID.randomUUID();

    public String authUsername;
    public String authPassword;
    public String remoteHost;
    /**
     * Without a config line or a caller setting them, the profile uses port 1194 over UDP. useTcp
     * and useUdp are always set as an opposite pair by ConfigConverter.setProto.
     */
    public String remotePort = "1194";
    public boolean useTcp;
    public boolean useUdp = true;

    public VpnProfile(String name) {
        this.name = name;
    }

    /**
     * R.string.no_error_found when the profile can be started, else the id of a string that says
     * what is missing.
     */
    public int validate(Context context) {
        // A host made only of spaces counts as missing, just like null or an empty string.
        if (remoteHost == null || remoteHost.trim().isEmpty()) {
            return R.string.no_remote_defined;
        }
        try {
            // A port that isn't a whole number, such as abc or null, throws here and is reported
            // as invalid, the same as 0 or 65536.
            int port = Integer.parseInt(remotePort);
            if (port < 1 || port > 65535) {
                return R.string.invalid_port;
            }
        } catch (NumberFormatException e) {
            return R.string.invalid_port;
        }
        return R.string.no_error_found;
    }
}
