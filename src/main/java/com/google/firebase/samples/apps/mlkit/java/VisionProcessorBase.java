package com.google.firebase.samples.apps.mlkit.java;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.firebase.samples.apps.mlkit.common.BitmapUtils;
import com.google.firebase.samples.apps.mlkit.common.FrameMetadata;
import com.google.firebase.samples.apps.mlkit.common.VisionImageProcessor;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;

/**
 * Keeps at most one frame in detection at a time. A newer frame overwrites the one waiting, so
 * frames that arrive during detection are dropped.
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {

    // To keep the latest images and its metadata.(最新の画像を保持する)
    private ByteBuffer latestImage;
    private FrameMetadata latestImageMetaData;
    // To keep the images and metadata in process.(処理中の画像を保持する)
    private ByteBuffer processingImage;
    private FrameMetadata processingMetaData;

    @Override
    public synchronized void process(ByteBuffer data, FrameMetadata frameMetadata) {
        //  画像を保持
        this.latestImage = data;
        this.latestImageMetaData = frameMetadata;
        // A new detection starts only when nothing is in flight. Otherwise the frame waits in the
        // latest slot until the current detection ends.
        if (this.processingImage == null && this.processingMetaData == null) {
            processLatestImage();
        }
    }

    private synchronized void processLatestImage(){
        //画像を処理
        processingImage = latestImage;
        processingMetaData = latestImageMetaData;
        // Clearing the slot stops the same frame from being detected twice.
        latestImage = null;
        latestImageMetaData = null;
        if (processingImage != null && processingMetaData != null) {
            processImage(processingImage, processingMetaData);
        }
    }

    private void processImage(ByteBuffer data, final FrameMetadata metadata) {
        // 画像を解析
        InputImage inputImage = InputImage.fromByteBuffer(
                data, metadata.getWidth(), metadata.getHeight(), metadata.getRotation(), InputImage.IMAGE_FORMAT_NV21);
        Bitmap bitmap = BitmapUtils.getBitmap(data, metadata);
        detectInVisionImage(bitmap, inputImage, metadata);
    }


    private void detectInVisionImage(final Bitmap originalCameraImage, InputImage image, final FrameMetadata metadata) {
        detectInImage(image)
                .addOnSuccessListener( results -> {
                    onSuccess(originalCameraImage, results, metadata);
                    // Picks up the frame that arrived meanwhile. If none did, both processing
                    // fields become null, so the next process() call starts detection again.
                    processLatestImage();
                }).addOnFailureListener(e -> {
                    onFailure(e);
                    // A failed frame frees the pipeline too, or detection would never start again.
                    processLatestImage();
                });
    }
    protected abstract Task<T> detectInImage(InputImage image);

    protected abstract void onSuccess(Bitmap originalCameraImage, T results, FrameMetadata metadata);

    protected abstract void onFailure(Exception e);
}
