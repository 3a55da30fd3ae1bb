package com.selvolix.weighingscale.ui.main

// AI 返回结果数据类
data class AiBarcodeResult(
    val code: Int,
    val message: String,
    val data: AiBarcodeData?
)
