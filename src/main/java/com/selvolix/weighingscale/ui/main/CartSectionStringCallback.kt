/*
 * Supplies a string callback that ignores its argument and does nothing.
 */
package com.selvolix.weighingscale.ui.main

internal fun CartSectionStringCallback(): (String) -> Unit = {}
