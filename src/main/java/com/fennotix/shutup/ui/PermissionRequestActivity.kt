/*
 * Walks the user through granting permissions one screen at a time, using a ViewFlipper whose
 * visible child depends on a stored first-run flag, the request type in the launch intent, and
 * checks made through PermissionHandler. Buttons call PermissionHandler request methods. The
 * screen is chosen again on every start, after the phone permission result and after the welcome
 * button. Once the requested permissions are held, the activity finishes and opens MainActivity.
 */
package com.fennotix.shutup.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.fennotix.shutup.PermissionHandler
import com.fennotix.shutup.PrefsManager
import com.fennotix.shutup.R
import com.fennotix.shutup.ui.main.MainActivity
import kotlinx.android.synthetic.main.activity_permission_request.*

class PermissionRequestActivity : AppCompatActivity() {

    private lateinit var prefsManager: PrefsManager
    private lateinit var permissionHandler: PermissionHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission_request)
        permissionHandler = PermissionHandler(this)
        prefsManager = PrefsManager(this)
        setUpEvents()
    }

    // Runs on every start, not only on creation, so coming back to this activity after a request
    // re-checks what is still missing.
    override fun onStart() {
        super.onStart()
        decideCurrentPermissionRequest()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the phone request code triggers a re-check here; the other requests are re-checked
        // when onStart runs again.
        if (requestCode == PermissionHandler.REQUEST_PHONE_PERMISSION) {
            decideCurrentPermissionRequest()
        }
    }

    private fun decideCurrentPermissionRequest() {
        // Until the welcome button has stored the flag, the welcome screen is shown whatever the
        // request type is.
        if (!prefsManager.getBoolean("first_tutorial", false)) {
            viewFlipper.displayedChild = VIEW_WELCOME
            return
        }

        // With no extra the default flow runs; a string matching no branch below leaves the
        // flipper on whatever child it already shows.
        val permissionRequestType = if (intent.hasExtra(PERMISSION_REQUEST_TYPE))
            intent.getStringExtra(PERMISSION_REQUEST_TYPE)
        else
            REQUEST_DEFAULT

        when (permissionRequestType) {
            // Checks run in a fixed order and the first missing permission wins; with
            // accessibility granted and notification access missing, child 1 is shown even if
            // phone is also missing.
            REQUEST_DEFAULT -> when {
                !permissionHandler.checkAccessibilityPermission() -> viewFlipper.displayedChild = VIEW_ACCESSIBILITY
                !permissionHandler.checkNotificationAccessPermission() -> viewFlipper.displayedChild = VIEW_NOTIFICATION_ACCESS
                !permissionHandler.checkPhonePermission() -> viewFlipper.displayedChild = VIEW_PHONE
                else -> {
                    // Finishing before starting MainActivity keeps this activity off the back
                    // stack, so Back does not return to it.
                    finish()
                    startActivity(Intent(this, MainActivity::class.java))
                }
            }
            REQUEST_OVERLAY -> when {
                !permissionHandler.checkOverlayPermission() -> viewFlipper.displayedChild = VIEW_OVERLAY
                else -> {
                    finish()
                    startActivity(Intent(this, MainActivity::class.java))
                }
            }
            REQUEST_USAGE_ACCESS -> when {
                !permissionHandler.checkUsageAccessPermission() -> viewFlipper.displayedChild = VIEW_USAGE_ACCESS
                else -> {
                    finish()
                    startActivity(Intent(this, MainActivity::class.java))
                }
            }
        }
    }

    private fun setUpEvents() {
        welcomeOK.setOnClickListener {
            // The flag is stored before re-deciding so that the first-run gate in
            // decideCurrentPermissionRequest passes on this call.
            prefsManager.put("first_tutorial", true)
            decideCurrentPermissionRequest()
        }
        accessibilityEnable.setOnClickListener {
            permissionHandler.requestAccessibilityPermission()
        }

        notificationEnable.setOnClickListener {
            permissionHandler.requestNotificationAccessPermission()
        }

        phoneEnable.setOnClickListener {
            permissionHandler.requestPhonePermission()
        }
        overlayEnable.setOnClickListener {
            permissionHandler.requestOverlayPermission()
        }
        usageAccessEnable.setOnClickListener {
            permissionHandler.requestUsageAccessPermission()
        }
    }

    companion object {
        /**
         * These indices are positions of children in the layout's viewFlipper and must match their
         * order there.
         */
        private val VIEW_ACCESSIBILITY = 0
        private val VIEW_NOTIFICATION_ACCESS = 1
        private val VIEW_PHONE = 2
        private val VIEW_OVERLAY = 3
        private val VIEW_USAGE_ACCESS = 4
        private val VIEW_WELCOME = 5

        const val REQUEST_DEFAULT = "permission_request_default"
        const val REQUEST_OVERLAY = "permission_request_overlay"
        const val REQUEST_USAGE_ACCESS = "permission_request_usage_access"
        const val PERMISSION_REQUEST_TYPE = "permission_request_type"
    }
}
