/*
 * Gives the two states of a Cashier, which defaults to ACTIVE.
 */
package com.selvolix.weighingscale.data.model

enum class CashierStatus {
    ACTIVE,
    INACTIVE
}
