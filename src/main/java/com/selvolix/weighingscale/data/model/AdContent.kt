/*
 * Holds one advertisement record: an instance built without an id gets a fresh random UUID string,
 * and every other field defaults to empty, zero, TEXT or ACTIVE.
 */
package com.selvolix.weighingscale.data.model

import java.util.UUID

data class AdContent(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val content: String = "",
    val imageUrl: String = "",
    val type: AdType = AdType.TEXT,
    val validFrom: Long = 0,
    val validTo: Long = 0,
    val priority: Int = 0,
    val branchIds: List<String> = emptyList(),
    val status: AdStatus = AdStatus.ACTIVE
)
