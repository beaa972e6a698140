/*
 * Shows one saved scan in a bottom sheet, rebuilding a Barcode from the stored raw value before
 * any content is drawn. showDialog puts the BarcodeHistory into the arguments under
 * "barcode_history", and onActivityCreated reads it back under that same key, so the two must stay
 * in step. While BarcodeUtils rebuilds the barcode, the progress container is visible; its
 * callback fills the labels, picks which action rows to show and wires their clicks, then hides
 * progress. Most actions start an intent built from the rebuilt barcode and show a toast when no
 * activity can handle it; the Wi-Fi and copy actions act directly instead.
 */
package net.zenritra.barcode.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.mlkit.vision.barcode.Barcode

import net.zenritra.barcode.R
import net.zenritra.barcode.extension.setShown
import net.zenritra.barcode.model.BarcodeHistory
import net.zenritra.barcode.utils.BarcodeUtils
import net.zenritra.barcode.utils.ClipboardUtils
import net.zenritra.barcode.utils.IntentUtils
import net.zenritra.barcode.utils.Logger
import net.zenritra.barcode.utils.UriUtils
import net.zenritra.barcode.utils.WifiManagerUtils

class BarcodeDetailDialogFragment : BottomSheetDialogFragment() {
    companion object {
        /**
         * Both showDialog and isShowing look the sheet up by this tag, so they refer to the same
         * fragment instance.
         */
        private val FRAGMENT_TAG = BarcodeDetailDialogFragment::class.java.simpleName

        /**
         * The history goes in the fragment arguments rather than a field, because Android restores
         * arguments when it recreates the fragment.
         */
        fun showDialog(fragmentManager: FragmentManager, history: BarcodeHistory) {
            val fragment = BarcodeDetailDialogFragment()
            val bundle = Bundle()
            bundle.putSerializable("barcode_history", history)
            fragment.arguments = bundle
            fragment.show(fragmentManager, FRAGMENT_TAG)
        }

        /**
         * This is true only when a fragment with the tag exists and is still attached; a fragment
         * that was found but removed counts as not showing.
         */
        fun isShowing(fragmentManager: FragmentManager): Boolean {
            val fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG)
            return fragment != null && fragment.isAdded
        }
    }

    /**
     * This stays null until the BarcodeUtils callback assigns it, so every read below uses safe
     * calls.
     */
    private var barcode: Barcode? = null
    private var history: BarcodeHistory? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_barcode_detail, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The sheet must be opened through showDialog: without the argument, this non-null cast
        // throws.
        val history = arguments?.getSerializable("barcode_history") as BarcodeHistory
        this.history = history
        // The barcode is assigned before setupContentView runs, because that method and every
        // action read it.
        BarcodeUtils.generateBarcodeFromRawValue(history.rawValue) {
            barcode = it
            setupContentView()
            setProgressShown(false)
        }
        setProgressShown(true)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        return BottomSheetDialog(requireContext(), R.style.Theme_BarcodeReader_BottomSheetDialog)
    }

    private fun setProgressShown(shown: Boolean) {
        // A sheet dismissed before the barcode is rebuilt has no view left, and nothing changes.
        view?.findViewById<View>(R.id.container)?.setShown(!shown)
        view?.findViewById<View>(R.id.progress_container)?.setShown(shown)
    }

    private fun setupContentView() {
        // Values stored in the history take precedence, and the rebuilt barcode fills in only when
        // they are null; a history with valueFormat TYPE_URL stays a URL whatever the barcode
        // reports.
        val valueType: Int? = history?.valueFormat ?: barcode?.valueType
        val format: Int? = history?.format ?: barcode?.format
        // Wi-Fi shows only the SSID instead of the whole payload, and other types are shown on one
        // line, so a value of "a\nb" is displayed as "a b".
        view?.findViewById<TextView>(R.id.display_value)?.text = if (valueType == Barcode.TYPE_WIFI) barcode?.wifi?.ssid else barcode?.displayValue?.replace("\n", " ")
        // Raw text is listed only when it is not a URI; URI text gets the open-application button
        // from setupActionButton instead, and for SMS this section holds the message body.
        if (valueType == Barcode.TYPE_TEXT && !UriUtils.isUriString(barcode?.rawValue)) {
            view?.findViewById<LinearLayout>(R.id.raw_value_container)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.raw_value)?.text = barcode?.rawValue
        } else if (valueType == Barcode.TYPE_SMS) {
            view?.findViewById<LinearLayout>(R.id.raw_value_container)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.raw_value)?.text = barcode?.sms?.message
        } else {
            view?.findViewById<LinearLayout>(R.id.raw_value_container)?.visibility = View.GONE
        }
        setupActionButton(valueType)
        // The format row is hidden when the name is null or empty, as is the value-format row
        // below.
        val formatName = BarcodeUtils.getFormatName(format)
        if (!formatName.isNullOrEmpty()) {
            view?.findViewById<LinearLayout>(R.id.format_container)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.format_name)?.text = formatName
        } else {
            view?.findViewById<LinearLayout>(R.id.format_container)?.visibility = View.GONE
        }
        val valueFormatName = BarcodeUtils.getValueFormatName(valueType, barcode?.rawValue)
        if (!valueFormatName.isNullOrEmpty()) {
            view?.findViewById<LinearLayout>(R.id.value_format_container)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.value_format_name)?.text = valueFormatName
        } else {
            view?.findViewById<LinearLayout>(R.id.value_format_container)?.visibility = View.GONE
        }
    }

    /**
     * Visibility is chosen first and listeners are wired second; for text, the open-application
     * and copy rows are mutually exclusive because they test the same URI check with opposite
     * results. The share-text row is never toggled, so it keeps its layout visibility.
     */
    private fun setupActionButton(valueType: Int?) {
        view?.findViewById<LinearLayout>(R.id.open_application_button)?.setShown(valueType == Barcode.TYPE_TEXT && UriUtils.isUriString(barcode?.rawValue))
        view?.findViewById<LinearLayout>(R.id.open_dial_button)?.setShown(valueType == Barcode.TYPE_PHONE)
        // Whether the contact row is shown depends only on which parsed parts exist, not on
        // valueType, so an email barcode also offers to add a contact.
        view?.findViewById<LinearLayout>(R.id.add_contact_button)?.setShown(barcode?.contactInfo != null || barcode?.phone != null || barcode?.email != null)
        view?.findViewById<LinearLayout>(R.id.add_wifi_network)?.setShown(valueType == Barcode.TYPE_WIFI)
        view?.findViewById<LinearLayout>(R.id.open_browser_button)?.setShown(valueType == Barcode.TYPE_URL)
        view?.findViewById<LinearLayout>(R.id.google_search_button)?.setShown(valueType == Barcode.TYPE_ISBN || valueType == Barcode.TYPE_PRODUCT)
        view?.findViewById<LinearLayout>(R.id.share_sms_button)?.setShown(barcode?.sms != null)
        view?.findViewById<LinearLayout>(R.id.share_email_button)?.setShown(barcode?.email != null)
        view?.findViewById<LinearLayout>(R.id.copy_text_button)?.setShown(valueType == Barcode.TYPE_TEXT && !UriUtils.isUriString(barcode?.rawValue))
        view?.findViewById<LinearLayout>(R.id.open_application_button)?.setOnClickListener { openApplication() }
        view?.findViewById<LinearLayout>(R.id.open_dial_button)?.setOnClickListener { openDial() }
        view?.findViewById<LinearLayout>(R.id.add_contact_button)?.setOnClickListener { addContact() }
        view?.findViewById<LinearLayout>(R.id.add_wifi_network)?.setOnClickListener { addWifiNetwork() }
        view?.findViewById<LinearLayout>(R.id.open_browser_button)?.setOnClickListener { openBrowser() }
        view?.findViewById<LinearLayout>(R.id.google_search_button)?.setOnClickListener { searchInGoogle() }
        view?.findViewById<LinearLayout>(R.id.share_sms_button)?.setOnClickListener { shareViaSms() }
        view?.findViewById<LinearLayout>(R.id.share_email_button)?.setOnClickListener { shareViaEmail() }
        view?.findViewById<LinearLayout>(R.id.copy_text_button)?.setOnClickListener { copyTextToClipboard() }
        view?.findViewById<LinearLayout>(R.id.share_text_button)?.setOnClickListener { shareText() }
    }

    /**
     * This builds the same view intent from the raw value as openBrowser; the two differ only in
     * which row triggers them.
     */
    private fun openApplication() {
        val intent = IntentUtils.createViewActionIntent(barcode?.rawValue)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.printStackTrace(e)
            Toast.makeText(context, R.string.error_message_app_not_found, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The number comes from the parsed phone part; when there is none, the dial intent is built
     * from null.
     */
    private fun openDial() {
        val number = barcode?.phone?.number
        val intent = IntentUtils.createDialIntent(number)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.printStackTrace(e)
            Toast.makeText(context, R.string.error_message_app_not_found, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only one source is used, in the order contact info, then phone, then email; a barcode with
     * both a phone and an email inserts only the phone. With none of the three, nothing starts.
     */
    private fun addContact() {
        var intent: Intent? = null
        if (barcode?.contactInfo != null) {
            intent = IntentUtils.createInsertContactIntent(barcode?.contactInfo)
        } else if (barcode?.phone != null) {
            intent = IntentUtils.createInsertContactIntentFromPhoneNumber(barcode?.phone?.number)
        } else if (barcode?.email != null) {
            intent = IntentUtils.createInsertContactIntentFromEmailAddress(barcode?.email?.address)
        }
        if (intent != null) {
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Logger.printStackTrace(e)
                Toast.makeText(context, R.string.error_message_app_not_found, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun addWifiNetwork() {
        val context = requireContext()
        val ssid = barcode?.wifi?.ssid
        // A missing Wi-Fi part or encryption type falls back to an open network; the boolean from
        // WifiManagerUtils.addNetwork picks the success or the default error toast.
        val encryptionType = barcode?.wifi?.encryptionType ?: Barcode.WiFi.TYPE_OPEN
        val password = barcode?.wifi?.password
        val messageResId = if (WifiManagerUtils.addNetwork(context, ssid, encryptionType, password)) R.string.barcode_detail_message_add_wifi_network_completed else R.string.error_message_default
        Toast.makeText(activity, messageResId, Toast.LENGTH_SHORT).show()
    }

    private fun openBrowser() {
        val intent = IntentUtils.createViewActionIntent(barcode?.rawValue)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.printStackTrace(e)
            Toast.makeText(context, R.string.error_message_app_not_found, Toast.LENGTH_SHORT).show()
        }
    }

    private fun searchInGoogle() {
        // The raw value, such as the ISBN or product code, is passed as the search input.
        val intent = IntentUtils.createGoogleSearchIntent(barcode?.rawValue)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.printStackTrace(e)
            Toast.makeText(context, R.string.error_message_app_not_found, Toast.LENGTH_SHORT).show()
        }
    }

    private fun shareViaSms() {
        // The recipient and the body both come from the parsed SMS part, matching the
        // share_sms_button condition on barcode?.sms.
        val phoneNumber = barcode?.sms?.phoneNumber
        val message = barcode?.sms?.message
        val intent = IntentUtils.createSmsIntent(phoneNumber, message)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.printStackTrace(e)
            Toast.makeText(context, R.string.error_message_app_not_found, Toast.LENGTH_SHORT).show()
        }
    }

    private fun shareViaEmail() {
        // Address, subject and body are taken from the parsed email part, which the share row
        // requires to be present.
        val address = barcode?.email?.address
        val subject = barcode?.email?.subject
        val body = barcode?.email?.body
        val intent = IntentUtils.createEmailIntent(address, subject, body)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.printStackTrace(e)
            Toast.makeText(context, R.string.error_message_app_not_found, Toast.LENGTH_SHORT).show()
        }
    }

    private fun copyTextToClipboard() {
        val context = requireContext()
        // The raw value is copied, not the newline-flattened text shown in display_value.
        ClipboardUtils.setTextToClipboard(context, barcode?.rawValue)
        Toast.makeText(context, R.string.barcode_detail_message_copy_text_completed, Toast.LENGTH_SHORT).show()
    }

    /**
     * This sends a plain-text ACTION_SEND whose text BarcodeUtils.getShareText builds from the
     * rebuilt barcode.
     */
    private fun shareText() {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, BarcodeUtils.getShareText(barcode))
        startActivity(intent)
    }
}
