/*
 * Shows one fragment inside a themed screen with a toolbar, picking the fragment from the intent
 * extras. The companion launchers pack a fragment class, a string array and a provider name into
 * those extras. onCreate reads them and then does one of three things: it runs a CustomIntent and
 * finishes, it shows a WebviewFragment, or it creates the requested fragment. A fragment that asks
 * for runtime permissions is parked in the three queue fields until onRequestPermissionsResult
 * decides whether to open it. Back presses go first to a BackPressFragment in the container and
 * then to the default behavior.
 */
package com.talderix.hijrahapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.talderix.hijrahapp.drawer.NavItem
import com.talderix.hijrahapp.inherit.BackPressFragment
import com.talderix.hijrahapp.inherit.PermissionsFragment
import com.talderix.hijrahapp.providers.CustomIntent
import com.talderix.hijrahapp.providers.web.WebviewFragment
import com.talderix.hijrahapp.util.Log
import com.talderix.hijrahapp.util.ThemeUtils
import java.io.Serializable
import kotlin.jvm.JvmStatic

class HolderActivity : AppCompatActivity(), FragmentNavigation {

    /**
     * These pending fragment values are written only when a permission request is launched and are
     * read back in onRequestPermissionsResult; nothing clears them afterwards.
     */
    private var queueItem: Class<out Fragment>? = null
    private var queueItemData: Array<String>? = null
    private var queueProvider: String? = null

    private lateinit var prefs: SharedPreferences
    private lateinit var onBackPressedCallback: OnBackPressedCallback
    private lateinit var mToolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // The flag is reset first so that only the value "0" turns it on. When no "tema" is
        // stored, the default "3" gives TEMA 3, and any unlisted value such as "7" falls through
        // to TEMA 1.
        Config.MODEMALAM = false
        when (prefs.getString("tema", "3")) {
            "0" -> {
                Config.MODEMALAM = true
                Config.TEMA = 0
            }
            "2" -> Config.TEMA = 2
            "3" -> Config.TEMA = 3
            else -> Config.TEMA = 1
        }
        ThemeUtils.setTheme(this)

        setContentView(R.layout.activity_holder)

        mToolbar = findViewById(R.id.toolbar_actionbar)
        setSupportActionBar(mToolbar)

        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Pads the toolbar's top by the system window inset so it sits below the status bar.
        // Returning the consumed insets stops them from being applied again further down the
        // hierarchy.
        mToolbar.setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(
                v.paddingLeft,
                insets.systemWindowInsetTop,
                v.paddingRight,
                v.paddingBottom
            )
            insets.consumeSystemWindowInsets()
        }

        if (Config.isShorts) {
            supportActionBar?.hide()
        }
        intent.extras?.let {
            // The safe cast gives null when the extra is missing or is not a Class. In that case
            // nothing is opened and no back callback is registered.
            val fragmentClass = it.getSerializable(MainActivity.FRAGMENT_CLASS) as? Class<out Fragment>
            val data = it.getStringArray(MainActivity.FRAGMENT_DATA)
            val provider = it.getString(MainActivity.FRAGMENT_PROVIDER, "")

            fragmentClass?.let { fragment ->
                if (CustomIntent::class.java.isAssignableFrom(fragment)) {
                    data?.let {_ -> CustomIntent.performIntent(this, data) }
                    finish()
                }

                // Check for "hide_navigation" and "loadwithdata" in the extras bundle
                else if (it.containsKey("hide_navigation") || it.containsKey("loadwithdata")) {
                    openWebFragment(data, it.getBoolean("hide_navigation"), it.getString("loadwithdata"))

                } else {
                    openFragment(fragment, provider, data)
                }
                // This callback is registered in every branch, including the CustomIntent one that
                // has already called finish.
                onBackPressedCallback = object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        val currentFragment = supportFragmentManager.findFragmentById(R.id.container)

                        // Jika fragment adalah calss BackPressFragment maka handle dalam fragment
                        if (currentFragment is BackPressFragment) {
                            val handled = currentFragment.handleBackPress()
                            // When the fragment does not consume the press, the callback disables
                            // itself so that the re-entrant onBackPressed reaches the next handler
                            // instead of looping back here. It then re-enables itself for later
                            // presses.
                            if (!handled) {
                                isEnabled = false
                                onBackPressedDispatcher.onBackPressed()
                                isEnabled = true
                            }
                        } else {
                            isEnabled = false
                            onBackPressedDispatcher.onBackPressed()
                            isEnabled = true
                        }
                    }
                }
                onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
            }
        }
    }

    private fun openFragment(
        fragmentClass: Class<out Fragment>,
        provider: String?,
        data: Array<String>?
    ) {
        // A false result means a permission request is in flight, and the fragment will be opened
        // later from onRequestPermissionsResult.
        if (checkPermissionsHandleIfNeeded(fragmentClass, provider, data)) {
            try {
                // newInstance needs a public no-argument constructor. Any failure is only logged,
                // which leaves the container empty.
                val fragmentInstance = fragmentClass.newInstance()
                fragmentInstance.arguments = Bundle().apply {
                    putStringArray(MainActivity.FRAGMENT_DATA, data)
                    putString(MainActivity.FRAGMENT_PROVIDER, provider)
                }

                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, fragmentInstance)
                    .commit()
            } catch (e: Exception) {
                Log.printStackTrace(e)
            }
        }
    }

    private fun openWebFragment(data: Array<String>?, hideNav: Boolean, loadWithData: String?) {
        val fragmentInstance = WebviewFragment()
        fragmentInstance.arguments = Bundle().apply {
            putStringArray(MainActivity.FRAGMENT_DATA, data)
            putBoolean("hide_navigation", hideNav)
            putString("loadwithdata", loadWithData)
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragmentInstance)
            .commit()
        // The toolbar shows the webview title only for URL loads; loads that use loadwithdata get
        // an empty title.
        title = if (loadWithData == null) getString(R.string.webview_title) else ""
    }

    private fun checkPermissionsHandleIfNeeded(
        fragment: Class<out Fragment>,
        provider: String?,
        data: Array<String>?
    ): Boolean {
        val requiredPermissions = ArrayList<String>()
        // A throwaway instance is built only to ask which permissions it needs. If construction
        // fails, the list stays empty and the fragment is treated as needing none.
        if (PermissionsFragment::class.java.isAssignableFrom(fragment)) {
            try {
                val fragmentInstance = fragment.newInstance() as PermissionsFragment
                requiredPermissions.addAll(fragmentInstance.requiredPermissions())
            } catch (e: Exception) {
                // Ignore
            }
        }

        if (requiredPermissions.isNotEmpty()) {
            // At the first permission not yet granted, the whole list is requested again,
            // including entries already granted, under request code 1, and the method returns.
            for (permission in requiredPermissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(requiredPermissions.toTypedArray(), 1)
                    queueItem = fragment
                    queueItemData = data
                    queueProvider = provider
                    return false
                }
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Code 1 is the only code used by checkPermissionsHandleIfNeeded. An empty grantResults
        // array skips the loop and opens the fragment as if every permission were granted.
        if (requestCode == 1) {
            for (grantResult in grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    // Permission denied
                    if (queueProvider == "radio") {
                        // Handle visualizer cancel
                        Toast.makeText(this, "Visualizer di non-aktifkan!", Toast.LENGTH_SHORT).show()
                        prefs.edit().putBoolean("visualizer", false).apply()
                        openFragment(queueItem!!, queueProvider, queueItemData)
                        return
                    } else {
                        // For any other provider a denial leaves the fragment unopened and the
                        // container empty.
                        Toast.makeText(this, getString(R.string.permissions_required), Toast.LENGTH_SHORT).show()
                        return
                    }
                }
            }
            // All permissions granted
            openFragment(queueItem!!, queueProvider, queueItemData)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true) // Enable the up button
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // onBackPressedCallback is assigned only when a fragment class was found in the extras,
        // which is why isInitialized guards this call.
        if (::onBackPressedCallback.isInitialized) onBackPressedCallback.remove()
    }

    companion object {
        /**
         * Writes the same three extras that onCreate reads. FLAG_ACTIVITY_NEW_TASK is added when
         * the context is not an Activity, because Android requires it there.
         */
        @JvmStatic
        fun startActivity(
            context: Context,
            fragment: Class<out Fragment>,
            provider: String? = null,
            data: Array<String>? = null
        ) {
            val intentBundle = Bundle()
            intentBundle.putStringArray(MainActivity.FRAGMENT_DATA, data)
            intentBundle.putSerializable(MainActivity.FRAGMENT_CLASS, fragment)
            intentBundle.putString(MainActivity.FRAGMENT_PROVIDER, provider)

            val newIntent = Intent(context, HolderActivity::class.java)
            newIntent.putExtras(intentBundle)
            if (context !is Activity) {
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(newIntent)
        }

        @JvmStatic
        fun startWebViewActivity(
            context: Context,
            url: String,
            openExternal: Boolean,
            hideNavigation: Boolean,
            withData: String?
        ) {
            // This overload forwards with intentFlags set to 0.
            startWebViewActivity(context, url, openExternal, hideNavigation, withData, 0)
        }

        @JvmStatic
        fun startWebViewActivity(
            context: Context,
            url: String,
            openExternal: Boolean,
            hideNavigation: Boolean,
            withData: String? = null,
            intentFlags: Int = 0
        ) {
            // A URL opens externally only when no data is supplied. Any non-null withData forces
            // the in-app webview, even when openExternal is true.
            if (openExternal && withData == null) {
                val openIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                openIntent.addFlags(intentFlags)
                // resolveActivity is checked before starting so that a URL no installed app can
                // handle shows a toast instead of throwing ActivityNotFoundException.
                if (openIntent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(openIntent)
                } else {
                    Log.v("INFO", "No activity to resolve url: $url")
                    Toast.makeText(context, R.string.no_app, Toast.LENGTH_SHORT).show()
                }
            } else {
                val intentBundle = Bundle()
                intentBundle.putStringArray(MainActivity.FRAGMENT_DATA, arrayOf(url))
                intentBundle.putSerializable(MainActivity.FRAGMENT_CLASS, WebviewFragment::class.java)
                intentBundle.putString(MainActivity.FRAGMENT_PROVIDER, "webview")
                intentBundle.putBoolean("hide_navigation", hideNavigation)
                intentBundle.putString("loadwithdata", withData)

                val newIntent = Intent(context, HolderActivity::class.java)
                newIntent.putExtras(intentBundle)
                // Unlike startActivity, this path never adds FLAG_ACTIVITY_NEW_TASK on its own.
                // Callers with a non-Activity context have to pass it in intentFlags.
                newIntent.addFlags(intentFlags)
                context.startActivity(newIntent)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.settings_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.settings -> {
                // This resolves to the companion launcher and opens another HolderActivity that
                // hosts SettingsFragment, with a null provider and null data.
                startActivity(this, SettingsFragment::class.java)
                true
            }
            android.R.id.home -> {
                // Up closes this screen rather than navigating to a declared parent.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every attached fragment receives every result, whatever the request code, so each
        // fragment must filter by the codes it sent.
        val fragments = supportFragmentManager.fragments
        for (fragment in fragments) {
            fragment?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun navigateTo(actions: MutableList<NavItem>, menuItemIndex: Int, requiresPurchase: Boolean) {
        // Out-of-range indices are ignored without notice. For example, with three actions, index
        // 3 or -1 opens nothing.
        if (actions.isNotEmpty() && menuItemIndex >= 0 && menuItemIndex < actions.size) {
            val fragmentClass: Class<out Fragment> = actions[menuItemIndex].fragment

            try {
                val fragmentInstance = fragmentClass.newInstance()

                // Unlike openFragment, this path adds to the back stack so that back returns to
                // the previous fragment. It passes no arguments and skips the permission check.
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, fragmentInstance)
                    .addToBackStack(null)
                    .commit()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
