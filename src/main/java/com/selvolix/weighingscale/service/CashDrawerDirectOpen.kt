/*
 * Suspends until the drawer controller's asynchronous open calls back, then returns that open
 * result to the caller.
 */
package com.selvolix.weighingscale.service

import kotlin.coroutines.suspendCoroutine

internal suspend fun CashDrawerService.requestCashDrawerDirectOpen(): ChinaCashDrawerController.OpenResult =
    suspendCoroutine { cont ->
        ChinaCashDrawerController.openDrawerAsync(context, cont.cashDrawerOpenResultHandler())
    }
