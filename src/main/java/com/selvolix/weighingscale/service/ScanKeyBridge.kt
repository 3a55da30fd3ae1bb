package com.selvolix.weighingscale.service

import android.view.KeyEvent

/**
 * Process-wide bridge that forwards key events to a registered [sink].
 * Events are not consumed while no sink is set.
 */
object ScanKeyBridge {
    /** Return true to consume the event. */
    @Volatile
    var sink: ((KeyEvent) -> Boolean)? = null

    /**
     * With no sink set, returns false so the event continues to normal handling.
     */
    fun dispatch(event: KeyEvent): Boolean = sink?.invoke(event) ?: false
}
