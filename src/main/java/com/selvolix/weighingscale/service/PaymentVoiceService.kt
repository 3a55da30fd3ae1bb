/*
 * Reads completed-order payments aloud in Chinese using the system TextToSpeech. init creates the
 * engine once, and its callback sets ttsReady only if the engine started and Chinese is available.
 * speakPayments formats the amounts and posts the speech to a handler, and shutdown tears down
 * both the engine and the play thread. amountToChinese and its helpers turn amounts into spoken
 * yuan, jiao and fen.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.speech.tts.TextToSpeech
import com.selvolix.weighingscale.data.model.Payment
import java.util.Locale

/**
 * 支付语音播报服务（系统 TextToSpeech，中文）
 */
object PaymentVoiceService {

    private const val TAG = "PaymentVoice"

    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var playThread: HandlerThread? = null
    private var playHandler: Handler? = null

    /** 本次播报是否已真正开始（SpeakNowProgressListener.onStart 置位） */
    @Volatile
    var ttsUtteranceStarted: Boolean = false

    fun init(context: Context) {
        // Repeated init calls are ignored while an engine exists. After shutdown sets tts to null,
        // init can build a new one.
        if (tts != null) return
        tts = TextToSpeech(context.applicationContext) { status ->
            ttsReady = status == TextToSpeech.SUCCESS &&
                (tts?.setLanguage(Locale.CHINA) ?: TextToSpeech.LANG_NOT_SUPPORTED) >= TextToSpeech.LANG_AVAILABLE
            tts?.setOnUtteranceProgressListener(SpeakNowProgressListener())
            // Listing voices is wrapped in try because some engines throw here, and the list is
            // only logged.
            val voices = try { tts?.voices?.joinToString(transform = VoiceNameFormatter) } catch (e: Exception) { null }
            AppLogCollector.i(TAG, "TTS 初始化: status=$status ready=$ttsReady voices=$voices")
        }
    }

    /** 播放线程（懒创建），失败时返回 null */
    fun ensurePlayThread(): Handler? {
        // Reuses the existing handler. A new HandlerThread is started only on the first call or
        // after shutdown.
        playHandler?.let { return it }
        return try {
            val t = HandlerThread("PaymentVoicePlay").apply { start() }
            playThread = t
            Handler(t.looper).also { playHandler = it }
        } catch (e: Exception) {
            AppLogCollector.w(TAG, "播放线程创建失败", e)
            null
        }
    }

    /** 播报已完成订单的各笔收款（"现金十二元五角，微信支付五元"），在播放线程上朗读 */
    fun speakPayments(payments: List<Payment>) {
        val text = payments.joinToString("，", transform = PaymentDetailFormatter)
        // An empty payment list, or one that formats to nothing, produces no speech and posts
        // nothing.
        if (text.isEmpty()) return
        PlayHandlerProvider().post {
            if (!ttsReady) {
                AppLogCollector.w(TAG, "TTS 未就绪，跳过播报: $text")
                return@post
            }
            // The flag is cleared just before speaking so that only this utterance's onStart can
            // set it.
            ttsUtteranceStarted = false
            // QUEUE_FLUSH drops anything still being spoken. The millisecond-based id gives each
            // utterance its own identifier.
            val result = tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "payment_${System.currentTimeMillis()}")
            AppLogCollector.i(TAG, "播报: $text result=$result")
        }
    }

    fun shutdown() {
        tts?.stop()
        tts?.shutdown()
        tts = null
        ttsReady = false
        // quitSafely lets messages already posted finish. Clearing the handler makes
        // ensurePlayThread build a fresh thread next time.
        playThread?.quitSafely()
        playThread = null
        playHandler = null
    }

    private val DIGITS = arrayOf("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")
    private val UNITS = arrayOf("", "十", "百", "千")

    /** 金额转中文读法：12.5 → "十二元五角"，1005.08 → "一千零五元零八分" */
    fun amountToChinese(amount: Double): String {
        // Works in whole fen after rounding the absolute value, and the sign is added back as "负".
        // 0.05 gives fen 5, yuan 0, jiao 0 and f 5, which reads "五分" with no 元 and no 零.
        val fen = Math.round(Math.abs(amount) * 100)
        val yuan = fen / 100
        val jiao = (fen / 10 % 10).toInt()
        val f = (fen % 10).toInt()
        val sb = StringBuilder()
        if (amount < 0) sb.append("负")
        // The yuan part is shown when nonzero, or when everything is zero. So 0.0 reads "零元".
        if (yuan > 0 || (jiao == 0 && f == 0)) sb.append(integerToChinese(yuan)).append("元")
        if (jiao > 0) sb.append(DIGITS[jiao]).append("角")
        if (f > 0) {
            // "零" bridges a missing jiao only when there are yuan before it. 1005.08 gives fen
            // 100508, yuan 1005, jiao 0 and f 8, which reads "一千零五元零八分".
            if (jiao == 0 && yuan > 0) sb.append("零")
            sb.append(DIGITS[f]).append("分")
        }
        return sb.toString()
    }

    /**
     * Splits n into 4-digit groups for 亿, 万 and units, from the highest down. A zero group after
     * text has started, or a group below 1000, gets a "零" first. For 10005, the 亿 group is 0 and
     * skipped, the 万 group gives "一万", and the units group 5 is below 1000, so the result is
     * "一万零五".
     */
    private fun integerToChinese(n: Long): String {
        if (n == 0L) return "零"
        val groups = arrayOf("", "万", "亿")
        val sb = StringBuilder()
        var pendingZero = false
        for (g in groups.indices.reversed()) {
            val part = (n / Math.pow(10000.0, g.toDouble()).toLong() % 10000).toInt()
            if (part == 0) {
                if (sb.isNotEmpty()) pendingZero = true
                continue
            }
            if (sb.isNotEmpty() && (pendingZero || part < 1000)) sb.append("零")
            sb.append(sectionToChinese(part)).append(groups[g])
            pendingZero = false
        }
        // 一十二 → 十二
        return if (sb.startsWith("一十")) sb.substring(1) else sb.toString()
    }

    /**
     * Reads one 0–9999 group digit by digit. A run of zeros emits a single "零" only when a nonzero
     * digit follows, so 1005 gives "一千零五" and 1200 gives "一千二百".
     */
    private fun sectionToChinese(part: Int): String {
        val sb = StringBuilder()
        var zero = false
        for (i in 3 downTo 0) {
            val d = part / Math.pow(10.0, i.toDouble()).toInt() % 10
            if (d == 0) {
                if (sb.isNotEmpty()) zero = true
            } else {
                if (zero) sb.append("零")
                zero = false
                sb.append(DIGITS[d]).append(UNITS[i])
            }
        }
        return sb.toString()
    }
}
