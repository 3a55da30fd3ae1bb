/*
 * Lists the three states an advertisement can hold; AdContent defaults to ACTIVE.
 */
package com.selvolix.weighingscale.data.model

enum class AdStatus {
    ACTIVE,
    INACTIVE,
    EXPIRED
}
