/*
 * Holds one label's store code, product, expiry date and optional batch number.
 */
package com.selvolix.weighingscale.service

data class StoreCodeLabel(
    val storeCode: String,
    val productName: String,
    val expiryDate: String,
    val batchNo: String = ""
)
