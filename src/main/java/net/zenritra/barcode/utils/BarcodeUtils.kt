package net.zenritra.barcode.utils

import android.graphics.Color
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.WriterException

object BarcodeUtils {

    /**
     * Turns a raw value back into an ML Kit Barcode by rendering it as a QR code and scanning that
     * image. The callback runs only when the scan succeeds and finds a barcode.
     */
    fun generateBarcodeFromRawValue(rawValue: String?, callback: (Barcode) -> Unit) {
        // Null or empty input returns without ever calling the callback.
        if(rawValue.isNullOrEmpty()) return
        val scanner = BarcodeScanning.getClient()
        val bitmap = try{
            // Rendered at 50 px in black on white so the scanner sees dark modules on a light
            // background.
            QRCodeGenerateUtils.generateQRCode(rawValue, 50, Color.BLACK, Color.WHITE)
        } catch (e: WriterException) {
            Logger.printStackTrace(e)
            // An encoding failure is logged and the callback is never called.
            scanner.close()
            return
        }
        val image = InputImage.fromBitmap(bitmap, 0)
        val result = scanner.process(image)
        // The result arrives asynchronously, after this method has already returned. An image
        // that the scanner cannot read gives an empty list, and then the callback is never called.
        result.addOnSuccessListener { barcodes ->
            barcodes.firstOrNull()?.let(callback)
        }
        result.addOnCompleteListener { scanner.close() }
    }

    /**
     * Formats not listed here, and null, map to null.
     */
    fun getFormatName(format: Int?): String? {
        return when(format){
            Barcode.FORMAT_AZTEC -> "Aztec Code"
            Barcode.FORMAT_CODABAR -> "NW-7(CODABAR)"
            Barcode.FORMAT_CODE_128 -> "CODE 128"
            Barcode.FORMAT_CODE_39 -> "CODE 39"
            Barcode.FORMAT_CODE_93 -> "CODE 93"
            Barcode.FORMAT_DATA_MATRIX -> "DataMatrix"
            Barcode.FORMAT_EAN_13 -> "EAN-13"
            Barcode.FORMAT_EAN_8 -> "EAN_8"
            Barcode.FORMAT_ITF -> "ITF"
            Barcode.FORMAT_PDF417 -> "PDF417"
            Barcode.FORMAT_QR_CODE -> "QR code"
            Barcode.FORMAT_UPC_A -> "UPC-A"
            Barcode.FORMAT_UPC_E -> "UPC_E"
            else -> null
        }
    }

    fun getValueFormatName(valueType: Int?, rawValue: String?): String? {
        return when(valueType){
            Barcode.TYPE_CONTACT_INFO -> "Contact info"
            Barcode.TYPE_EMAIL -> "Email address"
            Barcode.TYPE_ISBN -> "Book number(ISBN)"
            Barcode.TYPE_PHONE -> "Phone number"
            Barcode.TYPE_PRODUCT -> "Product"
            Barcode.TYPE_WIFI -> "WiFi access point"
            Barcode.TYPE_URL -> "URL"
            // Plain text that parses with both a scheme and a host is labelled as a URI.
            Barcode.TYPE_TEXT -> if(UriUtils.isUriString(rawValue)) "URI" else "Simple text"
            Barcode.TYPE_SMS -> "SMS"
            Barcode.TYPE_GEO -> "Geographic coordinate"
            Barcode.TYPE_CALENDAR_EVENT -> "Calendar event"
            Barcode.TYPE_DRIVER_LICENSE -> "Driver license"
            else -> null
        }
    }
    
    /**
     * Email, phone and SMS share only their specific field. If that field is absent the result is
     * null, with no fallback to the raw value.
     */
    fun getShareText(barcode: Barcode?): String? {
        if(barcode ==null) return null
        return when(barcode.valueType){
            Barcode.TYPE_EMAIL -> barcode.email?.body
            Barcode.TYPE_PHONE -> barcode.phone?.number
            Barcode.TYPE_SMS -> barcode.sms?.message
            else -> barcode.rawValue
        }
    }

}
