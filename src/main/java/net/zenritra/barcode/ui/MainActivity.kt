/*
 * Scans barcodes from the back camera and keeps a persisted history of what was read, shown in a
 * list with a detail dialog. onCreate first sends the user to a permission screen when the camera
 * permission is missing, then builds the layout and posts creation of the camera source; onStart
 * posts the start of the preview on the same view, so the source is normally built before it is
 * started. Each detection is deduplicated by raw value, prepended to the stored history, saved,
 * reloaded into the adapter and shown in a dialog. The options menu toggles the torch, shows
 * license notices and opens billing, and the ad area follows AdPrefs.
 */
package net.zenritra.barcode.ui

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.images.Size
import com.google.firebase.samples.apps.mlkit.common.CameraSource
import com.google.firebase.samples.apps.mlkit.common.FrameMetadata
import com.google.firebase.samples.apps.mlkit.java.barcodescanning.BarcodeScanningProcessor
import com.google.mlkit.vision.barcode.Barcode
import de.psdev.licensesdialog.LicensesDialogFragment
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20
import de.psdev.licensesdialog.model.Notice
import de.psdev.licensesdialog.model.Notices
import java.io.IOException
import java.util.Date
import kotlinx.android.synthetic.main.activity_main.*
import net.zenritra.barcode.R
import net.zenritra.barcode.model.BarcodeHistory
import net.zenritra.barcode.prefs.AdPrefs
import net.zenritra.barcode.prefs.BarcodeHistoryPrefs
import net.zenritra.barcode.ui.adapter.BarcodeHistoryAdapter
import net.zenritra.barcode.utils.DeviceUtils
import net.zenritra.barcode.utils.Logger

/**
 * Holds the camera source, the torch flag and the history adapter; views come from the synthetic
 * layout accessors.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Read every time a flash mode is applied: when the source is built, in onStart and on each
     * menu toggle.
     */
    private var isFlashEnabled = false

    /**
     * Stays null until the posted setupCameraSource runs, and is reset to null if starting the
     * preview throws.
     */
    private var cameraSource: CameraSource? = null

    /**
     * Set in setupHistories; reloadHistories and the list listeners use safe calls, so they do
     * nothing while it is null.
     */
    private var historyAdapter: BarcodeHistoryAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without the camera permission the activity hands off and finishes before setContentView,
        // so none of the layout views exist on that path.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            startActivity(RequestPermissionActivity.createIntent(this))
            finish()
            return
        }

        // The portrait lock applies only to devices that DeviceUtils does not report as tablets.
        if (!DeviceUtils.isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_main)

        // On Lollipop and later the content is laid out behind the system bars, which is why the
        // layout listener below turns the insets into padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // Apply the system window insets as padding so content isn't hidden behind the system bars
        scrim_insets_frame_layout.viewTreeObserver.addOnGlobalLayoutListener {
            coordinator_layout.setPadding(scrim_insets_frame_layout.leftScrimInsetSize,
                    scrim_insets_frame_layout.topScrimInsetSize,
                    scrim_insets_frame_layout.rightScrimInsetSize,
                    scrim_insets_frame_layout.bottomScrimInsetSize)

            // The global layout listener fires on every layout pass. Jumping to the first row
            // after the header happens only when the top inset actually changed, so ordinary
            // relayouts keep the user's scroll position.
            val topPadded = (history_list.paddingTop != scrim_insets_frame_layout.topScrimInsetSize)
            history_list.setPadding(history_list.paddingLeft, scrim_insets_frame_layout.topScrimInsetSize,
                    history_list.paddingRight, history_list.paddingBottom)
            if (topPadded) {
                history_list.setSelectionAfterHeaderView()
            }

            history_empty.setPadding(history_empty.paddingLeft, scrim_insets_frame_layout.topScrimInsetSize,
                    history_empty.paddingRight, history_empty.paddingBottom)
        }

        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp)
        toolbar.setNavigationOnClickListener {
            drawer_layout.openDrawer(GravityCompat.START)
        }

        // Posting lets the preview be measured first. If it still reports zero size,
        // setupCameraSource falls back to the screen size.
        camera_preview.post {
            setupCameraSource()
        }

        create_button.setOnClickListener {
            startCreateBarcodeActivity()
        }

        setupHistories()

        setupAd()
    }

    override fun onStart() {
        super.onStart()

        // Posted behind the setup runnable from onCreate on the same view, so on a first launch
        // the source exists before it is started.
        camera_preview?.post {
            startCameraSource()
            camera_preview?.requestLayout()
        }

        // Reapplies the torch state after a stop, for example when the user returns to the
        // activity.
        cameraSource?.setFlashMode(if (isFlashEnabled) Camera.Parameters.FLASH_MODE_TORCH else
            Camera.Parameters.FLASH_MODE_OFF)
    }

    override fun onResume() {
        super.onResume()

        // Visibility is only ever hidden here; showing the ad container happens in setupAd, which
        // runs only from onCreate.
        ad_view.resume()

        if (!AdPrefs.isAdEnabled(this)) {
            ad_view_container.visibility = View.GONE
        }

        // Rebuilds the menu so the remove-ad item reflects AdPrefs, for instance after returning
        // from billing.
        invalidateOptionsMenu()
    }

    override fun onPause() {
        super.onPause()

        ad_view.pause()
    }

    override fun onStop() {
        super.onStop()

        camera_preview?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Safe calls matter here because the permission path in onCreate finishes before any
        // layout is set.
        camera_preview?.release()
        ad_view?.destroy()
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    private fun setupCameraSource() {
        // Request twice the preview size; fall back to the screen size before layout
        val camPreviewSize = camera_preview.run {
            if (width == 0 || height == 0) {
                val metrics = resources.displayMetrics
                Size(metrics.widthPixels * 2, metrics.heightPixels * 2)
            } else {
                // For example, a 540x960 preview requests a 1080x1920 camera size.
                Size(width * 2, height * 2)
            }
        }
        val cameraSource = CameraSource(this, camPreviewSize)
        cameraSource.setFacing(CameraSource.CAMERA_FACING_BACK)
        cameraSource.setFlashMode(if (isFlashEnabled) Camera.Parameters.FLASH_MODE_TORCH else
            Camera.Parameters.FLASH_MODE_OFF)
        cameraSource.setMachineLearningFrameProcessor(object : BarcodeScanningProcessor() {

            // Ignores results while the drawer is open or a detail dialog is already showing,
            // which stops the same code from being saved again on every frame. Only the first
            // barcode in a frame is used.
            override fun onSuccess(image: Bitmap?, results: List<Barcode>, frameMetadata: FrameMetadata) {
                val manager = supportFragmentManager
                if (!drawer_layout.isDrawerOpen(GravityCompat.START)
                        && !BarcodeDetailDialogFragment.isShowing(manager)
                        && results.isNotEmpty()) {
                    val barcode = results[0]
                    Logger.d(this@MainActivity.javaClass.simpleName,
                            "Detected a barcode. Raw value : \"${barcode.rawValue}\"")
                    val histories = BarcodeHistoryPrefs.getHistories(this@MainActivity).toMutableList()
                    // Drops older entries with the same raw value so a rescanned code moves to the
                    // front. For example, with history [A, B, C], scanning B gives [B, A, C].
                    histories.filter { it.rawValue == barcode.rawValue }.forEach {
                        histories.remove(it)
                    }
                    // Wi-Fi codes are titled by SSID; any other code uses its display value with
                    // newlines turned into spaces, so "a\nb" becomes "a b". Either title may be
                    // null.
                    val title = when (barcode.valueType) {
                        Barcode.TYPE_WIFI -> {
                            barcode.wifi?.ssid
                        }
                        else -> {
                            barcode.displayValue?.replace("\n", " ")
                        }
                    }
                    val history = BarcodeHistory(title, barcode.rawValue,
                            barcode.format, barcode.valueType, Date())
                    histories.add(0, history)
                    BarcodeHistoryPrefs.saveHistories(this@MainActivity, histories)
                    // The adapter is touched only through runOnUiThread, whichever thread delivers
                    // the results.
                    runOnUiThread {
                        reloadHistories()
                    }
                    // Once this dialog shows, the isShowing check above blocks further saves until
                    // it is dismissed.
                    BarcodeDetailDialogFragment.showDialog(manager, history)
                }
            }

        })

        this.cameraSource = cameraSource
    }

    private fun startCameraSource() {
        val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        // The error dialog, if the error has one, is only shown. Starting the camera is still
        // attempted afterwards.
        if (code != ConnectionResult.SUCCESS) {
            val dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, code, GOOGLE_PLAY_SERVICES_REQUEST)
            dialog?.show()
        }
        if (cameraSource != null) {
            try {
                // On an IOException the source is released and cleared. Later onStart calls then
                // skip the start, because the source is only built from onCreate.
                camera_preview.start(cameraSource)
            } catch (e: IOException) {
                Logger.printStackTrace(e)
                cameraSource?.release()
                cameraSource = null
            }
        }
    }

    private fun setupHistories() {
        val header = layoutInflater.inflate(R.layout.header_barcode_history, history_list, false)
        // The header is added as non-selectable, which is why both click handlers subtract
        // headerViewsCount. With one header, list position 1 maps to adapter item 0.
        history_list.addHeaderView(header, null, false)
        val histories = BarcodeHistoryPrefs.getHistories(this)
        historyAdapter = BarcodeHistoryAdapter(this, histories)
        history_list.adapter = historyAdapter
        // The empty view shows whenever the adapter holds no histories.
        history_list.emptyView = history_empty
        history_list.setOnItemClickListener { _, _, position, _ ->
            val item = historyAdapter?.getItem(position - history_list.headerViewsCount)
            if (item != null) {
                BarcodeDetailDialogFragment.showDialog(supportFragmentManager, item)
            }
        }
        history_list.setOnItemLongClickListener { _, _, position, _ ->
            AlertDialog.Builder(this)
                    .setMessage(R.string.barcode_history_delete_message)
                    .setPositiveButton(R.string.delete) { _, _ ->
                        val item = historyAdapter?.getItem(position - history_list.headerViewsCount)
                        if (item != null) {
                            // Deletes from storage and then reloads, so the list always mirrors
                            // what BarcodeHistoryPrefs returns.
                            BarcodeHistoryPrefs.removeHistory(this, item)
                            reloadHistories()
                        }
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            // Returning true consumes the long press, so the item click does not also open the
            // detail dialog.
            true
        }
    }

    private fun reloadHistories() {
        // Reuses the existing adapter by clearing and refilling it from storage instead of
        // building a new one.
        historyAdapter?.clear()
        val histories = BarcodeHistoryPrefs.getHistories(this)
        historyAdapter?.addAll(histories)
    }

    private fun setupAd() {
        // Requests an ad only when ads are enabled; otherwise the container is collapsed with
        // GONE.
        if (AdPrefs.isAdEnabled(this)) {
            val request = AdRequest.Builder().build()
            ad_view.loadAd(request)
            ad_view_container.visibility = View.VISIBLE
        } else {
            ad_view_container.visibility = View.GONE
        }
    }

    private fun startCreateBarcodeActivity() {
        val intent = QRCodeCreateActivity.createIntent(this)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val item = menu.findItem(R.id.menu_item_flash)
        // The icon shows the current torch state, while the title names the action the item will
        // perform.
        if (isFlashEnabled) {
            item.setIcon(R.drawable.ic_flash_on_white_24dp)
            item.setTitle(R.string.main_menu_item_flash_off)
        } else {
            item.setIcon(R.drawable.ic_flash_off_white_24dp)
            item.setTitle(R.string.main_menu_item_flash_on)
        }

        // The remove-ad entry is visible only while ads are enabled.
        menu.findItem(R.id.menu_item_remove_ad).isVisible = AdPrefs.isAdEnabled(this)

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_item_flash -> {
                isFlashEnabled = !isFlashEnabled
                // The source may be null if setup has not run yet or starting failed; the flag
                // still flips and is applied on the next setup or onStart.
                cameraSource?.setFlashMode(if (isFlashEnabled) Camera.Parameters.FLASH_MODE_TORCH else
                    Camera.Parameters.FLASH_MODE_OFF)
                // Invalidating the menu triggers onPrepareOptionsMenu, which swaps the flash icon
                // and title.
                @Suppress("DEPRECATION")
                supportInvalidateOptionsMenu()
                true
            }
            R.id.menu_item_licenses -> {
                val notices = Notices()
                notices.addNotice(Notice("Android In-App Billing v3 Library",
                        "https://github.com/anjlab/android-inapp-billing-v3",
                        "AnjLab", ApacheSoftwareLicense20()))
                notices.addNotice(Notice("LicensesDialog",
                        "https://github.com/PSDev/LicensesDialoge",
                        "Philip Schiffer", ApacheSoftwareLicense20()))
                notices.addNotice(Notice("PermissionsDispatcher",
                        "https://github.com/hotchemi/PermissionsDispatcher",
                        "Shintaro Katafuchi, Marcel Schnelle, Yoshinori Isogai",
                        ApacheSoftwareLicense20()))
                notices.addNotice(Notice("ZXing", "https://github.com/zxing/zxing",
                        "ZXing", ApacheSoftwareLicense20()))
                notices.addNotice(Notice("ZXing Android Embedded",
                        "https://github.com/journeyapps/zxing-android-embedded",
                        "JourneyApps", ApacheSoftwareLicense20()))
                // The app's own license is left out, so only the listed third-party notices
                // appear.
                val builder = LicensesDialogFragment.Builder(this)
                        .setIncludeOwnLicense(false)
                        .setNotices(notices)
                        .setThemeResourceId(R.style.Theme_BarcodeReader_Dialog_Alert)
                val fragment = builder.build()
                fragment.show(supportFragmentManager, null)
                true
            }
            R.id.menu_item_remove_ad -> {
                // Opens the billing screen; the remove-ad item is hidden again in onResume if ads
                // become disabled.
                val intent = Intent(this, BillingActivity::class.java)
                startActivity(intent)
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    companion object {
        /**
         * Passed as the request code to the Play services error dialog.
         */
        private const val GOOGLE_PLAY_SERVICES_REQUEST = 9001
    }

}
