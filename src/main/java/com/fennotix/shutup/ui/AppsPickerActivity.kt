/*
 * Lists installed non-system apps other than this one, lets the user toggle a selection, and
 * returns the chosen package names to the caller. The caller passes the current selection under
 * SELECTED_APP_JSON_ARRAY. setUpAppList builds the list on a worker thread and posts the adapter
 * to the UI thread. The adapter's mutable selection list is changed by row taps and read back on
 * save.
 */
package com.fennotix.shutup.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fennotix.shutup.R
import kotlin.concurrent.thread
import org.json.JSONArray

class AppsPickerActivity : AppCompatActivity() {

    companion object {
        /**
         * This key is used for both the incoming and the returned selection; its value is a JSON
         * array string of package names.
         */
        const val SELECTED_APP_JSON_ARRAY = "selected_app_json_array"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apps_picker)
        setUpToolbar()
        setUpAppList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.apps_picker_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.action_save -> {
                // The output order follows selectedApps: saved apps come first in their saved
                // order, then taps in the order they were made.
                val selectedApps = JSONArray()
                val appList = findViewById<RecyclerView>(R.id.appList)
                // While the list is still loading there is no adapter and nothing to save yet.
                (appList.adapter as AppAdapter? ?: return true).selectedApps.forEach {
                    selectedApps.put(it.packageName)
                }
                val resultIntent = Intent()
                resultIntent.putExtra(SELECTED_APP_JSON_ARRAY, selectedApps.toString())
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }


    private fun setUpToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.select_apps)
    }

    private fun setUpAppList() {
        thread {
            // The extra is required, and the double-bang throws on this worker thread if it is
            // missing.
            val selectedAppsJsonArray = intent.getStringExtra(SELECTED_APP_JSON_ARRAY)!!
            val selectedApps = JSONArray(selectedAppsJsonArray)
            val packages = packageManager.getInstalledPackages(0)
            val apps = packages
                .filter {
                    it.packageName != this.packageName &&
                            !this.isSystemPackage(it)
                }
                .map {
                    AppInfo(
                        packageName = it.packageName,
                        name = it.applicationInfo.loadLabel(packageManager).toString(),
                        icon = it.applicationInfo.loadIcon(packageManager)
                    )
                }
            val selectedAppList = mutableListOf<AppInfo>()
            // Saved names that are no longer installed or were filtered out are skipped. Kept
            // entries are the same AppInfo instances as in apps, so the adapter's membership
            // checks match them.
            for (i in 0 until selectedApps.length()) {
                val packageName = selectedApps.getString(i)
                val app = apps.find { it.packageName == packageName } ?: continue
                selectedAppList.add(app)
            }
            // Selected apps first, each group ordered by name
            val sortedApps = apps
                .sortedBy { it.name }
                .sortedByDescending { it in selectedAppList }
            // Both sorts above are stable, and descending on a Boolean puts true first, so apps B
            // (selected), A and C end up ordered B, A, C.
            val appList = findViewById<RecyclerView>(R.id.appList)
            // The layout manager and adapter are set inside post, on the UI thread. The spinner is
            // swapped for the list only once the adapter exists.
            appList.post {
                appList.layoutManager = LinearLayoutManager(this)
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                appList.adapter = AppAdapter(sortedApps, selectedAppList)
                progressBar.visibility = View.GONE
                appList.visibility = View.VISIBLE
            }
        }
    }

    fun isSystemPackage(pkgInfo: PackageInfo): Boolean {
        // Infix and binds tighter than !=, so this tests whether the FLAG_SYSTEM bit is set.
        return pkgInfo.applicationInfo!!.flags and ApplicationInfo.FLAG_SYSTEM != 0
    }

    /**
     * Binds apps in the given order and shares selectedApps by reference, so the activity sees
     * every toggle when saving.
     */
    inner class AppAdapter(
        private val apps: List<AppInfo>,
        val selectedApps: MutableList<AppInfo>
    ) :
            RecyclerView.Adapter<AppAdapter.ViewHolder>() {
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v)
        override fun getItemCount() = apps.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_app_picker, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.itemView.apply {
                val app = apps[position]
                findViewById<TextView>(R.id.name).text = app.name
                findViewById<ImageView>(R.id.icon).setImageDrawable(app.icon)
                // Views are recycled, so visibility is set for both cases rather than only when
                // the app is selected.
                findViewById<ImageView>(R.id.checkbox).visibility =
                    if (app in selectedApps) View.VISIBLE else View.GONE
                // A tap toggles membership and rebinds only this row; the list order stays fixed
                // until the screen is reopened.
                setOnClickListener {
                    if (app in selectedApps) {
                        selectedApps.remove(app)
                    } else {
                        selectedApps.add(app)
                    }
                    notifyItemChanged(position)
                }
            }
        }
    }
}
