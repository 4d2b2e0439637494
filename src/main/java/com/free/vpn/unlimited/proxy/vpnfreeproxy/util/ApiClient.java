/*
 * Talks to the app's API server through form-encoded POSTs, keeps string settings in the same
 * shared prefs file MainActivity uses, and checks dotted IPv4 text. callApi builds the request
 * body, posts it to the URL in R.string.api_url, treats any status other than 200 as a failure and
 * returns the response body as UTF-8 text.
 */
package com.free.vpn.unlimited.proxy.vpnfreeproxy.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.free.vpn.unlimited.proxy.vpnfreeproxy.MainActivity;
import com.free.vpn.unlimited.proxy.vpnfreeproxy.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ApiClient {

    // Connect and read timeout of each call, in seconds.
    public int timeoutSeconds = 30;

    private final Context context;

    public ApiClient(Context context) {
        // Keeps the application context rather than the one passed in, so a client built from an
        // activity does not hold on to that activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Posts one call to the API server: values[0] names it ("signup", "login") and the rest are
     * its arguments, sent as action=...&arg1=...&arg2=... Returns the answer's body; any failure
     * throws.
     */
    public String callApi(String[] values) throws IOException {
        // values must hold at least the action, so an empty array throws. Each value is
        // URL-encoded, so an & or = inside an argument can't split the form: {"login", "a b"}
        // becomes action=login&arg1=a+b.
        StringBuilder body = new StringBuilder("action=").append(URLEncoder.encode(values[0], "UTF-8"));
        for (int i = 1; i < values.length; i++) {
            body.append("&arg").append(i).append('=').append(URLEncoder.encode(values[i], "UTF-8"));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.api_url)).openConnection();
        try {
            // Converts seconds to milliseconds: the default 30 waits up to 30000 ms to connect and
            // again for each read.
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Any status other than 200, even another 2xx, counts as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("API server answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads the body in 4 KB chunks until the end of the stream, then decodes all the
                // bytes at once, so a UTF-8 character split across two chunks stays whole.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
                return answer.toString("UTF-8");
            }
        } finally {
            // Runs after the return value is built and also after a throw, so the connection is
            // released either way.
            connection.disconnect();
        }
    }

    public void storePref(String key, String value) {
        // commit writes before returning, so a readPref right after this call sees the new value.
        prefs().edit().putString(key, value).commit();
    }

    // A key never stored reads as "".
    public String readPref(String key) {
        return prefs().getString(key, "");
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    // True for a dotted IPv4 address: four numbers from 0 to 255.
    public static boolean isValidIp(String ip) {
        if (ip == null) {
            return false;
        }
        // The -1 limit keeps empty parts, so 10..1.1 or a trailing dot produces an empty part that
        // fails the pattern instead of being dropped.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            // The one-to-three-digit pattern is checked first, so parseInt never sees a sign or an
            // overlong number. 256 passes the pattern but fails the range check.
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
