package com.selvolix.weighingscale.data.service

/**
 * File-private rounding to cents, with the same formula as PromotionEngine.money.
 */
private fun money(v: Double): Double = Math.round(v * 100.0) / 100.0
