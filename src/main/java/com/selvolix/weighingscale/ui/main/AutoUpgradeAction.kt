/*
 * Finds the hosting Activity by unwrapping ContextWrapper layers from the given context, calls the
 * dismiss callback, and then, only if an Activity was found, starts an automatic upgrade through
 * AppUpdater on a new main-dispatcher scope.
 */
package com.selvolix.weighingscale.ui.main

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import com.selvolix.weighingscale.util.AppUpdater

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal class AutoUpgradeAction(
    private val appContext: Context,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Walk the ContextWrapper chain to find the hosting Activity
        var context: Context? = appContext
        var activity: Activity? = null
        while (context != null) {
            when (context) {
                is Activity -> {
                    activity = context
                    break
                }

                is ContextWrapper -> context = context.baseContext
                else -> context = null
            }
        }

        // Dismissal happens before the upgrade starts and runs even when no Activity is found, so
        // the caller's UI closes in every case.
        onDismiss()
        activity?.let {
            AppUpdater.checkAndAutoUpgrade(it, CoroutineScope(Dispatchers.Main))
        }
    }
}
