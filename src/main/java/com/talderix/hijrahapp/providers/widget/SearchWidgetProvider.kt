/*
 * Builds a home-screen search widget whose text field and mic icon each open HolderActivity
 * hosting WebviewFragment, each with different fragment data. On every update one RemoteViews is
 * built per widget id. createPendingIntent packs the data, fragment class and provider name into
 * extras under MainActivity's keys.
 */
package com.talderix.hijrahapp.providers.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews

import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.web.WebviewFragment

class SearchWidgetProvider : AppWidgetProvider() {


    companion object {
        /**
         * Extras are not part of Intent equality, so both PendingIntents would match without
         * distinct request codes. FLAG_UPDATE_CURRENT would then give both buttons the extras of
         * the last one built.
         */
        private const val REQUEST_CODE_SEARCH_WEBVIEW = 2221
        private const val REQUEST_CODE_SEARCH_MIC = 2222
        const val SEARCH_URL = "https://search-portal.example/search/carii.html"
        /**
         * Passed as the mic button's fragment data in place of a full URL.
         */
        const val SEARCH_URL_MIC = "#searchWithMic"
    }
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Each id receives a freshly built but identical RemoteViews.
        for (appWidgetId in appWidgetIds) {
            val views = createRemoteViews(context)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    override fun onEnabled(context: Context) {
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    }

    private fun createRemoteViews(context: Context): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_mesin_pencari)

        val searchEditIntent = createPendingIntent(
            context,
            SEARCH_URL,
            WebviewFragment::class.java,
            "webview",
            REQUEST_CODE_SEARCH_WEBVIEW
        )

        // The hint text is set here, not taken from the layout.
        views.setTextViewText(R.id.caritext, "Telusuri dengan HijrahApp")
        views.setOnClickPendingIntent(R.id.caritext, searchEditIntent)

        val micIntent = createPendingIntent(
            context,
            SEARCH_URL_MIC,
            WebviewFragment::class.java,
            "webview",
            REQUEST_CODE_SEARCH_MIC
        )
        views.setOnClickPendingIntent(R.id.carimic, micIntent)

        return views
    }

    private fun createPendingIntent(
        context: Context,
        data: String,
        fragmentClass: Class<*>,
        provider: String,
        requestCode: Int
    ): PendingIntent {
        val bundle = Bundle().apply {
            // The single data string is wrapped in a one-element array under FRAGMENT_DATA.
            putStringArray(MainActivity.FRAGMENT_DATA, arrayOf(data))
            putSerializable(MainActivity.FRAGMENT_CLASS, fragmentClass)
            putString(MainActivity.FRAGMENT_PROVIDER, provider)
        }

        val intent = Intent(context, HolderActivity::class.java).apply {
            putExtras(bundle)
        }

        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
    }
}
