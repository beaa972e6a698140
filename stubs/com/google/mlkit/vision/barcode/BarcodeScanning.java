// Stand-in for ML Kit's BarcodeScanning: the served barcode-scanning library decodes only in
// native code that cannot load here, so its scanner decodes with ZXing instead.
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
