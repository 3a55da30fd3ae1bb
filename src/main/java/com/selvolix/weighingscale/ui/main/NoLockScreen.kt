/*
 * Supplies a do-nothing zero-argument callback where one is required.
 */
package com.selvolix.weighingscale.ui.main

internal object NoLockScreen : Function0<Unit> { override fun invoke() { } }
