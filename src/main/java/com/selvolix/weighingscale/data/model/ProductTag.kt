/*
 * Holds one product tag; every field has a default, and each instance built without an id gets a
 * fresh random UUID.
 */
package com.selvolix.weighingscale.data.model

import java.util.UUID

data class ProductTag(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val color: String = "#2196F3",
    val type: TagType = TagType.CUSTOM,
    val status: TagStatus = TagStatus.ACTIVE,
    val branchId: String = ""
)
