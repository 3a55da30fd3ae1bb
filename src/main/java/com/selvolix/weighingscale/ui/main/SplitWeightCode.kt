package com.selvolix.weighingscale.ui.main

/**
 * 拆零码（25 前缀变长码）解析器。
 *
 * 编码规则：25 + PLU(5 位) + 重量(5 位, 单位克) + 校验(1 位)，共 13 位 EAN-13。
 */
object SplitWeightCode {
    const val LENGTH = 13
    const val PREFIX = "25"

    /** 判断是否为 25 前缀变长码。 */
    fun isSplitCode(barcode: String): Boolean =
        barcode.length == LENGTH && barcode.startsWith(PREFIX) && barcode.all { it.isDigit() }

    /**
     * 校验 13 位码的合法性并解析重量。
     * @return 重量（公斤），校验失败或非法码返回 null。
     */
    fun parse(barcode: String): Double? {
        if (!isSplitCode(barcode)) return null
        if (!isValidEan13(barcode)) return null
        // Digits 7 to 11 hold the weight in grams and index 12 is the check digit, so "01234"
        // gives 1234 g, which is 1.234 kg.
        val weightStr = barcode.substring(7, 12)
        val weightGrams = weightStr.toIntOrNull() ?: return null
        // A code with weight zero is rejected even if its check digit is correct.
        if (weightGrams <= 0) return null
        return weightGrams / 1000.0
    }

    /** 提取 PLU 码。 */
    fun productCode(barcode: String): String =
        if (barcode.length >= 7) barcode.substring(2, 7) else ""

    /** 标准 EAN-13 校验位算法。 */
    private fun isValidEan13(code: String): Boolean {
        if (code.length != LENGTH || !code.all { it.isDigit() }) return false

        var sum = 0
        for (i in 0 until 12) {
            val digit = code[i].digitToInt()
            // Even indexes count once and odd indexes count three times.
            sum += if (i % 2 == 0) digit else digit * 3
        }
        // The outer % 10 maps a remainder of 0 to 0 instead of 10. For example, a sum of 87 gives
        // 3 and a sum of 90 gives 0.
        val checkDigit = (10 - (sum % 10)) % 10
        return checkDigit == code[12].digitToInt()
    }
}
