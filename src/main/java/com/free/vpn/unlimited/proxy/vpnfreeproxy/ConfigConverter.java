/*
 * Reads an OpenVPN config from the intent's Uri into a new VpnProfile, adds that profile to
 * ProfileManager, sets RESULT_OK or RESULT_CANCELED and finishes. onCreate checks the action and
 * Uri and calls readProfile. readProfile opens the stream and parses it line by line, keeping only
 * the remote, port and proto settings. setProto sets both transport flags together. Any
 * IOException, including a wrong action, ends as RESULT_CANCELED and adds nothing.
 */
package com.free.vpn.unlimited.proxy.vpnfreeproxy;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import de.blinkt.openvpn.core.ProfileManager;

/**
 * Imports an OpenVPN config file, started with action "vpn.openvpn.IMPORT_PROFILE" and the file's
 * Uri. The profile is named after the file without ".ovpn". It has no screen of its own.
 */
public class ConfigConverter extends Activity {

    private static final String ASSET_PREFIX = "/android_asset/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        try {
            // A wrong action or a missing Uri becomes an IOException, so it takes the same cancel
            // path as a failed read.
            if (!"vpn.openvpn.IMPORT_PROFILE".equals(getIntent().getAction()) || uri == null) {
                throw new IOException("nothing to import");
            }
            ProfileManager.getInstance(this).addProfile(readProfile(uri));
            setResult(RESULT_OK);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        // Runs on both the success and the cancel path, so the activity never stays open after the
        // import attempt.
        finish();
    }

    private VpnProfile readProfile(Uri uri) throws IOException {
        String path = uri.getPath() == null ? "" : uri.getPath();
        // Every other Uri, such as a content Uri or a file outside the asset prefix, is opened
        // through the content resolver.
        InputStream in = "file".equals(uri.getScheme()) && path.startsWith(ASSET_PREFIX)
                ? getAssets().open(path.substring(ASSET_PREFIX.length()))
                : getContentResolver().openInputStream(uri);

        // A Uri with no last segment gets the name vpn, and a name such as vpn.ovpn loses its
        // extension to become vpn.
        String name = uri.getLastPathSegment() == null ? "vpn" : uri.getLastPathSegment();
        if (name.endsWith(".ovpn")) {
            name = name.substring(0, name.length() - ".ovpn".length());
        }
        VpnProfile profile = new VpnProfile(name);

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Splits the trimmed line on runs of whitespace. An empty line gives one empty
                // word, which matches no keyword. Later lines overwrite earlier ones, so the last
                // remote, port or proto line wins.
                String[] words = line.trim().split("\\s+");
                // Reads remote host [port [proto]], so the line remote localhost 443 tcp sets host
                // localhost, port 443 and TCP, while remote localhost alone keeps the earlier port
                // and transport.
                if (words[0].equals("remote") && words.length > 1) {
                    profile.remoteHost = words[1];
                    if (words.length > 2) {
                        profile.remotePort = words[2];
                    }
                    if (words.length > 3) {
                        setProto(profile, words[3]);
                    }
                } else if (words[0].equals("port") && words.length > 1) {
                    profile.remotePort = words[1];
                } else if (words[0].equals("proto") && words.length > 1) {
                    setProto(profile, words[1]);
                }
            }
        }
        return profile;
    }

    // "tcp", "tcp-client" and "tcp4" select TCP; anything else is UDP.
    private static void setProto(VpnProfile profile, String proto) {
        profile.useTcp = proto.startsWith("tcp");
        profile.useUdp = !profile.useTcp;
    }
}
