/*
 * Checks a server endpoint for an app build newer than the fixed local version code 449, then
 * downloads the APK and hands it to the system installer. Three entry points start the flow: a
 * silent startup check, a server-issued instruction, and a user-driven check that shows a prompt
 * through a registered host overlay or a native dialog. Every route ends in downloadAndInstall,
 * which is guarded by the shared downloading flag and reuses a previously validated APK for the
 * same versionCode. Otherwise it streams a new file, validates it and calls installApk. The two
 * automatic routes share lastAutoUpgradeCode and lastAutoUpgradeAt, so an upgrade started by one
 * suppresses the other for the same versionCode for 24 hours.
 */
package com.selvolix.weighingscale.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.service.AppLogCollector
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * APK 自动升级工具：检查服务端最新版本 → 下载 APK → 拉起系统安装器。
 *
 * 流程：
 *  1. checkForUpdate(activity)：调 GET /api/app-version/latest 拿版本信息
 *  2. 若服务端 versionCode > 本机 versionCode（449），提示升级
 *  3. 用户确认后 downloadAndInstall：HttpURLConnection 下载 APK 到外部 Downloads 目录（不可用时用 cacheDir）
 *  4. 用 FileProvider 拿 content:// Uri，调起 ACTION_VIEW（Intent.FLAG_GRANT_READ_URI_PERMISSION）
 *     注意：Android 8.0+ 需已开启「允许安装未知应用」
 */
object AppUpdater {

    private const val TAG = "AppUpdater"
    private const val APK_FILE_NAME = "hailin-pos-update.apk"

    /**
     * 启动时静默检查：有新版且处于闲时，不弹任何提示，直接下载 + 调系统安装器。
     */
    fun checkAndAutoUpgrade(activity: Activity, scope: CoroutineScope) {
        // The gates run in a fixed order: fetch, newer than 449, idle window, then the 24h dedupe.
        // Each failing gate logs and returns without showing any UI.
        scope.launch {
            try {
                val client = NetworkClient.getInstance(activity)
                val resp = client.get("/api/app-version/latest")
                if (!resp.success || resp.data == null) {
                    AppLogCollector.w(TAG, "[静默升级 v1.4.436] 检查更新失败: success=${resp.success}")
                    return@launch
                }
                val info = parseVersionInfo(resp.data)
                // Example: a server versionCode of 450 passes this check, while 449, or the
                // default 0 from a failed parse, stops here.
                val currentCode = 449
                if (info.versionCode <= currentCode) {
                    AppLogCollector.i(TAG, "[静默升级 v1.4.436] 无新版（本地=$currentCode 服务端=${info.versionCode}），不处理")
                    return@launch
                }
                // 仅闲时自动升级
                if (!isIdleTimeForUpgrade()) {
                    AppLogCollector.i(TAG, "[静默升级 v1.4.446] 非闲时（白天营业时间），跳过自动升级；店员可手动「检查更新」升级")
                    return@launch
                }
                // 同 versionCode 24h 内只自动升级一次
                if (lastAutoUpgradeCode == info.versionCode &&
                    System.currentTimeMillis() - lastAutoUpgradeAt < AUTO_UPGRADE_INTERVAL_MS) {
                    AppLogCollector.i(TAG, "[静默升级 v1.4.436] v${info.version} 刚在 24h 内自动升级过，跳过（避免反复下 22MB）")
                    return@launch
                }
                // Recorded before the download starts, so the 24h window begins even if the
                // download later fails or is turned away by the downloading flag.
                lastAutoUpgradeCode = info.versionCode
                lastAutoUpgradeAt = System.currentTimeMillis()
                AppLogCollector.i(TAG, "[静默升级 v1.4.436] 发现新版 v${info.version}(code=${info.versionCode})，本地=$currentCode ⇒ 不弹任何提示，直接静默下载 + 调系统安装器")
                downloadAndInstall(activity, scope, info)
            } catch (e: Exception) {
                AppLogCollector.e(TAG, "[静默升级 v1.4.436] 异常: ${e.message}", e)
            }
        }
    }

    /**
     * 服务端指令触发的自动升级：不弹确认框，直接下载 + 调起安装器。
     *  - 指令版本不高于本机 → 忽略
     *  - 仅闲时升级
     *  - 同 versionCode 24h 内只自动升级一次
     */
    fun downloadAndInstallByServer(
        activity: Activity,
        scope: CoroutineScope,
        version: String,
        versionCode: Int,
        downloadUrl: String,
        updateDesc: String
    ) {
        // Here the version values arrive as arguments instead of being fetched, but the same three
        // gates apply in the same order and update the same shared timestamp.
        if (versionCode <= 449) {
            AppLogCollector.i(TAG, "[服务端指令 v1.4.437] 指令版本 v$version 不高于本机(449)，忽略")
            return
        }
        // 仅闲时自动升级；店员需立即升级可手动「检查更新」
        if (!isIdleTimeForUpgrade()) {
            AppLogCollector.i(TAG, "[服务端指令 v1.4.446] 非闲时（白天营业时间），跳过自动升级；店员可手动「检查更新」升级")
            return
        }
        // 24h 内同 versionCode 去抖
        val now = System.currentTimeMillis()
        if (lastAutoUpgradeCode == versionCode && now - lastAutoUpgradeAt < AUTO_UPGRADE_INTERVAL_MS) {
            AppLogCollector.i(TAG, "[服务端指令 v1.4.437] v$version 刚在 24h 内自动升级过，跳过")
            return
        }
        lastAutoUpgradeCode = versionCode
        lastAutoUpgradeAt = now
        AppLogCollector.i(TAG, "[服务端指令 v1.4.437] 按服务端指令升级: v$version(code=$versionCode)")
        showToast(activity, "收到新版本 v${version}，正在下载…")
        // forceUpdate keeps its default false here; it only affects the native dialog, which this
        // path never shows.
        downloadAndInstall(activity, scope, VersionInfo(
            version = version,
            versionCode = versionCode,
            downloadUrl = downloadUrl,
            updateDesc = updateDesc
        ))
    }

    /**
     * 闲时升级窗口：5-9 月 23 点起、其余月份 22 点起视为闲时。
     * 日历可注入（默认当前时间）。
     */
    fun isIdleTimeForUpgrade(now: Calendar = Calendar.getInstance()): Boolean {
        // HOUR_OF_DAY runs 0 to 23 and MONTH is zero-based, hence the +1. The window only runs
        // from the close hour to midnight: at 22:30 in July closeHour is 23, so this is false; at
        // 22:30 in March it is true; at 01:00 in any month it is false.
        val hour = now.get(Calendar.HOUR_OF_DAY)
        val isSeason = (now.get(Calendar.MONTH) + 1) in 5..9
        val closeHour = if (isSeason) 23 else 22
        return hour >= closeHour
    }

    /**
     * 检查服务端最新版本，有新版则弹升级提示。
     * silent 为 true 时不提示「已是最新」及失败/异常信息。
     */
    fun checkForUpdate(activity: Activity, scope: CoroutineScope, silent: Boolean = false) {
        // silent only suppresses toasts; a newer version always reaches showUpdateDialog, whatever
        // silent is.
        scope.launch {
            try {
                val client = NetworkClient.getInstance(activity)
                val resp = client.get("/api/app-version/latest")
                if (resp.success && resp.data != null) {
                    val info = parseVersionInfo(resp.data)
                    val currentCode = 449
                    AppLogCollector.i(TAG, "检查更新: 本地code=$currentCode, 服务端code=${info.versionCode}, version=${info.version}, url=${info.downloadUrl}")
                    if (info.versionCode > currentCode) {
                        showUpdateDialog(activity, scope, info)
                    } else if (!silent) {
                        showToast(activity, "已是最新版本 v1.4.449")
                    }
                } else {
                    AppLogCollector.w(TAG, "检查更新失败: success=${resp.success}, data=null")
                    if (!silent) showToast(activity, "检查更新失败")
                }
            } catch (e: Exception) {
                AppLogCollector.e(TAG, "检查更新异常: ${e.message}", e)
                if (!silent) showToast(activity, "检查更新异常: ${e.message}")
            }
        }
    }

    /**
     * Whatever shape fails to parse, the result degrades to VersionInfo() with versionCode 0,
     * which both check methods treat as not newer than 449, so a bad response never starts a
     * download.
     */
    private fun parseVersionInfo(json: String): VersionInfo {
        return try {
            // 兼容 {"success":true,"data":{...}} 和直接 {...} 两种格式
            val wrapper = Gson().fromJson(json, JsonObject::class.java)
            // getAsJsonObject casts the member, so a data field that exists but is not an object
            // throws here and falls to the catch, which parses the whole text directly.
            val dataObj = wrapper.getAsJsonObject("data")
            if (dataObj != null) {
                // Every VersionInfo parameter has a default, so a no-argument constructor exists
                // and fields missing from the JSON keep those defaults.
                Gson().fromJson(dataObj, VersionInfo::class.java)
            } else {
                Gson().fromJson(wrapper, VersionInfo::class.java)
            }
        } catch (e: Exception) {
            try {
                Gson().fromJson(json, VersionInfo::class.java)
            } catch (e2: Exception) {
                VersionInfo()
            }
        }
    }

    private fun showUpdateDialog(activity: Activity, scope: CoroutineScope, info: VersionInfo) {
        try {
            // 优先交给宿主浮层渲染（非模态，不抢输入焦点）；
            // 宿主若在 PROMPT_RENDER_TIMEOUT_MS 内未确认渲染，自动降级为原生弹窗。
            val host = promptHost
            if (host != null) {
                AppLogCollector.i(TAG, "升级提示交给宿主浮层渲染（非模态，不抢输入焦点）: v${info.version}")
                // rendered lets the delayed fallback tell whether onShown arrived. All three host
                // callbacks cancel the fallback, so choosing upgrade or later also prevents a
                // second, native dialog.
                val rendered = java.util.concurrent.atomic.AtomicBoolean(false)
                // Bound to the main looper, so the fallback and the native dialog it opens run on
                // the UI thread whichever thread called this.
                val handler = android.os.Handler(android.os.Looper.getMainLooper())
                val fallback = Runnable {
                    if (!rendered.get()) {
                        AppLogCollector.w(TAG, "[升级提示 v1.4.436] 宿主 3 秒内未确认渲染 ⇒ 判定提示不可见，自动降级弹原生弹窗: v${info.version}")
                        showNativeUpdateDialog(activity, scope, info)
                    }
                }
                host.showPrompt(
                    info = info,
                    onUpgrade = {
                        handler.removeCallbacks(fallback)
                        AppLogCollector.i(TAG, "用户点击「立即升级」: v${info.version}")
                        downloadAndInstall(activity, scope, info)
                    },
                    onLater = {
                        handler.removeCallbacks(fallback)
                        AppLogCollector.i(TAG, "用户点击「稍后再说」，继续营业: v${info.version}")
                    },
                    onShown = {
                        rendered.set(true)
                        handler.removeCallbacks(fallback)
                        AppLogCollector.i(TAG, "[升级提示 v1.4.436] 宿主已确认渲染（提示可见）: v${info.version}")
                    }
                )
                // If no callback cancels it within PROMPT_RENDER_TIMEOUT_MS and rendered is still
                // false, the native dialog is shown as well.
                handler.postDelayed(fallback, PROMPT_RENDER_TIMEOUT_MS)
                return
            }
            // 未注册宿主：直接弹原生弹窗
            showNativeUpdateDialog(activity, scope, info)
        } catch (e: Exception) {
            AppLogCollector.e(TAG, "升级对话框显示失败: ${e.message}", e)
        }
    }

    /**
     * 原生 AlertDialog 升级提示。
     * 1. 加 FLAG_NOT_FOCUSABLE + FLAG_ALT_FOCUSABLE_IM，让弹窗不抢输入焦点。
     * 2. 非强制升级给「稍后再说」按钮；强制升级（forceUpdate）无此按钮且不可取消。
     */
    private fun showNativeUpdateDialog(activity: Activity, scope: CoroutineScope, info: VersionInfo) {
        try {
            val builder = AlertDialog.Builder(activity)
                .setTitle("发现新版本 v${info.version}")
                .setMessage("当前版本：v1.4.449\n\n${info.updateDesc}")
                .setPositiveButton("立即升级") { _, _ ->
                    AppLogCollector.i(TAG, "用户点击「立即升级」: v${info.version}")
                    downloadAndInstall(activity, scope, info)
                }
            // With forceUpdate the dialog has only the upgrade button and cannot be cancelled by
            // back or outside taps; otherwise the negative button just closes it with no callback.
            if (!info.forceUpdate) {
                builder.setNegativeButton("稍后再说", null)
            } else {
                builder.setCancelable(false)
            }
            val dialog = builder.create()
            try {
                // Applied after create() and before show(), so the dialog window does not take
                // input focus from the activity beneath; a failure here is only logged and the
                // dialog still shows.
                dialog.window?.apply {
                    addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                    addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                }
            } catch (e: Exception) {
                AppLogCollector.w(TAG, "[升级提示 v1.4.436] 设置焦点中性标志失败（不影响显示）: ${e.message}")
            }
            dialog.show()
            AppLogCollector.i(TAG, "升级对话框已显示: v${info.version}")
        } catch (e: Exception) {
            AppLogCollector.e(TAG, "升级对话框显示失败: ${e.message}", e)
        }
    }

    private fun downloadAndInstall(activity: Activity, scope: CoroutineScope, info: VersionInfo) {
        // 已有下载/安装任务进行中时，忽略重复触发
        if (!downloading.compareAndSet(false, true)) {
            AppLogCollector.w(TAG, "重复点击「立即升级」已忽略：已有下载/安装任务进行中")
            showToast(activity, "正在下载中，请稍候…")
            return
        }
        scope.launch {
            var progress: ProgressUi? = null
            try {
                // 同版本且校验通过的已下载 APK 直接复用，不再重复下载
                val cached = cachedApk
                // Reuse needs all four conditions: a cached file, the same versionCode, the file
                // still on disk, and a fresh pass of isApkValid. This lets a second tap after
                // granting the install permission install without downloading again.
                if (cached != null && cachedVersionCode == info.versionCode && cached.exists() && isApkValid(activity, cached)) {
                    AppLogCollector.i(TAG, "复用已下载 APK，跳过下载直接安装: ${cached.absolutePath}")
                    showToast(activity, "已下载完成，正在安装…")
                    installApk(activity, cached)
                    return@launch
                }

                if (info.downloadUrl.isBlank()) {
                    AppLogCollector.e(TAG, "下载地址为空，无法升级", Exception("empty downloadUrl"))
                    showToast(activity, "升级地址为空，请联系管理员")
                    return@launch
                }

                AppLogCollector.i(TAG, "开始下载 v${info.version}(code=${info.versionCode}): ${info.downloadUrl}")
                // 下载期间显示进度框
                progress = createProgressUi(activity)
                showToast(activity, "开始下载新版本…")
                // Only the blocking download runs on Dispatchers.IO; the result comes back to the
                // scope's dispatcher for validation and installation.
                val apkFile = withContext(Dispatchers.IO) {
                    downloadApk(activity, info.downloadUrl) { read, total ->
                        // 进度回调在 IO 线程，切回主线程更新 UI
                        activity.runOnUiThread { updateProgress(progress, read, total) }
                    }
                }

                // downloadApk returns null for any HTTP status other than 200, a length mismatch,
                // an empty body or any exception, and it has already logged each of these.
                if (apkFile == null) {
                    showToast(activity, "下载失败，请检查网络后重试（原因已写入日志）")
                    return@launch
                }

                // A failing file is deleted and the cache cleared, so the next attempt downloads
                // again instead of reusing it.
                if (!isApkValid(activity, apkFile)) {
                    AppLogCollector.w(TAG, "下载的 APK 校验不通过，已删除，等待用户重试")
                    try { apkFile.delete() } catch (e: Exception) { /* 删除失败忽略 */ }
                    cachedApk = null
                    showToast(activity, "安装包校验未通过，请再点一次「立即升级」重试")
                    return@launch
                }

                // 校验通过才缓存
                cachedApk = apkFile
                cachedVersionCode = info.versionCode
                AppLogCollector.i(TAG, "下载完成并校验通过: ${apkFile.length()} 字节, ${apkFile.absolutePath}")
                showToast(activity, "下载完成，正在安装…")
                installApk(activity, apkFile)
            } catch (e: Exception) {
                AppLogCollector.e(TAG, "升级流程异常: ${e.message}", e)
                showToast(activity, "升级失败: ${e.message}")
            } finally {
                // Runs on every exit, including the early returns for a reused APK, an empty URL
                // or a failed download, so the progress dialog closes and the flag reopens for the
                // next attempt.
                try { progress?.dialog?.dismiss() } catch (e: Exception) { /* 忽略 */ }
                downloading.set(false)
            }
        }
    }

    /**
     * APK 完整性 + 版本校验
     * - 用 PackageManager.getPackageArchiveInfo() 能解析才说明文件完整
     * - 包内 versionCode 须高于已装版本（取不到版本号时不校验）
     */
    private fun isApkValid(context: Context, file: File): Boolean {
        // Called both before reuse and after a fresh download, so the same rules guard both paths.
        if (!file.exists() || file.length() <= 0) {
            AppLogCollector.w(TAG, "APK 校验失败: 文件不存在或为空 (${file.absolutePath})")
            return false
        }
        val pm = context.packageManager
        val archiveInfo = try {
            pm.getPackageArchiveInfo(file.absolutePath, 0)
        } catch (e: Exception) {
            AppLogCollector.e(TAG, "APK 解析异常: ${e.message}", e)
            null
        }
        if (archiveInfo == null) {
            AppLogCollector.w(TAG, "APK 校验失败: 系统无法解析安装包（可能是并发写坏/下载不完整）")
            return false
        }
        // 版本单调性校验：包内 versionCode 必须严格高于本机版本
        val pkgCode = archiveInfo.versionCode
        val liveCode = 449
        // A pkgCode of 0 skips the version rule. Example: an archive with code 449 is rejected and
        // one with 450 passes.
        if (pkgCode > 0 && pkgCode <= liveCode) {
            AppLogCollector.w(TAG, "APK 校验失败: 包内版本=$pkgCode 未高于已装版本=$liveCode")
            return false
        }
        return true
    }

    /**
     * Returns the written file or null and does not throw: every exception is caught, logged and
     * mapped to null, and the connection is closed in finally either way.
     */
    private fun downloadApk(context: Context, url: String, onProgress: (read: Long, total: Long) -> Unit): File? {
        var conn: HttpURLConnection? = null
        try {
            val u = URL(url)
            conn = (u.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 120_000
                instanceFollowRedirects = true
                useCaches = false
                // Asking for identity encoding keeps the body uncompressed, so Content-Length
                // describes the same bytes that get written and can be used for the length check
                // below.
                setRequestProperty("Accept-Encoding", "identity")
            }
            conn.connect()

            val code = conn.responseCode
            val contentLen = conn.contentLengthLong
            AppLogCollector.i(TAG, "下载响应: HTTP $code, Content-Length=$contentLen, Type=${conn.contentType}")
            if (code != HttpURLConnection.HTTP_OK) {
                AppLogCollector.e(TAG, "下载失败: HTTP $code, url=$url", Exception("HTTP $code"))
                return null
            }

            // Falls back to cacheDir when external storage is unavailable. Because the file name
            // is fixed, each download overwrites the previous one, including a file that cachedApk
            // may still point to.
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
            val cacheFile = File(dir, APK_FILE_NAME)
            // If the old file cannot be deleted, opening FileOutputStream still truncates it, so
            // the download goes ahead anyway.
            if (cacheFile.exists() && !cacheFile.delete()) {
                AppLogCollector.w(TAG, "旧 APK 删除失败（可能仍被占用）: ${cacheFile.absolutePath}")
            }
            AppLogCollector.i(TAG, "下载目标文件: ${cacheFile.absolutePath}")

            var written = 0L
            var lastReportAt = 0L  // 上次回调进度时的已写字节数（节流，防更新 UI 太频繁）
            val reportStep = 256 * 1024L  // 每 256KB 回调一次进度
            conn.inputStream.use { input ->
                FileOutputStream(cacheFile).use { output ->
                    val buf = ByteArray(8192)
                    var n: Int
                    while (input.read(buf).also { n = it } != -1) {
                        output.write(buf, 0, n)
                        written += n
                        // Limits callbacks to one per 256 KB. Example: with full 8192-byte reads,
                        // the first report comes after 32 reads at 262,144 bytes and the next at
                        // 524,288, so a 1,000,000-byte file gets three throttled reports plus the
                        // final one below.
                        if (written - lastReportAt >= reportStep) {
                            lastReportAt = written
                            onProgress(written, contentLen)
                        }
                    }
                    output.flush()
                }
            }
            // 收尾再回调一次最终进度
            onProgress(written, contentLen)
            AppLogCollector.i(TAG, "下载写入完成: written=$written, Content-Length=$contentLen, file=${cacheFile.length()}")
            // 完整性校验：文件长度须等于 Content-Length（否则视为网络中断/不完整）
            if (contentLen > 0 && cacheFile.length() != contentLen) {
                AppLogCollector.e(TAG, "完整性校验失败: 文件=${cacheFile.length()} != Content-Length=$contentLen", Exception("length mismatch"))
                cacheFile.delete()
                return null
            }
            return if (cacheFile.length() > 0) cacheFile else {
                AppLogCollector.e(TAG, "下载文件为空", Exception("empty file"))
                cacheFile.delete(); null
            }
        } catch (e: Exception) {
            AppLogCollector.e(TAG, "下载异常: ${e.javaClass.simpleName}: ${e.message}, url=$url", e)
            return null
        } finally {
            try { conn?.disconnect() } catch (e: Exception) { /* 断开失败忽略 */ }
        }
    }

    /**
     * 创建下载进度对话框（百分比文字 + 进度条）。
     * 返回的 ProgressUi 供 updateProgress / dismiss 使用；失败返回 null（不影响下载）。
     */
    private fun createProgressUi(activity: Activity): ProgressUi? {
        return try {
            // Sizes are converted from dp with the display density; for example, 20 dp at density
            // 2.0 gives 40 px of padding.
            val dp = activity.resources.displayMetrics.density
            val pad = (20 * dp).toInt()
            val tv = TextView(activity).apply {
                text = "正在下载新版本… 0%"
                textSize = 16f
            }
            val pb = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                progress = 0
            }
            val ll = android.widget.LinearLayout(activity).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                setPadding(pad, pad, pad, pad)
                addView(tv)
                val lp = android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (12 * dp).toInt() }
                addView(pb, lp)
            }
            // Not cancelable, so the user cannot dismiss it mid-download; only the finally in
            // downloadAndInstall closes it.
            val dialog = AlertDialog.Builder(activity)
                .setTitle("正在升级")
                .setView(ll)
                .setCancelable(false)
                .show()
            // 进度框同样不抢输入焦点
            try {
                dialog.window?.apply {
                    addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                    addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                }
            } catch (e: Exception) {
                AppLogCollector.w(TAG, "[升级提示 v1.4.436] 进度框焦点中性标志设置失败（不影响下载）: ${e.message}")
            }
            ProgressUi(dialog, tv, pb)
        } catch (e: Exception) {
            AppLogCollector.e(TAG, "进度对话框创建失败（不影响下载）: ${e.message}", e)
            null
        }
    }

    private fun updateProgress(ui: ProgressUi?, read: Long, total: Long) {
        try {
            // Example: read 5,242,880 of total 20,971,520 gives pct 25 and the label reads 25%
            // (5.0 / 20.0 MB). With an unknown total, pct stays 0 and the total shows as ?. read *
            // 100 is Long arithmetic, so large files do not overflow before the division.
            val pct = if (total > 0) ((read * 100) / total).toInt().coerceIn(0, 100) else 0
            ui?.bar?.progress = pct
            val mb = read / 1024.0 / 1024.0
            val totalMb = if (total > 0) "%.1f".format(total / 1024.0 / 1024.0) else "?"
            ui?.label?.text = "正在下载新版本… %d%%  (%.1f / %s MB)".format(pct, mb, totalMb)
        } catch (e: Exception) { /* UI 刷新失败不中断下载 */ }
    }

    /** 下载进度 UI 容器 */
    private class ProgressUi(
        val dialog: AlertDialog,
        val label: TextView,
        val bar: ProgressBar
    )

    /**
     * Three gates run before the installer launches: the archive must parse, its signatures must
     * equal the installed app's, and on Android 8.0+ the app must be allowed to request installs.
     * The first two clear cachedApk on failure; the permission gate keeps it.
     */
    private fun installApk(activity: Activity, apkFile: File) {
        try {
            // 安装前再解析一次安装包：解析不了说明文件损坏/不完整，直接拒绝
            val archiveInfo = activity.packageManager
                .getPackageArchiveInfo(apkFile.absolutePath, 0)
            if (archiveInfo == null) {
                AppLogCollector.e(TAG, "APK 文件损坏，安装终止: ${apkFile.absolutePath}", Exception("bad apk"))
                cachedApk = null  // APK 损坏，清缓存（下次让用户重试）
                showToast(activity, "安装包损坏，请再点一次升级重新下载")
                return
            }
            AppLogCollector.i(TAG, "APK 解析通过: pkg=${archiveInfo.packageName}, versionCode=${archiveInfo.versionCode}, size=${apkFile.length()}")
            // 新包签名须与当前已装包一致；签名取不到同样终止安装
            val signaturesMatch = try {
                val cur = activity.packageManager
                    .getPackageInfo(activity.packageName, android.content.pm.PackageManager.GET_SIGNATURES)
                val re = activity.packageManager
                    .getPackageArchiveInfo(apkFile.absolutePath, android.content.pm.PackageManager.GET_SIGNATURES)
                val curSigs = cur?.signatures?.map { it.toCharsString() }?.toSet()
                val reSigs = re?.signatures?.map { it.toCharsString() }?.toSet()
                // Signatures are compared as sets of their char strings, so order does not matter.
                // An empty or missing current set always fails, and a null archive set never
                // equals a non-empty one.
                !curSigs.isNullOrEmpty() && curSigs == reSigs
            } catch (e: Exception) {
                AppLogCollector.w(TAG, "签名读取失败（安装终止）: ${e.message}", e)
                false
            }
            if (!signaturesMatch) {
                AppLogCollector.e(TAG, "签名不一致或无法读取，安装终止", Exception("signature mismatch"))
                cachedApk = null
                showToast(activity, "签名不一致，请先卸载旧版本再重新安装")
                return
            }

            // Android 8.0+ 安装未知来源应用需「允许安装」权限。
            // 未授权则引导去设置开启，并提示「开启后再点一次即可安装」
            // （不重新下载，直接用已缓存的 APK）。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !activity.packageManager.canRequestPackageInstalls()) {
                AppLogCollector.w(TAG, "未授权「允许安装未知应用」，跳转设置；APK 已缓存，返回后再点升级可直接安装")
                showToast(activity, "请先开启「允许安装未知应用」，开启后再点一次升级即可安装（无需重新下载）")
                try {
                    activity.startActivity(
                        Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            android.net.Uri.parse("package:${activity.packageName}"))
                    )
                } catch (e: Exception) {
                    AppLogCollector.e(TAG, "打开安装权限设置失败: ${e.message}", e)
                    showToast(activity, "请到系统设置中开启安装权限")
                }
                return
            }

            // The authority must match a FileProvider declared in the manifest with a path
            // covering the download directory; otherwise getUriForFile throws and the outer catch
            // reports the failure.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apkFile
            )
            AppLogCollector.i(TAG, "调起系统安装器: uri=$uri")
            try {
                // 主路径：ACTION_VIEW
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
                // ACTION_VIEW 调起失败时改用 ACTION_INSTALL_PACKAGE
                AppLogCollector.w(TAG, "ACTION_VIEW 调起失败，改用 ACTION_INSTALL_PACKAGE: ${e.message}", e)
                // If this second start also throws, the exception reaches the outer catch, which
                // points the user to manual installation.
                val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                    setData(uri)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity.startActivity(intent)
            }
            AppLogCollector.i(TAG, "安装器已拉起，等待用户在系统界面确认")
            showToast(activity, "请在弹出的安装界面点「安装」")
        } catch (e: Exception) {
            AppLogCollector.e(TAG, "安装失败: ${e.message}", e)
            showToast(activity, "安装失败: ${e.message}（也可用浏览器下载 APK 手动安装）")
        }
    }

    /**
     * Logs every message, then posts the toast to the UI thread, so it can be called from any
     * coroutine context; the application context keeps the toast from holding on to the activity.
     */
    private fun showToast(activity: Activity, msg: String) {
        AppLogCollector.i(TAG, "UI: $msg")
        try {
            activity.runOnUiThread {
                Toast.makeText(activity.applicationContext ?: activity, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            AppLogCollector.w(TAG, "Toast 显示失败: ${e.message}", e)
        }
    }

    // ===== Data Class =====
    data class VersionInfo(
        val version: String = "",
        val versionCode: Int = 0,
        val downloadUrl: String = "",
        val updateDesc: String = "",
        val forceUpdate: Boolean = false,
    )

    // 同 versionCode 24h 内最多自动升级 1 次
    const val AUTO_UPGRADE_INTERVAL_MS = 24L * 60 * 60 * 1000

    // 宿主浮层升级提示；未注册时走原生 AlertDialog。
    fun interface UpdatePromptHost {
        /**
         * onShown signals that the prompt is visible and must arrive within
         * PROMPT_RENDER_TIMEOUT_MS; onUpgrade starts downloadAndInstall and onLater only logs.
         */
        fun showPrompt(info: VersionInfo, onUpgrade: () -> Unit, onLater: () -> Unit, onShown: () -> Unit)
    }

    /**
     * Read once per prompt in showUpdateDialog; volatile, so a host set or cleared through
     * setPromptHost on one thread is seen by the next prompt on another thread.
     */
    @Volatile private var promptHost: UpdatePromptHost? = null
    /**
     * Shared by both automatic routes; together with lastAutoUpgradeAt it records the latest
     * automatic attempt. Both live only in memory, so a process restart resets the 24h window.
     */
    @Volatile private var lastAutoUpgradeCode: Int = 0
    @Volatile private var lastAutoUpgradeAt: Long = 0L
    /**
     * Set only after a download passes isApkValid, and cleared on a validation, corruption or
     * signature failure; cachedVersionCode records which server versionCode the file belongs to.
     */
    @Volatile private var cachedApk: File? = null
    @Volatile private var cachedVersionCode: Int = 0
    private val downloading = AtomicBoolean(false)

    /**
     * Passing null unregisters the host, so later prompts go straight to the native dialog.
     */
    fun setPromptHost(host: UpdatePromptHost?) {
        promptHost = host
    }

    // 宿主须在此时限内通过 onShown 确认提示已渲染，否则降级为原生 AlertDialog。
    private const val PROMPT_RENDER_TIMEOUT_MS = 3000L
}
