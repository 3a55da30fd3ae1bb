/*
 * Returns the first member whose phone or card number equals the trimmed query, or whose name
 * contains it.
 */
package com.selvolix.weighingscale.data.repository

import com.selvolix.weighingscale.data.model.Member

suspend fun searchMember(query: String, repository: OfflineRepository): Member? {
        val q = query.trim()
        return repository.getMembers().firstOrNull {
            // The name match is case-sensitive. An empty query matches the first member, because
            // every name contains "".
            it.phone == q || it.cardNumber == q || it.name.contains(q)
        }
    }
