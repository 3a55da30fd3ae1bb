/*
 * Schedules an exact wake-up alarm for the next of three daily hour marks, and uploads log content
 * that was appended since the last upload. It runs at startup and on each alarm-triggered call.
 * schedule arms the alarm and starts a background catch-up run. uploadIfDue blocks overlapping
 * runs with an atomic flag, compares the current slot key with the last successful one, and then
 * calls uploadDelta. uploadDelta copies up to 2 MB per log file, starting at that file's saved
 * byte offset, into a temp file and posts it through uploadOne. Progress lives in
 * SharedPreferences: per-file offsets advance only after the server accepts a piece, and the slot
 * key is stored only after a successful non-forced run.
 */
package com.selvolix.weighingscale.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.selvolix.weighingscale.data.remote.NetworkClient
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 【日志每日 3 时段自动静默上传】
 *
 * 每日 09:00 / 14:00 / 21:00 各自动上传一次运行日志到服务器。
 * 按【日志文件 + 字节偏移】记录已上传进度，时段间新增内容接力上传：
 *   - 启动检查：已过的时段视为到期 → 上传自上次偏移至今的新增内容。
 *   - 不重复：按 (日期_时段) 去重；本时段已传过则跳过。
 *   - 续传：每次从「上次上传偏移」续传到当前文件末尾（单片段有上限）。
 *
 * URL/门店/设备标识 每次上传只确定一次并复用。
 * 上传接口："/api/logs/upload_log"。
 */
object LogAutoUploader {

    private const val TAG = "LogAutoUploader"

    const val ACTION_AUTO_UPLOAD = "com.selvolix.weighingscale.action.AUTO_UPLOAD_LOG"
    /**
     * Fixed request code, so every alarmIntent call resolves to the same PendingIntent and a newly
     * set alarm replaces the pending one instead of adding a second.
     */
    private const val ALARM_REQUEST_CODE = 90420

    /** 每日上传时段（小时）。 */
    private val SLOTS = intArrayOf(9, 14, 21)

    /** 单片段上限 2MB，防超大文件一次读入内存；剩余内容留待后续上传。 */
    private const val MAX_DELTA_BYTES = 2_097_152

    private const val PREFS_NAME = "log_auto_upload"
    /**
     * Holds the slot key of the last successful scheduled upload, in the form yyyyMMdd_H as built
     * by dueSlot.
     */
    private const val KEY_LAST_SLOT = "last_success_slot"
    private const val KEY_LAST_TIME = "last_upload_time"
    private const val KEY_LAST_ERROR = "last_error"
    /** 各日志文件的已上传字节偏移，文件级粒度：key = "offset_<文件名>"。 */
    private const val PREFIX_OFFSET = "offset_"

    /**
     * SimpleDateFormat is not thread-safe. Both formatters are only used inside the
     * uploading-guarded section of uploadIfDue, which keeps their use serialized.
     */
    private val dayFmt = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
    private val stampFmt = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA)
    /**
     * Set for the whole duration of an upload run. A second caller gets SKIPPED instead of reading
     * the same offsets twice.
     */
    private val uploading = AtomicBoolean(false)

    enum class UploadResult { SUCCESS, NO_CONTENT, FAILED, SKIPPED }

    // ═══════════════════════════════════════════════════════════════
    // 调度
    // ═══════════════════════════════════════════════════════════════

    /** 启动入口：排定下一个精确闹钟 + 立即补传一次（补齐已过但未传的内容）。 */
    fun schedule(context: Context) {
        // The alarm is armed before the catch-up upload starts, so a failing or slow upload cannot
        // leave the app without a next trigger.
        scheduleNext(context)
        // 启动补传放后台线程，避免阻塞主线程；uploadIfDue 有重入防护
        Thread {
            // The exception is ignored because uploadIfDue already logs failures and turns them
            // into FAILED.
            try { uploadIfDue(context.applicationContext, reason = "启动检查") } catch (e: Exception) {}
        }.start()
    }

    /** 仅重新排定下一个精确闹钟。 */
    fun scheduleNext(context: Context) {
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val triggerAt = nextTriggerAt()
            val pi = alarmIntent(context)
            try {
                // Setting an exact alarm can throw SecurityException when the exact-alarm
                // permission is missing. In that case an inexact alarm for the same time is used.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } catch (se: SecurityException) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                AppLogCollector.w(TAG, "【日志自动上传】精确闹钟权限未授予，已降级为非精确闹钟")
            }
        } catch (e: Exception) {
            AppLogCollector.w(TAG, "【日志自动上传】闹钟排程失败", e)
        }
    }

    /** 计算下一个 9:00/14:00/21:00（当前时刻 1 秒之后最近的一个）的触发时刻。 */
    private fun nextTriggerAt(): Long {
        // The candidate must lie more than 1000 ms in the future. At 13:59:59.5, 14:00 is only 0.5
        // s away, so 21:00 is returned. At 10:30, 09:00 has passed and 14:00 is returned.
        val now = Calendar.getInstance()
        val c = now.clone() as Calendar
        for (h in SLOTS) {
            c.set(Calendar.HOUR_OF_DAY, h)
            c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
            if (c.timeInMillis > now.timeInMillis + 1000) return c.timeInMillis
        }
        // 当天 21:00 已过 → 次日 09:00
        c.add(Calendar.DAY_OF_YEAR, 1)
        c.set(Calendar.HOUR_OF_DAY, SLOTS.first())
        c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    private fun alarmIntent(context: Context): PendingIntent {
        val intent = Intent(context, LogUploadReceiver::class.java).setAction(ACTION_AUTO_UPLOAD)
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        // On Android 12 and later a PendingIntent must declare its mutability, and this one is
        // never modified.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags = flags or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, flags)
    }

    // ═══════════════════════════════════════════════════════════════
    // 上传判定 + 执行（统一入口）
    // ═══════════════════════════════════════════════════════════════

    /** 返回最近一个已过期（now >= slot 时刻）的时段，用于生成上传批次标识。 */
    private fun dueSlot(now: Calendar): String? {
        val h = now.get(Calendar.HOUR_OF_DAY)
        // Picks the latest slot hour that has been reached. At 13:05 this is 9, giving "<date>_9".
        // Before 09:00 there is none, so the result is null. The hour is not zero-padded.
        val slot = SLOTS.lastOrNull { h >= it } ?: return null
        return dayFmt.format(now.time) + "_" + slot
    }

    /**
     * @param force true=忽略时段去重，强制上传（手动点击用）。
     * @param full  true=从各日志文件头全量重传（绕过增量偏移；手动点击用）。
     *              启动检查传 false，按增量偏移续传。
     */
    fun uploadIfDue(context: Context, reason: String, force: Boolean = false, full: Boolean = false): UploadResult {
        // Atomically claims the upload flag. If another run already holds it, the call returns
        // immediately without reading any offsets.
        if (!uploading.compareAndSet(false, true)) {
            AppLogCollector.d(TAG, "【日志自动上传】已有上传任务在进行，跳过($reason)")
            return UploadResult.SKIPPED
        }
        return try {
            val app = context.applicationContext
            val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val now = Calendar.getInstance()
            val slotKey = dueSlot(now)
            if (!force) {
                if (slotKey == null) return UploadResult.SKIPPED          // 尚未到首个时段(09:00)
                if (slotKey == prefs.getString(KEY_LAST_SLOT, "")) return UploadResult.SKIPPED // 本时段已传
            }
            // A forced call before 09:00 has no slot key, so its uploads are labelled "manual".
            val result = uploadDelta(app, reason, slotKey ?: "manual", full)
            // 仅非强制上传成功时推进时段去重；手动 force 不影响时段记录
            if (!force && result == UploadResult.SUCCESS) {
                // Only SUCCESS records the slot. After FAILED or NO_CONTENT, a later call in the
                // same slot tries again.
                prefs.edit().putString(KEY_LAST_SLOT, slotKey)
                    .putLong(KEY_LAST_TIME, System.currentTimeMillis()).apply()
            }
            if (result == UploadResult.FAILED) {
                prefs.edit().putString(KEY_LAST_ERROR, "$reason @ ${Date()}").apply()
            }
            result
        } catch (e: Exception) {
            AppLogCollector.e(TAG, "【日志自动上传】异常($reason)", e)
            UploadResult.FAILED
        } finally {
            // Released in finally, so the early SKIPPED returns and any exceptions also free the
            // flag.
            uploading.set(false)
        }
    }

    /**
     * 供"立即上传日志"使用：强制上传，绕过时段去重；在后台线程回调结果(Boolean ok, String msg)。
     */
    fun uploadNow(context: Context, onResult: (Boolean, String) -> Unit) {
        // onResult is invoked on this worker thread, not on the main thread.
        Thread {
            // 手动全量重传(full=true)：从日志文件头整文件传，不走增量偏移
            val result = uploadIfDue(context.applicationContext, reason = "手动上传", force = true, full = true)
            // An empty log directory, or no new bytes, is reported as ok.
            val ok = result == UploadResult.SUCCESS || result == UploadResult.NO_CONTENT
            val msg = when (result) {
                UploadResult.SUCCESS -> "日志上传成功"
                UploadResult.NO_CONTENT -> "暂无日志内容"
                UploadResult.FAILED -> "日志上传失败（详见运行日志）"
                UploadResult.SKIPPED -> "已有上传任务在进行，请稍后重试"
            }
            onResult(ok, msg)
        }.start()
    }

    // ═══════════════════════════════════════════════════════════════
    // 增量上传核心
    // ═══════════════════════════════════════════════════════════════

    private fun uploadDelta(app: Context, reason: String, slot: String, full: Boolean): UploadResult {
        val logDir = File(app.filesDir, "logs")
        // listFiles returns null when the logs directory is missing; that case becomes an empty
        // list. Files are processed in name order.
        val files = logDir.listFiles { f -> f.isFile && f.name.startsWith("app_log_") && f.name.endsWith(".txt") }
            ?.sortedBy { it.name } ?: emptyList()
        if (files.isEmpty()) {
            AppLogCollector.w(TAG, "【日志自动上传】无日志文件可传($reason)")
            return UploadResult.NO_CONTENT
        }

        var uploadedAny = false
        var success = true
        var uploadedBytes = 0L
        var parts = 0
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val deviceId = try {
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        } catch (e: Exception) { "unknown" }
        val store = resolveStoreName(app)        // 门店名只取一次

        for (file in files) {
            val fileLen = file.length()
            val offKey = PREFIX_OFFSET + file.name
            // full=true(手动全量重传)：从文件头0传，不读增量偏移；否则按偏移续传
            var offset = if (full) 0L else prefs.getLong(offKey, 0L)
            // A saved offset beyond the current length means the file shrank, so it is re-sent
            // from the start.
            if (offset > fileLen) offset = 0L                       // 文件比偏移短（被清空/轮转）→ 从头传
            if (fileLen <= offset) continue                         // 无新增，跳过

            // Limits one piece to MAX_DELTA_BYTES. With a 5,000,000-byte file at offset 1,000,000,
            // 2,097,152 bytes are sent and the next run resumes at 3,097,152. The cap keeps toInt
            // in range.
            val span = minOf(fileLen - offset, MAX_DELTA_BYTES.toLong()).toInt()
            val buf = ByteArray(span)

            var readErr: Exception? = null
            try {
                RandomAccessFile(file, "r").use { raf ->
                    raf.seek(offset)
                    raf.readFully(buf)
                }
            } catch (e: Exception) { readErr = e }
            // A read failure counts as attempted, so the run ends as FAILED rather than
            // NO_CONTENT. The offset stays where it was, so the piece is retried later.
            if (readErr != null) {
                AppLogCollector.e(TAG, "【日志自动上传】读取日志片段失败 ${file.name}", readErr)
                success = false
                uploadedAny = true
                continue
            }

            // The timestamp and source name make the temp file unique per piece. It is deleted in
            // finally whatever the upload outcome.
            val tmp = File(app.cacheDir, "uplog_${stampFmt.format(Date())}_${file.name}")
            try {
                tmp.writeBytes(buf)
                uploadedAny = true
                val ok = uploadOne(app, tmp, deviceId, store, reason, slot, file.name, offset, offset + span)
                if (ok) {
                    val stored = prefs.getLong(offKey, 0L)
                    // Keeps a larger stored offset if it still lies within the file. A full
                    // re-upload of bytes 0–2,097,152 then leaves a stored 3,000,000 unchanged
                    // instead of rewinding incremental progress.
                    val next = if (stored in (offset + span)..fileLen) stored else offset + span
                    prefs.edit().putLong(offKey, next).apply()   // 推进偏移
                    uploadedBytes += span
                    parts++
                } else success = false
            } finally {
                tmp.delete()
            }
        }

        // Reached only when every file was skipped because it had no new bytes.
        if (!uploadedAny) {
            AppLogCollector.i(TAG, "【日志自动上传】无新增内容($reason, slot=$slot)")
            return UploadResult.NO_CONTENT
        }
        // A single failed piece makes the whole run FAILED, even though offsets for pieces that
        // succeeded have already advanced.
        return if (success) {
            AppLogCollector.i(TAG, "【日志自动上传】成功($reason, slot=$slot, 片段=$parts, 字节=$uploadedBytes, 门店=$store)")
            UploadResult.SUCCESS
        } else {
            AppLogCollector.w(TAG, "【日志自动上传】部分失败($reason, slot=$slot, 成功片段=$parts)")
            UploadResult.FAILED
        }
    }

    private fun uploadOne(app: Context, temp: File, deviceId: String, store: String,
                          reason: String, slot: String, srcName: String, from: Long, to: Long): Boolean {
        return try {
            // The trailing slash is trimmed so that joining it with the endpoint path does not
            // produce a double slash.
            val base = NetworkClient.getInstance(app).baseUrl.trimEnd('/')
            if (base.isEmpty()) {
                AppLogCollector.w(TAG, "【日志自动上传】服务器地址未配置")
                return false
            }
            // A fresh client is built for each piece, with a longer read and write timeout than
            // connect timeout to allow for large bodies.
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
            val fileBody = temp.asRequestBody("text/plain".toMediaTypeOrNull())
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", temp.name, fileBody)
                .addFormDataPart("device_id", deviceId)
                .addFormDataPart("store_name", store)
                .addFormDataPart("meta", "auto=1|reason=$reason|slot=$slot|src=$srcName|range=$from-$to|v=1.4.420")
                .build()
            val req = Request.Builder().url("$base/api/logs/upload_log").post(body).build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // Acceptance requires an HTTP success status and a body that contains a code-zero
                // marker or the success text. The body is matched as plain text and is not parsed
                // as JSON.
                val ok = resp.isSuccessful && (text.contains("\"code\":0") || text.contains("\"code\": 0") || text.contains("日志上传成功"))
                if (!ok) AppLogCollector.w(TAG, "【日志自动上传】服务端返回异常 http=${resp.code} body=${text.take(200)}")
                ok
            }
        } catch (e: Exception) {
            AppLogCollector.e(TAG, "【日志自动上传】上传失败(${reason}, $srcName)", e)
            false
        }
    }

    /** 从 offline_data/settings.json 提取门店名称。 */
    private fun resolveStoreName(app: Context): String {
        return try {
            val file = File(File(app.filesDir, "offline_data"), "settings.json")
            if (!file.exists()) return "未知门店"
            // Takes the first branchName string value by regex. A value containing an escaped
            // quote is cut off at that quote.
            val match = Regex("\"branchName\"\\s*:\\s*\"([^\"]*)\"").find(file.readText())
            // A missing or blank name falls back to the placeholder store name.
            match?.groupValues?.getOrNull(1)?.trim().orEmpty().ifEmpty { "未知门店" }
        } catch (e: Exception) { "未知门店" }
    }
}
