package com.selvolix.weighingscale.ui.main

import android.content.Context
import android.content.Intent
import com.selvolix.weighingscale.ui.pages.DeliveryOrder

/** 把配送单以文本分享出去（美团等配送应用接收分享），由用户选择目标应用。 */
internal fun shareToMeituan(context: Context, order: DeliveryOrder) {
    val text = "配送单 ${order.deliveryNo}\n${order.customerName} ${order.customerPhone}\n${order.customerAddress}\n${order.itemsSummary}"
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, "分享到美团").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
