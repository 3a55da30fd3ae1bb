package com.selvolix.weighingscale.data.model

/**
 * Tag Type
 */
enum class TagType {
    /**
     * Reordering these constants changes their ordinal values; renaming changes name().
     */
    CUSTOM,     // Custom tag (manually added)
    HOT,        // Popular/Trending
    NEW,        // New product
    PROMOTION,  // Promotional tag
    RECOMMEND   // Recommended product
}
