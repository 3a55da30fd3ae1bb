/*
 * Renders a price label to an ARGB bitmap and packs a bitmap into a TSPL BITMAP command. One
 * render path draws a data-file template's elements at their pixel coordinates. The other lays out
 * a LabelTemplate's fields at fixed fractions of the height, converting mm to pixels from the dpi.
 * On that second path one shared Paint goes through the draw helpers, so a color, size or typeface
 * that a helper sets carries into the next helper. Both paths flip the canvas by 180° for reversed
 * printing before anything is drawn, and toTsplBitmapCommand then thresholds the result to one bit
 * per pixel.
 */
package com.selvolix.weighingscale.service

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import com.selvolix.weighingscale.data.model.LabelTemplate
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * 📐 标签位图渲染引擎 — 将模板+商品数据渲染为 Bitmap，并可转换为 TSPL BITMAP 指令。
 *
 * 模板尺寸 mm 按 dpi 换算像素：dpi < 300 时 8 px/mm，dpi >= 300 时 12 px/mm。
 */
class LabelBitmapRenderer(private val dpi: Int = 203) {

    companion object {
        private const val TAG = "LabelRenderer"
        /** 模板 mm → 像素换算口径：203DPI ≈ 8 px/mm；300DPI ≈ 12 px/mm */
        private const val MM_TO_PX_203 = 8.0
        private const val MM_TO_PX_300 = 12.0
    }

    /** 当前 DPI 对应的 px/mm 换算口径 */
    private val mmToPx: Double
        get() = if (dpi >= 300) MM_TO_PX_300 else MM_TO_PX_203

    // ── 数据文件模板渲染 ───────────────────────────────
    /**
     * 直接渲染数据文件模板（LabelTemplateData）。
     * 元素按文件内数组顺序绘制。
     */
    fun render(tmplData: LabelTemplateData): Bitmap {
        // Width and height are used directly as pixels; no mm or dpi conversion applies on this
        // path.
        var widthPx  = tmplData.widthPx
        var heightPx = tmplData.heightPx
        Log.i(TAG, "🎨 渲染数据文件模板: ${tmplData.name} ${widthPx}×${heightPx}px direction=${tmplData.direction} " +
                "elements=${tmplData.elements.size}")
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        // 反向打印：整画布 180° 旋转
        if (tmplData.isReversed()) {
            // translate followed by scale(-1,-1) maps (x,y) to (w−x, h−y), so on a 400×240 bitmap
            // an element at (10,20) lands at (390,220), upside down; it must run before any
            // drawing to take effect.
            canvas.translate(widthPx.toFloat(), heightPx.toFloat())
            canvas.scale(-1f, -1f)
            Log.i(TAG, "  🔄 反向打印: Canvas变换 translate($widthPx,$heightPx) + scale(-1,-1)")
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Later elements paint over earlier ones where they overlap.
        for (el in tmplData.elements) {
            when (el.type.uppercase()) {
                "RECTANGLE" -> drawRectangle(canvas, el)
                else -> {
                    // reset also clears anti-aliasing, so it is turned back on right after; this
                    // keeps one element's settings from leaking into the next.
                    paint.reset()
                    paint.isAntiAlias = true
                    // An unparsable color falls back to black instead of aborting the render.
                    paint.color = try { Color.parseColor(el.color) } catch (_: Exception) { Color.BLACK }
                    // fontSize 直接按 px 使用，不按 dpi 缩放
                    paint.textSize = el.fontSize
                    paint.isFakeBoldText = el.isBold
                    paint.textAlign = when (el.textAlign.uppercase()) {
                        "CENTER" -> Paint.Align.CENTER
                        "RIGHT"  -> Paint.Align.RIGHT
                        else     -> Paint.Align.LEFT
                    }
                    // The type is matched a second time here, so any type other than TEXT or
                    // BARCODE gets its paint set up but nothing drawn.
                    when (el.type.uppercase()) {
                        "TEXT" -> canvas.drawText(el.content, el.x.toFloat(), el.y.toFloat(), paint)
                        "BARCODE" -> drawBarcodeBox(canvas, el.content, el.x, el.y, el.width, el.height)
                        // 其它类型不绘制
                    }
                }
            }
        }
        Log.i(TAG, "  ✅ 渲染完成: ${bitmap.byteCount / 1024}KB")
        return bitmap
    }

    private fun drawRectangle(canvas: Canvas, el: TemplateElement) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // 先填充（如有），再描边
        if (el.fillColor.isNotEmpty()) {
            paint.style = Paint.Style.FILL
            paint.color = try { Color.parseColor(el.fillColor) } catch (_: Exception) { Color.YELLOW }
            canvas.drawRect(el.x.toFloat(), el.y.toFloat(), (el.x + el.width).toFloat(), (el.y + el.height).toFloat(), paint)
        }
        // A strokeWidth of zero or less means no outline.
        if (el.strokeWidth > 0f) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = el.strokeWidth
            paint.color = try { Color.parseColor(el.color) } catch (_: Exception) { Color.BLACK }
            canvas.drawRect(el.x.toFloat(), el.y.toFloat(), (el.x + el.width).toFloat(), (el.y + el.height).toFloat(), paint)
        }
    }

    private fun drawBarcodeBox(canvas: Canvas, barcode: String, x: Int, y: Int, bw: Int, bh: Int) {
        // Blank content draws nothing, not even the frame.
        if (barcode.isBlank()) return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        paint.color = Color.BLACK
        canvas.drawRect(x.toFloat(), y.toFloat(), (x + bw).toFloat(), (y + bh).toFloat(), paint)
        paint.style = Paint.Style.FILL
        paint.textSize = 10f  // 条码数字缩小，不撑破框
        paint.textAlign = Paint.Align.CENTER
        paint.strokeWidth = 0f
        // The +4 baseline offset roughly centres the 10px text vertically: a 40px-high box at
        // y=100 gets its baseline at 124.
        canvas.drawText("* $barcode *", (x + bw/2).toFloat(), (y + bh/2 + 4).toFloat(), paint)
        paint.textAlign = Paint.Align.LEFT
    }

    fun render(tmpl: LabelTemplate, label: PriceLabel): Bitmap {
        // At 203 dpi a 50×30 mm template gives 400×240 px; at 300 dpi the same template gives
        // 600×360 px. toInt drops any fractional pixel.
        val widthPx = (tmpl.width * mmToPx).toInt()
        val heightPx = (tmpl.height * mmToPx).toInt()

        Log.i(TAG, "🎨 开始渲染: ${tmpl.name} ${tmpl.width}×${tmpl.height}mm → ${widthPx}×${heightPx}px @${dpi}DPI direction=${tmpl.printDirection}")

        // 创建 Bitmap
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 填充背景
        canvas.drawColor(Color.parseColor(tmpl.backgroundColor))

        // 反向打印：用 Canvas 变换实现 180° 旋转
        // translate 到对角 + scale(-1,-1) = 先翻转坐标系，然后所有绘制自动旋转180°
        if (tmpl.printDirection == 1) {
            canvas.translate(widthPx.toFloat(), heightPx.toFloat())
            canvas.scale(-1f, -1f)
            Log.i(TAG, "  🔄 反向打印: Canvas已应用 translate($widthPx,$heightPx) + scale(-1,-1)")
        }

        // 设置画笔
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // drawPrice and drawMemberPrice restore textColor after drawing, but drawSpec and
        // drawDates leave the shared paint black. DEFAULT_BOLD, set by drawProductName, is never
        // reset.
        paint.color = Color.parseColor(tmpl.textColor)

        // 左右内边距为宽度的 5%，顶部边距为高度的 4%
        val padding = (widthPx * 0.05).toInt()
        val usablePadding = (heightPx * 0.04).toInt()
        val cw = widthPx - padding * 2

        // ═══ 各区域按高度百分比纵向排布 ═══

        // 商品名称
        if (tmpl.showProductName) {
            drawProductName(canvas, paint, label, tmpl, padding, usablePadding, cw, widthPx, heightPx)
        }

        // 售价（大字）
        if (tmpl.showPrice) {
            // Each section's top is an integer percentage of the height. At 240 px the price
            // starts at 60, the member price at 96, the spec at 120, unit/weight at 139, the
            // barcode at 163 and the dates at 220.
            drawPrice(canvas, paint, label, tmpl, padding, heightPx * 25 / 100, cw, widthPx, heightPx)
        }

        // 会员价
        if (tmpl.showMemberPrice) {
            drawMemberPrice(canvas, paint, label, tmpl, padding, heightPx * 40 / 100, cw, widthPx, heightPx)
        }

        // 规格
        if (tmpl.showSpec) {
            drawSpec(canvas, paint, label, padding, heightPx * 50 / 100, cw)
        }

        // 单位 + 重量
        if (tmpl.showUnit || tmpl.showWeight) {
            drawUnitWeight(canvas, paint, label, tmpl, padding, heightPx * 58 / 100, cw, widthPx)
        }

        // 条码框
        if (tmpl.showBarcode) {
            drawBarcode(canvas, label, tmpl, padding, heightPx * 68 / 100, cw, widthPx, heightPx)
        }

        // 底部日期（空值显示 --），位于条码之下
        if (tmpl.showProductionDate || tmpl.showExpiryDate) {
            drawDates(canvas, paint, label, tmpl, padding, heightPx * 92 / 100, cw, heightPx)
        }

        Log.i(TAG, "  ✅ 渲染完成: ${widthPx}×${heightPx}px, ${bitmap.byteCount / 1024}KB")
        return bitmap
    }

    /** 商品名称（粗体大字，字号随宽度） */
    private fun drawProductName(canvas: Canvas, paint: Paint, label: PriceLabel, tmpl: LabelTemplate,
                                x: Int, y: Int, cw: Int, w: Int, h: Int) {
        // Each helper treats y as the top edge and adds textSize to get the baseline. The name
        // size is 8% of the width clamped to 12–28, so 400 px gives 32, clamped to 28.
        paint.textSize = (w * 0.08f).coerceIn(12f, 28f)
        paint.isFakeBoldText = true
        paint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText(label.name, x.toFloat(), y + paint.textSize, paint)
    }

    /** 售价（红色大字+¥符号） */
    private fun drawPrice(canvas: Canvas, paint: Paint, label: PriceLabel, tmpl: LabelTemplate,
                          x: Int, y: Int, cw: Int, w: Int, h: Int) {
        // At 400 px wide the size is 40, clamped to 36. The price is shown with two decimals, so
        // 12.5 becomes ¥12.50.
        paint.textSize = (w * 0.1f).coerceIn(16f, 36f)
        paint.isFakeBoldText = true
        paint.color = Color.RED
        val priceText = "¥${"%.2f".format(label.price)}"
        canvas.drawText(priceText, x.toFloat(), y + paint.textSize, paint)
        paint.color = Color.parseColor(tmpl.textColor) // 恢复
    }

    /** 会员价（橙色中等字） */
    private fun drawMemberPrice(canvas: Canvas, paint: Paint, label: PriceLabel, tmpl: LabelTemplate,
                                x: Int, y: Int, cw: Int, w: Int, h: Int) {
        // A memberPrice of zero or below falls back to 95% of the price: a price of 10.00 shows
        // 会员价 ¥9.50.
        val mp = if (label.memberPrice > 0) label.memberPrice else label.price * 0.95
        paint.textSize = (w * 0.06f).coerceIn(10f, 22f)
        paint.isFakeBoldText = false
        paint.color = Color.parseColor("#FF6600")
        val mpText = "会员价 ¥${"%.2f".format(mp)}"
        canvas.drawText(mpText, x.toFloat(), y + paint.textSize, paint)
        paint.color = Color.parseColor(tmpl.textColor)
    }

    /** 规格（灰色小字） */
    private fun drawSpec(canvas: Canvas, paint: Paint, label: PriceLabel, x: Int, y: Int, cw: Int) {
        paint.textSize = 12f
        paint.isFakeBoldText = false
        paint.color = Color.GRAY
        // A null spec prints as --.
        canvas.drawText("规格: ${label.spec ?: "--"}", x.toFloat(), y + paint.textSize, paint)
        paint.color = Color.BLACK
    }

    /** 单位 + 称重重量（同一行） */
    private fun drawUnitWeight(canvas: Canvas, paint: Paint, label: PriceLabel, tmpl: LabelTemplate,
                               x: Int, y: Int, cw: Int, w: Int) {
        paint.textSize = (w * 0.055f).coerceIn(10f, 20f)
        paint.isFakeBoldText = false

        val parts = mutableListOf<String>()
        if (tmpl.showUnit) parts.add("单位: ${label.unit}")
        // Weight appears only when positive, with three decimals, so 0.5 prints as 重量: 0.500kg. If
        // neither part is added, nothing is drawn.
        if (tmpl.showWeight && label.weight > 0) {
            parts.add("重量: ${"%.3f".format(label.weight)}kg")
        }
        if (parts.isNotEmpty()) canvas.drawText(parts.joinToString("  "), x.toFloat(), y + paint.textSize, paint)
    }

    /** 条码框（带边框 + 数字居中） */
    private fun drawBarcode(canvas: Canvas, label: PriceLabel, tmpl: LabelTemplate,
                            x: Int, y: Int, cw: Int, w: Int, h: Int) {
        val barcode = label.barcode
        if (barcode.isBlank()) return

        // The frame height is 18% of the label height clamped to 30–60 px, so 240 px gives 43. The
        // frame spans the full content width.
        val barcodeH = (h * 0.18).toInt().coerceIn(30, 60)

        // 画边框
        val framePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        framePaint.style = Paint.Style.STROKE
        framePaint.strokeWidth = 2f
        framePaint.color = Color.BLACK
        canvas.drawRect(x.toFloat(), y.toFloat(), (x + cw).toFloat(), (y + barcodeH).toFloat(), framePaint)

        // 画数字
        framePaint.style = Paint.Style.FILL
        framePaint.textSize = 12f
        framePaint.textAlign = Paint.Align.CENTER
        framePaint.isFakeBoldText = true
        framePaint.strokeWidth = 0f
        // With the frame at y=163 and a height of 43, the baseline is 163+21+5=189.
        canvas.drawText("* $barcode *", (x + cw / 2).toFloat(), (y + barcodeH / 2 + 5).toFloat(), framePaint)
        framePaint.textAlign = Paint.Align.LEFT
        framePaint.isFakeBoldText = false
    }

    /**
     * 底部日期（灰色小字）。
     *
     * 日期为空时显示 "--"。
     */
    private fun drawDates(canvas: Canvas, paint: Paint, label: PriceLabel, tmpl: LabelTemplate,
                          x: Int, y: Int, cw: Int, h: Int) {
        // At 92% of the height plus a 9px text size, a 240 px label puts the date baseline at 229,
        // just inside the bottom edge.
        paint.textSize = 9f
        paint.isFakeBoldText = false
        paint.color = Color.GRAY

        val parts = mutableListOf<String>()
        if (tmpl.showProductionDate) parts.add("生产: ${label.productionDate.ifEmpty { "--" }}")
        if (tmpl.showExpiryDate) parts.add("保质: ${label.expiryDate.ifEmpty { "--" }}")

        // If only one date flag is set, the line holds just that part, with no separator.
        canvas.drawText(parts.joinToString("  |  "), x.toFloat(), y + paint.textSize, paint)
        paint.color = Color.BLACK
    }

    /** Bitmap 转 TSC BITMAP 指令（供打印服务使用） */
    @Throws(IOException::class)
    fun toTsplBitmapCommand(bitmap: Bitmap, offsetX: Int = 0, offsetY: Int = 0): ByteArray {
        val baos = ByteArrayOutputStream()
        // Each row is padded to whole bytes: a width of 401 px gives 51 bytes per row.
        val widthBytes = (bitmap.width + 7) / 8

        // TSC BITMAP 格式: BITMAP x,y,width(bytes),height,mode,<binary-data>
        val header = "BITMAP $offsetX,$offsetY,$widthBytes,${bitmap.height},0,"
        baos.write(header.toByteArray())

        // 将 Bitmap 转为 1-bit 位图数据（每行按字节补齐）
        for (row in 0 until bitmap.height) {
            var byteVal = 0
            var bitPos = 0
            for (col in 0 until bitmap.width) {
                val pixel = bitmap.getPixel(col, row)
                // A pixel whose luminance is below 128 sets its bit (red text counts as dark), and
                // the leftmost pixel goes in the most significant bit.
                val brightness = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000 // 亮度
                // Pure red (255,0,0) gives a luminance of 76 and sets its bit; mid gray
                // (128,128,128) gives exactly 128 and stays unset.
                if (brightness < 128) { // 黑色像素
                    byteVal = byteVal or (1 shl (7 - bitPos))
                }
                bitPos++
                if (bitPos == 8) {
                    baos.write(byteVal)
                    byteVal = 0
                    bitPos = 0
                }
            }
            // A partial last byte is written with its unused low bits at zero, so every row has
            // exactly widthBytes bytes. For 401 px that is 50 full bytes plus one byte in which
            // only the top bit can be set.
            if (bitPos > 0) baos.write(byteVal)
        }

        return baos.toByteArray()
    }
}
