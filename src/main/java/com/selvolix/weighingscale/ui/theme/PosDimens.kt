/*
 * Exposes the standard icon size, read from PosSize.iconMd on every access.
 */
package com.selvolix.weighingscale.ui.theme

object PosDimens {
    val iconSize get() = PosSize.iconMd
}
