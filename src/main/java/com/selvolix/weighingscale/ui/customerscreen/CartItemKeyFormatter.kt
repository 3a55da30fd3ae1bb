package com.selvolix.weighingscale.ui.customerscreen

import com.selvolix.weighingscale.ui.main.CustomerDisplayCartItem

// 购物车条目的指纹键：名称:数量:重量(x1000):单价(x100):总价(x100)
internal val CartItemKeyFormatter: (CustomerDisplayCartItem) -> CharSequence = {
    "${it.name}:${it.quantity}:${(it.weight * 1000).toInt()}:${(it.price * 100).toInt()}:${((it.totalPrice) * 100).toInt()}"
}
