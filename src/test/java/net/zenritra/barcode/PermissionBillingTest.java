/*
 * Covers the camera permission screen and ad removal, with the stub BillingClient answering
 * purchase flows. askCamera launches without the camera, follows the intent to
 * RequestPermissionActivity and presses grant; answer then feeds a result back for the last
 * request. buy presses the remove-ad item, starts the BillingActivity it launched and settles so
 * the stub's posted answers arrive. The outcome of the next flow is picked beforehand with
 * BillingClient.setNextPurchaseResult.
 */
package net.zenritra.barcode;

import static android.content.pm.PackageManager.*;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.view.*;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;
import com.android.billingclient.api.*;
import java.util.List;
import net.zenritra.barcode.prefs.AdPrefs;
import net.zenritra.barcode.ui.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionBillingTest {
  static final String CAMERA = "android.permission.CAMERA";
  static final String FAILED = "The purchase did not go through.";

  /**
   * Compares the whole text with contentEquals, so styled text matches too. It returns the first
   * match, or null so that absence can be asserted.
   */
  static View text(String text) {
    for (View v : AppHost.views()) {
      if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
    }
    return null;
  }

  static Activity askCamera() throws Exception {
    AppHost.device(false);
    assertTrue(AppHost.launch().isFinishing());
    Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
    assertEquals(RequestPermissionActivity.class.getName(), next.getComponent().getClassName());
    Activity ask = AppHost.start(RequestPermissionActivity.class, next);
    ask.findViewById(R.id.grant_permission_button).performClick();
    assertEquals(CAMERA, shadowOf(ask).getLastRequestedPermission().requestedPermissions[0]);
    return ask;
  }

  /**
   * The request code is taken from the last request, so the activity handles the answer as a reply
   * to its own request.
   */
  static void answer(Activity ask, int result) {
    ask.onRequestPermissionsResult(shadowOf(ask).getLastRequestedPermission().requestCode,
        new String[] {CAMERA}, new int[] {result});
    AppHost.settle();
  }

  @Test
  public void grantingCameraStartsMain() throws Exception {
    Activity ask = askCamera();
    // The permission is granted on the application as well as in the result array, so any later
    // permission check agrees with the answer.
    shadowOf(AppHost.app()).grantPermissions(CAMERA);
    answer(ask, PERMISSION_GRANTED);
    assertEquals(MainActivity.class.getName(),
        shadowOf(ask).getNextStartedActivity().getComponent().getClassName());
    assertTrue(ask.isFinishing());
  }

  @Test
  public void neverAskShowsSettingsSnackbarAndExitCloses() throws Exception {
    Activity ask = askCamera();
    // A denial while the rationale may still be shown is an ordinary denial, so no Settings
    // snackbar appears.
    shadowOf(ask.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
    answer(ask, PERMISSION_DENIED);
    assertNull(text("Settings"));
    // A denial with the rationale off is the "never ask again" case, which shows the Settings
    // snackbar.
    shadowOf(ask.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
    answer(ask, PERMISSION_DENIED);
    assertNotNull(text("Allow camera access in Settings to read barcodes."));
    text("Settings").performClick();
    Intent settings = shadowOf(ask).getNextStartedActivity();
    assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
    assertEquals("package:net.zenritra.barcode", settings.getDataString());
    // Opening settings leaves the permission screen open; only the exit button finishes it.
    assertFalse(ask.isFinishing());
    ask.findViewById(R.id.exit_button).performClick();
    assertTrue(ask.isFinishing());
  }

  static MenuItem removeAd(Activity main) {
    // Settling first lets pending main-thread work update the menu before the item is read.
    AppHost.settle();
    return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_remove_ad);
  }

  static void buy(Activity main) {
    // Toasts are reset so the latest toast belongs to this purchase.
    ShadowToast.reset();
    main.onOptionsItemSelected(removeAd(main));
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(BillingActivity.class.getName(), intent.getComponent().getClassName());
    Activity billing = AppHost.start(BillingActivity.class, intent);
    AppHost.settle();
    assertTrue(billing.isFinishing());
  }

  static Activity mainWithAds() throws Exception {
    AppHost.device(true);
    Activity main = AppHost.launch();
    assertEquals(View.VISIBLE, main.findViewById(R.id.ad_view_container).getVisibility());
    assertTrue(removeAd(main).isVisible());
    return main;
  }

  @Test
  public void unpaidAndPendingKeepAdsAlreadyOwnedRemovesThem() throws Exception {
    Activity main = mainWithAds();
    // With nothing set, the stub answers OK with no purchase, which counts as a failed purchase.
    buy(main);
    assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
    BillingClient.setNextPurchaseResult(OK, List.of(new Purchase("p", Purchase.PurchaseState.PENDING, false)));
    buy(main);
    assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
    assertTrue(AdPrefs.INSTANCE.isAdEnabled(main));
    // ITEM_ALREADY_OWNED with no purchase list is enough to turn ads off.
    BillingClient.setNextPurchaseResult(ITEM_ALREADY_OWNED, null);
    buy(main);
    assertFalse(AdPrefs.INSTANCE.isAdEnabled(main));
  }

  @Test
  public void purchaseRemovesAdsAndIsAcknowledged() throws Exception {
    Activity main = mainWithAds();
    Purchase purchase = new Purchase("tok", Purchase.PurchaseState.PURCHASED, false);
    BillingClient.setNextPurchaseResult(OK, List.of(purchase));
    buy(main);
    assertEquals("Ads have been removed.", ShadowToast.getTextOfLatestToast());
    // The stub marks a delivered purchase as acknowledged when its token matches, so this shows
    // the app acknowledged token "tok".
    assertTrue(purchase.isAcknowledged());
    // Resuming re-reads the ad setting, which hides the banner and the remove-ad item.
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    assertEquals(View.GONE, main.findViewById(R.id.ad_view_container).getVisibility());
    assertFalse(removeAd(main).isVisible());
  }
}
