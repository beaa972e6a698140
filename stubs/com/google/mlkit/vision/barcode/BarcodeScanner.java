// Stand-in for ML Kit's BarcodeScanner: the served library decodes only in native code that cannot
// load here, so this one decodes with ZXing at once and hands back an already completed Task.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BarcodeScanner {
    // In the order of ML Kit's FORMAT_* bits: FORMAT_CODE_128 = 1 << 0 ... FORMAT_AZTEC = 1 << 12.
    private static final List<BarcodeFormat> FORMATS = Arrays.asList(BarcodeFormat.CODE_128,
            BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX,
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.QR_CODE,
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC);

    BarcodeScanner() { }

    /**
     * Decoding runs on the calling thread before this returns, so a call from the UI thread blocks
     * for the whole ZXing pass, whereas ML Kit decodes in the background; a scan error comes back
     * as a failed Task rather than being thrown.
     */
    public Task<List<Barcode>> process(InputImage image) {
        try {
            return Tasks.forResult(scan(image));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    /** Holds nothing that needs releasing. */
    public void close() { }

    private static List<Barcode> scan(InputImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] luminance = new byte[width * height];
        Bitmap bitmap = image.getBitmapInternal();
        ByteBuffer buffer = image.getByteBuffer();
        if (bitmap != null) {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                int alpha = p >>> 24;
                int gray = (((p >> 16) & 0xFF) * 77 + ((p >> 8) & 0xFF) * 150 + (p & 0xFF) * 29) >> 8;
                luminance[i] = (byte) ((gray * alpha + 255 * (255 - alpha)) / 255); // over white paper
            }
        } else if (buffer != null) {
            // NV21 (and YV12) start with the Y plane; the duplicate leaves the caller's position alone.
            ByteBuffer y = buffer.duplicate();
            y.rewind();
            y.get(luminance, 0, Math.min(luminance.length, y.remaining()));
        } else {
            // An image with neither a bitmap nor a buffer, such as one made from a media Image,
            // ends in a failed Task carrying this exception, although ML Kit decodes media Images.
            throw new IllegalArgumentException("Only bitmap and byte-buffer images are supported");
        }
        List<Barcode> barcodes = decode(luminance, width, height, image.getRotationDegrees());
        // ML Kit reads a code at any orientation: a 1D code lying sideways is read turned a quarter.
        return barcodes.isEmpty() ? decode(luminance, width, height, image.getRotationDegrees() + 90) : barcodes;
    }

    /** Turns the luminance plane upright (rotationDegrees clockwise), then decodes it. */
    static List<Barcode> decode(byte[] luminance, int width, int height, int rotationDegrees) {
        int r = ((rotationDegrees % 360) + 360) % 360;
        if (r == 90 || r == 180 || r == 270) {
            byte[] out = new byte[luminance.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int i = r == 90 ? x * height + (height - 1 - y)
                            : r == 270 ? (width - 1 - x) * height + y
                            : (height - 1 - y) * width + (width - 1 - x);
                    out[i] = luminance[y * width + x];
                }
            }
            luminance = out;
            if (r != 180) {
                int t = width;
                width = height;
                height = t;
            }
        }
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, FORMATS);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<Barcode> barcodes = new ArrayList<>();
        // At most one code is returned, because MultiFormatReader.decode gives a single result,
        // while ML Kit lists every code it finds in the image.
        for (int attempt = 0; attempt < 2 && barcodes.isEmpty(); attempt++) {
            // The second try reads a clean rendered code (even one pixel per module) as it is.
            if (attempt == 1) hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
            try {
                barcodes.add(toBarcode(new MultiFormatReader().decode(bits, hints)));
            } catch (ReaderException e) {
                // Nothing found this way.
            }
        }
        return barcodes;
    }

    static Barcode toBarcode(Result result) {
        String raw = result.getText();
        ParsedResult parsed = ResultParser.parseResult(result);
        String display = parsed.getDisplayResult();
        int type = Barcode.TYPE_TEXT;
        Barcode.WiFi wifi = null;
        Barcode.Phone phone = null;
        Barcode.Email email = null;
        Barcode.Sms sms = null;
        Barcode.ContactInfo contact = null;
        switch (parsed.getType()) {
            case URI: // only web links are URLs; market:, intent: and the like stay text
                String uri = ((URIParsedResult) parsed).getURI().toLowerCase(Locale.ROOT);
                type = uri.startsWith("http://") || uri.startsWith("https://") ? Barcode.TYPE_URL : Barcode.TYPE_TEXT;
                if (type == Barcode.TYPE_TEXT) display = raw;
                break;
            case WIFI:
                WifiParsedResult w = (WifiParsedResult) parsed;
                String enc = String.valueOf(w.getNetworkEncryption()).toUpperCase(Locale.ROOT);
                wifi = new Barcode.WiFi(w.getSsid(), w.getPassword(), enc.startsWith("WEP") ? Barcode.WiFi.TYPE_WEP
                        : enc.startsWith("WPA") ? Barcode.WiFi.TYPE_WPA : Barcode.WiFi.TYPE_OPEN);
                display = w.getSsid();
                type = Barcode.TYPE_WIFI;
                break;
            case TEL:
                phone = new Barcode.Phone(((TelParsedResult) parsed).getNumber());
                type = Barcode.TYPE_PHONE;
                break;
            case EMAIL_ADDRESS:
                EmailAddressParsedResult e = (EmailAddressParsedResult) parsed;
                email = new Barcode.Email(first(e.getTos()), e.getSubject(), e.getBody());
                type = Barcode.TYPE_EMAIL;
                break;
            case SMS:
                SMSParsedResult s = (SMSParsedResult) parsed;
                sms = new Barcode.Sms(s.getBody(), first(s.getNumbers()));
                type = Barcode.TYPE_SMS;
                break;
            case ADDRESSBOOK:
                AddressBookParsedResult a = (AddressBookParsedResult) parsed;
                List<Barcode.Phone> phones = new ArrayList<>();
                List<Barcode.Email> emails = new ArrayList<>();
                if (a.getPhoneNumbers() != null) for (String n : a.getPhoneNumbers()) phones.add(new Barcode.Phone(n));
                if (a.getEmails() != null) for (String m : a.getEmails()) emails.add(new Barcode.Email(m, null, null));
                String name = first(a.getNames());
                Barcode.PersonName person = name == null ? null : new Barcode.PersonName(name);
                contact = new Barcode.ContactInfo(person, a.getOrg(), phones, emails);
                type = Barcode.TYPE_CONTACT_INFO;
                break;
            case ISBN: type = Barcode.TYPE_ISBN; break;
            case PRODUCT: type = Barcode.TYPE_PRODUCT; break;
            case GEO: type = Barcode.TYPE_GEO; break;
            case CALENDAR: type = Barcode.TYPE_CALENDAR_EVENT; break;
            // A driver's licence PDF417, which ML Kit reports as TYPE_DRIVER_LICENSE, falls here
            // and stays TYPE_TEXT, so this scanner never yields TYPE_DRIVER_LICENSE.
            default: break;
        }
        if (display == null || display.isEmpty()) display = raw;
        int format = 1 << FORMATS.indexOf(result.getBarcodeFormat());
        return new Barcode(raw, display, format, type, wifi, phone, email, sms, contact);
    }

    private static String first(String[] values) {
        return values == null || values.length == 0 ? null : values[0];
    }
}
