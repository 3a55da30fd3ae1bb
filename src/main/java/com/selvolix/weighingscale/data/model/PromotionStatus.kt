/*
 * Lists the three states a Promotion can carry; a Promotion defaults to ACTIVE.
 */
package com.selvolix.weighingscale.data.model

enum class PromotionStatus {
    ACTIVE, INACTIVE, ENDED
}
