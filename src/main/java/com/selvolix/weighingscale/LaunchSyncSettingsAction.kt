package com.selvolix.weighingscale

import android.content.Intent
import com.selvolix.weighingscale.ui.settings.SyncSettingsActivity

/**
 * Starts SyncSettingsActivity through MainActivity's syncSettingsLauncher instead of calling
 * startActivity directly, as OpenSyncSettingsAction does.
 */
internal class LaunchSyncSettingsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.syncSettingsLauncher.launch(Intent(activity, SyncSettingsActivity::class.java))
    }
}
