package com.google.firebase.samples.apps.mlkit.common;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class BitmapUtils {

    /**
     * Converts an NV21 frame to a bitmap turned upright by the frame's rotation (clockwise). The
     * buffer's position is left as it was.
     */
    public static Bitmap getBitmap(ByteBuffer data, FrameMetadata metadata) {
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        int rotation = metadata.getRotation();
        // Read from a duplicate so the caller's buffer can be read again from the same position.
        byte[] nv21 = new byte[width * height * 3 / 2];
        data.duplicate().get(nv21);

        // The Y plane is followed by one interleaved V,U pair per 2x2 block of pixels. Each pixel
        // is written straight to its rotated place.
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        for (int row = 0; row < height; row++) {
            int uvIndex = frameSize + (row / 2) * width;
            for (int col = 0; col < width; col++) {
                int y = Math.max((nv21[row * width + col] & 0xff) - 16, 0);
                int v = (nv21[uvIndex + (col & ~1)] & 0xff) - 128;
                int u = (nv21[uvIndex + (col & ~1) + 1] & 0xff) - 128;
                // BT.601 limited range to RGB, in fixed point scaled by 1024.
                int r = clamp((1192 * y + 1634 * v + 512) >> 10);
                int g = clamp((1192 * y - 833 * v - 400 * u + 512) >> 10);
                int b = clamp((1192 * y + 2066 * u + 512) >> 10);
                int index;
                switch (rotation) {
                    case 90:
                        index = col * height + (height - 1 - row);
                        break;
                    case 180:
                        index = (height - 1 - row) * width + (width - 1 - col);
                        break;
                    case 270:
                        index = (width - 1 - col) * height + row;
                        break;
                    default:
                        index = row * width + col;
                }
                argb[index] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        boolean sideways = rotation == 90 || rotation == 270;
        return Bitmap.createBitmap(argb, sideways ? height : width, sideways ? width : height,
                Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.min(Math.max(value, 0), 255);
    }
}
