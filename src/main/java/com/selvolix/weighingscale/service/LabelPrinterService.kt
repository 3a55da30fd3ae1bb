/*
 * Prints price and store-code labels on TSPL printers. Each label is drawn into a bitmap, either
 * from a bound template file or by LabelBitmapRenderer with the label's LabelTemplate, and then
 * wrapped as SIZE/GAP/CLS, a BITMAP command and PRINT. printLabels hands the list to
 * printLabelsJob on an IO scope. sendViaUsb, sendViaNetwork and saveToFile are the internal
 * transports for that job.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.ui.pages.SplitPiece
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 价签打印服务（TSPL）
 * 价签先渲染为位图（LabelTemplateEngine 模板文件优先，否则 LabelBitmapRenderer 按 LabelTemplate 排版），
 * 再转 TSPL BITMAP 指令；发送顺序：USB → 网络 → 保存到 cacheDir 文件。
 */
class LabelPrinterService(private val context: Context, internal val config: PrinterConfig) {
    internal val TAG = "LabelPrinter"

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val renderer = LabelBitmapRenderer()
    private val templateEngine = LabelTemplateEngine(context)

    fun printLabels(labels: List<PriceLabel>, callback: (Boolean, String) -> Unit) {
        // The first overload only launches the job. The callback thread is whatever printLabelsJob
        // uses.
        scope.launch { printLabelsJob(this@LabelPrinterService, labels, callback) }
    }

    /** 分切标签：每块按 kg 计价打印，onResult 回调 Result（失败带原因） */
    fun printLabels(pieces: List<SplitPiece>, productionDate: String, onResult: (Result<String>) -> Unit) {
        // Each split piece becomes a label priced per kg, using the piece amount as the price and
        // the shared production date.
        val labels = pieces.map { piece ->
            PriceLabel(
                barcode = piece.barcode,
                name = piece.name,
                price = piece.amount,
                unit = "kg",
                weight = piece.weight,
                productionDate = productionDate
            )
        }
        // Adapts the (Boolean, String) callback to Result. A failure message becomes the exception
        // message.
        printLabels(labels) { ok, msg ->
            onResult(if (ok) Result.success(msg) else Result.failure(Exception(msg)))
        }
    }

    fun generateLabelCommands(label: PriceLabel): ByteArray {
        // A label without its own template gets a default LabelTemplate, which is used only when
        // the template engine returns null.
        val tmpl = label.labelTemplate ?: LabelTemplate()
        val bitmap = templateEngine.loadAndBind(label)?.let { renderer.render(it) } ?: renderer.render(tmpl, label)
        return bitmapToTspl(bitmap)
    }

    fun generateStoreCodeLabelCommands(label: StoreCodeLabel): ByteArray {
        // 40×30mm @203DPI
        val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        // The canvas is painted white first, because a new ARGB_8888 bitmap starts fully
        // transparent.
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 26f; typeface = Typeface.DEFAULT_BOLD }
        // Text is placed by baseline y: 44 for the bold name, then 100, 150 and 200 for the
        // smaller lines.
        canvas.drawText(label.productName, 16f, 44f, paint)
        paint.typeface = Typeface.DEFAULT
        paint.textSize = 22f
        canvas.drawText("店码: ${label.storeCode}", 16f, 100f, paint)
        canvas.drawText("有效期: ${label.expiryDate}", 16f, 150f, paint)
        // The batch line is skipped when batchNo is empty, which leaves that space blank.
        if (label.batchNo.isNotEmpty()) canvas.drawText("批号: ${label.batchNo}", 16f, 200f, paint)
        return bitmapToTspl(bitmap)
    }

    /** TSPL: SIZE/GAP/CLS + BITMAP + PRINT，尺寸按 8 px/mm 由位图换算 */
    private fun bitmapToTspl(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        // Label size comes from integer division by 8 px/mm. A 320×240 bitmap gives "SIZE 40 mm,30
        // mm", and widths that are not a multiple of 8 are truncated.
        out.write("SIZE ${bitmap.width / 8} mm,${bitmap.height / 8} mm\r\nGAP 2 mm,0 mm\r\nCLS\r\n".toByteArray())
        out.write(renderer.toTsplBitmapCommand(bitmap))
        out.write("\r\nPRINT 1,1\r\n".toByteArray())
        return out.toByteArray()
    }

    internal suspend fun sendViaUsb(data: ByteArray): Boolean = withContext(Dispatchers.IO) {
        // An empty printerName is passed as null, so the device lookup is not filtered by name.
        val device = UsbCommunicationUtils.findLabelPrinterDevice(context, config.printerName.ifEmpty { null })
        if (device == null) {
            AppLogCollector.w(TAG, "[价签] 未找到价签打印机")
            return@withContext false
        }
        val result = UsbCommunicationUtils.writeToDevice(context, device, data)
        AppLogCollector.i(TAG, "[价签] USB写入: ${result.success} ${result.bytesWritten} ${result.message}")
        result.success
    }

    internal fun sendViaNetwork(data: ByteArray): Boolean {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(config.ipAddress, config.port), 5000)
                socket.getOutputStream().apply { write(data); flush() }
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Network send error: ${e.message}")
            false
        }
    }

    internal fun saveToFile(commands: ByteArray, prefix: String) {
        try {
            // The millisecond timestamp in the name keeps successive saves with the same prefix
            // from overwriting each other.
            val file = File(context.cacheDir, "${prefix}_${System.currentTimeMillis()}.bin")
            FileOutputStream(file).use { it.write(commands) }
            Log.i(TAG, "Commands saved to: ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Save file error: ${e.message}")
        }
    }

    fun release() {
        // Cancels any print jobs still running on the IO scope.
        scope.cancel()
    }
}
