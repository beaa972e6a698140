/*
 * Robolectric tests of the barcode detail sheet on a launched app that has the camera permission.
 * Each test opens BarcodeDetailDialogFragment for a BarcodeHistory and checks one kind of result:
 * the screen's texts, the intent a button starts, a toast, the clipboard or the added Wi-Fi
 * networks. open dismisses any sheet already showing, so one test can run many cases. click
 * returns the next started intent, and sent flattens that intent into one string for a single
 * comparison.
 */
package net.zenritra.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents.Insert;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Date;

import net.zenritra.barcode.model.BarcodeHistory;
import net.zenritra.barcode.ui.BarcodeDetailDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeDetailTest {
    /**
     * The middle of the expected screen text for format 256, which the sheet shows as QR code. It
     * sits between the parsed lines and the type name.
     */
    private static final String F = "\nFormat\nQR code\nType\n";
    private FragmentActivity activity;
    private View sheet;

    @Before
    public void start() throws Exception {
        AppHost.device(true);
        activity = (FragmentActivity) AppHost.launch();
    }

    private void open(String raw, int format, int type) {
        FragmentManager manager = activity.getSupportFragmentManager();
        String tag = "BarcodeDetailDialogFragment";
        // The old sheet is dismissed so that, after settling, the tag lookup below finds the newly
        // shown sheet.
        if (manager.findFragmentByTag(tag) != null) {
            ((DialogFragment) manager.findFragmentByTag(tag)).dismiss();
        }
        BarcodeDetailDialogFragment.Companion.showDialog(manager, new BarcodeHistory(raw, raw, format, type, new Date()));
        AppHost.settle();
        sheet = manager.findFragmentByTag(tag).getView();
    }

    private Intent click(int id) {
        sheet.findViewById(id).performClick();
        AppHost.settle();
        // Returns and consumes the next intent the app started, or null if the click started none.
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    private static String sent(Intent intent, String... extras) {
        // Action, data URI and MIME type come first, each printed as null when absent, then each
        // named string extra in order. For example, the dial button gives the DIAL action, then
        // tel:+123456, then null.
        StringBuilder s = new StringBuilder(intent.getAction() + " " + intent.getDataString() + " " + intent.getType());
        for (String extra : extras) {
            s.append(' ').append(intent.getStringExtra(extra));
        }
        return s.toString();
    }

    @Test
    public void showsRowsAndButtonsPerTypeAndSharesText() {
        // Each row holds the raw value, format, type, expected end of the screen texts, and the
        // text the share button sends. SMS shares only the message body and email only the body,
        // while contact and Wi-Fi share the whole raw text. Type 0 shows only the raw value.
        Object[][] cases = {
            {"hello\nworld", 256, 7, "hello world\nText\nhello\nworld" + F + "Simple text\nCopy text", "hello\nworld"},
            {"market://details?id=x", 256, 7, "market://details?id=x" + F + "URI\nOpen app", "market://details?id=x"},
            {"https://example.com/a", 256, 8, "https://example.com/a" + F + "URL\nOpen in browser", "https://example.com/a"},
            {"tel:+123456", 256, 4, "+123456" + F + "Phone number\nCall\nAdd to contacts", "+123456"},
            {"SMSTO:+123:hi there", 256, 6, "+123 hi there\nText\nhi there" + F + "SMS\nSend SMS", "hi there"},
            {"MATMSG:TO:a@b.c;SUB:s;BODY:b;;", 256, 2, "a@b.c s b" + F + "Email address\nAdd to contacts\nSend email", "b"},
            {"MECARD:N:Doe,John;TEL:1;;", 256, 1, "John Doe 1" + F + "Contact info\nAdd to contacts", "MECARD:N:Doe,John;TEL:1;;"},
            {"WIFI:T:WPA;S:home;P:pw;;", 256, 9, "home" + F + "WiFi access point\nAdd Wi-Fi network", "WIFI:T:WPA;S:home;P:pw;;"},
            // The history's format and type win over the rebuilt QR text code.
            {"9784873115658", 32, 3, "9784873115658\nFormat\nEAN-13\nType\nBook number(ISBN)\nSearch the web", "9784873115658"},
            {"4901234567894", 256, 5, "4901234567894" + F + "Product\nSearch the web", "4901234567894"},
            {"abc", 0, 0, "abc", "abc"},
        };
        for (Object[] c : cases) {
            open((String) c[0], (int) c[1], (int) c[2]);
            String texts = AppHost.screenTexts();
            // endsWith is used because screenTexts lists the views of earlier windows before the
            // sheet.
            assertTrue(texts, texts.endsWith("\n" + c[3] + "\nShare text\n"));
            Intent share = click(R.id.share_text_button);
            // The share intent has no data URI, only the text/plain type and EXTRA_TEXT.
            assertEquals(Intent.ACTION_SEND + " null text/plain " + c[4], sent(share, Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void buttonsSendIntents() {
        open("tel:+123456", 256, 4);
        assertEquals(Intent.ACTION_DIAL + " tel:+123456 null", sent(click(R.id.open_dial_button)));
        String insert = Intent.ACTION_INSERT + " null " + Contacts.CONTENT_TYPE;
        assertEquals(insert + " +123456", sent(click(R.id.add_contact_button), Insert.PHONE));
        // Four phones and four emails are given, but the expected intent holds only the first
        // three of each, in the primary, secondary and tertiary extras.
        open("MECARD:N:Doe,John;ORG:Acme;TEL:1;TEL:2;TEL:3;TEL:4;EMAIL:a@x;EMAIL:b@x;EMAIL:c@x;EMAIL:d@x;;", 256, 1);
        assertEquals(insert + " John Doe Acme 1 2 3 a@x b@x c@x", sent(click(R.id.add_contact_button), Insert.NAME,
                Insert.COMPANY, Insert.PHONE, Insert.SECONDARY_PHONE, Insert.TERTIARY_PHONE, Insert.EMAIL,
                Insert.SECONDARY_EMAIL, Insert.TERTIARY_EMAIL));
        open("SMSTO:+123:hi there", 256, 6);
        // The SMS button sends SENDTO with an smsto: URI and the message in sms_body.
        assertEquals(Intent.ACTION_SENDTO + " smsto:+123 null hi there", sent(click(R.id.share_sms_button), "sms_body"));
        open("MATMSG:TO:a@b.c;SUB:s;BODY:b;;", 256, 2);
        assertEquals(insert + " a@b.c", sent(click(R.id.add_contact_button), Insert.EMAIL));
        assertEquals(Intent.ACTION_SENDTO + " mailto:a@b.c null s b",
                sent(click(R.id.share_email_button), Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT));
        // A mailto: URI with no address gives ACTION_SEND with subject and body, not SENDTO.
        open("mailto:?subject=s&body=b", 256, 2);
        assertEquals(Intent.ACTION_SEND + " null text/plain s b",
                sent(click(R.id.share_email_button), Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT));
        // The search button sends ACTION_WEB_SEARCH with the raw number as QUERY.
        open("9784873115658", 256, 3);
        assertEquals(Intent.ACTION_WEB_SEARCH + " null null 9784873115658",
                sent(click(R.id.google_search_button), SearchManager.QUERY));
        open("https://example.com/a", 256, 8);
        assertEquals(Intent.ACTION_VIEW + " https://example.com/a null", sent(click(R.id.open_browser_button)));
        open("market://details?id=x", 256, 7);
        assertEquals(Intent.ACTION_VIEW + " market://details?id=x null", sent(click(R.id.open_application_button)));
    }

    @Test
    public void sheetClosedBeforeItsBarcodeIsRebuilt() {
        FragmentManager manager = activity.getSupportFragmentManager();
        // The sheet is shown and dismissed before the main looper is idled. After settling,
        // isShowing must be false.
        BarcodeDetailDialogFragment.Companion.showDialog(manager, new BarcodeHistory("a", "a", 256, 7, new Date()));
        manager.executePendingTransactions();
        ((DialogFragment) manager.findFragmentByTag("BarcodeDetailDialogFragment")).dismiss();
        manager.executePendingTransactions();
        AppHost.settle();
        assertFalse(BarcodeDetailDialogFragment.Companion.isShowing(manager));
    }

    @Test
    public void missingAppShowsToast() {
        // With checkActivities on, Robolectric's startActivity throws when no activity resolves
        // the intent, so the button's fallback toast can be checked.
        shadowOf(AppHost.app()).checkActivities(true);
        open("market://details?id=x", 256, 7);
        click(R.id.open_application_button);
        assertEquals("No app found to handle this.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addsWifiNetworks() {
        open("WIFI:T:WEP;S:wep;P:k1;;", 256, 9);
        click(R.id.add_wifi_network);
        assertEquals("Wi-Fi network added.", ShadowToast.getTextOfLatestToast());
        open("WIFI:T:WPA;S:wpa;P:k2;;", 256, 9);
        click(R.id.add_wifi_network);
        open("WIFI:S:open;;", 256, 9);
        click(R.id.add_wifi_network);
        WifiManager wifi = (WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE);
        StringBuilder added = new StringBuilder();
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            added.append(c.SSID + c.allowedKeyManagement + c.wepKeys[0] + c.preSharedKey + ";");
        }
        // WEP gets key-management index 0 with its quoted key in wepKeys[0]. WPA gets index 1 with
        // a quoted preSharedKey. The open network gets index 0 and no keys. SSIDs are wrapped in
        // double quotes.
        assertEquals("\"wep\"{0}\"k1\"null;\"wpa\"{1}null\"k2\";\"open\"{0}nullnull;", added.toString());
    }

    @Test
    public void copyTextPutsRawValueOnClipboard() {
        open("hello\nworld", 256, 7);
        click(R.id.copy_text_button);
        ClipboardManager clipboard = (ClipboardManager) AppHost.app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The raw value goes onto the clipboard with its newline.
        assertEquals("hello\nworld", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text copied.", ShadowToast.getTextOfLatestToast());
    }
}
