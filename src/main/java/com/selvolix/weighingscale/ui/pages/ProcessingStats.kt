/*
 * Holds order counts for the draft, processing and completed statuses, each starting at zero.
 */
package com.selvolix.weighingscale.ui.pages

data class ProcessingStats(
    val draft: Int = 0,
    val processing: Int = 0,
    val completed: Int = 0
)
