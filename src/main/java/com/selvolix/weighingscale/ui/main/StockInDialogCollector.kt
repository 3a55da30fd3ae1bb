/*
 * Each scanned code first drops any earlier selection and name query, so a stale product choice is
 * never paired with a new barcode.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.MutableState

import com.selvolix.weighingscale.data.model.Product

import kotlinx.coroutines.flow.FlowCollector

/** 扫码流：回填条码，清空名称与已选商品，并在本地查找商品以更新提示 */
internal fun stockInDialogCollector(
    localProducts: List<Product>,
    onSearchName: (String) -> Unit,
    selected: MutableState<Product?>,
    nameQuery: MutableState<String>,
    barcode: MutableState<String>,
    message: MutableState<String>,
): FlowCollector<String> = FlowCollector { code ->
    selected.value = null
    nameQuery.value = ""
    barcode.value = code
    // Whitespace is trimmed on both sides only for matching; the untrimmed code is what gets
    // stored. The first matching product wins.
    val hit = localProducts.find { it.barcode.trim() == code.trim() }
    message.value =
        if (hit != null) "已扫码：${hit.name}，请输入进货数量"
        else "已扫码：$code（本地无此商品，确认时向服务器查询）"
    onSearchName.invoke("")
}
