/*
 * Gives ViewPager swipes a depth effect: a page leaving to the left slides normally, while the
 * page on its right is pinned in place by an opposite translation, fading in and growing from
 * MIN_SCALE. Pages beyond one page width are hidden.
 */
package com.talderix.hijrahapp.providers.tafsir

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

class DepthPageTransformer : ViewPager.PageTransformer {

    companion object {
        private const val MIN_SCALE = 0.75f
    }

    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width

        when {
            position < -1 -> {
                view.alpha = 0f
            }

            position <= 0 -> {

                view.alpha = 1f
                view.translationX = 0f
                view.scaleX = 1f
                view.scaleY = 1f
            }

            position <= 1 -> {

                view.alpha = 1 - position

                view.translationX = pageWidth * -position

                // At position 0.5 this gives 0.75 + 0.25 × 0.5 = 0.875.
                val scaleFactor = (MIN_SCALE + (1 - MIN_SCALE) * (1 - abs(position)))
                view.scaleX = scaleFactor
                view.scaleY = scaleFactor
            }

            else -> {
                view.alpha = 0f
            }
        }
    }
}
