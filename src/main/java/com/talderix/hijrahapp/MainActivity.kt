/*
 * Hosts the app's main screen: a drawer or tablet side menu whose entries open one or more tabbed
 * fragments in a ViewPager2. Startup in onCreate loads preferences into Config, applies the theme,
 * inflates the layout, fills the menu online or offline, and then waits for configLoaded to open
 * the first or restored entry. Every entry, whether from the drawer, navigateTo or a permission
 * grant, goes through menuItemClicked. That method checks permissions, runs custom intents, and
 * rebuilds the TabAdapter on the next UI loop. The drawer header shows the Hijri date, shifted one
 * day after maghrib, and the next prayer, and the Back handler asks for two quick presses to exit.
 */
package com.talderix.hijrahapp

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.edit
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import androidx.viewpager2.widget.ViewPager2

import com.talderix.hijrahapp.drawer.MenuItemCallback
import com.talderix.hijrahapp.drawer.NavItem
import com.talderix.hijrahapp.drawer.SimpleMenu
import com.talderix.hijrahapp.drawer.TabAdapter
import com.talderix.hijrahapp.inherit.BackPressFragment
import com.talderix.hijrahapp.inherit.CollapseControllingFragment
import com.talderix.hijrahapp.inherit.ConfigurationChangeFragment
import com.talderix.hijrahapp.inherit.PermissionsFragment
import com.talderix.hijrahapp.providers.CustomIntent
import com.talderix.hijrahapp.providers.calendar.CaldroidFragment
import com.talderix.hijrahapp.providers.calendar.HijriCalendarDate
import com.talderix.hijrahapp.providers.kuis.helper.Session
import com.talderix.hijrahapp.providers.qibla.PrayerTimes
import com.talderix.hijrahapp.providers.qibla.gps.GetGpsFragmentNew
import com.talderix.hijrahapp.util.AdzanScheduler
import com.talderix.hijrahapp.util.CustomScrollingViewBehavior
import com.talderix.hijrahapp.util.Extractor
import com.talderix.hijrahapp.util.Helper
import com.talderix.hijrahapp.util.Log
import com.talderix.hijrahapp.util.PrayerTimeUtils
import com.talderix.hijrahapp.util.ThemeUtils
import com.talderix.hijrahapp.util.layout.CustomAppBarLayout
import com.talderix.hijrahapp.util.layout.PrivacyBottomSheet
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import java.util.Calendar
import java.util.Objects
import java.util.Random

import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Acts as the menu callback, the config-loaded callback and the navigation target, so all three
 * paths end in menuItemClicked.
 */
class MainActivity : AppCompatActivity(), MenuItemCallback, ConfigParser.CallBack, FragmentNavigation {
    lateinit var mToolbar: Toolbar
    private lateinit var viewPager: ViewPager2
    /**
     * Stays null until the first menu entry has been built, and several methods use that null to
     * detect a fresh start.
     */
    var adapter: TabAdapter? = null
    private lateinit var tabLayout: TabLayout
    private lateinit var prefs: SharedPreferences
    /**
     * Time in milliseconds of the previous qualifying Back press, starting at 0, so the first
     * press never counts as a double press.
     */
    private var mBackPressed: Long = 0
    /**
     * queueItem and queueMenuItemId hold the entry that was waiting on a permission request, and
     * onRequestPermissionsResult replays it once access is granted.
     */
    lateinit var queueItem: List<NavItem>
    var queueMenuItemId: Int = 0
    private lateinit var toggle: ActionBarDrawerToggle
    @JvmField
    var drawer: DrawerLayout? = null
    private lateinit var menu: SimpleMenu
    private lateinit var navigationView: NavigationView
    private lateinit var todayTitle: TextView
    private lateinit var hijridate: TextView
    private lateinit var hijrimonth: TextView
    /**
     * Kept so that configLoaded, which runs after the menu has loaded, can still tell a fresh
     * start from a restore.
     */
    private var savedInstanceState: Bundle? = null
    /**
     * Set from the moment a click is accepted until the posted rebuild finishes, so clicks that
     * arrive in between are dropped.
     */
    private var isMenuClickProcessing: Boolean = false
    private var toast: Toast? = null
    /**
     * Together with lastActions, this records the entry currently shown so that clicking it again
     * does nothing.
     */
    private var lastMenuIndex: Int? = null
    private var lastActions: List<NavItem>? = null
    private lateinit var dialogCaldroidFragment: CaldroidFragment
    private lateinit var c: Calendar
    /**
     * Day offset passed to the HijriCalendarDate formatters, and onCreate raises it by one after
     * maghrib.
     */
    private var valuechange = 0
    private lateinit var prayerTimes: PrayerTimes

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.savedInstanceState = savedInstanceState
        prefs = PreferenceManager.getDefaultSharedPreferences(baseContext)
        // When extraction is needed, the failure dialog can only quit the activity, and the
        // loaders in the else branch are skipped on this run.
        if (Extractor.isExtractionRequired(this)) {
            Extractor.extractAll(this, supportFragmentManager) { success, errors ->
                if (!success) {
                    // Shows the extractor's errors one per line, and falls back to the generic
                    // storage message when the error list is empty.
                    val message = if (errors.isNotEmpty()) errors.joinToString("\n") else getString(R.string.sdcard_required)
                    AlertDialog.Builder(this)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.quit) { _, _ -> finish() }
                        .show()
                }
            }
        } else {
            App.app.loadQarti(); App.app.loadQUstmani(); App.app.loadQIndopack(); App.app.loadDzikir()
        }

        // Syncs the last-read Quran position with the session, using the format surah:ayah:millis,
        // for example "2:255:5000".
        if (Session.isLogin()) {
            // Any gender value other than "2", compared without case, makes Config.isPria true,
            // and the null-tolerant String? equals gives the same result for a missing value.
            Config.isPria = !Session.getUserData("gender").equals("2", ignoreCase = true); // bukan wanita .
            if (Session.getUserData("quranlastread") != null) {
                val lastread = Session.getUserData("quranlastread")!!
                // The remote string is split on ":" after trailing empty parts are dropped, and it
                // is only trusted when all three parts are present.
                val result: List<String> = lastread.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                val splitdata = result.toTypedArray()
                if (splitdata.size > 2) {
                    val setMilis = splitdata[2].toLong();
                    // Local prefs are overwritten only when the remote timestamp is strictly
                    // newer: remote 5000 against local 4000 copies surah, ayah and date, while an
                    // equal 5000 keeps local.
                    if (setMilis > prefs.getLong("prefDate", 0)) {
                        prefs.edit { putInt("prefSura", splitdata[0].toInt()) }
                        prefs.edit { putInt("prefAya", splitdata[1].toInt()) }
                        prefs.edit { putLong("prefDate", splitdata[2].toLong()) }
                    }
                } else {
                    // The remote value is incomplete, so the local position is pushed up instead,
                    // defaulting to surah 1, ayah 1 and time 0.
                    val lastreadsurah = prefs.getInt("prefSura", 1)
                    val lastreadayah = prefs.getInt("prefAya", 1)
                    Helper.UpdateQlastread(this, "$lastreadsurah:$lastreadayah:${prefs.getLong("prefDate", 0)}")
                }
            } else {
                // The session has no last-read value yet, so it is seeded from local prefs with
                // the same defaults.
                val lastreadsurah = prefs.getInt("prefSura", 1)
                val lastreadayah = prefs.getInt("prefAya", 1)
                Helper.UpdateQlastread(this, "$lastreadsurah:$lastreadayah:${prefs.getLong("prefDate", 0)}")
            }
        }

        Config.ischatting = prefs.getBoolean("ischatting", false)
        // The stored string is parsed with toInt, so it must hold a decimal number.
        Config.modequran = prefs.getString("modequran", "1")!!.toInt()
        Config.buildModel = Build.VERSION.SDK_INT
        Config.isKonsultasi = prefs.getBoolean("iskonsultasi", true)
        Config.homevid = prefs.getInt("homevid", 30)

        // The default "3" selects TEMA 3. Only "0" turns on MODEMALAM, and any unknown string
        // falls back to TEMA 1.
        val tema = Objects.requireNonNull(prefs.getString("tema", "3"))
        Config.MODEMALAM = false
        when (tema) {
            "0" -> {
                Config.MODEMALAM = true;
                Config.TEMA = 0;
            }
            "1" -> Config.TEMA = 1
            "2" -> Config.TEMA = 2
            "3" -> Config.TEMA = 3;
            else -> Config.TEMA = 1
        };

        // Apply App Wide Theme
        ThemeUtils.setTheme(this)

        // The theme was applied above, before the layout is inflated. R.bool.isWideTablet picks
        // the layout, and later lookups such as R.id.drawer depend on that choice.
        if (useTabletMenu())
            setContentView(R.layout.activity_main_tablet) else setContentView(R.layout.activity_main)
        mToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(mToolbar)
        // The home icon is shown only on the phone layout, where the drawer toggle uses it.
        supportActionBar!!.setDisplayShowHomeEnabled(!useTabletMenu())
        if (!useTabletMenu()) {
            drawer = findViewById(R.id.drawer)
            // The toggle connects the toolbar's home button to the drawer, and syncState sets its
            // icon to match the drawer's current open state.
            toggle = ActionBarDrawerToggle(this, drawer, mToolbar, R.string.drawer_open, R.string.drawer_close)
            drawer!!.addDrawerListener(toggle)
            toggle.syncState()
        }
        tabLayout = findViewById(R.id.tabs)
        viewPager = findViewById(R.id.viewpager)
        navigationView = findViewById(R.id.nav_view)

        // Read once here into Config for the rest of the app, with a default of true when the
        // preference is absent.
        Config.isFTAlarm = prefs.getBoolean("isfirstalarm", true)

        menu = SimpleMenu(navigationView.menu, this)

        // Both menu paths receive this activity as their CallBack, so configLoaded runs after the
        // menu has been filled.
        if (Helper.isOnline(applicationContext)) {
            Config.menuOnline(menu, this)
        } else {
            bukaModeOffline(this)
        }
        if (!useTabletMenu()) {
            drawer!!.setStatusBarBackgroundColor(ThemeUtils.getPrimaryDarkColor(this))
        }
        applyDrawerLocks()
        PrivacyBottomSheet.showPrivacySheetIfNeeded(this);
        // Every page change re-applies the app-bar lock and elevation rules for the fragment that
        // now shows.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                onTabBecomesActive(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

        })

        // Back press
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Runs two rules: a fragment may consume Back first, and otherwise a second press
            // within TIME_INTERVAL finishes the activity. With presses at 1000 and 1400 ms the gap
            // of 400 is below 500, so the activity exits.
            override fun handleOnBackPressed() {

                // Handle back press when drawer opens.
                val fragment = adapter?.getCurrentFragment()
                val mBackPressedTime = System.currentTimeMillis()
                // With the drawer open, a single press only closes it, and a quick second press
                // exits.
                if (drawer != null && drawer!!.isDrawerOpen(GravityCompat.START)) {
                    if (mBackPressedTime - mBackPressed < TIME_INTERVAL) finish() else drawer?.closeDrawer(GravityCompat.START)
                    mBackPressed = mBackPressedTime

                } else if (fragment is BackPressFragment) {
                    // The press timestamp is updated only when the fragment declines the press, so
                    // presses it handles never count toward exiting.
                    if (!fragment.handleBackPress()) {
                        if (mBackPressedTime - mBackPressed < TIME_INTERVAL) finish() else {
                            showToast("Tekan cepat 2x untuk keluar")
                            // The single-press reminder also opens the drawer on phones; on the
                            // tablet layout drawer is null and nothing opens.
                            drawer?.openDrawer(GravityCompat.START)
                        }
                        mBackPressed = mBackPressedTime
                    }
                } else {
                    if (mBackPressedTime - mBackPressed < TIME_INTERVAL) finish() else {
                        showToast("Tekan cepat 2x untuk keluar")
                        drawer?.openDrawer(GravityCompat.START)
                    }
                    mBackPressed = mBackPressedTime
                }
                // Some other code raises this flag; after any Back press, the header title becomes
                // the session user's name and the flag is cleared.
                if (Config.isNavbarShalatChange) {
                    todayTitle.text = Session.getUserData("name")
                    Config.isNavbarShalatChange = false
                }
            }
        })

        val drawerhead = navigationView.getHeaderView(0)
        val calendardrawer = drawerhead.findViewById<LinearLayout>(R.id.calendar)
        todayTitle = drawerhead.findViewById(R.id.today_title)
        hijridate = drawerhead.findViewById(R.id.hijridate)
        hijrimonth = drawerhead.findViewById(R.id.hijrimonth)
        val hijriyear = drawerhead.findViewById<TextView>(R.id.hijriday)
        // Each tap creates a fresh calendar dialog with empty arguments, and this is the only
        // place dialogCaldroidFragment is assigned.
        calendardrawer.setOnClickListener {
            dialogCaldroidFragment = CaldroidFragment()
            val bundle = Bundle()
            dialogCaldroidFragment.setArguments(bundle)
            dialogCaldroidFragment.show(supportFragmentManager, "CALDROID_DIALOG_FRAGMENT")
        }
        c = Calendar.getInstance()
        // Each Config value is reloaded from prefs on every start, and the defaults apply until
        // something else stores a value.
        Config.IPAF = prefs.getString("ipaf", "hijrahapp")
        Config.IPAMOSQUE = prefs.getString("ipamosque", "hijrahapp")
        Config.SHARED_LINK = prefs.getString("sharedlink", "https://media.example/wp-content/uploads/2023/01/shareha.jpg")
        Config.beras1 = prefs.getString("beras1", "0")
        Config.beras2 = prefs.getString("beras2", "0")
        Config.beras3 = prefs.getString("beras3", "0")
        Config.ytthumbnailf = prefs.getString("ytthumbnailf", "https://i.ytimg.com/vi/")
        Config.ytthumbnaile = prefs.getString("ytthumbnaile", "/oar2.jpg")
        Config.ytthumbnaile2 = prefs.getString("ytthumbnaile2", "/hqdefault.jpg")
        Config.ytdownloader = prefs.getString("ytdownloader", Config.ytdownloader)
        // Picks one of the configured API endpoints at random for this session; see randomApi.
        randomApi()
        Config.person1 = prefs.getInt("person1", 4321)
        Config.person2 = prefs.getInt("person2", 5432)
        Config.EBOOK_CATEGORY = prefs.getString("ebookcategory", "Semua,Aqidah,Fiqih")
        Config.SUPERADMIN = prefs.getString("superadmin", "[superadmin@mail.example]")
        // The setting "9" uses the separately stored int "hijridate" as the offset, and any other
        // number is the offset itself. For example, "9" with a stored 1 gives 1, and "-1" gives
        // -1. A non-numeric string would make toInt throw.
        valuechange = when (prefs.getString("hijridatesetting", "9")!!.toInt()) {
            9 -> prefs.getInt("hijridate", 0)
            else -> prefs.getString("hijridatesetting", "0")!!.toInt()
        }
        hijridate.text = HijriCalendarDate.getSimpleDateDay2(c, valuechange)
        hijrimonth.text = HijriCalendarDate.getSimpleDateMonth2(c, valuechange)
        hijriyear.text = "${HijriCalendarDate.getSimpleDateYear(c, valuechange)}H"

        PrayerTimeUtils.loadPrayerOffsets(prefs);
        // Non-null only when prayer times have been stored before; the next-prayer label, adzan
        // alarms and maghrib check all depend on it.
        val prayTimes = PrayerTimeUtils.getPrayerTimesFromPrefs(this, prefs);
        if (prayTimes != null) {
            prayerTimes = prayTimes
            todayTitle.text = PrayerTimeUtils.getNextPrayerLabel(prayerTimes)
            val datebyUTC = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
            val maghribByTimezone = prayerTimes.maghrib.toLocalDateTime(TimeZone.currentSystemDefault())
            // Adzan alarms are rescheduled on every launch from the stored times, and the schedule
            // takes Config.isPria into account.
            AdzanScheduler.setAdzan(applicationContext, Config.isPria, prayerTimes, prefs)
            // After maghrib the Hijri day has already begun, so day, month and year are shown with
            // offset + 1.
            val shouldAddDay = PrayerTimeUtils.shouldAdvanceHijri(datebyUTC, maghribByTimezone)
            if (shouldAddDay) {
                // Takes a fresh Calendar that shadows the field c; both hold the current time, and
                // only the offset differs.
                val c = Calendar.getInstance()
                hijridate.text = HijriCalendarDate.getSimpleDateDay2(c, valuechange + 1)
                hijrimonth.text = HijriCalendarDate.getSimpleDateMonth2(c, valuechange + 1)
                hijriyear.text = "${HijriCalendarDate.getSimpleDateYear(c, valuechange + 1)}H"
            }
        } else {
            // No stored times exist yet, so the header shows the app name. The location prompt
            // appears only after the privacy sheet has been agreed to.
            todayTitle.text = "HijrahApp"
            val privacyPrefs = getSharedPreferences("PrivacyPreferences", Context.MODE_PRIVATE)
            val notagreeyet = privacyPrefs.getBoolean("not_agreed_yet", true)
            if (!notagreeyet && prefs.getBoolean("PrayTimeCheck", true)) {
                getWaktuShalat()
                // The flag is cleared as soon as the prompt is shown, whatever the answer, so
                // later launches do not ask again.
                prefs.edit { putBoolean("PrayTimeCheck", false) }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A single denied permission aborts the request with a toast. The queued entry is then not
        // replayed, and the user must tap it again.
        if (requestCode == PERMISSION_REQUESTCODE) {
            for (permissionResult in grantResults) {
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, resources.getString(R.string.permissions_required), Toast.LENGTH_SHORT).show()
                    return
                }
            }
            // release queued tab on grant
            if (::queueItem.isInitialized) {
                // Replaying works because the denied click never reached the rebuild that sets
                // lastMenuIndex, so the duplicate check lets it through.
                menuItemClicked(queueItem, queueMenuItemId, false)
            } else {
                Log.e("MainActivity", "queueItem not initialized before permissions result")
                Toast.makeText(this, resources.getString(R.string.permissions_required), Toast.LENGTH_SHORT).show()
            }
        } else {
            // Other request codes go to the default handling, which lets fragments receive their
            // own results.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Builds the tabs for one menu entry. Repeated clicks, permission requests and custom-intent
     * entries all stop before the pager is touched.
     */
    override fun menuItemClicked(actions: List<NavItem>, menuItemIndex: Int, requiresPurchase: Boolean) {
        if (isMenuClickProcessing) return

        // A repeat click on the entry already shown, with the same index and an equal action list,
        // is ignored.
        if (lastMenuIndex != null && lastMenuIndex == menuItemIndex && lastActions == actions) {
            return
        }

        isMenuClickProcessing = true
        // Config.tipeFragment is set before the permission and intent checks, so it also changes
        // for entries that never open.
        Config.tipeFragment = menuItemIndex

        drawer?.let { dw ->
            val shouldOpen = prefs.getBoolean("menuOpenOnStart", false) && !useTabletMenu() && savedInstanceState == null && adapter == null
            if (shouldOpen) dw.openDrawer(GravityCompat.START) else dw.closeDrawer(GravityCompat.START)
        }

        // When permissions are missing they are requested and the entry is queued, so processing
        // ends here and resumes in onRequestPermissionsResult.
        if (!checkPermissionsHandleIfNeeded(actions, menuItemIndex)) {
            isMenuClickProcessing = false
            return
        }

        // A custom-intent entry launches its intent and keeps the current tabs and selection.
        if (isCustomIntent(actions)) {
            isMenuClickProcessing = false
            return
        }

        // Marks only the drawer item whose id equals menuItemIndex as checked, and
        // onSaveInstanceState later reads that checked item.
        menu.menuItems.forEach { it.setChecked(it.itemId == menuItemIndex) }

        // Remove the old tab fragments and rebuild the adapter on the next UI loop
        viewPager.post {
            adapter?.let {
                val currentCount = it.itemCount
                // Removes the fragments tagged "f0", "f1" and onward, up to the old adapter's item
                // count, so stale tab fragments are not reused. commitAllowingStateLoss lets the
                // removal run even after the state has been saved.
                for (i in 0 until currentCount) { supportFragmentManager.findFragmentByTag("f$i")?.let { f ->  supportFragmentManager.beginTransaction().remove(f).commitAllowingStateLoss()
                }
            }
        }

            adapter = TabAdapter(this, actions, this)
            viewPager.setAdapter(adapter)

            // Tab titles come from each NavItem's text, in list order, and attach binds the tabs
            // to the new adapter.
            TabLayoutMediator(tabLayout, viewPager) { tab, position ->
                tab.setText(actions[position].getText(this))
            }.attach()

            // With a single action the tab strip is hidden and swiping is disabled; two or more
            // actions show the tabs and allow swiping.
            if (actions.size == 1) {
                tabLayout.visibility = View.GONE
                viewPager.isUserInputEnabled = false
            } else {
                tabLayout.visibility = View.VISIBLE
                viewPager.isUserInputEnabled = true
            }

            // Page 0 may not fire onPageSelected for a new adapter, so the app-bar rules are
            // applied to it directly.
            onTabBecomesActive(0)

            lastMenuIndex = menuItemIndex
            lastActions = actions
            isMenuClickProcessing = false
        }
    }

    /**
     * The position argument is not used; the fragment comes from adapter.getCurrentFragment, and a
     * null adapter counts as a non-collapse-controlling fragment.
     */
    private fun onTabBecomesActive(position: Int) {
        val current = adapter?.getCurrentFragment()
        val collapsible = current is CollapseControllingFragment
        // Only a CollapseControllingFragment that refuses collapse pins the toolbar; every other
        // fragment lets it scroll away.
        if (collapsible && !(current as CollapseControllingFragment).supportsCollapse()) {
            lockAppBar()
        } else {
            unlockAppBar()
        }

        // Dynamic elevation requires a light toolbar theme, and then either a fragment that does
        // not control collapse or one that asks for dynamic elevation.
        dynamicElevationAppBar((!collapsible || (current as CollapseControllingFragment).dynamicToolbarElevation()) && ThemeUtils.lightToolbarThemeActive(this))

        // Always set the app bar to expanded. The expanded status is passed on trough the user swiping and thus
        // reaching a tab with locked app bar collapse status
        val parent = mToolbar.parent as CustomAppBarLayout
        parent.setExpanded(true, true)
    }

    /**
     * When several actions are CustomIntent types, the last one in the list wins. The method fires
     * that intent and returns true so that no tabs are built.
     */
    private fun isCustomIntent(actions: List<NavItem>): Boolean {
        var toRunAction: NavItem? = null
        for (action in actions) {
            if (CustomIntent::class.java.isAssignableFrom(
                    action.fragment
                )
            ) toRunAction = action
        }

        return if (toRunAction == null) {
            false
        } else {
            if (actions.size > 1) {
                Log.e("INFO", "Custom Intent Item must be only child of menu item! Ignoring all other tabs")
            }
            CustomIntent.performIntent(this, toRunAction.data)
            true
        }
    }

    /**
     * Überprüfe, ob Berechtigung notwendig sind und behandle diese gegebenenfalls.
     *
     * @return true, wenn keine Berechtigunggen notwenig sind oder alle schon erteilt wurden
     */
    private fun checkPermissionsHandleIfNeeded(
        actions: List<NavItem>,
        menuItemIndex: Int
    ): Boolean {
        // Collects the permissions of every PermissionsFragment action, each listed once, by
        // creating a throwaway instance through its no-argument constructor.
        val permissions = ArrayList<String>()
        // Permissions zusammensammlen
        for (action in actions) {
            if (PermissionsFragment::class.java.isAssignableFrom(action.fragment)) {
                try {
                    // If the instance cannot be created or asked, the exception is swallowed and
                    // that action adds no permissions.
                    val fragment =
                        action.fragment.newInstance() as PermissionsFragment
                    val requiredPermissions = fragment.requiredPermissions()
                    for (perm in requiredPermissions) {
                        if (!permissions.contains(perm)) {
                            permissions.add(perm)
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
        }
        // An empty list, or a list where every permission is already granted, lets the click
        // proceed. Otherwise every collected permission is requested again, including granted
        // ones.
        if (!permissions.isEmpty()) {
            // check if all permissions already were granted
            var allGranted = true
            for (perm in permissions) {
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false
                }
            }
            if (!allGranted) {
                // request permissions and queue selected element
                requestPermissions(permissions.toTypedArray(), PERMISSION_REQUESTCODE)
                // Only one entry is queued, so a second request before the result arrives
                // overwrites the first.
                queueItem = actions
                queueMenuItemId = menuItemIndex
                return false
            }
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The settings menu gives the toolbar its overflow entry, and R.id.settings opens
        // SettingsFragment in HolderActivity.
        menuInflater.inflate(R.menu.settings_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.settings) {
            // Any other item falls through to the default handling, which includes the home and
            // drawer behaviour.
            HolderActivity.startActivity(this, SettingsFragment::class.java)
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the result on to every top-level fragment; fragments nested inside them are
        // reached only if their parents forward it.
        val fragments = supportFragmentManager.fragments
        for (fragment in fragments) {
            if (fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onResume() {
        super.onResume()
        // Requires navigationView to exist, because onResume can run before onCreate has finished
        // building views.
        if (Helper.isOnline(applicationContext) && ::navigationView.isInitialized && Session.isLogin()) {
            val emailCount = Session.getUserData("email_count")
            // Converts the session value to text and parses it: "3" gives 3, while null or
            // non-numeric text gives 1, which shows a badge.
            updateSupportBadge((emailCount).toString().toIntOrNull() ?: 1)
        }

        // Since Android S exact alarms need special access. Once that access is present, the
        // "alarm_permission_requested" marker is reset to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            // The local prefs is the same default preference file as the field, fetched again
            // here.
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            if (alarmManager.canScheduleExactAlarms()) {
                prefs.edit {
                    putBoolean(
                        "alarm_permission_requested",
                        false
                    )
                }
            }
        }


    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any configuration change rebuilds the activity unless the current tab fragment is a
        // ConfigurationChangeFragment; before the first build, adapter is null and nothing
        // happens.
        if (adapter != null && adapter!!.getCurrentFragment() !is ConfigurationChangeFragment) {
            recreate()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is saved before the first build, so a restore then behaves like a fresh start in
        // configLoaded.
        if (adapter == null) return
        var checkedItem = 0
        // Saves the id of the first checked menu item, which is 0 when none is checked.
        for (item in menu.menuItems) {
            if (item.isChecked) {
                checkedItem = item.itemId
                break
            }
        }
        // The cast requires the adapter's action list to be an ArrayList, because it is stored as
        // a Serializable and read back in configLoaded.
        val currentActions = adapter!!.actions as ArrayList<*>
        outState.putSerializable(STATE_ACTIONS, currentActions)
        outState.putInt(STATE_MENU_INDEX, checkedItem)
        outState.putInt(STATE_PAGER_INDEX, viewPager.currentItem)
    }

    fun useTabletMenu(): Boolean {
        // A resource qualifier decides this, so the answer can change with the configuration, and
        // onCreate asks it several times.
        return resources.getBoolean(R.bool.isWideTablet)
    }

    fun applyDrawerLocks() {
        // Always unlocks the drawer, and does nothing on the tablet layout, where drawer is null.
        drawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    /**
     * Clearing the scroll flags keeps the toolbar fixed while content scrolls.
     */
    private fun lockAppBar() {
        (mToolbar.layoutParams as AppBarLayout.LayoutParams).scrollFlags = 0
    }

    /**
     * With SCROLL plus ENTER_ALWAYS the toolbar scrolls away and comes back on any upward scroll.
     */
    private fun unlockAppBar() {
        (mToolbar.layoutParams as AppBarLayout.LayoutParams).scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
    }

    private fun dynamicElevationAppBar(enabled: Boolean) {
        // Assumes the pager sits in a RelativeLayout whose CoordinatorLayout behavior is a
        // CustomScrollingViewBehavior; any other layout makes these casts fail.
        val layout = viewPager.parent as RelativeLayout
        val lp = layout.layoutParams as CoordinatorLayout.LayoutParams
        val behavior = lp.behavior as CustomScrollingViewBehavior?
        behavior!!.setDynamicElevation(enabled)
        // The new elevation setting takes effect on the next layout pass, so one is requested
        // after the current frame.
        mToolbar.post(Runnable { mToolbar.requestLayout() })
    }

    private fun randomApi() {
        // Here (5 - 1) + 1 is 5, so nextInt returns 0 to 4 and the index passed to Helper.getApi
        // is 1 to 5.
        val randomapi = Random().nextInt((5 - 1) + 1) + 1;
        Config.IPA = Helper.getApi(randomapi, prefs)
    }

    /**
     * Cancelling the dialog and pressing "Iya" both load the offline menu. "Muat ulang" checks the
     * connection again and either loads the online menu or shows this dialog once more.
     */
    private fun bukaModeOffline(callBack: ConfigParser.CallBack) {
        AlertDialog.Builder(this)
            .setMessage("Perangkat offline, buka mode offline ?")
            .setTitle("Informasi")
            .setIcon(R.drawable.ic_info)
            .setOnCancelListener {
                Config.menuOffline(menu, callBack)
                showToast("MODE OFFLINE")
            }
            .setPositiveButton("Iya") { dialog, _ ->
                Config.menuOffline(menu, callBack)
                showToast("MODE OFFLINE")
                dialog.dismiss()
            }
            .setNegativeButton("Muat ulang") { _, _ ->
                if (Helper.isOnline(applicationContext)) Config.menuOnline(menu, callBack) else bukaModeOffline(callBack)
            }
            .show()
    }

    /**
     * The flag tells GetGpsFragmentNew that MainActivity started it, and "Nanti" just cancels
     * without any other change.
     */
    private fun getWaktuShalat() {
        AlertDialog.Builder(this)
            .setMessage("Dapatkan jadwal shalat sekarang? fitur ini membutuhkan izin lokasi")
            .setTitle("Informasi")
            .setIcon(R.drawable.ic_info)
            .setCancelable(false)
            .setNegativeButton("Nanti") { dialog, _ ->
                dialog.cancel()
            }
            .setPositiveButton("Izinkan") { _, _ ->
                Config.PrayTimeFromMainActivity = true
                HolderActivity.startActivity(this, GetGpsFragmentNew::class.java, null, null)
            }
            .show()
    }

    /**
     * The previous toast is cancelled first, so rapid Back presses replace the message instead of
     * queueing several.
     */
    private fun showToast(message: String) {
        if (toast != null) {
            toast!!.cancel()
            toast = null
        }
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        toast!!.show()
    }

    /**
     * Called after the menu has been filled, online or offline; a failure or an empty first entry
     * only shows a toast, and only when the device is online.
     */
    override fun configLoaded(facedException: Boolean) {
        if (facedException || menu.firstMenuItemPublic == null) {
            if (Helper.isOnlineShowDialog(this)) {
                Toast.makeText(this, R.string.invalid_configuration, Toast.LENGTH_LONG).show()
            }
        } else {
            // On a fresh start, the first entry opens as index 0, which is also the id checked in
            // the drawer.
            if (savedInstanceState == null) {
                val firstMenuItem = menu.firstMenuItemPublic
                if (firstMenuItem != null) {
                    menuItemClicked(firstMenuItem, 0, false)
                } else {
                    Log.e("MainActivity", "firstMenuItem null saat configLoaded")
                }
            } else {
                // On a restore, the saved actions and checked id are replayed through
                // menuItemClicked, and the saved pager page is then selected.
                @Suppress("UNCHECKED_CAST") val actions = savedInstanceState!!.getSerializable(STATE_ACTIONS) as ArrayList<NavItem>?
                val menuIndex = savedInstanceState!!.getInt(STATE_MENU_INDEX)
                val pagerIndex = savedInstanceState!!.getInt(STATE_PAGER_INDEX)
                if (actions != null) {
                    menuItemClicked(actions, menuIndex, false)
                    viewPager.setCurrentItem(pagerIndex)
                } else {
                    Log.e("MainActivity", "SavedInstanceState actions null")
                }

            }
        }
    }

    override fun navigateTo(actions: List<NavItem>, menuItemIndex: Int, requiresPurchase: Boolean) {
        // Fragments use this to switch sections through the same path as a drawer tap, including
        // its duplicate and permission checks.
        menuItemClicked(actions, menuItemIndex, requiresPurchase)
    }

    fun updateSupportBadge(unreadCount: Int) {

        // Validate nav menu contains at least 8 items
        val menu = navigationView.menu
        // The support entry is the eighth menu item, at index 7, so a menu with seven or fewer
        // items gets no badge.
        if (menu.size() <= 7) return

        // Retrieve support menu item (index 7)
        val supportMenuItem = navigationView.menu.getItem(7)

        // Create Action View if missing
        if (supportMenuItem.actionView == null) {
            // The badge layout is inflated only once and reused on later calls.
            supportMenuItem.setActionView(layoutInflater.inflate(R.layout.custom_menu_badge, null))
        }

        // Get Badge TextView
        val badgeView: TextView? = supportMenuItem.actionView
            ?.findViewById(R.id.badge)

        if (badgeView != null) {
            // Any count above zero shows the number; zero or a negative count hides the badge.
            if (unreadCount > 0) {
                badgeView.text = unreadCount.toString()
                badgeView.visibility = View.VISIBLE
            } else {
                badgeView.visibility = View.GONE
            }
        } else {
            Log.w("SupportBadge", "Badge TextView not found in actionView.")
        }
    }

    /** Hide the ToolBar */
    fun hideToolbar() {
        supportActionBar?.hide()
    }

    /** Show the ToolBar */
    fun showToolbar() {
        supportActionBar?.show()
    }

    companion object {
        /**
         * FRAGMENT_DATA, FRAGMENT_CLASS and FRAGMENT_PROVIDER are shared key strings that other
         * screens use as extras when passing fragment transactions.
         */
        @JvmField
        var FRAGMENT_DATA: String = "transaction_data"
        @JvmField
        var FRAGMENT_CLASS: String = "transation_target"
        @JvmField
        var FRAGMENT_PROVIDER: String = "transation_provider"

        /**
         * A gap of 499 ms between presses exits the app, while 500 ms or more does not, because
         * the check is strictly less than.
         */
        private const val TIME_INTERVAL: Int =
            500 //Maximale Zeit zwischen zwei Zurück-Drücken, damit die App schließt


        // SavedInstanceState Konstanten
        private const val STATE_ACTIONS: String = "ACTIONS"

        /**
         * STATE_ACTIONS, this key and STATE_PAGER_INDEX are written in onSaveInstanceState and
         * read back in configLoaded.
         */
        private const val STATE_MENU_INDEX: String = "MENUITEMINDEX"

        private const val STATE_PAGER_INDEX: String = "VIEWPAGERPOSITION"

        // Permission-Request-Code
        private const val PERMISSION_REQUESTCODE: Int = 123
    }
}
