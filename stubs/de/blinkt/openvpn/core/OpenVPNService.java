// Stand-in for the OpenVPN engine's service (it opens a device tunnel, which can't run here): it
// reports the states a tunnel goes through, and opens none.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.free.vpn.unlimited.proxy.vpnfreeproxy.VpnProfile;

public class OpenVPNService extends Service {

    // Hands the service to an activity that binds it.
    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    // Controls a running tunnel.
    public class Management {
        public final VpnProfile profile;

        Management(VpnProfile profile) {
            this.profile = profile;
        }

        // Stops the tunnel and the service.
        public void stopVPN() {
            management = null;
            VpnStatus.updateStateString("NOPROCESS", "No process running.", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
        }
    }

    private final IBinder binder = new LocalBinder();
    private Management management;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // Brings the tunnel up to the profile that ProfileManager holds as connected.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.getInstance(this).connectedProfile;
        if (profile == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        management = new Management(profile);
        String remote = profile.remoteHost + ":" + profile.remotePort + " (" + (profile.useTcp ? "TCP" : "UDP") + ")";
        VpnStatus.updateStateString("CONNECTING", "Connecting to " + remote, 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
        VpnStatus.updateStateString("AUTH", "Authenticating as " + profile.authUsername, 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
        // Reached at once with nothing sent anywhere; the real engine reports it only after the
        // server answers.
        VpnStatus.updateStateString("CONNECTED", "Connected to " + remote, 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    // The running tunnel's management, or null when none runs.
    public Management getManagement() {
        return management;
    }
}
