/*
 * Lists the three states a Branch can have; Branch starts as ACTIVE.
 */
package com.selvolix.weighingscale.data.model

enum class BranchStatus {
    ACTIVE,
    INACTIVE,
    CLOSED
}
