/*
 * Supplies the detection step to VisionProcessorBase: each frame's InputImage goes to ML Kit's
 * barcode scanner client. The list it returns goes on to the subclass's onSuccess, and failures
 * are only logged here.
 */
package com.google.firebase.samples.apps.mlkit.java.barcodescanning;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.samples.apps.mlkit.java.VisionProcessorBase;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

/**
 * Finds barcodes in camera frames. What to do with them is left to the subclass's onSuccess.
 */
public abstract class BarcodeScanningProcessor extends VisionProcessorBase<List<Barcode>> {

    private static final String TAG = "BarcodeScanProc";

    @Override
    protected Task<List<Barcode>> detectInImage(InputImage image) {
        // getClient with no options scans for every barcode format.
        return BarcodeScanning.getClient().process(image);
    }

    @Override
    protected void onFailure(Exception e) {
        Log.e(TAG, "Barcode detection failed", e);
    }
}
