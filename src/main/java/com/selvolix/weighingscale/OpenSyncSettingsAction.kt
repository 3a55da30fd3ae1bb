package com.selvolix.weighingscale

import android.content.Intent
import com.selvolix.weighingscale.ui.settings.SyncSettingsActivity

/**
 * Opens SyncSettingsActivity with a plain startActivity call, so, unlike LaunchSyncSettingsAction,
 * no launcher on MainActivity is involved.
 */
internal class OpenSyncSettingsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, SyncSettingsActivity::class.java))
    }
}
