/*
 * Drives the main screen in Robolectric through AppHost, and every test but the detection one
 * starts with start(). start() stores a history first and then launches, so the screen opens with
 * that history. The tests then show pictures to the camera, click views or menu items, and check
 * screen texts, stored raw values and open detail sheets. The helpers stored(), sheets(),
 * closeSheet() and menu() read the activity field, so they need start() to have run first.
 */
package net.zenritra.barcode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.samples.apps.mlkit.common.FrameMetadata;
import com.google.firebase.samples.apps.mlkit.java.VisionProcessorBase;
import com.google.mlkit.vision.common.InputImage;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import net.zenritra.barcode.model.BarcodeHistory;
import net.zenritra.barcode.prefs.BarcodeHistoryPrefs;
import net.zenritra.barcode.ui.BarcodeDetailDialogFragment;
import net.zenritra.barcode.ui.QRCodeCreateActivity;
import net.zenritra.barcode.utils.QRCodeGenerateUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Set only by start(); the detection test never calls start(), so the field stays null there.
     */
    private AppCompatActivity activity;

    /**
     * device(true) keeps the main screen open: askCamera in PermissionBillingTest shows that
     * device(false) makes launch finish and move to the permission screen.
     */
    private void start(List<BarcodeHistory> histories) throws Exception {
        // The history is saved before launch, so the list built at launch already holds it, as the
        // history test checks right after start().
        AppHost.device(true);
        BarcodeHistoryPrefs.INSTANCE.saveHistories(AppHost.app(), histories);
        activity = (AppCompatActivity) AppHost.launch();
    }

    /**
     * Raw values in stored order, index 0 being the newest. The tests compare whole lists to check
     * order, the size cap and that nothing changed.
     */
    private List<String> stored() {
        List<String> raws = new ArrayList<>();
        for (BarcodeHistory h : BarcodeHistoryPrefs.INSTANCE.getHistories(activity)) raws.add(h.getRawValue());
        return raws;
    }

    /**
     * Renders text as a 200 by 200 black-on-white QR code and copies its 40000 pixels row by row
     * (stride 200) into the picture shown to the camera.
     */
    private void show(String text) throws Exception {
        Bitmap qr = QRCodeGenerateUtils.INSTANCE.generateQRCode(text, 200, Color.BLACK, Color.WHITE);
        int[] px = new int[200 * 200];
        qr.getPixels(px, 0, 200, 0, 0, 200, 200);
        AppHost.showPicture(activity, px, 200, 200);
    }

    /**
     * Only BarcodeDetailDialogFragment instances are counted, so other fragments on the manager do
     * not change the count of open sheets.
     */
    private List<Fragment> sheets() {
        List<Fragment> sheets = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof BarcodeDetailDialogFragment) sheets.add(f);
        return sheets;
    }

    /**
     * Each sheet is closed before the next show() that must be stored: the scan test shows a scan
     * while a sheet is open is neither stored nor opens a second sheet.
     */
    private void closeSheet() {
        ((DialogFragment) sheets().get(0)).dismiss();
        AppHost.settle();
    }

    // Robolectric draws no frames, and the drawer slides in as it is drawn.
    private void drawFrames() {
        // A 1x1 bitmap is enough because only the act of drawing matters here. 60 passes of 20 ms
        // advance the main looper by 1200 ms, long enough for the drawer to finish sliding.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            activity.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * The item is looked up again on each call, so its current title and icon are read after a
     * toggle.
     */
    private MenuItem menu(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void startShowsPreviewBannerCreateAndDrawer() throws Exception {
        start(new ArrayList<>());
        assertNotNull(AppHost.camera(activity));
        assertTrue(AppHost.screenTexts().contains("Ad"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view_container).getVisibility());
        activity.findViewById(R.id.create_button).performClick();
        assertEquals(QRCodeCreateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The drawer toggle is the toolbar's ImageButton child; clicking every ImageButton child
        // is how this test opens it.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        drawFrames();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // With the drawer open, back only closes the drawer; the next lines check it is closed and
        // the activity is not finishing.
        activity.onBackPressed();
        drawFrames();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_empty).getVisibility());
    }

    @Test
    public void scanSavesNewestFirstOnceAndOpensOneSheet() throws Exception {
        List<BarcodeHistory> old = new ArrayList<>();
        // Fifty old entries, o0 to o49 with o0 newest, fill the history before any scan.
        for (int i = 0; i < 50; i++) old.add(new BarcodeHistory("o" + i, "o" + i, 256, 7, new Date()));
        start(old);
        show("hello");
        List<String> raws = stored();
        // Scanning "hello" keeps the size at 50 and puts hello first. The last entry is now o48,
        // so the oldest entry, o49, was dropped.
        assertEquals(Arrays.asList(50, "hello", "o48"), Arrays.asList(raws.size(), raws.get(0), raws.get(49)));
        assertEquals(1, sheets().size());
        // A second scan while the first sheet is open opens no new sheet and, per the next
        // assertion, stores nothing.
        show("world");
        assertEquals(1, sheets().size());
        assertEquals(raws, stored());
        closeSheet();
        show("world");
        closeSheet();
        show("hello");
        closeSheet();
        raws = stored();
        // Trace: [hello, o0..o48], then world gives [world, hello, o0..o47], then hello again
        // moves to the front without a duplicate, giving [hello, world, o0..o47]. The size stays
        // 50.
        assertEquals(Arrays.asList(50, "hello", "world", "o0"), Arrays.asList(raws.size(), raws.get(0), raws.get(1), raws.get(2)));
        // A single white pixel holds no code, so no sheet opens and the history is left as it was.
        AppHost.showPicture(activity, new int[] {Color.WHITE}, 1, 1);
        assertTrue(sheets().isEmpty());
        assertEquals(raws, stored());
        assertTrue(AppHost.screenTexts().contains("History\nhello\n"));
    }

    @Test
    public void detectionGoesOnAfterAFailedFrame() {
        List<String> seen = new ArrayList<>();
        // Needs no activity: the first detection fails, and every later one succeeds because seen
        // is no longer empty.
        VisionProcessorBase<String> processor = new VisionProcessorBase<String>() {
            protected Task<String> detectInImage(InputImage image) {
                return seen.isEmpty() ? Tasks.forException(new Exception("failed")) : Tasks.forResult("found");
            }
            protected void onSuccess(Bitmap image, String results, FrameMetadata metadata) { seen.add(results); }
            protected void onFailure(Exception e) { seen.add(e.getMessage()); }
        };
        for (int i = 0; i < 2; i++) {
            processor.process(ByteBuffer.wrap(new byte[6]), new FrameMetadata(2, 2, 0));
            // Settling between frames delivers each task's result before the next frame is
            // processed. The expected list shows that the failure did not stop the second frame.
            AppHost.settle();
        }
        assertEquals(Arrays.asList("failed", "found"), seen);
    }

    @Test
    public void historyListsOpensAndDeletesByRawValue() throws Exception {
        Date date = new Date(1700000000000L);
        // Two entries share "alpha-raw", so one delete can remove more than one row.
        start(Arrays.asList(new BarcodeHistory("Alpha\nline", "alpha-raw", 256, 7, date),
                new BarcodeHistory("Beta", "beta-raw", 256, 7, date),
                new BarcodeHistory("Alpha old", "alpha-raw", 256, 7, date)));
        // A newline in the display text shows as a space in the row, followed by the date in
        // yyyy/MM/dd HH:mm form.
        assertTrue(AppHost.screenTexts().contains("Alpha line\n" + DateFormat.format("yyyy/MM/dd HH:mm", date)));
        assertEquals(View.GONE, activity.findViewById(R.id.history_empty).getVisibility());
        ListView list = activity.findViewById(R.id.history_list);
        // Position 2 opens beta-raw, so entries start at position 1 in this list.
        list.performItemClick(list.getChildAt(2), 2, 0);
        AppHost.settle();
        assertTrue(AppHost.screenTexts().contains("beta-raw"));
        closeSheet();
        // The first long-click at position 1 deletes by raw value, removing both alpha-raw entries
        // and leaving "beta-raw". The second deletes Beta, which leaves the history empty.
        for (String left : new String[] {"beta-raw", ""}) {
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
            AppHost.settle();
            assertTrue(AppHost.screenTexts().contains("Delete this entry from the history?"));
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.settle();
            assertEquals(left, String.join("", stored()));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_empty).getVisibility());
    }

    @Test
    public void flashItemTogglesTorchIconAndTitle() throws Exception {
        start(new ArrayList<>());
        // The first selection turns the torch on and the second turns it off again.
        for (String mode : new String[] {Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF}) {
            activity.onOptionsItemSelected(menu(R.id.menu_item_flash));
            AppHost.settle();
            boolean on = mode.equals(Camera.Parameters.FLASH_MODE_TORCH);
            assertEquals(mode, AppHost.camera(activity).getParameters().getFlashMode());
            // The title names the next action ("Flash off" while the torch is on), while the icon
            // shows the current state.
            assertEquals(on ? "Flash off" : "Flash on", menu(R.id.menu_item_flash).getTitle().toString());
            assertEquals(on ? R.drawable.ic_flash_on_white_24dp : R.drawable.ic_flash_off_white_24dp,
                    shadowOf(menu(R.id.menu_item_flash).getIcon()).getCreatedFromResId());
        }
    }

    @Test
    public void licensesItemShowsNotices() throws Exception {
        start(new ArrayList<>());
        activity.onOptionsItemSelected(menu(R.id.menu_item_licenses));
        AppHost.settle();
        WebView web = null;
        // The last WebView among the shown views is kept; if none is found, the assertion below
        // fails on null.
        for (View v : AppHost.views()) if (v instanceof WebView) web = (WebView) v;
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("PermissionsDispatcher"));
    }
}
