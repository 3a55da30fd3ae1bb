/*
 * Turns a serial byte stream into weight readings. Bytes are buffered across calls, split into
 * frames at CR or LF, and each frame is parsed into ScaleData in kilograms. All buffer access is
 * guarded by the buffer's own lock, so clearAccumulatedData can run while parse is running on
 * another thread.
 */
package com.selvolix.weighingscale.data.scale

/**
 * 电子秤串口协议（连续发送的 ASCII 帧，每帧以 CR/LF 结束），例如：
 *   "ST,GS,+0001.234kg\r\n"
 * 状态头：ST=稳定，US=不稳定，OL=超载；GS/NT 为毛重/净重；负号表示欠载；单位 kg 或 g（统一换算为 kg）。
 * 串口一次读到的字节可能只是半帧，未结束的部分留在缓冲区，等下一次数据拼接。
 */
object ScaleProtocol {

    /**
     * Holds the unterminated tail of the last chunk, and is also the lock object for this object.
     */
    private val buffer = StringBuilder()
    /**
     * Groups: 1 is an optional sign, 2 is the number with an optional fraction, and 3 is an
     * optional unit. A value with no unit is taken as kg.
     */
    private val valueRegex = Regex("([+-]?)\\s*(\\d+(?:\\.\\d+)?)\\s*(kg|g)?", RegexOption.IGNORE_CASE)

    /** 清空累积的未完整数据（重新连接时调用） */
    fun clearAccumulatedData() {
        synchronized(buffer) { buffer.setLength(0) }
    }

    /** 解析收到的字节，返回本次拼出的最后一个完整帧；没有完整帧时返回 null */
    fun parse(data: ByteArray): ScaleData? = synchronized(buffer) {
        buffer.append(String(data, Charsets.US_ASCII))
        var result: ScaleData? = null
        while (true) {
            // With "\r\n" the CR ends the frame and the LF then yields an empty frame, which the
            // isNotEmpty check drops.
            val end = buffer.indexOfFirst { it == '\r' || it == '\n' }
            if (end < 0) break
            val frame = buffer.substring(0, end).trim()
            buffer.delete(0, end + 1)
            // Frames that do not parse keep the previous result, so when a chunk holds several
            // frames the last valid one wins.
            if (frame.isNotEmpty()) parseFrame(frame)?.let { result = it }
        }
        // 长时间没有帧结束符（协议不匹配）时丢弃，避免缓冲区无限增长
        if (buffer.length > 1024) buffer.setLength(0)
        result
    }

    private fun parseFrame(frame: String): ScaleData? {
        val header = frame.take(2).uppercase()
        // With no comma, lastIndexOf gives -1 and the whole frame is searched. For
        // "ST,GS,+0001.234kg" the regex sees "+0001.234kg", giving sign "+", number 0001.234 and
        // unit kg, which makes 1.234 kg and stable.
        val m = valueRegex.find(frame.substring(frame.lastIndexOf(',') + 1)) ?: return null
        val value = m.groupValues[2].toDoubleOrNull() ?: return null
        // Gram values are divided by 1000, so "500g" becomes 0.5.
        val kg = if (m.groupValues[3].equals("g", ignoreCase = true)) value / 1000.0 else value
        val negative = m.groupValues[1] == "-"
        return ScaleData(
            weight = if (negative) -kg else kg,
            isStable = header == "ST",
            isZero = kg == 0.0,
            isOverload = header == "OL",
            isUnderload = negative && kg > 0.0,
            unit = WeightUnit.KG,
            rawData = frame
        )
    }
}
