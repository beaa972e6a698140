/*
 * Renders a string as a QR code bitmap with ZXing, using high error correction and UTF-8, then
 * paints each module pixel in the foreground or background colour.
 */
package net.zenritra.barcode.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.concurrent.ConcurrentHashMap

object QRCodeGenerateUtils {
    @Throws(WriterException::class)
    fun generateQRCode(rawValue: String?, dimension: Int, foreColor: Int = Color.BLACK, backColor: Int = Color.TRANSPARENT): Bitmap {
        val hintMap = ConcurrentHashMap<EncodeHintType, Any?>()
        hintMap[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H // High error correction
        hintMap[EncodeHintType.CHARACTER_SET] = "UTF-8" // Encoding Set
        val writer = QRCodeWriter()
        val matrix = writer.encode(rawValue,
            BarcodeFormat.QR_CODE,
            dimension,
            dimension,
            hintMap)
        val matrixWidth = matrix.width
        val matrixHeight = matrix.height
        // The bitmap takes the matrix size, which ZXing enlarges past dimension when the code
        // needs more modules than dimension holds. ARGB_4444 trades colour depth for memory.
        val bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_4444)
        for(x in 0 until matrixWidth) {
            for(y in 0 until matrixHeight) {
                bitmap.setPixel(x, y, if(matrix[x, y]) foreColor else backColor)
            }
        }
        return bitmap
    }
}
