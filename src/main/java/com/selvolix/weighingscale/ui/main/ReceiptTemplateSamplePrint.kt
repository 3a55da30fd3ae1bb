/*
 * Prints a sample receipt for a ReceiptTemplate. It builds a fixed ReceiptOrder from the
 * template's header and store fields plus the current cashier settings. The order is sent to the
 * device manager's printer, and the outcome is reported through the status message.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.ReceiptTemplate
import com.selvolix.weighingscale.service.PaymentInfo
import com.selvolix.weighingscale.service.ReceiptItem
import com.selvolix.weighingscale.service.ReceiptOrder
import kotlinx.coroutines.flow.update

class ReceiptTemplateSamplePrint(private val template: ReceiptTemplate, private val viewModel: MainViewModel) {
    /**
     * Each call builds a new sample. Its order number is PREVIEW followed by the clock in
     * milliseconds modulo 10000, without padding: a clock ending in 0042 gives PREVIEW42. A blank
     * header or cashier name falls back to a test label.
     */
    fun preview() {
        // Fixed sample order: 43.0 is 31.0 + 12.0, and 50.0 cash minus 43.0 gives the 7.0.
        val ts = ReceiptOrder(
            template.headerText.ifEmpty { "测试门店" },
            template.storePhone,
            template.storeAddress,
            "PREVIEW${System.currentTimeMillis() % 10000}",
            viewModel._uiState.value.settings.cashierName.ifEmpty { "测试收银员" },
            viewModel._uiState.value.settings.registerNo,
            listOf(
                ReceiptItem("示例商品A", 2, 0.0, 15.5, 31.0),
                ReceiptItem("示例商品B", 1, 1.5, 8.0, 12.0)
            ),
            43.0, 0.0, 0.0, 0.0, 0.0, 43.0,
            listOf(PaymentInfo("现金", 50.0)),
            7.0,
            memberCard = "", memberName = "", memberPoints = 0
        )
        // The print result is shown only as the status message.
        viewModel.deviceManager.printReceipt(ts) { success, msg ->
            viewModel._uiState.update { it.copy(statusMessage = if (success) "模板预览已打印" else "预览失败: $msg") }
        }
    }
}
