package net.zenritra.barcode;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, as a device does it: a back camera, the app's start from its manifest, the
 * preview surface, camera frames, and what the screen shows.
 */
public final class AppHost {
    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The app's content providers started, as a device starts them with the app; a back camera
     * that has a torch; with grantCamera, the CAMERA permission granted.
     */
    public static void device(boolean grantCamera) throws Exception {
        PackageInfo info = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS);
        // A new process has no ML Kit context yet; the last test's one would make its provider throw.
        ReflectionHelpers.<java.util.concurrent.atomic.AtomicReference<?>>getStaticField(
                com.google.mlkit.common.sdkinternal.MlKitContext.class, "zzb").set(null);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider(
                    Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        camera.orientation = 90;
        ShadowCamera.addCameraInfo(0, camera);
        Camera opened = Camera.open(0);
        shadowOf(opened.getParameters()).setSupportedFlashModes(
                Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        opened.release();
        if (grantCamera) {
            shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        }
    }

    /** Launches the activity that the manifest's MAIN/LAUNCHER entry names, and lets it settle. */
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = start(type, intent);
        settle();
        for (View view : views()) {
            if (view instanceof SurfaceView) {
                ShadowSurfaceView.FakeSurfaceHolder holder =
                        ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
        }
        settle();
        return activity;
    }

    /** Starts the activity as a device does: one that finishes in onCreate goes straight to onDestroy. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        return controller.get();
    }

    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera the scanner has open. */
    public static Camera camera(Activity activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraSource"), "camera");
    }

    /** Shows the picture (ARGB pixels) to the camera, centred on white, as one NV21 preview frame. */
    public static void showPicture(Activity activity, int[] pixels, int width, int height) {
        Camera camera = camera(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 255);
        java.util.Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        float scale = Math.min(1f, Math.min((float) size.width / width, (float) size.height / height));
        int left = (size.width - (int) (width * scale)) / 2;
        int top = (size.height - (int) (height * scale)) / 2;
        for (int y = 0; y < (int) (height * scale); y++) {
            for (int x = 0; x < (int) (width * scale); x++) {
                int c = pixels[(int) (y / scale) * width + (int) (x / scale)];
                int luma = Color.alpha(c) == 0 ? 255
                        : (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                nv21[(top + y) * size.width + left + x] = (byte) luma;
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        settle();
    }

    /** Every view of every window that is not gone (a closed drawer's too), windows in order. */
    public static List<View> views() {
        List<View> views = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            collect(root, views);
        }
        return views;
    }

    private static void collect(View view, List<View> views) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** The texts that the screen shows, one a line. */
    public static String screenTexts() {
        StringBuilder texts = new StringBuilder();
        for (View view : views()) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.append(((TextView) view).getText()).append('\n');
            }
        }
        return texts.toString();
    }

    /** Draws every window into one PNG. */
    public static void screenshot(String file) throws IOException {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        View first = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : roots) {
            int[] location = new int[2];
            root.getLocationOnScreen(location);
            canvas.save();
            canvas.translate(location[0], location[1]);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
