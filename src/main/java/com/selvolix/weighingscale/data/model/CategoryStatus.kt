/*
 * Has two values, ACTIVE and INACTIVE, the same pair CashierStatus uses.
 */
package com.selvolix.weighingscale.data.model

enum class CategoryStatus {
    ACTIVE,
    INACTIVE
}
