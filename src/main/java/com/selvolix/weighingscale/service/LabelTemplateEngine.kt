/*
 * Reads a JSON label layout from the app's assets with Gson, then fills "#{key}" placeholders in
 * each element's content from a string map. The PriceLabel overloads pick the asset file from the
 * label's template type, build that map from the label's fields, and then call the map-based
 * loadAndBind, which returns null on any failure. Binding rewrites the parsed elements in place,
 * and every call opens and parses the asset again.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.selvolix.weighingscale.data.model.LabelTemplateType
import java.io.InputStreamReader

/**
 * 标签模板引擎
 *
 * 职责:
 *   1. 从 assets 加载 JSON 模板图纸
 *   2. 数据绑定: 将 #{productName} 等占位符替换为真实数据
 *
 * 设计要点:
 *   - 支持 from Label 对象或直接 Map 传入数据
 */
class LabelTemplateEngine(private val context: Context) {

    companion object {
        private const val TAG = "LabelTemplateEngine"
        /**
         * Used when the caller passes no file name, and as the PriceLabel fallback when the
         * template type is unset or unmatched and not complex.
         */
        private const val DEFAULT_TEMPLATE = "price_tag_template.json"
    }

    private val gson = Gson()

    /**
     * 加载模板并绑定数据
     *
     * @param fileName assets 中的 JSON 模板文件名
     * @param productData 商品数据映射 (key → 显示文本)
     * @return 已绑定数据的标签模板数据
     */
    fun loadAndBind(
        fileName: String = DEFAULT_TEMPLATE,
        productData: Map<String, String>
    ): LabelTemplateData? {

        // Any exception from opening, parsing or binding is logged and turned into a null return,
        // so callers check for null instead of catching.
        return try {
            // 1. 从 assets 读取 JSON
            val inputStream = context.assets.open(fileName)
            val reader = InputStreamReader(inputStream, Charsets.UTF_8)
            val template = gson.fromJson(reader, LabelTemplateData::class.java)
            reader.close()
            inputStream.close()

            Log.i(TAG, "📄 模板加载: $fileName (${template.widthPx}×${template.heightPx}px, " +
                    "${template.elements.size}个元素, 方向=${template.direction})")

            // 2. 遍历元素，替换占位符
            var replacedCount = 0
            // Each productData entry is tried against each element. replace() swaps every
            // occurrence of that placeholder, but replacedCount rises only once per key per
            // element: content "#{price}/#{unit}" with price "12.50" and unit "kg" becomes
            // "12.50/kg" and adds 2. Placeholders with no matching key stay as literal text.
            template.elements.forEach { element ->
                var content = element.content
                productData.forEach { (key, value) ->
                    val placeholder = "#{$key}"
                    if (content.contains(placeholder)) {
                        content = content.replace(placeholder, value)
                        replacedCount++
                    }
                }
                // Writes the text back onto the parsed element, so the returned template carries
                // the bound content.
                element.content = content
            }

            Log.i(TAG, "  🔗 数据绑定: ${productData.size}个字段, " +
                    "替换${replacedCount}处占位符")
            Log.d(TAG, "  📋 数据: $productData")

            template
        } catch (e: Exception) {
            Log.e(TAG, "❌ 模板加载失败: ${e.message}", e)
            null
        }
    }

    /**
     * 加载模板并绑定数据 (自动根据 LabelTemplateType 选模板 + PriceLabel 自动提取字段)
     *
     * 模板选择规则:
     *   - 有 LabelTemplateType → 对应尺寸的模板文件 (BLANK_40X30 / BLANK_30X40 / BLANK_32X20 → price_tag_40x30.json)
     *   - 否则为复杂模板 → price_tag_70x38a.json
     *   - 否则 → 默认模板
     */
    fun loadAndBind(label: PriceLabel): LabelTemplateData? {
        val tpl = label.labelTemplate
        // False when the label has no template or the template has no type, so such labels fall
        // through to DEFAULT_TEMPLATE.
        val isComplex = tpl?.templateType?.isComplex ?: false

        // 根据模板类型选对应的模板文件
        val fileName = when (tpl?.templateType) {
            // Listed types choose their file before isComplex is consulted, so isComplex only
            // matters for types not named here.
            LabelTemplateType.STANDARD_78X38  -> "price_tag_78x38.json"
            LabelTemplateType.STANDARD_70X38A -> "price_tag_70x38a.json"
            LabelTemplateType.STANDARD_70X38B -> "price_tag_70x38b.json"
            LabelTemplateType.STANDARD_38X70  -> "price_tag_38x70.json"
            LabelTemplateType.BLANK_60X40     -> "price_tag_60x40.json"
            // These three blank sizes share one layout file.
            LabelTemplateType.BLANK_40X30,
            LabelTemplateType.BLANK_30X40,
            LabelTemplateType.BLANK_32X20     -> "price_tag_40x30.json"
            else -> if (isComplex) "price_tag_70x38a.json" else DEFAULT_TEMPLATE
        }

        // 从 PriceLabel 自动映射到模板占位符
        val data = mapOf(
            "productName" to label.name,
            "price" to String.format("%.2f", label.price),
            "memberPrice" to String.format("%.2f", label.memberPrice),
            "spec" to label.spec.ifEmpty { "--" },
            "unit" to label.unit,
            "weight" to if (label.weight > 0) String.format("%.3f", label.weight) else "--",
            "barcode" to label.barcode.ifEmpty { label.name },
            "origin" to label.origin.ifEmpty { "--" },
            "grade" to label.grade.ifEmpty { "--" },
            "productionDate" to label.productionDate.ifEmpty { "--" },
            "expiryDate" to label.expiryDate.ifEmpty { "--" }
        )

        // Prices always get two decimals. Weight gets three decimals only when positive, so 1.2345
        // gives "1.235" and 0 gives "--". Empty spec, origin, grade and date values show "--", and
        // an empty barcode falls back to the product name.
        Log.i(TAG, "🔍 模板选择: type=${tpl?.templateType} isComplex=$isComplex → $fileName")
        return loadAndBind(fileName, data)
    }

    /**
     * 加载模板 (兼容旧 API, 内部转调 loadAndBind)
     */
    @Deprecated("请使用 loadAndBind(label)")
    fun loadAndBind(fileName: String, label: PriceLabel): LabelTemplateData? {
        // Builds the same field map as loadAndBind(label), but uses the caller's file name instead
        // of choosing one by template type.
        val data = mapOf(
            "productName" to label.name,
            "price" to String.format("%.2f", label.price),
            "memberPrice" to String.format("%.2f", label.memberPrice),
            "spec" to label.spec.ifEmpty { "--" },
            "unit" to label.unit,
            "weight" to if (label.weight > 0) String.format("%.3f", label.weight) else "--",
            "barcode" to label.barcode.ifEmpty { label.name },
            "origin" to label.origin.ifEmpty { "--" },
            "grade" to label.grade.ifEmpty { "--" },
            "productionDate" to label.productionDate.ifEmpty { "--" },
            "expiryDate" to label.expiryDate.ifEmpty { "--" }
        )
        return loadAndBind(fileName, data)
    }
}
