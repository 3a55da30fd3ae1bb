/*
 * Feeds byte chunks to the ScaleProtocol parser and checks weight, unit conversion and status
 * flags. Each test calls clearAccumulatedData first, because the parser keeps partial input
 * between parse calls.
 */
package com.selvolix.weighingscale.data.scale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScaleProtocolTest {

    @Test
    fun frameSplitAcrossReadsGivesWeightInKgAndStableFlag() {
        ScaleProtocol.clearAccumulatedData()
        // No line end yet, so nothing parses and the text is kept for the next call.
        assertNull(ScaleProtocol.parse("ST,GS,+0001.2".toByteArray()))
        val data = ScaleProtocol.parse("34kg\r\n".toByteArray())!!
        // The two chunks join into 1.234 kg.
        assertEquals(1.234, data.weight, 1e-9)
        assertTrue(data.isStable)
        assertEquals("ST,GS,+0001.234kg", data.rawData)
    }

    @Test
    fun gramsUnstableOverloadAndUnderloadFrames() {
        ScaleProtocol.clearAccumulatedData()
        val grams = ScaleProtocol.parse("US,GS,+00500g\r\n".toByteArray())!!
        // 500 g becomes 0.5 kg.
        assertEquals(0.5, grams.weight, 1e-9)
        assertFalse(grams.isStable)
        assertTrue(ScaleProtocol.parse("OL,GS,+9999.999kg\r\n".toByteArray())!!.isOverload)
        // With two frames in one read, the result is the later zero reading; the first frame alone
        // is the underload case below.
        val under = ScaleProtocol.parse("ST,GS,-0000.020kg\r\nST,NT,+0000.000kg\r\n".toByteArray())!!
        assertTrue(under.isZero)
        // A bare \n also ends a frame.
        assertTrue(ScaleProtocol.parse("ST,GS,-0000.020kg\n".toByteArray())!!.isUnderload)
    }
}
