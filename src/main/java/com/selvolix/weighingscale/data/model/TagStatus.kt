package com.selvolix.weighingscale.data.model

/**
 * Tag Status
 */
enum class TagStatus {
    /**
     * Reordering these constants changes their ordinal values; renaming changes name().
     */
    ACTIVE,     // Enabled
    INACTIVE    // Disabled
}
