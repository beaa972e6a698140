/*
 * Builds the text that QRCodePreviewActivity turns into a QR code, from one of four sources: text
 * typed in a dialog, the clipboard, a picked contact's vCard, or a store link for an app chosen in
 * SelectApplicationDialogFragment. Every path ends by starting the preview with a single string
 * through QRCodePreviewActivity.createIntent. The contact path needs READ_CONTACTS. The generated
 * dispatcher checks or requests it, and onRequestPermissionsResult hands the answer back.
 * startPickContact then launches the picker, whose result returns in onActivityResult. Phones are
 * locked to portrait, while tablets keep free rotation.
 */
package net.zenritra.barcode.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.ContactsContract.Contacts
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException

import kotlinx.android.synthetic.main.activity_qr_code_create.*

import net.zenritra.barcode.R
import net.zenritra.barcode.utils.ClipboardUtils
import net.zenritra.barcode.utils.DeviceUtils
import net.zenritra.barcode.utils.Logger.printStackTrace

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class QRCodeCreateActivity: AppCompatActivity(), SelectApplicationDialogFragment.OnApplicationSelectedListener {

    /**
     * onActivityResult uses this request code to recognise the contact picker's result and ignores
     * any other code.
     */
    private val REQUEST_CODE_PICK_CONTACT = 1

    companion object {
        /**
         * Callers use this to open the screen, and it needs no extras.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, QRCodeCreateActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!DeviceUtils.isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_qr_code_create)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        create_from_text.setOnClickListener { createFromText() }
        create_from_clipboard.setOnClickListener { createFromClipboard() }
        create_from_contact.setOnClickListener { createFromContact() }
        create_from_application.setOnClickListener { createFromApplication() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // A cancelled pick, or a result without a data URI, ends here without opening the preview.
        if (resultCode != Activity.RESULT_OK) return
        if (intent?.data == null) return

        when (requestCode) {
            REQUEST_CODE_PICK_CONTACT -> {
                // vCard の文字コードを SHIFT-JIS に変更
                var vCardData = getVCardString(intent.data, "UTF-8")
                // The vCard is first read as UTF-8. If its lowercased text names shift_jis or
                // shift-jis (for example a CHARSET=SHIFT_JIS parameter becomes charset=shift_jis),
                // it is read again so its bytes are decoded with the charset it names.
                if (vCardData != null) {
                    if (vCardData.toLowerCase().contains("shift_jis") || vCardData.toLowerCase().contains("shift-jis")) {
                        vCardData = getVCardString(intent.data, "SHIFT-JIS")
                    }
                }

                // A null vCardData is still passed on, and the preview then shows an error toast
                // and calls finish because its raw value is empty.
                startActivity(QRCodePreviewActivity.createIntent(this, vCardData))
            }
        }

    }

    /**
     * The generated dispatcher needs this forwarding to see the READ_CONTACTS answer. It then
     * calls startPickContact when the permission is granted, or onNeverAskAgainContactPermission
     * when the denial is permanent.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // NOTE: delegate the permission handling to generated function
        QRCodeCreateActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    /**
     * Returns null for a null URI, a null or empty charset, a failed query, a missing descriptor,
     * an unsupported charset or an IOException during reading.
     */
    private fun getVCardString(contactUri: Uri?, charset: String?): String? {
        if (contactUri == null) return null
        if (charset == null || charset.isEmpty()) return null

        // The picked contact's row is queried only to read its lookup key. The vCard provider is
        // addressed by that key, not by the row URI.
        val cursor = contentResolver.query(contactUri, null, null, null, null)
        if (cursor == null) {
            return null

        } else {
            cursor.moveToFirst()
            val lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY))
            cursor.close()
            val uri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, lookupKey)

            try {
                val fd = contentResolver.openAssetFileDescriptor(uri, "r") ?: return null

                var reader: BufferedReader? = null
                try {
                    // Both open failures are only logged, which leaves reader null. The check
                    // below then closes the descriptor and returns null.
                    reader = BufferedReader(InputStreamReader(fd.createInputStream() ?: return null, charset), 8192)
                } catch (e: FileNotFoundException) {
                    printStackTrace(e)
                } catch (e: UnsupportedEncodingException) {
                    printStackTrace(e)
                }

                if (reader == null) {
                    fd.close()
                    return null
                }
                val buffer = StringBuffer("")
                try {
                    // This reads one char at a time until read returns -1 at the end of the
                    // stream. The 8192-char buffer keeps each of these reads from going to the
                    // underlying stream.
                    var ch = reader.read()
                    while (ch != -1) {
                        buffer.append(ch.toChar())
                        ch = reader.read()
                    }
                } catch (e: IOException) {
                    printStackTrace(e)
                    return null
                } finally {
                    // Closing the reader closes the descriptor's stream, and with it the descriptor.
                    reader.close()
                }
                return buffer.toString()

            } catch (e: IOException) {
                // This catches IOException from opening the descriptor and also from closing the
                // reader in the finally block above.
                printStackTrace(e)
                return null
            }
        }
    }

    private fun createFromText() {
        // The view is inflated without a parent because the dialog hosts it. The EditText is read
        // only when Create is pressed, so an empty entry is passed through and the preview rejects
        // it.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_create_from_text, null, false)
        AlertDialog.Builder(this)
                .setTitle(R.string.qr_code_create_title)
                .setView(dialogView)
                .setPositiveButton(R.string.create) { _, _ ->
                    startActivity(QRCodePreviewActivity.createIntent(this, dialogView.findViewById<TextInputEditText>(R.id.edit_text).text.toString()))
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    private fun createFromClipboard() {
        val clipboardText = ClipboardUtils.getTextFromClipboard(this)
        // Null and empty clipboard text both stop here with a toast instead of opening an empty
        // preview.
        if (clipboardText == null || clipboardText.isEmpty()) {
            Toast.makeText(this, R.string.qr_code_no_data_in_clipboard, Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(QRCodePreviewActivity.createIntent(this, clipboardText))
    }

    private fun createFromContact() {
        // The dispatcher calls startPickContact at once if READ_CONTACTS is already granted, and
        // otherwise asks for the permission first.
        QRCodeCreateActivityPermissionsDispatcher.startPickContactWithCheck(this)
    }

    /**
     * This stays non-private because the generated dispatcher calls it.
     * FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET clears the picker from this task when the task is reset.
     */
    @NeedsPermission(Manifest.permission.READ_CONTACTS)
    fun startPickContact() {
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
        startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT)
    }

    @OnNeverAskAgain(Manifest.permission.READ_CONTACTS)
    fun onNeverAskAgainContactPermission() {
        // This runs once READ_CONTACTS has been denied with never ask again, so the system prompt
        // can no longer appear. The action opens the details page in Settings for the hard-coded
        // package name, where the permission can be granted by hand.
        Snackbar.make(root_view, R.string.qr_code_request_contact_permission_on_never_ask, Snackbar.LENGTH_LONG)
                .setAction(R.string.request_permission_settings) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.data = Uri.parse("package:net.zenritra.barcode")
                    startActivity(intent)
                }
                .show()
    }

    private fun createFromApplication() {
        // The chosen package comes back through onApplicationSelected. The tag is the class's
        // simple name.
        val dialog = SelectApplicationDialogFragment()
        dialog.show(supportFragmentManager, SelectApplicationDialogFragment::class.java.simpleName)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow behaves like the back button.
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onApplicationSelected(packageName: String?) {
        // A null or empty package name from the dialog shows a generic error instead of a preview.
        if (packageName == null || packageName.isEmpty()) {
            Toast.makeText(this, R.string.error_message_default, Toast.LENGTH_SHORT).show()
            return
        }
        val packageUrl = "market://details?id=$packageName"
        startActivity(QRCodePreviewActivity.createIntent(this, packageUrl))
    }

}
