/*
 * Supplies a private callback that does nothing when it is invoked.
 */
package com.selvolix.weighingscale.ui.main

private fun CashierContentNoOp(): () -> Unit = {}
