/*
 * Shows one string both as a QR code and as text. The string comes either from an ACTION_SEND
 * share or from the raw_value extra set by createIntent. A share can carry plain text, or a vCard
 * stream that is read through ContactsUtils. A missing or empty string makes onCreate show an
 * error toast and call finish. setupViews draws the code off the UI thread after the image view
 * has been laid out, then swaps the progress bar for the content.
 */
package net.zenritra.barcode.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.WriterException

import kotlinx.android.synthetic.main.activity_qr_code_preview.*

import net.zenritra.barcode.R
import net.zenritra.barcode.utils.ContactsUtils
import net.zenritra.barcode.utils.DeviceUtils
import net.zenritra.barcode.utils.Logger.printStackTrace
import net.zenritra.barcode.utils.QRCodeGenerateUtils

class QRCodePreviewActivity: AppCompatActivity() {

    companion object {
        /**
         * createIntent stores the text under this key, and handleIntent reads it back only when
         * the intent's action is not ACTION_SEND.
         */
        private const val EXTRA_RAW_VALUE = "raw_value"

        fun createIntent(context: Context, rawValue: String?): Intent {
            val intent = Intent(context, QRCodePreviewActivity::class.java)
            intent.putExtra(EXTRA_RAW_VALUE, rawValue)
            return intent
        }
    }

    /**
     * handleIntent sets this, and setupViews reads it for both the label and the code.
     */
    private var rawValue: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!DeviceUtils.isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_qr_code_preview)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up button shows a close icon, and onOptionsItemSelected makes it finish the screen.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp)

        if (!handleIntent()) {
            Toast.makeText(this, R.string.error_message_could_not_create_qr_code, Toast.LENGTH_SHORT).show()
            finish()
        }

        setupViews()
    }

    private fun handleIntent(): Boolean {
        val action = intent.action
        val type = intent.type

        // Shares from other apps arrive as ACTION_SEND. Any MIME type other than text/plain or
        // text/x-vcard yields null, which fails the emptiness check below.
        if (Intent.ACTION_SEND == action) {
            this.rawValue = when (type) {
                "text/plain" -> {
                    intent.extras!!.getCharSequence(Intent.EXTRA_TEXT)
                }
                "text/x-vcard" -> {
                    // The safe cast gives null when EXTRA_STREAM is missing or is not a Uri.
                    val data = intent.extras!!.get(Intent.EXTRA_STREAM) as? Uri
                    // vCard の文字コードを SHIFT-JIS に変更
                    val vCardData = ContactsUtils.loadVCardData(this, data, "UTF-8")
                    // This is the same two-pass read as in the picker path: UTF-8 first, then
                    // SHIFT-JIS if the lowercased text names that charset.
                    if (vCardData.toString().toLowerCase().contains("shift_jis") || vCardData.toString().toLowerCase().contains("shift-jis")) {
                        ContactsUtils.loadVCardData(this, data, "SHIFT-JIS")
                    } else {
                        vCardData
                    }
                }
                else -> {
                    null
                }
            }?.toString()
        } else {
            this.rawValue = this.intent?.getStringExtra(EXTRA_RAW_VALUE)
        }

        // A false result makes onCreate show an error toast and call finish.
        if (this.rawValue.isNullOrEmpty()) {
            return false
        }
        return true
    }


    private fun setupViews() {
        raw_value.text = this.rawValue
        // Waits for layout so that qr_code_image.width is measured and not zero when the code is
        // sized. The code is made on a background thread, and only the views are set on the UI one.
        qr_code_image.viewTreeObserver.addOnGlobalLayoutListener {
            Thread(Runnable {
                try {
                    // The image view's measured width is passed as the size argument.
                    val bitmap = QRCodeGenerateUtils.generateQRCode(this.rawValue, qr_code_image.width)
                    if (qr_code_image != null) {
                        runOnUiThread {
                            qr_code_image.setImageBitmap(bitmap)
                            content_container.visibility = View.VISIBLE
                            progress_bar.visibility = View.GONE
                        }
                    } else {
                        runOnUiThread { Toast.makeText(this, R.string.error_message_could_not_create_qr_code, Toast.LENGTH_SHORT).show() }
                    }
                } catch (e: WriterException) {
                    // A WriterException from generating the code is logged and reported with a
                    // toast, and the progress bar stays visible.
                    printStackTrace(e)
                    runOnUiThread { Toast.makeText(this, R.string.error_message_could_not_create_qr_code, Toast.LENGTH_SHORT).show() }
                }
            }).start()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up closes the preview and returns to whichever screen started it.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
