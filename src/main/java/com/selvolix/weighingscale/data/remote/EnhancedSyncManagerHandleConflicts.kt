/*
 * Holds a suspending invoke operator whose body returns without doing anything.
 */
package com.selvolix.weighingscale.data.remote

internal class EnhancedSyncManagerHandleConflicts {
    suspend operator fun invoke() {
    }
}
