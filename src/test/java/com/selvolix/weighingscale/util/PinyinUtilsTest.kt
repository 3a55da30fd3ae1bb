package com.selvolix.weighingscale.util

import org.junit.Assert.assertEquals
import org.junit.Test

class PinyinUtilsTest {
    @Test
    fun initialsOfChineseKeepAsciiLettersAndDigits() {
        assertEquals("kkkl", PinyinUtils.getPinyinInitials("可口可乐"))
        assertEquals("pg500g", PinyinUtils.getPinyinInitials("苹果 500G"))
        assertEquals("PG", productInitials("苹果"))
    }
}
