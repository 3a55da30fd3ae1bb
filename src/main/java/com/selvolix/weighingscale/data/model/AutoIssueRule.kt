/*
 * Pairs a required trigger with a condition, a threshold and a quantity that defaults to one.
 */
package com.selvolix.weighingscale.data.model

data class AutoIssueRule(
    val trigger: AutoIssueTrigger,
    val condition: String = "",
    val threshold: Double = 0.0,
    val quantity: Int = 1
)
