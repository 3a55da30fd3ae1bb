/*
 * Duration steps as const Int values with no unit attached: 150, 250, 400.
 */
package com.selvolix.weighingscale.ui.theme

object PosMotion {
    const val Fast = 150
    const val Base = 250
    const val Slow = 400
}
