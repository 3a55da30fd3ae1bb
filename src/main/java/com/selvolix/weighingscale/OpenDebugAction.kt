package com.selvolix.weighingscale

import android.content.Intent
import com.selvolix.weighingscale.ui.debug.DebugActivity

/**
 * Starts DebugActivity through MainActivity's debugLauncher, so the launch goes through that
 * launcher rather than a plain startActivity call.
 */
internal class OpenDebugAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.debugLauncher.launch(Intent(activity, DebugActivity::class.java))
    }
}
