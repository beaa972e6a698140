package com.google.firebase.samples.apps.mlkit.common;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens the camera, shows its preview on a surface and hands every NV21 preview frame to the
 * frame processor.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    private final Activity activity;
    private final Size requestedPreviewSize;
    private int facing = CAMERA_FACING_BACK;
    private String flashMode;
    private VisionImageProcessor frameProcessor;

    private Camera camera;

    public CameraSource(Activity activity, Size requestedPreviewSize) {
        this.activity = activity;
        this.requestedPreviewSize = requestedPreviewSize;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    /**
     * Camera.Parameters.FLASH_MODE_*. Applied now if the camera is open, and on every open.
     */
    public synchronized void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (applyFlashMode(parameters)) {
                camera.setParameters(parameters);
            }
        }
    }

    public void setMachineLearningFrameProcessor(VisionImageProcessor processor) {
        this.frameProcessor = processor;
    }

    /**
     * Opens the camera with the set facing and starts the preview on the holder's surface.
     */
    public synchronized void start(SurfaceHolder holder) throws IOException {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("No camera with facing " + facing);
        }
        camera = Camera.open(cameraId);

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size previewSize = nearestPreviewSize(parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        applyFlashMode(parameters);
        camera.setParameters(parameters);

        // Android's documented formula for Camera.setDisplayOrientation. The frame rotation is
        // the angle that turns the sensor image upright on this display.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        int rotation = front ? (info.orientation + degrees) % 360
                : (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(front ? (360 - rotation) % 360 : rotation);

        int width = previewSize.width;
        int height = previewSize.height;
        camera.setPreviewCallback((data, cam) ->
                frameProcessor.process(ByteBuffer.wrap(data), new FrameMetadata(width, height, rotation)));
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    /**
     * Stops the preview and releases the camera. start can open it again.
     */
    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
    }

    private boolean applyFlashMode(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFlashModes();
        if (flashMode == null || modes == null || !modes.contains(flashMode)) {
            return false;
        }
        parameters.setFlashMode(flashMode);
        return true;
    }

    /**
     * Camera sizes are landscape while the requested one may be portrait, so long sides and short
     * sides are compared.
     */
    private Camera.Size nearestPreviewSize(List<Camera.Size> sizes) {
        int wantLong = Math.max(requestedPreviewSize.getWidth(), requestedPreviewSize.getHeight());
        int wantShort = Math.min(requestedPreviewSize.getWidth(), requestedPreviewSize.getHeight());
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(Math.max(size.width, size.height) - wantLong)
                    + Math.abs(Math.min(size.width, size.height) - wantShort);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
