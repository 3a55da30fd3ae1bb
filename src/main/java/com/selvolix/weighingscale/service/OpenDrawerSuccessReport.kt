/*
 * Clears the open flag before the callback runs, so the callback already sees the drawer as
 * closed.
 */
package com.selvolix.weighingscale.service

internal suspend fun CashDrawerService.openDrawerSuccessReport(
    onResult: (success: Boolean, method: String) -> Unit,
    shownToDisplay: Boolean,
    method: String
) {
    _isOpen = false
    onResult.invoke(shownToDisplay, method)
}
