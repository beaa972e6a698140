/*
 * Screen shown when the camera permission is missing. The grant button asks for CAMERA through the
 * PermissionsDispatcher helper; once the permission is granted, MainActivity starts and this
 * screen finishes. After the user has chosen never to be asked again, a snackbar offers the app's
 * system settings page instead.
 */
package net.zenritra.barcode.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_request_permission.*

import net.zenritra.barcode.R

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.RuntimePermissions

/**
 * Asks for the camera permission that MainActivity needs, then returns to it.
 */
@RuntimePermissions
class RequestPermissionActivity : AppCompatActivity() {

    companion object {
        /**
         * A plain explicit intent with no extras.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, RequestPermissionActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_request_permission)

        grant_permission_button.setOnClickListener {
            // The generated helper calls startMainActivity at once if CAMERA is already granted,
            // and otherwise shows the system request.
            RequestPermissionActivityPermissionsDispatcher.startMainActivityWithCheck(this)
        }
        exit_button.setOnClickListener { finish() }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Hands the result to the generated dispatcher, which calls startMainActivity on a grant
        // or showSnackbar on never-ask-again.
        RequestPermissionActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing keeps this screen out of the back stack once the scanner is open.
        finish()
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    fun showSnackbar() {
        Snackbar.make(root_view, R.string.request_permission_never_ask, Snackbar.LENGTH_LONG)
                .setAction(R.string.request_permission_settings) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // The package: URI selects this app's details page in the system settings.
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                }
                .show()
    }
}
