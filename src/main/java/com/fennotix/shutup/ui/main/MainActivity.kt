/*
 * Runs the main settings screen, which holds two switches and two horizontal lists of chosen apps,
 * all saved through PrefsManager. onCreate calls initialize, which loads saved switch states, then
 * wires listeners, then fills both lists on worker threads. The two manage buttons open
 * AppsPickerActivity with the stored JSON array of package names. onActivityResult saves the
 * returned array and refreshes the matching list's adapter. Switches and the protect picker are
 * gated on PermissionHandler checks; when a check fails, PermissionRequestActivity is opened
 * instead.
 */
package com.fennotix.shutup.ui.main

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.fennotix.shutup.AdsManager
import com.fennotix.shutup.PermissionHandler
import com.fennotix.shutup.PrefsManager
import com.fennotix.shutup.R
import com.fennotix.shutup.dp2px
import com.fennotix.shutup.ui.AppInfo
import com.fennotix.shutup.ui.AppsPickerActivity
import com.fennotix.shutup.ui.NotificationEditorActivity
import com.fennotix.shutup.ui.PermissionRequestActivity
import com.fennotix.shutup.utils.HorizontalSpacesItemDecoration
import org.json.JSONArray
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * The two request codes tell onActivityResult which list a picker result belongs to; they
         * only need to differ from each other.
         */
        private const val REQUEST_PROTECT_APP_PICKER = 2321
        private const val REQUEST_FORCE_STOP_APP_PICKER = 9832
    }

    private lateinit var prefsManager: PrefsManager

    private val permissionHandler: PermissionHandler by lazy { PermissionHandler(this) }
    private lateinit var adsManager: AdsManager

    /**
     * Stored under "open_app_times" rather than in a field, so the count outlives the activity;
     * the getter needs prefsManager, so it must not be read before initialize assigns it.
     */
    private var openAppTimes: Int
        get() = prefsManager.getInt("open_app_times", 0)
        set(value) = prefsManager.put("open_app_times", value)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initialize()
    }

    /**
     * Runs each time the screen becomes visible, so coming back from PermissionRequestActivity
     * checks again and reopens it while any of the three checks still returns false.
     */
    override fun onStart() {
        super.onStart()
        with(permissionHandler) {
            if (!checkAccessibilityPermission() ||
                !checkNotificationAccessPermission() ||
                !checkPhonePermission()
            )
                startActivity(Intent(this@MainActivity, PermissionRequestActivity::class.java))
        }
    }

    /**
     * Both branches follow the same path: save the raw returned string under the list's key, parse
     * it, and hand the filtered list to that RecyclerView's adapter.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_PROTECT_APP_PICKER -> {
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK the picker must return a non-null intent carrying this extra,
                    // since both `!!` operators throw otherwise.
                    val selectedAppJSONArrayStr =
                        data!!.getStringExtra("selected_app_json_array")!!
                    val selectedAppJSONArray = JSONArray(selectedAppJSONArrayStr)
                    // The raw string is stored as is, so the next picker launch and
                    // setUpProtectAppList read exactly what the picker returned.
                    prefsManager.put("protect_app_json_array", selectedAppJSONArrayStr)
                    // Until setUpProtectAppList's posted setup has run, as when the activity was
                    // recreated while the picker was open, there is no adapter to refresh; that
                    // setup then shows the list it read.
                    with(findViewById<RecyclerView>(R.id.protectAppList)) {
                        val adapter = this.adapter as AppAdapter? ?: return@with
                        adapter.appList = jsonArrayToAppList(selectedAppJSONArray)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
            REQUEST_FORCE_STOP_APP_PICKER -> {
                if (resultCode == Activity.RESULT_OK) {
                    val selectedAppJSONArrayStr =
                        data!!.getStringExtra("selected_app_json_array")!!
                    val selectedAppJSONArray = JSONArray(selectedAppJSONArrayStr)
                    prefsManager.put("force_stop_app_json_array", selectedAppJSONArrayStr)
                    with(findViewById<RecyclerView>(R.id.forceStopAppList)) {
                        val adapter = this.adapter as AppAdapter? ?: return@with
                        adapter.appList = jsonArrayToAppList(selectedAppJSONArray)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    private fun initialize() {
        prefsManager = PrefsManager(this)
        adsManager = AdsManager(this)

        // Incremented on every onCreate, including when the activity is recreated.
        openAppTimes += 1

        // Switch states are set before setUpEvents registers the change listeners, so loading
        // saved values does not fire them and cause prefs writes or permission screens.
        setUpData()
        setUpEvents()
        setUpProtectAppList()
        setUpForceStopAppList()

        adsManager.init()
    }

    /**
     * Also called from both switch listeners after a save, to bring the switches and their
     * containers back in line with the stored values.
     */
    private fun setUpData() {
        with(findViewById<SwitchCompat>(R.id.forceStopSwitch)) {
            isChecked = prefsManager.getBoolean("force_stop", false)
        }
        with(findViewById<SwitchCompat>(R.id.notificationSwitch)) {
            isChecked = prefsManager.getBoolean("display_notification_in_do_not_disturb", false)
        }
        // Each container's visibility follows its switch, so the app list and the style button
        // show only while their feature is on.
        findViewById<LinearLayout>(R.id.forceStopAppsContainer).visibility =
            if (findViewById<SwitchCompat>(R.id.forceStopSwitch).isChecked)
                View.VISIBLE
            else
                View.GONE
        findViewById<LinearLayout>(R.id.notificationStyleContainer).visibility =
            if (findViewById<SwitchCompat>(R.id.notificationSwitch).isChecked)
                View.VISIBLE
            else
                View.GONE
    }

    /**
     * The three title clicks only open an information dialog; the other listeners save prefs or
     * start activities.
     */
    private fun setUpEvents() {
        with(findViewById<TextView>(R.id.dndTitle)) {
            setOnClickListener {
                MaterialDialog(this@MainActivity).show {
                    title(R.string.dnd_title)
                    message(R.string.dnd_desc)
                    positiveButton(R.string.ok)
                }
            }
        }
        with(findViewById<TextView>(R.id.notificationTitle)) {
            setOnClickListener {
                MaterialDialog(this@MainActivity).show {
                    title(R.string.custom_notification_title)
                    message(R.string.custom_notification_desc)
                    positiveButton(R.string.ok)
                }
            }
        }
        with(findViewById<TextView>(R.id.forceStopAppsTitle)) {
            setOnClickListener {
                MaterialDialog(this@MainActivity).show {
                    title(R.string.force_stop_apps_title)
                    message(R.string.force_stop_apps_desc)
                    positiveButton(R.string.ok)
                }
            }
        }
        // The protect picker opens only when all three checks in onStart pass; otherwise the user
        // goes to PermissionRequestActivity with no request type extra.
        with(findViewById<ImageButton>(R.id.manageProtectApps)) {
            setOnClickListener {
                with(permissionHandler) {
                    if (checkAccessibilityPermission() &&
                        checkNotificationAccessPermission() &&
                        checkPhonePermission()
                    ) {
                        with(Intent(this@MainActivity, AppsPickerActivity::class.java)) {
                            this.putExtra(
                                "selected_app_json_array",
                                prefsManager.getString("protect_app_json_array", "[]")
                            )
                            startActivityForResult(this, REQUEST_PROTECT_APP_PICKER)
                        }
                    } else {
                        startActivity(Intent(this@MainActivity, PermissionRequestActivity::class.java))
                    }
                }
            }
        }
        // Unlike the protect button, this picker opens without any permission check.
        with(findViewById<ImageButton>(R.id.managerForceStopApps)) {
            setOnClickListener {
                with(Intent(this@MainActivity, AppsPickerActivity::class.java)) {
                    this.putExtra(
                        "selected_app_json_array",
                        prefsManager.getString("force_stop_app_json_array", "[]")
                    )
                    startActivityForResult(this, REQUEST_FORCE_STOP_APP_PICKER)
                }
            }
        }
        // Turning the switch on or off is saved only if checkOverlayPermission passes; otherwise
        // the switch is set back to off and the overlay request type is sent to
        // PermissionRequestActivity.
        with(findViewById<SwitchCompat>(R.id.notificationSwitch)) {
            setOnCheckedChangeListener { _, isChecked ->
                with(permissionHandler) {
                    if (checkOverlayPermission()) {
                        prefsManager.put("display_notification_in_do_not_disturb", isChecked)
                        // Setting isChecked to the value it already has raises no new change
                        // event, so calling setUpData here refreshes the container without looping
                        // back into this listener.
                        setUpData()
                    } else {
                        this@MainActivity.findViewById<SwitchCompat>(R.id.notificationSwitch).isChecked = false
                        startActivity(Intent(this@MainActivity, PermissionRequestActivity::class.java).apply {
                            this.putExtra(
                                "permission_request_type",
                                "permission_request_overlay"
                            )
                        })
                    }
                }
            }
        }
        with(findViewById<AppCompatButton>(R.id.editNotificationStyle)) {
            setOnClickListener {
                startActivity(Intent(this@MainActivity, NotificationEditorActivity::class.java))
            }
        }
        // Same pattern as the notification switch, gated on checkUsageAccessPermission and sending
        // the usage access request type.
        with(findViewById<SwitchCompat>(R.id.forceStopSwitch)) {
            setOnCheckedChangeListener { _, isChecked ->
                with(permissionHandler) {
                    if (checkUsageAccessPermission()) {
                        prefsManager.put("force_stop", isChecked)
                        setUpData()
                    } else {
                        this@MainActivity.findViewById<SwitchCompat>(R.id.forceStopSwitch).isChecked = false
                        startActivity(Intent(this@MainActivity, PermissionRequestActivity::class.java).apply {
                            this.putExtra(
                                "permission_request_type",
                                "permission_request_usage_access"
                            )
                        })
                    }
                }
            }
        }
    }

    /**
     * The JSON parsing and PackageManager lookups run on a new thread; the layout manager,
     * decoration and adapter are installed through post, so that part runs on the view's UI thread.
     */
    private fun setUpProtectAppList() {
        thread {
            with(findViewById<RecyclerView>(R.id.protectAppList)) {
                post {
                    this.layoutManager = LinearLayoutManager(
                        this@MainActivity,
                        RecyclerView.HORIZONTAL,
                        false
                    )
                }
            }
            val appList = jsonArrayToAppList(
                JSONArray(
                    prefsManager.getString(
                        "protect_app_json_array",
                        "[]"
                    )
                )
            )
            findViewById<RecyclerView>(R.id.protectAppList).post {
                with(findViewById<RecyclerView>(R.id.protectAppList)) {
                    // An AppAdapter is built here on each call, so the onActivityResult cast
                    // always finds an AppAdapter once this post has run.
                    this.addItemDecoration(HorizontalSpacesItemDecoration(8.dp2px(this@MainActivity)))
                    adapter = AppAdapter(appList)
                }
            }
        }
    }

    /**
     * Mirrors setUpProtectAppList, but uses the force stop list and its prefs key
     * "force_stop_app_json_array".
     */
    private fun setUpForceStopAppList() {
        thread {
            with(findViewById<RecyclerView>(R.id.forceStopAppList)) {
                post {
                    this.layoutManager = LinearLayoutManager(
                        this@MainActivity,
                        RecyclerView.HORIZONTAL,
                        false
                    )
                }
            }
            val appList = jsonArrayToAppList(
                JSONArray(
                    prefsManager.getString(
                        "force_stop_app_json_array",
                        "[]"
                    )
                )
            )
            findViewById<RecyclerView>(R.id.forceStopAppList).post {
                with(findViewById<RecyclerView>(R.id.forceStopAppList)) {
                    this.addItemDecoration(HorizontalSpacesItemDecoration(8.dp2px(this@MainActivity)))
                    adapter = AppAdapter(appList)
                }
            }
        }
    }

    /**
     * Turns a JSON array of package name strings into AppInfo rows in the same order, dropping
     * packages that hasApp rejects; for ["a.b", "x.y"] with x.y not installed, the result holds
     * only the a.b entry. An empty array gives an empty list.
     */
    internal fun jsonArrayToAppList(appJSONArray: JSONArray): MutableList<AppInfo> {
        val appList = mutableListOf<AppInfo>()
        repeat(appJSONArray.length()) { index ->
            val packageName = appJSONArray.getString(index)
            // Filtering first keeps the getApplicationInfo call below from throwing
            // NameNotFoundException for uninstalled packages.
            if (!hasApp(packageName))
                return@repeat
            // The label and icon come from the application info loaded through packageManager.
            with(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)) {
                val label = this.loadLabel(packageManager).toString()
                val icon = this.loadIcon(packageManager)
                appList.add(AppInfo(packageName, label, icon))
            }
        }
        return appList
    }

    /**
     * Returns true only for a package that is installed and enabled; a missing package throws
     * NameNotFoundException, which is caught and becomes false.
     */
    private fun hasApp(packageName: String): Boolean {
        return try {
            packageManager.getApplicationInfo(packageName, 0).enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
