package com.selvolix.weighingscale.ui.main

/** 收银界面通用文字。 */
internal object AppStrings {
    const val EditItem = "修改商品"
    const val Back = "返回"
    const val Copy = "复制"
    const val Confirm = "确定"
    const val Quantity = "数量"
    const val Price = "单价"
}
