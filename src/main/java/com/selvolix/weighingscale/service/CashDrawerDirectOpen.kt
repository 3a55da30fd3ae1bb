package com.selvolix.weighingscale.service

import kotlin.coroutines.suspendCoroutine

/**
 * Suspends until openDrawerAsync invokes its callback; stays suspended if it never does.
 */
private suspend fun CashDrawerService.requestCashDrawerDirectOpen(): CashDrawerDirectController.OpenResult =
    suspendCoroutine { cont ->
        CashDrawerDirectController.openDrawerAsync(context, cont.cashDrawerOpenResultHandler())
    }
