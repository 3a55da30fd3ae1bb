package com.selvolix.weighingscale.service

/**
 * File-private, so other files in this package can define their own TAG.
 */
private const val TAG = "InventoryService"
