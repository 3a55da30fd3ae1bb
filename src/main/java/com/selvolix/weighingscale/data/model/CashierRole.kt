/*
 * Lists the roles a Cashier can hold; Cashier defaults to CASHIER.
 */
package com.selvolix.weighingscale.data.model

enum class CashierRole {
    ADMIN,
    MANAGER,
    CASHIER
}
