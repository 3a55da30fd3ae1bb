/*
 * Chooses a print-test sequence from the device name and vendor ID, runs each protocol test on the
 * activity one after another with pauses, then logs a closing banner so the operator can judge
 * which protocol printed.
 */
package com.selvolix.weighingscale.test

import kotlinx.coroutines.delay

/**
 * 扩展函数：测试所有打印协议
 */
suspend fun LabelPrinterTestActivity.testPrintAll(deviceName: String, vid: Int) {
    val isLabelPrinter = deviceName.contains("80", ignoreCase = true) ||
            deviceName.contains("label", ignoreCase = true) ||
            vid == 0x1FC9

    val isXPrinter = deviceName.contains("XPrinter", ignoreCase = true) ||
            deviceName.contains("XP-T361", ignoreCase = true) ||
            deviceName.contains("T361", ignoreCase = true)

    val deviceLabelX = 11575
    val deviceLabelA = 5380

    val isChipseeXPrinter = vid == deviceLabelX || vid == deviceLabelA

    // This branch is checked first, so a name containing "80" or "label" takes it even when it
    // also matches the XPrinter test.
    if (isLabelPrinter) {
        appendLog(">>> 测试1: CPCL协议...")
        testPrintXPrinterCPCL()
        delay(1000)

        appendLog(">>> 测试2: TSPL协议...")
        testPrintXPrinterTSPL()
        delay(1000)

        appendLog(">>> 测试3: ESC/POS文本...")
        testPrintText()
    } else if (isXPrinter || isChipseeXPrinter) {
        appendLog(">>> 检测到芯烨/XPrinter标签打印机")

        appendLog(">>> 测试1: CPCL协议...")
        testPrintXPrinterCPCL()
        // Pauses here are 1.5 s, longer than the one-second gaps in the first branch.
        delay(1500)

        appendLog(">>> 测试2: TSPL协议...")
        testPrintXPrinterTSPL()
        delay(1500)

        appendLog(">>> 测试3: ESC/POS文本...")
        testPrintText()
    } else {
        // Devices matching neither check get text, barcode and QR tests, then CPCL last.
        appendLog(">>> 测试1: ESC/POS文本...")
        testPrintText()
        delay(500)

        appendLog(">>> 测试2: 条码...")
        testPrintBarcode()
        delay(500)

        appendLog(">>> 测试3: 二维码...")
        testPrintQRCode()
        delay(500)

        appendLog(">>> 测试4: CPCL标签...")
        testPrintXPrinterCPCL()
    }

    appendLog("")
    appendLog("======================================")
    appendLog("所有协议测试完成!")
    appendLog("请检查打印机输出，确认哪种协议有效")
    appendLog("======================================")
}
