package com.selvolix.weighingscale.ui.main

// 购物车项
data class CustomerDisplayCartItem(
    val name: String,
    val price: Double,
    val quantity: Int,
    val weight: Double,
    val totalPrice: Double,
    val unit: String = "kg",
    val isWeighted: Boolean = false,
    val weightUnit: String = ""
)
