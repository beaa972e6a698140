/*
 * Two Robolectric checks: the storage rules of BarcodeHistoryPrefs, and how VisionProcessorBase
 * paces frames. The first saves 52 histories, reads them back, removes by raw value and plants
 * unreadable stored strings. The second drives Probe, whose detectInImage returns tasks the test
 * completes by hand, so the order in which frames start and finish can be seen.
 */
package net.zenritra.barcode;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.samples.apps.mlkit.common.FrameMetadata;
import com.google.firebase.samples.apps.mlkit.java.VisionProcessorBase;
import com.google.mlkit.vision.common.InputImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import net.zenritra.barcode.model.BarcodeHistory;
import net.zenritra.barcode.prefs.BarcodeHistoryPrefs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {
    private static final BarcodeHistoryPrefs PREFS = BarcodeHistoryPrefs.INSTANCE;

    @Test
    public void prefsKeepFiftyRemoveEveryMatchAndReadBack() {
        Context ctx = AppHost.app();
        Date date = new Date(1700000000000L);
        List<BarcodeHistory> list = new ArrayList<>();
        // Even indexes share the raw value "even" and odd ones are odd1 to odd51, so one removal
        // by raw value hits many entries.
        for (int i = 0; i < 52; i++) list.add(new BarcodeHistory("n", i % 2 == 0 ? "even" : "odd" + i, 256, 7, date));
        PREFS.saveHistories(ctx, list);
        List<BarcodeHistory> read = PREFS.getHistories(ctx);
        // Of the 52 saved, 50 are kept: indexes 50 and 51 are dropped, so the last one read is
        // index 49, odd49.
        assertEquals(50, read.size());
        assertEquals("odd49", read.get(49).getRawValue());
        assertEquals(date, read.get(0).getDate());
        // Only the raw value is set on this key. Every entry with raw value "even" goes, leaving
        // the 25 odd ones, the first being odd1.
        PREFS.removeHistory(ctx, new BarcodeHistory(null, "even", 0, 0, null));
        read = PREFS.getHistories(ctx);
        assertEquals(25, read.size());
        assertEquals("odd1", read.get(0).getRawValue());
        // Broken JSON and an unparseable date must both read back as an empty list rather than
        // throw.
        for (String bad : new String[] {"{bad", "[{\"date\":\"yesterday\"}]"}) {
            ctx.getSharedPreferences("barcode_history", 0).edit().putString("history", bad).commit();
            assertTrue(PREFS.getHistories(ctx).isEmpty());
        }
    }

    static class Probe extends VisionProcessorBase<String> {
        final List<TaskCompletionSource<String>> pending = new ArrayList<>();
        final List<Integer> started = new ArrayList<>();
        final List<String> done = new ArrayList<>();

        @Override
        protected Task<String> detectInImage(InputImage image) {
            // The width names each frame, because frame(width) makes frames that wide.
            started.add(image.getWidth());
            pending.add(new TaskCompletionSource<>());
            return pending.get(pending.size() - 1).getTask();
        }

        @Override
        protected void onSuccess(Bitmap image, String results, FrameMetadata metadata) {
            done.add(results + metadata.getWidth());
        }

        @Override
        protected void onFailure(Exception e) {
        }

        void frame(int width) {
            // width*3 bytes is exactly one NV21 frame of width by 2 pixels: width*2 for the Y
            // plane, plus half that for V and U.
            process(ByteBuffer.wrap(new byte[width * 3]), new FrameMetadata(width, 2, 0));
        }
    }

    @Test
    public void processorKeepsOneFrameInFlightAndTheNewestWaiting() throws Exception {
        AppHost.device(false);
        Probe p = new Probe();
        p.frame(2);
        p.frame(4);
        p.frame(6);
        // While frame 2 is in flight, 4 and 6 arrive, and only the newest waiting frame is kept,
        // so 4 is dropped.
        assertEquals(Arrays.asList(2), p.started);
        p.pending.get(0).setResult("a");
        AppHost.settle();
        assertEquals(Arrays.asList("a2"), p.done);
        // Finishing 2 reports a2, then starts the waiting 6 once the looper runs. Frame 4 never
        // starts.
        assertEquals(Arrays.asList(2, 6), p.started);
        p.pending.get(1).setResult("b");
        AppHost.settle();
        p.frame(8);
        // With nothing in flight and nothing waiting, a new frame starts at once.
        assertEquals(Arrays.asList(2, 6, 8), p.started);
        assertEquals(Arrays.asList("a2", "b6"), p.done);
    }
}
