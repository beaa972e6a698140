/*
 * Tests each way QRCodeCreateActivity gets a value (text dialog, clipboard, contact, app list) and
 * follows the started intent into QRCodePreviewActivity, reading the raw_value text it shows. The
 * preview is also started directly, with share intents and with bad input. Contacts stands in for
 * the contacts provider: every query returns lookup key key1, and opening VCARD returns the temp
 * file that contacts() wrote. contacts() must run before anything reads a contact.
 */
package net.zenritra.barcode;

import static android.provider.ContactsContract.Contacts.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.io.*;
import java.nio.file.Files;
import net.zenritra.barcode.ui.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeCreateTest {
  /**
   * The vCard URI for key1, the only key the provider's query returns.
   */
  static final Uri VCARD = Uri.withAppendedPath(CONTENT_VCARD_URI, "key1");
  /**
   * Written to the file in Shift_JIS; each test expects the preview to show exactly this line.
   */
  static final String NAME = "N;CHARSET=SHIFT_JIS:山田;太郎\r\n";
  /**
   * Static because the provider is created by Robolectric, not by the test; contacts() sets it
   * before openFile reads it.
   */
  static File file;

  public static class Contacts extends ContentProvider {
    public boolean onCreate() { return true; }
    /**
     * Ignores all arguments, so any contact URI, such as the picked id 7, resolves to key1.
     */
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
      MatrixCursor c = new MatrixCursor(new String[] {LOOKUP_KEY});
      c.addRow(new Object[] {"key1"});
      return c;
    }
    public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
      // Any URI other than VCARD fails the test.
      assertEquals(VCARD, u);
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    public String getType(Uri u) { return null; }
    public Uri insert(Uri u, ContentValues v) { return null; }
    public int delete(Uri u, String s, String[] a) { return 0; }
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  static void contacts() throws IOException {
    file = File.createTempFile("vcard", null);
    Files.write(file.toPath(), NAME.getBytes("Shift_JIS"));
    // Registered under the contacts authority, so the app's contact and vCard lookups reach this
    // provider.
    Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
  }

  static Activity create() throws Exception {
    AppHost.device(true);
    Activity main = AppHost.launch();
    main.findViewById(R.id.create_button).performClick();
    return AppHost.start(QRCodeCreateActivity.class, next(main));
  }

  /**
   * Returns null when nothing was started, as the empty-clipboard check relies on.
   */
  static Intent next(Activity a) {
    return shadowOf(a).getNextStartedActivity();
  }

  static Activity preview(Intent intent) {
    assertEquals(QRCodePreviewActivity.class.getName(), intent.getComponent().getClassName());
    return AppHost.start(QRCodePreviewActivity.class, intent);
  }

  static String shown(Intent intent) {
    return ((TextView) preview(intent).findViewById(R.id.raw_value)).getText().toString();
  }

  static Intent share(String type) {
    return new Intent(Intent.ACTION_SEND).setType(type).setClass(AppHost.app(), QRCodePreviewActivity.class);
  }

  static void askContacts(Activity create, int result) {
    create.findViewById(R.id.create_from_contact).performClick();
    var asked = shadowOf(create).getLastRequestedPermission();
    assertEquals("android.permission.READ_CONTACTS", asked.requestedPermissions[0]);
    // Grants on the application only for a granted answer, so a denial leaves the permission off
    // for later checks.
    if (result == PERMISSION_GRANTED) shadowOf(AppHost.app()).grantPermissions(asked.requestedPermissions);
    create.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
    AppHost.settle();
  }

  @Test
  public void fromTextAndClipboard() throws Exception {
    Activity create = create();
    create.findViewById(R.id.create_from_text).performClick();
    var dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.edit_text)).setText("hello QR");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppHost.settle();
    assertEquals("hello QR", shown(next(create)));
    create.findViewById(R.id.create_from_clipboard).performClick();
    // An empty clipboard gives a toast and starts no preview.
    assertEquals("The clipboard has no text.", ShadowToast.getTextOfLatestToast());
    assertNull(next(create));
    ((ClipboardManager) create.getSystemService(Context.CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText(null, "from clip"));
    create.findViewById(R.id.create_from_clipboard).performClick();
    assertEquals("from clip", shown(next(create)));
  }

  @Test
  public void fromContactAfterNeverAsk() throws Exception {
    contacts();
    Activity create = create();
    askContacts(create, PERMISSION_DENIED);
    PermissionBillingTest.text("Settings").performClick();
    assertEquals("package:net.zenritra.barcode", next(create).getDataString());
    askContacts(create, PERMISSION_GRANTED);
    Intent pick = next(create);
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    assertEquals(CONTENT_URI, pick.getData());
    // The picked contact URI carries id 7, but the provider maps it to key1, so the shown text is
    // the stored vCard line.
    shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(CONTENT_URI, "7")));
    assertEquals(NAME, shown(next(create)));
  }

  @Test
  public void fromApplicationListsByLabel() throws Exception {
    // AsyncTask work runs inline, so the app list is loaded before the dialog is checked.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    var pm = shadowOf(AppHost.app().getPackageManager());
    // Registers two launcher apps, Zebra first, so the expected order proves the list is sorted by
    // label rather than kept in insertion order.
    for (String label : new String[] {"Zebra", "Apple"}) {
      var info = new ActivityInfo();
      info.name = info.packageName = "com." + label.toLowerCase();
      info.nonLocalizedLabel = label;
      pm.addOrUpdateActivity(info);
      var filter = new IntentFilter(Intent.ACTION_MAIN);
      filter.addCategory(Intent.CATEGORY_LAUNCHER);
      pm.addIntentFilterForActivity(new ComponentName(info.packageName, info.name), filter);
    }
    Activity create = create();
    create.findViewById(R.id.create_from_application).performClick();
    AppHost.settle();
    assertTrue(AppHost.screenTexts().contains(
        "Apple\ncom.apple\nBarcode Reader\nnet.zenritra.barcode\nZebra\ncom.zebra\n"));
    ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
    list.performItemClick(list.getChildAt(2), 2, 2);
    // Position 2 is Zebra, and the value created is a market link to its package.
    assertEquals("market://details?id=com.zebra", shown(next(create)));
  }

  @Test
  public void previewDrawsQRCodeAndCloses() throws Exception {
    Activity preview;
    // The code is made off the UI thread, which shows progress until the code's message comes in.
    synchronized (Looper.getMainLooper().getQueue()) {
      preview = preview(QRCodePreviewActivity.Companion.createIntent(AppHost.app(), "QR ✓ 123"));
      assertEquals(View.VISIBLE, preview.findViewById(R.id.progress_bar).getVisibility());
    }
    ImageView image = preview.findViewById(R.id.qr_code_image);
    // Polls until the background result sets the image, settling so the posted message is handled.
    while (image.getDrawable() == null) { Thread.sleep(10); AppHost.settle(); }
    Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
    int w = b.getWidth();
    int[] px = new int[w * w];
    b.getPixels(px, 0, w, 0, 0, w, w);
    // Pixels equal to 0 (fully transparent) become white, giving the reader a light background to
    // find the code on.
    for (int i = 0; i < px.length; i++) if (px[i] == 0) px[i] = Color.WHITE;
    assertEquals("QR ✓ 123", new QRCodeReader().decode(
        new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, w, px)))).getText());
    assertTrue(AppHost.screenTexts().contains("QR ✓ 123"));
    // The ImageButton is the close control; clicking it finishes the preview.
    for (View v : AppHost.views()) if (v instanceof ImageButton) v.performClick();
    assertTrue(preview.isFinishing());
  }

  @Test
  public void shareTextAndVCard() throws Exception {
    contacts();
    assertEquals("shared", shown(share("text/plain").putExtra(Intent.EXTRA_TEXT, "shared")));
    assertEquals(NAME, shown(share("text/x-vcard").putExtra(Intent.EXTRA_STREAM, VCARD)));
  }

  @Test
  public void previewRejectsNoValueOrOtherType() {
    // An intent with no value, one with an empty value and a share of an unsupported type are each
    // refused with the same toast.
    for (Intent intent : new Intent[] {new Intent(AppHost.app(), QRCodePreviewActivity.class),
        QRCodePreviewActivity.Companion.createIntent(AppHost.app(), ""),
        share("image/png").putExtra(Intent.EXTRA_STREAM, VCARD)}) {
      ShadowToast.reset();
      assertTrue(preview(intent).isFinishing());
      assertEquals("Could not create a QR code.", ShadowToast.getTextOfLatestToast());
    }
  }
}
