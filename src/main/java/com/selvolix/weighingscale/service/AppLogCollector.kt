/*
 * Fans every log call out to logcat, to an in-memory list capped at the newest 2000 entries, and,
 * after init, to a per-day append-only text file. One lock on the entries list guards the list,
 * the file appends and both date formatters, which are shared SimpleDateFormat instances and are
 * not thread-safe.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 运行日志收集器
 *
 * 每条日志同时写入 logcat、内存列表（日志页显示）和 filesDir/logs/app_log_yyyyMMdd.txt
 * （LogAutoUploader 按偏移增量上传这些文件）。init 之前的日志只进 logcat 和内存。
 */
object AppLogCollector {

    private const val MAX_ENTRIES = 2000

    data class LogEntry(
        val time: Long,
        val level: String,
        val tag: String,
        val message: String
    )

    private val entries = ArrayList<LogEntry>()
    private var logDir: File? = null
    /**
     * Both formatters are used only while the entries lock is held.
     */
    private val dayFmt = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
    private val timeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA)

    fun init(context: Context) {
        // init sets only the directory. Entries written before it are never copied into a file.
        logDir = File(context.applicationContext.filesDir, "logs").apply { mkdirs() }
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        add("D", tag, msg, null)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        add("I", tag, msg, null)
    }

    fun w(tag: String, msg: String, t: Throwable? = null) {
        Log.w(tag, msg, t)
        add("W", tag, msg, t)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
        add("E", tag, msg, t)
    }

    /** 内存中的最近日志（最新在后） */
    fun getLogs(): List<LogEntry> = synchronized(entries) { entries.toList() }

    /** 当天日志文件；未初始化或尚无日志时为 null */
    fun getLogFile(): File? = logDir?.let { File(it, "app_log_${synchronized(entries) { dayFmt.format(Date()) }}.txt") }?.takeIf { it.exists() }

    fun clearLogs() {
        synchronized(entries) {
            entries.clear()
            // Deletes every day's app_log_ file, not only today's, while holding the same lock
            // that add writes under.
            logDir?.listFiles { f -> f.name.startsWith("app_log_") }?.forEach { it.delete() }
        }
    }

    private fun add(level: String, tag: String, msg: String, t: Throwable?) {
        val now = System.currentTimeMillis()
        // The stack trace is folded into the message text, so the memory entry and the file line
        // both carry it.
        val text = if (t != null) "$msg\n${Log.getStackTraceString(t)}" else msg
        synchronized(entries) {
            entries.add(LogEntry(now, level, tag, text))
            // Trims the oldest entries in one step. For example, at 2001 entries the first one is
            // removed.
            if (entries.size > MAX_ENTRIES) entries.subList(0, entries.size - MAX_ENTRIES).clear()
            // Before init this returns early, after the memory entry is added but before any file
            // write.
            val dir = logDir ?: return
            try {
                val date = Date(now)
                File(dir, "app_log_${dayFmt.format(date)}.txt")
                    .appendText("${timeFmt.format(date)} $level/$tag: $text\n")
            } catch (e: Exception) {
                Log.e("AppLogCollector", "写日志文件失败: ${e.message}")
            }
        }
    }
}
