package com.selvolix.weighingscale.test

/**
 * 测试结果
 */
data class TestResult(
    val success: Boolean,
    val message: String
)
