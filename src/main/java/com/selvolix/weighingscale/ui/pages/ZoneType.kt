/*
 * Four zone kinds, whose ordinal order follows their declaration order.
 */
package com.selvolix.weighingscale.ui.pages

enum class ZoneType {
    STANDARD,
    FAR,
    EXPRESS,
    UNDELIVERABLE
}
