package com.talderix.hijrahapp

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.time.Duration

/** How the tests reach the app as a user does: MainActivity and its drawer, or HolderActivity with one screen. */
object AppDriver {

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper for the given time, letting background work and its posts finish. */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper while background work answers, until the condition holds; fails after about a minute. */
    fun until(what: String, condition: () -> Boolean) {
        repeat(1500) {
            if (condition()) return
            Thread.sleep(20)
            idleFor(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Grants every permission the manifest asks for, as a user who says yes. */
    fun grantAll() {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions!!)
    }

    /** Creates the libraries' content providers that Android starts from the manifest and Robolectric doesn't (Picasso's). */
    fun startProviders() {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        // FileProvider keeps its roots statically: drop those of an earlier test's files folder
        val roots = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        roots.isAccessible = true
        (roots.get(null) as HashMap<*, *>).clear()
    }

    fun startMain(): MainActivity {
        grantAll()
        startProviders()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /** Every item of the drawer, sub-menu items included, in order. */
    fun drawerItems(activity: MainActivity): List<MenuItem> {
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        return (0 until menu.size()).flatMap { i ->
            val item = menu.getItem(i)
            if (item.hasSubMenu()) (0 until item.subMenu!!.size()).map { item.subMenu!!.getItem(it) } else listOf(item)
        }
    }

    /** Taps the drawer entry with this title. */
    fun openDrawerEntry(activity: MainActivity, title: String) {
        val item = drawerItems(activity).first { it.title.toString() == title }
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item.itemId, 0)
        idle()
    }

    /** The page fragment the drawer's tabs show now. */
    fun shownPage(activity: MainActivity): Fragment? =
        activity.supportFragmentManager.fragments.firstOrNull { it.tag?.startsWith("f") == true && it.isResumed }

    /** The toolbar's menu, as the user sees it. */
    fun menu(activity: Activity): Menu =
        activity.findViewById<Toolbar>(if (activity is MainActivity) R.id.toolbar else R.id.toolbar_actionbar).menu

    /** Taps the toolbar's menu item with this id, running what the app set on it. */
    fun tapMenu(activity: Activity, id: Int) {
        menu(activity).performIdentifierAction(id, 0)
        idle()
    }

    /** The drawer entry with this title, on its tab with this title. */
    fun openTab(main: MainActivity, entry: String, tab: String): Fragment {
        openDrawerEntry(main, entry)
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text.toString() == tab }.select()
        idle()
        return shownPage(main)!!
    }

    /** Opens one screen in HolderActivity, as HolderActivity.startActivity does. */
    fun startHolder(fragment: Class<out Fragment>, provider: String? = null, vararg data: String): HolderActivity {
        grantAll()
        startProviders()
        val extras = Bundle()
        extras.putStringArray(MainActivity.FRAGMENT_DATA, arrayOf(*data))
        extras.putSerializable(MainActivity.FRAGMENT_CLASS, fragment)
        extras.putString(MainActivity.FRAGMENT_PROVIDER, provider)
        val intent = Intent(RuntimeEnvironment.getApplication(), HolderActivity::class.java).putExtras(extras)
        val activity = Robolectric.buildActivity(HolderActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /** The screen HolderActivity shows. */
    fun holderScreen(activity: HolderActivity): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    /** Does what Android's download service does for each request made: fetches it into its destination and says so. */
    fun completeDownloads() {
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        for (id in 0L until manager.requestCount) {
            val request = shadowOf(manager.getRequest(id))
            File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(URL(request.uri.toString()).readBytes())
            request.status = DownloadManager.STATUS_SUCCESSFUL
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        }
        idle()
    }

    /** The view and every view inside it. */
    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
