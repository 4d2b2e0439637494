/*
 * Runs the app's only screen. It signs up or logs in a device user against a backend API, shows
 * the connection state from shared-preference flags, and starts or stops an OpenVPN connection
 * when the button is tapped. On first launch SignupTask stores a 32-character username and then
 * calls initMainUi; later launches call initMainUi directly, which starts LoginTask and the
 * launch-ad flow side by side. The loading screen is hidden by whichever of the two finishes
 * second, since it needs both dataLoaded and a cleared splashPending. A tap goes through
 * toggleConnection, startConnecting, requestVpnPermission, onActivityResult and
 * startVpnConnection, which picks a port and protocol and starts OpenVPN on a worker thread. VPN
 * state changes come back through updateState, which rewrites the flags that
 * refreshConnectionStatus draws.
 */
package com.free.vpn.unlimited.proxy.vpnfreeproxy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.free.vpn.unlimited.proxy.vpnfreeproxy.util.AdManager;
import com.free.vpn.unlimited.proxy.vpnfreeproxy.util.ApiClient;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Registers as a VpnStatus state listener in onResume and removes itself in onPause, onStop and
 * onDestroy, so state updates reach it only while the screen is in the foreground.
 */
public class MainActivity extends Activity implements VpnStatus.StateListener {

    /**
     * Private preferences file holding the connecting and connected flags, ad probabilities,
     * portIndex and server settings; openCount and the root options are read from defaultPrefs
     * instead.
     */
    public static final String PREFS_NAME = "MyPrefs";
    SharedPreferences prefs;
    SharedPreferences defaultPrefs;

    WebView webView;
    AdView bannerAd;

    /**
     * True between onResume and onPause; ads are only shown while it is set, so none pop up over
     * another app.
     */
    private boolean isResumed;

    /**
     * Filled by the ServiceConnection made in onResume and cleared on unbind; toggleConnection
     * needs it to stop a running tunnel.
     */
    protected OpenVPNService vpnService;
    private ServiceConnection serviceConnection;

    private VpnProfile vpnProfile;

    private Button connectButton;

    /**
     * Failed login attempts so far; it scales LoginTask's timeout and RetryRunnable's delay, and
     * nothing in this class resets it.
     */
    private int retryCount = 0;

    private String username;

    public AdManager interstitialAds;
    public InterstitialAd launchInterstitial;
    public InterstitialAd resumeInterstitial;

    public ApiClient apiClient;

    private static final int REQUEST_EDIT_PROFILE = 92;
    private static final int REQUEST_IMPORT_PROFILE = 231;
    private static final int REQUEST_VPN_PERMISSION = 70;

    public static final String EXTRA_SHORTCUT_PROFILE_NAME = "vpn.openvpn.shortcutProfileName";
    public static final String EXTRA_SHORTCUT_PROFILE_UUID = "vpn.openvpn.shortcutProfileUUID";
    public static final String EXTRA_SHOW_NO_LOG_WINDOW = "vpn.openvpn.showNoLogWindow";

    private VpnProfile defaultProfile;

    /**
     * dataLoaded is set by a successful login and splashPending is cleared when the launch-ad flow
     * ends; LoginTask and onAdFlowFinished each hide the loading screen only when the other side
     * is already done.
     */
    public boolean dataLoaded;
    public boolean splashPending;

    /**
     * Set once a "Cannot open TUN" message arrives and only cleared in onCreate, so from then on
     * refreshConnectionStatus leaves the error text in place.
     */
    public boolean tunError;

    /**
     * When true, resumeAfterAd runs toggleConnection(true) after an ad closes; every path that
     * reaches toggleConnection clears it.
     */
    private boolean retryConnect;

    /**
     * Guards the connect button's toggle against re-entry while toggleConnection runs; the click
     * handler clears it again at its end.
     */
    boolean clickHandled;

    /**
     * Percent chances handed to rollProbability; onCreate starts them at 100, loadAdProbabilities
     * replaces them with saved values and LoginTask with server values.
     */
    private int launchAdProb;
    private int resumeAdProb;
    private int connectAdProb;
    private int bannerAdProb;

    private String launchIntId;
    private String resumeIntId;
    private String connectIntId;
    private String bannerId;

    Random random;

    private TextView headerText;
    private TextView footerText;
    private TextView subtitleText;
    private TextView versionText;

    private TextView statusText;
    private TextView infoText;

    /**
     * Percent chances, via rollProbability, that a tap on the connect button shows the share or
     * rate dialog instead of toggling.
     */
    private int shareProb;
    private int rateProb;

    /**
     * Allows one share or rate prompt per activity instance; the click handler clears it when a
     * prompt shows.
     */
    private boolean promptPending;

    /**
     * 0 or 1, flipped after each handled tap; 0 offers the share prompt, 1 the rate prompt.
     */
    int toggleState;

    private boolean adsShown;
    /**
     * Set when any su command exits with 0, so the chown step in requestVpnPermission runs only
     * until root has once succeeded.
     */
    private boolean rootGranted;

    /**
     * Remote ports to try; portIndex ranges over twice their count, so each port is tried once
     * over TCP (even index) and once over UDP (odd index).
     */
    String[] ports;
    int portIndex;

    /**
     * Converts density-independent pixels to pixels with the display's metrics; the cast
     * truncates, so 1.5 px becomes 1.
     */
    public static int dpToPx(float dp, Context context){
        Resources resources = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Adds the view's top offset to each ancestor's top offset, recursing until the parent is the
     * root view, giving the view's y position within the window.
     */
    private int getTotalTop(View view) {
        if (view.getParent() == view.getRootView())
            return view.getTop();
        else
            return view.getTop() + getTotalTop((View) view.getParent());
    }

    /**
     * Formats seconds as HH:MM:SS with zero padding. For 3725: hr = 1, rem = 125, mn = 2, sc = 5,
     * giving "01:02:05". Under 60 the second branch is used, so 7 gives "00:00:07". Hours are not
     * capped, so 360000 gives "100:00:00".
     */
    private String formatDuration(long sec)
    {
        if(sec>=60){
            int hr = (int) (sec / 3600);
            long rem = sec % 3600;
            int mn = (int) (rem / 60);
            int sc = (int) (rem % 60);
            return (hr<=9 ? "0":"")+hr+":"+(mn<=9 ? "0":"")+mn+":"+(sc<=9 ? "0":"")+sc;
        }else{
            return "00:00:"+(sec<=9 ? "0":"")+sec;
        }
    }

    /**
     * Requests a new user from the API on a background thread and, on the UI thread, either stores
     * the username and opens the main UI or reports failure and closes the app.
     */
    class SignupTask extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... values) {
            try {
                // Any exception becomes an empty string, which onPostExecute treats as a failed
                // request.
                return apiClient.callApi(new String[]{"signup"});
            } catch (Exception e) {
                return "";
            }
        }

        protected void onPostExecute(final String response) {
            runOnUiThread(new Runnable() {
                public void run() {

                    try {
                        if (response.isEmpty()) {
                            showErrorDialog("VPN Server connection failed!");
                            exitApp();
                        } else {
                            try {
                                JSONObject jsonResponse = (JSONObject) new JSONParser().parse(response);
                                String status = (String) jsonResponse.get("status");
                                if (status.equals("OK")) {
                                    JSONObject info = (JSONObject) jsonResponse.get("info");
                                    username = (String) info.get("username");
                                    // Only a 32-character username is accepted; any other length
                                    // counts as a failed signup.
                                    if (username.length() == 32) {
                                        // store values in shared prefs
                                        apiClient.storePref("username", username);
                                        // The username must be stored before initMainUi, because
                                        // LoginTask reads it back from the stored prefs.
                                        initMainUi();
                                    } else {
                                        showErrorDialog("VPN Server connection failed!");
                                        exitApp();
                                    }
                                } else {
                                    showErrorDialog("VPN Server connection failed!");
                                    exitApp();
                                }
                            } catch (Exception e) {
                                showErrorDialog("VPN Server connection failed!");
                                exitApp();
                            }
                        }
                    } catch (Exception e) {
                    }

                }
            });
        }
    }

    /**
     * Logs the stored user in and loads the server address, VPN group, ad settings and prompt
     * probabilities; an empty response is retried, up to three attempts in all.
     */
    class LoginTask extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... values) {
            try {
                String username = apiClient.readPref("username");
                // The timeout grows with each retry: 30 s on the first attempt, 60 s on the second
                // and 90 s on the third.
                apiClient.timeoutSeconds = 30*(retryCount+1);
                return apiClient.callApi(new String[]{"login", username});
            } catch (Exception e) {
                return "";
            }
        }

        protected void onPostExecute(final String response) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (response.isEmpty()) {
                            // Worked case: the first failure makes retryCount 1 and retries after
                            // 2 s, the second makes it 2 and retries after 4 s, and the third
                            // reaches 3 and gives up.
                            retryCount++;
                            if (retryCount < 3) {
                                (new Thread(new RetryRunnable())).start();
                            } else {
                                showErrorDialog("VPN Server connection failed!");
                                // Clears "connecting" so the button is not stuck in the Connecting
                                // state after a login failure.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("connecting", false);
                                editor.commit();
                            }
                        } else {
                            try {
                                JSONObject jsonResponse = (JSONObject) new JSONParser().parse(response);
                                String status = (String) jsonResponse.get("status");
                                if(status.equals("OK"))
                                {
                                    JSONObject info = (JSONObject) jsonResponse.get("info");
                                    String ip = (String) info.get("ip");
                                    String adid = (String) info.get("adi");
                                    String adil = (String) info.get("adil");
                                    String adir = (String) info.get("adir");
                                    String adb = (String) info.get("adb");
                                    String mi = (String) info.get("mi");
                                    String timeout = (String) info.get("timeout");
                                    String group = (String) info.get("group");
                                    String rate = (String) info.get("rate");


                                    // The whole data block sits in its own try: if any key is
                                    // missing or not numeric, the values parsed before it are kept
                                    // in the fields, but none of them is saved.
                                    try{
                                        JSONObject data = (JSONObject) info.get("data");
                                        connectAdProb = Integer.parseInt((String) data.get("connectAdProb"));
                                        resumeAdProb = Integer.parseInt((String) data.get("resumeAdProb"));
                                        launchAdProb = Integer.parseInt((String) data.get("launchAdProb"));
                                        bannerAdProb = Integer.parseInt((String) data.get("bannerProb"));

                                        launchIntId = (String)data.get("launchIntId");
                                        resumeIntId = (String)data.get("resumeIntId");
                                        connectIntId = (String)data.get("connectIntId");
                                        bannerId = (String)data.get("bannerId");

                                        shareProb = Integer.parseInt((String)data.get("shareProb"));
                                        rateProb = Integer.parseInt((String)data.get("rateProb"));

                                        // Saving these lets loadAdProbabilities reuse them on the
                                        // next launch before the login has finished; "bannerProb"
                                        // is the key loadAdProbabilities reads.
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("connectAdProb", connectAdProb);
                                        editor.putInt("resumeAdProb", resumeAdProb);
                                        editor.putInt("launchAdProb", launchAdProb);
                                        editor.putInt("bannerProb", bannerAdProb);

                                        editor.putInt("shareProb", shareProb);
                                        editor.putInt("rateProb", rateProb);

                                        editor.commit();

                                    }catch(Exception e){

                                    }

                                    // Reads the first ad network and a weight for each slot from
                                    // "ad0" up to AdManager.adCount - 1; a slot that is missing or
                                    // not a number gets weight 0.
                                    try{
                                        String ads = (String) info.get("ads");
                                        int firstAdNetwork = Integer.valueOf(ads);

                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("firstAdNetwork", firstAdNetwork);

                                        if(interstitialAds != null) {
                                            for (int i = 0; i < AdManager.adCount; i++) {
                                                if (info.containsKey("ad"+String.valueOf(i))) {
                                                    try {
                                                        ads = (String) info.get("ad"+String.valueOf(i));
                                                        int adWeight = Integer.valueOf(ads);
                                                        editor.putInt("adWeight"+String.valueOf(i), adWeight);
                                                    }catch(Exception e){
                                                        editor.putInt("adWeight"+String.valueOf(i), 0);
                                                    }
                                                } else {
                                                    editor.putInt("adWeight"+String.valueOf(i), 0);
                                                }
                                            }
                                            // The commit sits inside the interstitialAds check, so
                                            // firstAdNetwork and the weights are saved only when
                                            // the AdManager exists; reloadWeights then reads them.
                                            editor.commit();
                                            AdManager.reloadWeights();
                                        }
                                    }catch(Exception e){

                                    }

                                    // Server settings are kept only when the returned ip passes
                                    // ApiClient.isValidIp; otherwise the login counts as failed.
                                    if(ApiClient.isValidIp(ip))
                                    {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("adInterval", mi);
                                        editor.putString("timeout", timeout);
                                        editor.commit();
                                        apiClient.storePref("serverIp", ip);
                                        apiClient.storePref("vpnGroup", group);
                                        // If the launch-ad flow is still running, splashPending is
                                        // true and onAdFlowFinished hides the loading screen
                                        // later, because dataLoaded is now set.
                                        dataLoaded = true;
                                        if(!splashPending) {
                                            RelativeLayout loadingScreen = findViewById(R.id.loadingScreen);
                                            loadingScreen.setVisibility(View.GONE);

                                            refreshConnectionStatus();
                                        }

                                    }else{
                                        // valid status, but no valid ip
                                        showErrorDialog("VPN Server connection failed!");

                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("connecting", false);
                                        editor.commit();
                                    }
                                }else{
                                    // failed status
                                    showErrorDialog("VPN Server connection failed!");

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("connecting", false);
                                    editor.commit();
                                }
                            } catch (Exception e) {
                                // failed status
                                showErrorDialog("VPN Server connection failed!");

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("connecting", false);
                                editor.commit();
                            }
                        }
                    } catch (Exception e) {
                        showErrorDialog("VPN Server connection failed!");
                    }
                }
            });
        }
    }

    /**
     * Waits retryCount × 2 seconds on its own thread and then starts a fresh LoginTask, which
     * reads the updated retryCount for its timeout.
     */
    public class RetryRunnable implements Runnable {
        public void run() {
            try {
                Thread.sleep(retryCount*2000);
            } catch (Exception e) {

            }
            new LoginTask().execute();
        }
    }

    /**
     * Reads the profile from the Uri and imports it
     */
    private void importProfile(Uri u) {
        // Hands the config file to ConfigConverter through an IMPORT_PROFILE intent; any exception
        // is swallowed, so a failed import leaves no "vpn" profile behind.
        AsyncTask<Uri, Void, Void> loadVPN = new AsyncTask<Uri, Void, Void>() {

            @Override
            protected Void doInBackground(Uri... uris) {
                try {
                    Uri uri = uris[0];

                    Intent importIntent = new Intent(getApplicationContext(), ConfigConverter.class);
                    importIntent.setAction("vpn.openvpn.IMPORT_PROFILE");
                    importIntent.setData(uri);
                    startActivityForResult(importIntent, REQUEST_IMPORT_PROFILE);

                } catch (Exception e) {

                }
                return null;
            }
        };
        loadVPN.execute(u);
    }

    /**
     * Stores the profile in the field before beginVpnSetup, because requestVpnPermission validates
     * vpnProfile.
     */
    private void applyProfile(VpnProfile profile) {
        vpnProfile = profile;
        beginVpnSetup();
    }

    /**
     * Sets the defaults, loads saved probabilities, creates the ad helpers, then either signs up a
     * new user or logs in a known one, and counts the launch.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_connection);

        dataLoaded = false;
        splashPending = true;
        tunError = false;
        retryConnect = false;
        clickHandled = false;

        // Defaults that loadAdProbabilities overrides right away when saved values exist.
        launchAdProb = 100;
        resumeAdProb = 100;
        connectAdProb = 100;
        bannerAdProb = 100;

        // Ad unit ids start with these defaults; LoginTask can replace them later, but only for
        // ads created after that.
        launchIntId = "YOUR_LAUNCH_AD_UNIT_ID";
        resumeIntId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
        connectIntId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
        bannerId = "YOUR_BANNER_AD_UNIT_ID";

        shareProb = 5;
        rateProb = 5;

        promptPending = true;
        toggleState = 0;
        adsShown = false;
        rootGranted = false;

        // Six ports make portIndex wrap at 12 in updateState, so TCP and UDP on every port are
        // tried before starting over.
        ports = new String[]{"443","80","45000","4500","5555","8000"};
        portIndex = 0;

        // Disables HTTP keep-alive for HttpURLConnection in this process, so each API call opens a
        // new connection.
        System.setProperty("http.keepAlive", "false");

        try{
            random = new Random();
        }catch(Exception e){

        }

        apiClient = new ApiClient(this);

        prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Must run after prefs is set, because it reads from it.
        loadAdProbabilities();

        try{
            username = apiClient.readPref("username");
        }catch(Exception e){
            showErrorDialog(e.getMessage());
        }

        // The AdManager gets connectIntId as it is now, so a connect ad id later set by LoginTask
        // does not reach this instance.
        interstitialAds = new AdManager(this, connectIntId);

        loadBannerAd();
        loadWebPromo();

        // An empty stored username means no signup has succeeded yet.
        if(username.isEmpty()) {
            registerUser();
        }else{
            initMainUi();
        }

        countAppOpen();
    }

    /**
     * Releases the banner, the VPN service binding, the status listener and the AdManager; each is
     * checked or wrapped because onPause may already have released some of them.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        try {
            VpnStatus.removeStateListener(this);
        } catch (Exception e) {
        }
        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                serviceConnection = null;
                vpnService = null;
            }
        } catch (Exception e) {
        }

        if(interstitialAds != null) {
            interstitialAds.destroy();
            interstitialAds = null;
        }

        apiClient = null;
    }

    /**
     * Preloads the resume interstitial so onStart can show it when the user comes back, releases
     * the service binding and listener that onResume set up, and pauses the ads.
     */
    public void onPause() {
        super.onPause();
        isResumed = false;

        // A zero probability can never pass rollProbability, so there is no point loading the ad.
        if(resumeAdProb != 0) {
            if (resumeInterstitial == null) {
                loadResumeInterstitial();
            }
        }

        if (bannerAd != null) {
            bannerAd.pause();
            bannerAd.setEnabled(false);
        }
        try {
            VpnStatus.removeStateListener(this);
        } catch(Exception e){
        }
        try {
            if(serviceConnection != null) {
                unbindService(serviceConnection);
                serviceConnection = null;
                vpnService = null;
            }
        } catch(Exception e) {
        }

        if(interstitialAds != null) {
            interstitialAds.pause();
        }
    }

    /**
     * Creates a fresh ServiceConnection each time, because onPause unbinds and drops the previous
     * one.
     */
    public void onResume() {
        super.onResume();
        isResumed = true;

        if (bannerAd != null) {
            bannerAd.resume();
            bannerAd.setEnabled(true);
        }

        if(interstitialAds != null) {
            interstitialAds.resume();
        }

        try {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    OpenVPNService.LocalBinder serviceBinder = (OpenVPNService.LocalBinder) iBinder;
                    vpnService = serviceBinder.getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    vpnService = null;
                }

            };

            // The listener is added before binding, so state changes during the bind are not
            // missed; refreshConnectionStatus then redraws from the saved flags.
            VpnStatus.addStateListener(this);

            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            refreshConnectionStatus();
        } catch (Exception e) {
        }

    }

    /**
     * onStart runs before onResume, so the resume ad is tried before the screen is redrawn; on the
     * first start resumeInterstitial is still null and nothing shows.
     */
    protected void onStart() {
        super.onStart();

        if (interstitialAds != null) {
            interstitialAds.start();
        }

        if (rollProbability(resumeAdProb)) {
            showResumeInterstitial();
        }

    }

    /**
     * onPause normally runs first and unbinds and clears vpnService, so in the usual
     * pause-then-stop order this unbind is skipped.
     */
    public void onStop() {
        super.onStop();
        if(interstitialAds != null) {
            interstitialAds.stop();
        }
        try {
            VpnStatus.removeStateListener(this);
            if(vpnService != null) {
                unbindService(serviceConnection);
            }
        } catch(Exception e){
        }

    }

    /**
     * Creates the banner only once and only if the bannerAdProb roll passes; it goes first in the
     * adView layout, which is made visible just for it.
     */
    private void loadBannerAd() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if(rollProbability(bannerAdProb)) {
                        if (bannerAd == null) {
                            findViewById(R.id.adView).setVisibility(View.VISIBLE);
                            LinearLayout ll = findViewById(R.id.adView);
                            bannerAd = new AdView(getApplicationContext());
                            bannerAd.setAdUnitId(bannerId);
                            bannerAd.setAdSize(AdSize.BANNER);
                            ll.addView(bannerAd, 0);

                            AdRequest adRequest = new AdRequest.Builder().build();
                            // Start loading the ad
                            bannerAd.loadAd(adRequest);
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Checks the launch interstitial every second. It shows the ad once loaded, keeps waiting
     * while it is still loading and retries are left, and otherwise ends the ad flow. With 10
     * retries it waits up to about 11 seconds.
     */
    public void showInterstitialWithRetry(final int retries){
        // The Handler binds to the calling thread's looper; callers here run on the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (launchInterstitial != null && launchInterstitial.isLoaded()) {
                            launchInterstitial.show();
                        } else if (retries != 0 && launchInterstitial != null && launchInterstitial.isLoading()) {
                            showInterstitialWithRetry(retries - 1);
                        } else {
                            onAdFlowFinished();
                        }
                    }
                });
            }
        }, 1000);
    }

    /**
     * Starts loading the launch ad; showInterstitialWithRetry polls it during the splash, and
     * closing it ends the ad flow.
     */
    public void loadLaunchInterstitial() {
        try {
            launchInterstitial = new InterstitialAd(this);
            launchInterstitial.setAdUnitId(launchIntId);
            launchInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Shows the ad as soon as it loads only when the splash has already ended and
                    // the screen is in front, for example after the polling gave up while the ad
                    // was still loading.
                    if(!splashPending && isResumed){
                        launchInterstitial.show();
                    }
                }

                @Override
                public void onAdClosed() {
                    onAdFlowFinished();
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            launchInterstitial.loadAd(adRequest);
        } catch (Exception e) {
            // Ignore bed luck
        }
    }

    /**
     * Keeps one resume interstitial that reloads itself after each close, so it is ready the next
     * time onStart rolls for it.
     */
    public void loadResumeInterstitial() {
        try {
            resumeInterstitial = new InterstitialAd(this);
            resumeInterstitial.setAdUnitId(resumeIntId);
            resumeInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClosed() {
                    onAdFlowFinished();
                    AdRequest adRequest = new AdRequest.Builder().build();
                    resumeInterstitial.loadAd(adRequest);
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            resumeInterstitial.loadAd(adRequest);
        } catch (Exception e) {
            // Ignore bed luck
        }
    }

    /**
     * Runs after a connect ad or when showing one fails: hides the loading screen, preloads the
     * next connect ad, and reconnects if retryConnect asked for it.
     */
    public void resumeAfterAd(){
        try {
            RelativeLayout loadingScreen = findViewById(R.id.loadingScreen);
            loadingScreen.setVisibility(View.GONE);

            if (interstitialAds != null) {
                interstitialAds.load();
            }

            if (retryConnect) {
                toggleConnection(true);
            }
        }catch(Exception e){
        }
    }

    /* Probabilties load */
    private void loadAdProbabilities() {
        // Saved values win over the onCreate defaults; a key that was never saved keeps the
        // current field value.
        try {
            connectAdProb = prefs.getInt("connectAdProb", connectAdProb);
            resumeAdProb = prefs.getInt("resumeAdProb", resumeAdProb);
            launchAdProb = prefs.getInt("launchAdProb", launchAdProb);
            bannerAdProb = prefs.getInt("bannerProb", bannerAdProb);
            shareProb = prefs.getInt("shareProb", shareProb);
            rateProb = prefs.getInt("rateProb", rateProb);
        }catch(Exception e){

        }
    }

    /**
     * Keeps a counter from 0 to 4 in the default prefs. When the value read is 4, the fifth launch
     * in a row, the rate dialog shows and the counter wraps to 0.
     */
    private void countAppOpen(){
        try {
            int openCount = defaultPrefs.getInt("openCount", 0);
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.putInt("openCount", ((openCount + 1) % 5));
            editor.commit();

            if(openCount == 4){
                showRateDialog();
            }
        }catch(Exception e){
            // do nothing
        }
    }

    /**
     * draw is 1 to 100 and must be below prob, so prob 100 passes for draws 1 to 99 (99 of 100),
     * prob 5 for draws 1 to 4 (4 of 100), and prob 0 or 1 never passes.
     */
    private boolean rollProbability(final int prob) {
        int draw = random.nextInt(100)+1;
        return draw < prob;
    }

    /**
     * Returns false only when no activity handles the intent, for example when no app can open the
     * store link; other exceptions still propagate.
     */
    private boolean tryStartActivity(Intent i) {
        try {
            startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    void maybeShowLaunchAd(){

        // When the ad is shown, the loading screen covers the UI while the ad loads, and up to 10
        // one-second retries wait for it.
        if(rollProbability(launchAdProb))
        {
            showLoadingScreen();
            loadLaunchInterstitial();
            showInterstitialWithRetry(10);
        }else{
            // No launch ad: the ad flow is done, so the login's result refreshes the screen.
            splashPending = false;
            hideLoadingScreen();
        }
    }

    /**
     * commit writes the preference synchronously, so a read right after sees the new value.
     */
    private void putBooleanPref(String key, boolean value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Starts a connection only when neither flag is set. "connecting" is saved before the
     * permission and launch steps begin, so a second tap meanwhile does nothing.
     */
    public void startConnecting(){
        if(!prefs.getBoolean("connecting", false)) {
            if(!prefs.getBoolean("connected", false)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("connecting", true);
                editor.commit();

                defaultProfile = ProfileManager.getInstance(getApplicationContext()).getProfileByName("vpn");
                applyProfile(defaultProfile);

            }
        }
    }

    private void putStringPref(String key, String value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Shows a connect ad if the roll passes and enough time has passed, then disconnects when
     * "connected" is set or starts a connection when no attempt is running.
     */
    private void toggleConnection(boolean withAd){
        if (rollProbability(connectAdProb) && withAd) {
            showInterstitialIfDue(0);
        }

        if(prefs.getBoolean("connected", false)){
            // Disconnect
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("connected", false);
            editor.putBoolean("connecting", false);
            editor.commit();

            // The flags are cleared first, so the button shows Connect at once, before the VPN
            // reports LEVEL_NOTCONNECTED.
            ProfileManager.setConnectedVpnProfileDisconnected(this);
            if (vpnService != null && vpnService.getManagement() != null) {
                vpnService.getManagement().stopVPN();
            }
        }else{
            if(!prefs.getBoolean("connected", false) && !prefs.getBoolean("connecting", false)) {
                startConnecting();
            } else if(!prefs.getBoolean("connected", false)){
                prefs.getBoolean("connecting", false);
            }
        }
        // Redraws from the flags just written, so the button changes at once instead of waiting
        // for the next VPN state.
        refreshConnectionStatus();

        retryConnect = false;
    }

    /**
     * Compares dot-separated numeric versions part by part and pads the shorter one with zeros.
     * "1.2" vs "1.10" returns true because 2 < 10; "1.2" vs "1.2.0" is equal and returns false. A
     * part that is not a number ends the loop and returns false.
     */
    private boolean isVersionOlder(String newVer, String oldVer){
        try {
            String[] newVerSp = newVer.split("\\.");
            String[] oldVerSp = oldVer.split("\\.");
            int max = Math.max(newVerSp.length, oldVerSp.length);

            for (int i = 0; i < max; i++) {
                int newNum = 0;
                int oldNum = 0;
                if (i < newVerSp.length) {
                    newNum = Integer.parseInt(newVerSp[i]);
                }
                if (i < oldVerSp.length) {
                    oldNum = Integer.parseInt(oldVerSp[i]);
                }
                if (newNum < oldNum) {
                    return true;
                } else if (newNum > oldNum) {
                    return false;
                }
            }
        }catch(Exception e){
        }
        return false;
    }

    /**
     * Tests the FLAG_SYSTEM bit, which Android sets for apps installed on the system image.
     */
    private boolean isSystemApp(ApplicationInfo ai) {
        return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Runs the command through su -c and waits for it to end; only exit code 0 sets rootGranted,
     * and a failure is just printed.
     */
    private void runRootCommand(String command)
    {
        ProcessBuilder processBuilder = new ProcessBuilder("su", "-c",command);
        try
        {
            Process process = processBuilder.start();
            int exitValue = process.waitFor();
            if(exitValue == 0){
                rootGranted = true;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The loading screen stays up until SignupTask's result calls initMainUi or ends the app.
     */
    private void registerUser(){
        showLoadingScreen();
        new SignupTask().execute();
    }

    /**
     * Starts the login and the launch-ad flow together, resets the connection flags, makes sure
     * the "vpn" profile exists, and wires the buttons.
     */
    private void initMainUi(){
        new LoginTask().execute();

        maybeShowLaunchAd();

        // Both flags are reset on every start, so a state saved by an earlier process does not
        // show a connection that is not running.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("connecting", false);
        editor.putBoolean("connected", false);
        editor.commit();

        ProfileManager.getInstance(getApplicationContext());

        defaultProfile = ProfileManager.getInstance(getApplicationContext()).getProfileByName("vpn");
        if(defaultProfile == null){
            // Without a profile named "vpn", startConnecting and startVpnConnection would have
            // nothing to load, so it is imported from the bundled asset.
            importProfile(Uri.parse("file:///android_asset/vpn.ovpn"));
        }

        connectButton = findViewById(R.id.connectVpnButton);
        infoText = findViewById(R.id.infoText);

        View shareButton = findViewById(R.id.shareLayout);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorePage();
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A share or rate prompt can replace one tap, at most once, because promptPending is
                // cleared when it shows.
                if(promptPending && toggleState == 0 && rollProbability(shareProb)) {
                    promptPending = false;
                    showShareDialog();
                } else if (promptPending && toggleState == 1 && rollProbability(rateProb)) {
                    promptPending = false;
                    showRateDialog();
                } else if(!clickHandled){
                    clickHandled=true;
                    toggleConnection(true);
                    // The next tap goes the other way: toggleState 1 offers the rate prompt.
                    toggleState = 1 - toggleState;
                }
                clickHandled=false;
            }
        });
    }

    /**
     * Opens the store app through a market: link and falls back to the Play Store web page when no
     * app can open it.
     */
    private void openStorePage() {
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);

        storeIntent.setData(Uri.parse("market://details?id=com.example.promoapp"));
        if (!tryStartActivity(storeIntent)) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.free.vpn.unlimited.proxy.vpnfreeproxy");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Does the same as openStorePage; it takes a View so it can serve as a click handler.
     */
    public void NewVersionClick(View v) {
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);

        storeIntent.setData(Uri.parse("market://details?id=com.example.promoapp"));
        if (!tryStartActivity(storeIntent)) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.free.vpn.unlimited.proxy.vpnfreeproxy");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void exitApp() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            }
            finish();
            System.exit(0);
        } catch (Exception exc) {
            // do nothing
        }
    }

    /**
     * Shows the validation message from VpnProfile.validate; pressing OK closes the activity,
     * because the connection cannot go ahead with a bad config.
     */
    void showConfigError(int errId) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(R.string.config_error_found);
        dlgAlert.setMessage(errId);
        dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        dlgAlert.show();
    }

    /**
     * The share action sits on the negative button and "Not now" on the positive one, so only the
     * Share button does anything.
     */
    void showShareDialog(){
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle("Sharing is caring");
        dlgAlert.setIcon(R.mipmap.ic_launcher);
        dlgAlert.setMessage("Share "+getString(R.string.app_name)+" with your friends. Thank you!");
        //positive button will not execute anything
        dlgAlert.setPositiveButton("Not now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlgAlert.setNegativeButton("Share", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                shareApp();
            }
        });
        dlgAlert.show();
    }

    /**
     * Errors are ignored, for example when called before the layout is set.
     */
    void showLoadingScreen(){
        try {
            RelativeLayout loadingScreen = findViewById(R.id.loadingScreen);
            loadingScreen.setVisibility(View.VISIBLE);
        }catch(Exception e){
            // Ignore bed luck
        }
    }

    /**
     * Unlike showLoadingScreen, it has no try, so a missing view throws to the caller.
     */
    void hideLoadingScreen(){
        RelativeLayout loadingScreen = findViewById(R.id.loadingScreen);
        loadingScreen.setVisibility(View.GONE);
    }

    /**
     * Any exception is swallowed, so a call made when the window can no longer show a dialog has
     * no effect.
     */
    void showErrorDialog(String msg){
        try {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setTitle("VPN free - Unlimited Proxy");
            dlgAlert.setMessage(msg);
            dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // do nothing. dialog will dismiss
                }
            });
            dlgAlert.show();
        }catch (Exception e){

        }
    }

    /**
     * The rate button leads to openStorePage; "Not now" only dismisses the dialog.
     */
    void showRateDialog(){
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle("Love using "+getString(R.string.app_name));
        dlgAlert.setIcon(R.mipmap.ic_launcher);
        dlgAlert.setMessage("If you enjoy using "+getString(R.string.app_name)+", please take a moment to rate us with a 5-stars. Thank you!");
        //positive button will not execute anything
        dlgAlert.setPositiveButton("Not now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlgAlert.setNegativeButton("Rate it", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openStorePage();
            }
        });
        dlgAlert.show();
    }

    /**
     * Keeps the connection flags in step with the VPN level, retries on a fatal error with the
     * next port and protocol, and shows help text when the TUN device cannot be opened.
     */
    @Override
    public void updateState(final String state, final String logMessage, final int localizedResId, final VpnStatus.ConnectionStatus level) {
        try {
            // On disconnect-type levels, the flags are cleared, so an attempt that ends before it
            // connects frees the button. An unknown level clears them only if "connected" was set,
            // since it may be a step of an attempt still going.
            if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED || level == VpnStatus.ConnectionStatus.UNKNOWN_LEVEL || level == VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED) {
                if(prefs.getBoolean("connected", false) || level != VpnStatus.ConnectionStatus.UNKNOWN_LEVEL) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("connected", false);
                    editor.putBoolean("connecting", false);
                    editor.commit();
                }
            } else if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                // "firstconnected" stays true from the first successful connection on; this method
                // never clears it.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("connected", true);
                editor.putBoolean("firstconnected", true);
                editor.putBoolean("connecting", false);
                editor.commit();
            }

            // A FATAL state retries on the next port/protocol without the connect ad. The work is
            // posted to the UI thread because this listener may be called from elsewhere.
            if (state.contains("FATAL")) {
                // On a fatal error, move on to the next port/protocol and reconnect
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            SharedPreferences.Editor editor = prefs.edit();
                            // Worked case: portIndex 11 (UDP on 8000) wraps to 0 (TCP on 443),
                            // because the modulus is 2 × 6 = 12. portIndex is the field that
                            // startVpnConnection last read.
                            editor.putInt("portIndex", (portIndex + 1) % (2 * ports.length));
                            // The failed attempt is over, so the toggle below starts the next one.
                            editor.putBoolean("connecting", false);
                            editor.commit();

                            // Since "connecting" was just cleared and a fatal state normally
                            // leaves "connected" unset, the toggle goes to startConnecting; false
                            // skips the connect ad.
                            toggleConnection(false);
                        } catch (Exception e) {
                            // ignore bed luck
                        }
                    }
                });
            }

            // Runs for every state, so the button follows each change even when neither flag was
            // rewritten.
            refreshConnectionStatus();

            if (logMessage.contains("Cannot open TUN")) {
                // Set before the UI update is posted, so a refresh that runs later does not
                // overwrite the error text.
                tunError = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        connectButton.setText("Connect");
                        connectButton.setBackgroundResource(R.drawable.button_default);
                        connectButton.setTextColor(getResources().getColor(R.color.button_default_color));
                        infoText.setTextColor(Color.RED);
                        infoText.setText(
                                "Error: Cannot Open TUN. Possible solutions:\n" +
                                        "1. You device maybe not supported tun interface.\n" +
                                        "2. Android bug, re-start device and try again. Re-install the application if its not working continuously."
                        );
                    }
                });
            }
        }catch(Exception e){
        }
    }

    void beginVpnSetup() {
        requestVpnPermission();
    }

    /**
     * Runs VPNLaunchHelper.startOpenVpn off the UI thread with the profile that startVpnConnection
     * prepared.
     */
    private class ConnectThread extends Thread{

        @Override
        public void run() {
            VPNLaunchHelper.startOpenVpn(vpnProfile, getApplicationContext());
        }

    }

    /**
     * Empty hook, called before each launch and before quitting when VPN is unsupported.
     */
    void onVpnCleanup() {
    }

    /**
     * Validates the profile, optionally prepares the TUN device with root, then asks Android for
     * VPN permission; the answer always arrives in onActivityResult.
     */
    void requestVpnPermission() {

        int error = vpnProfile.validate(this);
        // Stops here on an invalid config; showConfigError closes the activity when dismissed.
        if(error != R.string.no_error_found)
        {
            showConfigError(error);
            return;
        }

        // VpnService.prepare returns null when this app already holds VPN permission, and an
        // intent for the system consent dialog otherwise.
        Intent intent = VpnService.prepare(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useCm9Fix = prefs.getBoolean("useCM9Fix", false);
        boolean loadTunModule = prefs.getBoolean("loadTunModule", false);

        if (loadTunModule) {
            runRootCommand("insmod /system/lib/modules/tun.ko");
        }
        // The chown runs only while no su command has succeeded yet, so a successful insmod just
        // above also skips it.
        if (useCm9Fix && !rootGranted)
            runRootCommand("chown system /dev/tun");

        if (intent != null) {
            // Reports a waiting-for-user state, so listeners show that the system dialog is
            // pending.
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            // Start the query
            try {
                startActivityForResult(intent, REQUEST_VPN_PERMISSION);
            } catch (ActivityNotFoundException ane) {
                // No activity can grant VPN permission on this device, so the app logs the error
                // and ends its process.
                VpnStatus.logError(R.string.no_vpn_support_image);

                onVpnCleanup();
                finish();
                System.exit(0);
            }
        } else {
            // Permission is already held, so the success path runs directly without showing a
            // dialog.
            onActivityResult(REQUEST_VPN_PERMISSION, Activity.RESULT_OK, null);
        }
    }

    /**
     * Fills the "vpn" profile with the stored credentials, server and chosen port/protocol, then
     * starts OpenVPN on a ConnectThread.
     */
    private void startVpnConnection()
    {
        vpnProfile = ProfileManager.getInstance(this).getProfileByName("vpn");
        try{
            // The login name is the stored username and the VPN group joined by one space; the
            // password is left empty.
            vpnProfile.authUsername = apiClient.readPref("username")+" "+apiClient.readPref("vpnGroup");
            vpnProfile.authPassword = "";
            vpnProfile.remoteHost = apiClient.readPref("serverIp");

            // Even indices use TCP, odd ones UDP; index / 2 selects the port
            portIndex = prefs.getInt("portIndex", 0);
            boolean tcpPort = (portIndex % 2) == 0;
            int portOffset = portIndex / 2;

            if(tcpPort) {
                vpnProfile.useTcp = true;
                vpnProfile.useUdp = false;
            }else{
                vpnProfile.useTcp = false;
                vpnProfile.useUdp = true;
            }

            try {
                // Only a saved index outside 0 to 11 makes this lookup throw, which falls back to
                // TCP on port 80.
                vpnProfile.remotePort = ports[portOffset];
            }catch (Exception e){
                vpnProfile.useTcp = true;
                vpnProfile.useUdp = false;
                vpnProfile.remotePort = "80";
            }

        } catch (Exception e){
            // On an error the dialog is shown, but the launch below still runs with whatever the
            // profile holds.
            showErrorDialog(e.getMessage());
        }

        onVpnCleanup();

        new ConnectThread().start();
    }


    /**
     * Checks every 500 ms, each time on a new thread, until "PROXYPORT" is saved in prefs, then
     * goes on to requestVpnPermission.
     */
    public class ProxyPortWaiter implements Runnable {
        public void run() {

            try {
                Thread.sleep(500);
            } catch (Exception e) {

            }

            int port = prefs.getInt("PROXYPORT", -1);

            if (port == -1) {
                (new Thread(new ProxyPortWaiter())).start();
            } else {
                requestVpnPermission();
            }
        }
    }

    /**
     * Handles the VPN permission answer: OK starts the connection and Cancel closes the app. The
     * edit-profile result marks the returned profile as the connected one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == REQUEST_VPN_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                startVpnConnection();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // User does not want us to start, so we just vanish
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled,
                        VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);

                // Refused permission leaves nothing to do, so the activity finishes and the
                // process exits.
                finish();
                System.exit(0);
            }
        } else if (requestCode == REQUEST_EDIT_PROFILE) {
            String profileUUID = resultData.getStringExtra("vpn.openvpn.profileUUID");

            ProfileManager.setConnectedVpnProfile(this, profileUUID);
        }

    }

    @Override
    public void onBackPressed() {
        // AdManager can claim the back press, for example while one of its ads is up; otherwise
        // the normal back behaviour runs.
        if(interstitialAds != null && interstitialAds.consumeBackPress()){
            return;
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Called when the launch or resume ad closes or the launch-ad wait gives up; ends the splash
     * and, if the login has already loaded its data, hides the loading screen and redraws.
     */
    public void onAdFlowFinished(){
        try {
            splashPending = false;
            if (dataLoaded) {
                RelativeLayout loadingScreen = findViewById(R.id.loadingScreen);
                loadingScreen.setVisibility(View.GONE);
                refreshConnectionStatus();
            }
        }catch(Exception e){
            // do nothing
        }
    }

    /**
     * Embeds a promo page in the webView container and hides it when loading fails.
     */
    public void loadWebPromo() {
        runOnUiThread(new Runnable() {
            public void run() {
                try{
                    webView = new WebView(getApplicationContext());
                    RelativeLayout layout = findViewById(R.id.webView);
                    layout.addView(webView);
                    webView.loadUrl("https://cdn.vendor.example/content.php?v=" + getPackageName());

                    webView.setWebViewClient(new WebViewClient() {
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            view.setVisibility(View.GONE);
                        }

                        // Routing by URL text: a URL not containing "vendor" opens outside the
                        // app; one containing both "vendor" and "close" hides the panel; any other
                        // loads in place.
                        public boolean shouldOverrideUrlLoading(WebView view, String url){
                            if(!url.contains("vendor")) {
                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                return true;
                            }else if(url.contains("close")){
                                view.setVisibility(View.GONE);
                                return true;
                            }else{
                                return false;
                            }
                        }
                    });
                } catch (Exception e) {
                    // Ignore bed luck
                }
            }
        });
    }

    /**
     * Shows the resume ad only if it has already loaded; otherwise nothing happens and the ad flow
     * is not touched.
     */
    public void showResumeInterstitial(){
        if (resumeInterstitial != null && resumeInterstitial.isLoaded()) {
            resumeInterstitial.show();
        }
    }

    /**
     * Shows a connect ad only when AdManager has one ready and more than adInterval seconds have
     * passed since "interstitialLastShow". Worked case: interval 180 and last shown 200 s ago
     * gives 200 > 180, so the ad shows. It returns true whenever the ad is due, even if the screen
     * is not in front and nothing shows; the parameter is not read.
     */
    public boolean showInterstitialIfDue(int sound){
        try {
            Time currentTime = new Time();
            currentTime.setToNow();

            int adInterval;
            try {
                // adInterval is saved as a string from the login's "mi" value; a missing or
                // non-numeric value falls back to 180 seconds.
                adInterval = Integer.parseInt(prefs.getString("adInterval", "180"));
            } catch (Exception e) {
                adInterval = 180;
            }

            // With nothing saved, the last-show time is 0, so the first ready ad is always due.
            if (interstitialAds != null && interstitialAds.isReady() && TimeUnit.MILLISECONDS.toSeconds(currentTime.toMillis(true) - prefs.getLong("interstitialLastShow", 0)) > adInterval) {

                showLoadingScreen();
                try {
                    if (isResumed) {
                        interstitialAds.show();
                    } else {
                        // Not in front: the loading screen just shown is hidden again and no
                        // reconnect is queued.
                        retryConnect = false;
                        hideLoadingScreen();
                    }
                } catch (Exception e) {
                    retryConnect = false;
                    resumeAfterAd();
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            retryConnect = false;
            resumeAfterAd();
            return false;
        }

    }

    /**
     * Draws one of three button states from the flags, checking "connected" first so it wins if
     * both are set; a TUN error freezes the display.
     */
    public void refreshConnectionStatus() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {

                    if(!tunError) {
                        if (prefs.getBoolean("connected", false)) {
                            connectButton.setText("Disconnect");
                            connectButton.setBackgroundResource(R.drawable.button_green);
                            connectButton.setTextColor(getResources().getColor(R.color.button_green_color));
                            infoText.setText("VPN connection established.");
                            // Both the connected and idle states post notification id 1, each
                            // replacing the last; the connecting state posts nothing, so the
                            // previous notification stays.
                            showNotification(getString(R.string.app_name), "Tap to disconnect.");
                        } else if (prefs.getBoolean("connecting", false)) {
                            connectButton.setText("Connecting");
                            connectButton.setBackgroundResource(R.drawable.button_orange);
                            connectButton.setTextColor(getResources().getColor(R.color.button_orange_color));
                            infoText.setText("Waiting for VPN connection.");
                        } else {
                            connectButton.setText("Connect");
                            connectButton.setBackgroundResource(R.drawable.button_default);
                            connectButton.setTextColor(getResources().getColor(R.color.button_default_color));
                            infoText.setText("Tap button above to connect");
                            showNotification(getString(R.string.app_name), "Tap to connect.");
                        }
                    }
                } catch (Exception e) {
                    // Ignore bed luck
                }
            }
        });
    }

    /**
     * A fixed id of 1 means each call replaces the previous notification. FLAG_CANCEL_CURRENT
     * replaces the earlier PendingIntent, so tapping always reopens MainActivity.
     */
    private void showNotification(String headline, String line) {
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(headline)
                    .setContentText(line);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT));
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(1,builder.getNotification());
        } catch (Exception e) {
            // Ignore bed luck
        }
    }

    /**
     * Sends a plain-text invite with a store link through the system chooser, so the user picks
     * the app to share with.
     */
    void shareApp(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "VPN free - Unlimited Proxy");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "VPN free - Unlimited Proxy unblocks websites and apps, secures your internet connection when using public wifi hotspots.\nGet it for free on Android!\n\nhttps://play.google.com/store/apps/details?id=com.free.vpn.unlimited.proxy.vpnfreeproxy");

        sendIntent.setType("text/plain");

        startActivity(Intent.createChooser(sendIntent,"Share VPN free - Unlimited Proxy"));
    }
}
