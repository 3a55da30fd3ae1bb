package com.selvolix.weighingscale.ui.customerscreen

import android.os.Handler
import android.widget.LinearLayout
import android.widget.ScrollView

class AutoScrollRunnable(
    private val activity: CustomerDisplayActivity,
    private val scrollStep: Int,
    private val handler: Handler,
    private val scrollDelay: Long
) : Runnable {
    override fun run() {
        if (!activity.isAutoScrolling) return
        val scrollView = activity.cartScrollView ?: return
        val childLinearLayout = activity.cartListContainer
        // Scroll range, e.g. a 1200 px container in an 800 px view gives 400; a null container
        // makes it negative.
        val maxScrollY = (childLinearLayout?.height ?: 0) - scrollView.height
        // When there is nothing to scroll, check again after the usual delay.
        if (maxScrollY <= 0) { // Lista cabe toda, no hay scroll
            handler.postDelayed(this, scrollDelay)
            return
        }

        var newScrollY = scrollView.scrollY + (activity.scrollDirection * scrollStep)
        // At either end, clamp, flip direction and wait 800 ms before moving back.
        if (newScrollY >= maxScrollY) {
            newScrollY = maxScrollY
            activity.scrollDirection = -1
            handler.postDelayed(this, 800L) //Pausa al final de abajo
            scrollView.scrollTo(0, newScrollY)
            return // Detiene el scroll en esta iteración para iniciar el retardo
        } else if (newScrollY <= 0) {
            newScrollY = 0
            activity.scrollDirection = 1
            handler.postDelayed(this, 800L) // Pausa al final de arriba
            scrollView.scrollTo(0, newScrollY)
            return // Detiene el scroll en esta iteración para iniciar el retardo
        }
        scrollView.scrollTo(0, newScrollY)
        if (activity.isAutoScrolling) {
            handler.postDelayed(this, scrollDelay)
        }
    }
}
