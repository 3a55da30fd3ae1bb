/*
 * Reports a failed drawer open, always giving "exception" as the method.
 */
package com.selvolix.weighingscale.service

internal suspend fun CashDrawerService.openDrawerFailureReport(onResult: (success: Boolean, method: String) -> Unit) {
    onResult.invoke(false, "exception")
}
