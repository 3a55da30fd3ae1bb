/*
 * Holds one branch as an immutable value whose eight fields all have defaults, so a bare Branch()
 * is valid.
 */
package com.selvolix.weighingscale.data.model

import java.util.UUID

/**
 * Each construction that omits id or createdAt gets a new random UUID string and the current epoch
 * milliseconds.
 */
data class Branch(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val code: String = "",
    val address: String = "",
    val phone: String = "",
    val managerName: String = "",
    val status: BranchStatus = BranchStatus.ACTIVE,
    val createdAt: Long = System.currentTimeMillis()
)
