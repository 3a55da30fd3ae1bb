/*
 * Lists the three advertisement display kinds; AdContent defaults to TEXT.
 */
package com.selvolix.weighingscale.data.model

enum class AdType {
    TEXT,
    IMAGE,
    MARQUEE
}
