package com.selvolix.weighingscale.data.service

/**
 * Internal rounding to cents, with the same formula as PromotionEngine.money.
 */
internal fun money(v: Double): Double = Math.round(v * 100.0) / 100.0
