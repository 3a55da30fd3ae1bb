/*
 * Checks that PaymentVoiceService.amountToChinese spells amounts in yuan, jiao and fen, with inner
 * zeros spoken, trailing zeros dropped, amounts under one yuan, and zero.
 */
package com.selvolix.weighingscale.service

import org.junit.Assert.assertEquals
import org.junit.Test

class PaymentVoiceServiceTest {
    @Test
    fun amountToChineseReadsYuanJiaoFen() {
        assertEquals("十二元五角", PaymentVoiceService.amountToChinese(12.5))
        assertEquals("一千零五元零八分", PaymentVoiceService.amountToChinese(1005.08))
        assertEquals("十万零三百元", PaymentVoiceService.amountToChinese(100300.0))
        assertEquals("五角", PaymentVoiceService.amountToChinese(0.5))
        assertEquals("零元", PaymentVoiceService.amountToChinese(0.0))
    }
}
