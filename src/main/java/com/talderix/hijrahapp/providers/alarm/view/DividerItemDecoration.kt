package com.talderix.hijrahapp.providers.alarm.view

import android.content.Context

/**
 * Draws the theme's list divider below every row of a vertical list.
 */
class DividerItemDecoration(context: Context) :
    androidx.recyclerview.widget.DividerItemDecoration(context, VERTICAL)
