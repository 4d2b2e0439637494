/*
 * Checks the share and rate dialogs and how the promo WebView handles links: which intent each
 * button starts and what the screen shows afterwards. The prompts are switched on or off by the
 * server's shareProb and rateProb and by openCount in the default prefs. The intents the app
 * starts reach AppHarness.opened once lastOpened has pumped the looper.
 */
package com.free.vpn.unlimited.proxy.vpnfreeproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import apiserver.ApiServer;

// Share and rate prompts, the store page and the web promo's links.
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    private AppHarness phone;

    @Before
    public void startServer() throws Exception {
        phone = new AppHarness();
        // Cleared so that getLatestAlertDialog can only find a dialog raised in this test.
        ShadowAlertDialog.reset();
    }

    private Intent lastOpened() {
        // One pump with a condition that is already true, just to move started intents into
        // opened. It then takes the last intent and throws if there is none.
        phone.settle(Duration.ZERO, () -> true);
        return phone.opened.get(phone.opened.size() - 1);
    }

    @Test
    public void shareDialogOpensAChooserWithTheShareText() {
        ApiServer.settings.setProperty("shareProb", "101");
        phone.launch();
        assertTrue(phone.ready());
        // With shareProb 101 this tap raises the share dialog, and the button still reads Connect
        // afterwards.
        phone.activity.findViewById(R.id.connectVpnButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sharing is caring", shadowOf(dialog).getTitle().toString());
        // The negative button is the one that leads to sharing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        Intent chooser = lastOpened();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("unblocks websites and apps"));
        assertEquals("Connect", phone.text(R.id.connectVpnButton));
    }

    @Test
    public void rateDialogsOpenTheStorePageAndTheWebPageWithoutAStoreApp() {
        // Sets openCount in the default prefs before launch, which together with rateProb 101
        // makes the rate dialog appear at start.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putInt("openCount", 4).commit();
        ApiServer.settings.setProperty("shareProb", "0");
        ApiServer.settings.setProperty("rateProb", "101");
        phone.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getTitle().toString().startsWith("Love using"));
        assertTrue(phone.ready());

        // No app takes market:// here: the store's web page opens.
        shadowOf(phone.app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "Browser"));
        shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(new ComponentName("browser", "Browser"), web);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(lastOpened().getDataString().startsWith("https://play.google.com/store/apps/details"));

        // The first tap connects; the next one offers the rate prompt and goes to the store app.
        shadowOf(phone.app).checkActivities(false);
        assertTrue(phone.tap("Disconnect"));
        ShadowAlertDialog.reset();
        phone.activity.findViewById(R.id.connectVpnButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("market://details?id=com.example.promoapp", lastOpened().getDataString());
        assertEquals("Disconnect", phone.text(R.id.connectVpnButton));

        // The share layout leads to the same store details Uri.
        phone.activity.findViewById(R.id.shareLayout).performClick();
        assertEquals("market://details?id=com.example.promoapp", lastOpened().getDataString());
    }

    @Test
    public void webPromoRoutesLinks() {
        phone.launch();
        WebViewClient client = shadowOf(phone.activity.webView).getWebViewClient();

        // An ordinary link is taken over (true) and opened as an intent instead of loading in the
        // view.
        assertTrue(client.shouldOverrideUrlLoading(phone.activity.webView, "https://example.org/offer"));
        assertEquals("https://example.org/offer", lastOpened().getDataString());

        // A link to more.php on the promo's host loads inside the WebView, which stays visible.
        assertFalse(client.shouldOverrideUrlLoading(phone.activity.webView, "https://cdn.vendor.example/more.php"));
        assertEquals(View.VISIBLE, phone.activity.webView.getVisibility());

        // A close link is handled by hiding the WebView.
        assertTrue(client.shouldOverrideUrlLoading(phone.activity.webView, "https://cdn.vendor.example/close"));
        assertEquals(View.GONE, phone.activity.webView.getVisibility());
    }
}
