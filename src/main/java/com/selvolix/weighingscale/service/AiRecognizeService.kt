/*
 * Recognizes products from a photo and exchanges learning, correction, model and PLU data with a
 * backend over HTTP. recognize first tries the optional deviceSdkRecognizer. It falls back to
 * recognizeCloud when the recognizer is unset, unavailable, returns nothing or throws. The
 * learning, hard-case and PLU methods each build a snake_case map, post or get it through the
 * shared NetworkClient, and decode replies with one Gson instance. Failures become false, null or
 * an empty list rather than thrown exceptions. Every uploaded image passes through bitmapToBase64,
 * which shrinks it to at most 800 px on its longest side.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.remote.NetworkClient
import java.io.ByteArrayOutputStream

/**
 * AI 识别服务 — 优先走设备 SDK（离线），降级到云端 HTTP API
 *
 *   - 优先通过 DeviceRecognizer 调用设备厂商 SDK（离线识别）
 *   - 设备 SDK 不可用或无结果时降级到云端识别
 *   - AI 学习服务对接（样本录入 + 识别词快速记住）
 *   - 难例回传（纠正识别错误结果）
 *   - 模型更新检查
 *   - PLU 码映射（AI识别 → PLU → 称重）
 */
class AiRecognizeService(context: Context) {

    /**
     * The application context is kept instead of the passed one, so the service does not hold on
     * to an Activity.
     */
    private val appContext = context.applicationContext
    private val gson = Gson()
    /**
     * One NetworkClient instance is shared through getInstance, and all endpoint paths below are
     * relative to it.
     */
    private val networkClient = NetworkClient.getInstance(appContext)

    /** 识别结果 */
    data class RecognizeResult(
        val success: Boolean,
        val source: String = "",
        val candidates: List<AiRecognizeCandidate> = emptyList(),
        val error: String? = null
    )

    /**
     * Gson fills this candidate from snake_case JSON keys. Fields missing from the reply keep the
     * defaults here, so a bare candidate has unit 件 and source cloud.
     */
    data class AiRecognizeCandidate(
        @SerializedName("product_id") val productId: String? = null,
        val name: String = "",
        val price: Double = 0.0,
        val unit: String = "件",
        @SerializedName("is_weighted") val isWeighted: Boolean = false,
        @SerializedName("image_url") val imageUrl: String = "",
        @SerializedName("category_name") val categoryName: String = "",
        val confidence: Double = 0.0,
        val source: String = "cloud",
        val learned: Boolean = false,       // 是否已学习
        @SerializedName("plu_code") val pluCode: String? = null,   // PLU 码
        @SerializedName("sku_code") val skuCode: String? = null,
        val barcode: String? = null,
        @SerializedName("member_price") val memberPrice: Double? = null
    ) {
        // True if the server flag is set or if Product.isWeightUnit accepts the unit, so a
        // candidate can still count as weighted when is_weighted is absent.
        fun isWeightedProduct(): Boolean = isWeighted || Product.isWeightUnit(unit)
        // Computed on each read by delegating to Product.toPricePerKg with the candidate's price
        // and unit.
        val pricePerKg: Double get() = Product.toPricePerKg(price, unit)
    }

    /**
     * 识别 — 优先用本地 AI（设备 SDK，离线），降级走云端
     */
    suspend fun recognize(bitmap: Bitmap): RecognizeResult {
        // ★ 第一优先：本地 AI（设备 SDK，离线识别）
        deviceSdkRecognizer?.let { sdk ->
            if (sdk.isAvailable) {
                // Only Exception is caught, so an SDK failure logs a warning and control falls
                // through to the cloud call instead of failing the scan.
                try {
                    val results = sdk.recognize(bitmap)
                    // An empty list is treated like a miss and also falls through to the cloud.
                    if (results.isNotEmpty()) {
                        AppLogCollector.i("AiRecognize", "[AI识别] 设备SDK识别成功，候选=${results.size}")
                        return RecognizeResult(true, "device_sdk", results)
                    }
                } catch (e: Exception) {
                    AppLogCollector.w("AiRecognize", "[AI识别] 设备SDK识别异常: ${e.message}")
                }
            }
        }

        // ★ 第二优先：云端识别
        return recognizeCloud(bitmap)
    }

    // ═══════════════════════════════════════════════════
    // AI 学习服务
    // ═══════════════════════════════════════════════════

    /**
     * 录入商品样本到云端学习引擎
     * @param productId  商品 ID（可选）
     * @param productName 商品名称
     * @param bitmap     商品图片
     * @return 是否成功
     */
    suspend fun learnSample(
        productId: String?,
        productName: String,
        bitmap: Bitmap,
        branchId: String? = null
    ): Boolean {
        return try {
            // Quality 75 is used for learning uploads, while cloud recognition uses 80.
            val imageBase64 = bitmapToBase64(bitmap, quality = 75)
            val body = mutableMapOf<String, Any?>(
                "product_name" to productName,
                "image_base64" to imageBase64,
                "upload_source" to "app"
            )
            // Optional ids are added only when non-null, so the server sees an absent key rather
            // than a null value.
            if (productId != null) body["product_id"] = productId
            if (branchId != null) body["branch_id"] = branchId

            // Both a reply with success false and a thrown exception return false; only the log
            // line shows which one happened.
            val response = networkClient.post("/api/ai-learning/sample", body)
            if (response.success) {
                AppLogCollector.i("AiRecognize", "[学习] 样本录入成功: $productName")
                true
            } else {
                AppLogCollector.w("AiRecognize", "[学习] 样本录入失败: ${response.error}")
                false
            }
        } catch (e: Exception) {
            AppLogCollector.w("AiRecognize", "[学习] 样本录入异常: ${e.message}")
            false
        }
    }

    /**
     * 快速学习（别名学习）— 把 AI 识别词与商品绑定
     * 例如：AI识别出"苹果"，但实际是"红富士"，告诉系统 AI识别"苹果" → "红富士"
     * @param aiLabel    AI 原始识别结果词
     * @param productId  映射到的商品 ID
     * @param bitmap     可选，附带样本图
     * @return 是否成功
     */
    suspend fun quickLearn(
        aiLabel: String,
        productId: String?,
        productName: String?,
        bitmap: Bitmap? = null
    ): Boolean {
        return try {
            // product_id is always put in the map, even when null, while product_name is added
            // only when it is neither null nor blank.
            val body = mutableMapOf<String, Any?>(
                "ai_label" to aiLabel,
                "product_id" to productId
            )
            if (!productName.isNullOrBlank()) body["product_name"] = productName
            // The sample image is optional here, unlike in learnSample.
            if (bitmap != null) body["image_base64"] = bitmapToBase64(bitmap, quality = 75)

            val response = networkClient.post("/api/ai-learning/quick-learn", body)
            if (response.success) {
                AppLogCollector.i("AiRecognize", "[学习] 已记住识别词「$aiLabel」→ $productName")
                true
            } else {
                AppLogCollector.w("AiRecognize", "[学习] 别名学习失败: ${response.error}")
                false
            }
        } catch (e: Exception) {
            AppLogCollector.w("AiRecognize", "[学习] 别名学习异常: ${e.message}")
            false
        }
    }

    /**
     * 查询已学习的商品列表
     * @return 已学习商品列表
     */
    suspend fun getLearnedProducts(): List<LearnedProduct> {
        // Any failure, whether a non-success reply, a parse error or a missing data or products
        // node, returns an empty list without logging.
        return try {
            val response = networkClient.get("/api/ai-learning/products")
            if (!response.success) return emptyList()
            val result = gson.fromJson(response.data, LearnedProductsResponse::class.java)
            result?.data?.products ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    // ═══════════════════════════════════════════════════
    // 模型更新检查
    // ═══════════════════════════════════════════════════

    /**
     * 检查是否有新模型可用
     * @return 模型信息，null 表示无新模型或查询失败
     */
    suspend fun checkModelUpdate(): ModelUpdateInfo? {
        // A null return covers three cases the caller cannot tell apart: no new model, a failed
        // request and an unparseable reply.
        return try {
            val response = networkClient.get("/api/ai-cloud/model/latest")
            if (!response.success) return null
            val result = gson.fromJson(response.data, ModelUpdateResponse::class.java)
            // Only hasModel == true counts; a missing or null flag means no update.
            if (result?.data?.hasModel == true) {
                // Fields missing inside model become an empty string or 0.0 instead of null.
                val m = result.data.model
                ModelUpdateInfo(
                    modelName = m?.modelName ?: "",
                    version = m?.version ?: "",
                    fileUrl = m?.fileUrl ?: "",
                    fileHash = m?.fileHash ?: "",
                    accuracy = m?.accuracy ?: 0.0
                )
            } else null
        } catch (_: Exception) {
            null
        }
    }

    // ═══════════════════════════════════════════════════
    // 难例回传（纠正识别错误结果）
    // ═══════════════════════════════════════════════════

    /**
     * 难例回传 — 识别错误时上报正确商品信息
     * @param bitmap              识别失败的图片
     * @param wrongLabel          AI 错误识别结果词（可选）
     * @param correctProductId    正确商品 ID
     * @param correctProductName  正确商品名称
     * @param correctPluCode      正确 PLU 码（可选）
     * @param weightKg            称重重量（公斤，可选）
     * @param branchId            门店 ID（可选）
     */
    suspend fun reportHardCase(
        bitmap: Bitmap,
        wrongLabel: String?,
        correctProductId: String?,
        correctProductName: String,
        correctPluCode: String? = null,
        weightKg: Double? = null,
        branchId: String? = null
    ): Boolean {
        return try {
            // The image and correct name are always sent; each of the other five fields is added
            // only when non-null.
            val body = mutableMapOf<String, Any?>(
                "image_base64" to bitmapToBase64(bitmap, quality = 75),
                "correct_product_name" to correctProductName
            )
            if (wrongLabel != null) body["wrong_label"] = wrongLabel
            if (correctProductId != null) body["correct_product_id"] = correctProductId
            if (correctPluCode != null) body["correct_plu_code"] = correctPluCode
            if (weightKg != null) body["weight_kg"] = weightKg
            if (branchId != null) body["branch_id"] = branchId

            val response = networkClient.post("/api/ai-cloud/hard-case", body)
            if (response.success) {
                AppLogCollector.i("AiRecognize", "[难例] 回传成功: $correctProductName")
                true
            } else {
                AppLogCollector.w("AiRecognize", "[难例] 回传失败: ${response.error}")
                false
            }
        } catch (e: Exception) {
            AppLogCollector.w("AiRecognize", "[难例] 回传异常: ${e.message}")
            false
        }
    }

    // ═══════════════════════════════════════════════════
    // PLU 码映射（AI识别 → PLU → 称重）
    // ═══════════════════════════════════════════════════

    /**
     * 获取 PLU 映射表
     * @param branchId 门店 ID（可选）
     * @return PLU 映射列表
     */
    suspend fun getPluMappings(branchId: String? = null): List<PluMapping> {
        return try {
            // With a branchId, the id is appended as given in a branch_id query parameter;
            // otherwise the unfiltered list is requested.
            val url = if (branchId != null) "/api/ai-cloud/plu-mapping?branch_id=$branchId"
                      else "/api/ai-cloud/plu-mapping"
            val response = networkClient.get(url)
            if (!response.success) return emptyList()
            val result = gson.fromJson(response.data, PluMappingResponse::class.java)
            // Missing data or mappings nodes, like failed requests, give an empty list.
            result?.data?.mappings ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    // ─── 设备 SDK 识别 ───

    interface DeviceRecognizer {
        /**
         * recognize reads this before every call, so an implementation can switch itself off at
         * runtime.
         */
        val isAvailable: Boolean
        /**
         * Not a suspend function, so it runs on whatever context recognize is called from.
         */
        fun recognize(bitmap: Bitmap): List<AiRecognizeCandidate>
    }

    /**
     * Null by default, which sends every recognize call straight to the cloud until a recognizer
     * is assigned.
     */
    var deviceSdkRecognizer: DeviceRecognizer? = null

    // ─── 内部：云端识别 ───

    var lastTopLabel: String? = null
        /**
         * Only recognizeCloud writes this, so a device-SDK hit leaves the label from the previous
         * cloud call in place.
         */
        private set

    private suspend fun recognizeCloud(bitmap: Bitmap): RecognizeResult {
        return try {
            val imageBase64 = bitmapToBase64(bitmap, quality = 80)
            // This body uses camelCase keys and asks for the top 5 candidates.
            val body = mapOf("imageBase64" to imageBase64, "topN" to 5)
            val response = networkClient.post("/api/ai-recognize", body)
            if (!response.success) {
                return RecognizeResult(false, error = response.error)
            }

            // A null data field becomes an empty string, which yields no candidates and so the
            // failure result "未识别到商品".
            val dataJson = response.data ?: ""
            val candidates = parseCandidates(dataJson)
            var topLabel: String? = null
            var engineUsed: String? = null
            var source: String? = null
            // The reply is parsed a second time just for metadata; a failure here leaves those
            // fields null but keeps the candidates.
            try {
                val full = gson.fromJson(dataJson, AiRecognizeResponse::class.java)
                topLabel = full?.data?.topLabel
                source = full?.data?.source
                engineUsed = full?.data?.engineUsed
            } catch (_: Exception) {}
            lastTopLabel = topLabel

            if (candidates.isEmpty()) {
                RecognizeResult(false, source ?: "cloud", error = "未识别到商品")
            } else {
                // ★ 在日志中标注识别来源：本地模型 / 云端
                val sourceTag = when {
                    // Example: source "fewshot" logs 本地模型, "my_Cloud_x" logs 云端 through the
                    // case-insensitive contains, null logs 未知, and any other value is logged
                    // unchanged.
                    source == "fewshot" || source == "local" -> "本地模型"
                    // && binds tighter than ||, so the null check guards only the contains call,
                    // and the two fixed names match on their own.
                    source != null && source.contains("cloud", ignoreCase = true) || source == "baidu" || source == "aliyun_fv" -> "云端"
                    source == null -> "未知"
                    else -> source
                }
                AppLogCollector.i("AiRecognize", "[AI识别] ${sourceTag}识别成功(source=$source, engine=$engineUsed)，候选=${candidates.size}")
                // A null source is reported as cloud in the result even though the log said
                // unknown.
                RecognizeResult(true, source ?: "cloud", candidates)
            }
        } catch (e: Exception) {
            // Exceptions from encoding, networking or parsing all become an unsuccessful result
            // tagged cloud.
            RecognizeResult(false, "cloud", error = "云端识别失败: ${e.message}")
        }
    }

    // ─── 工具方法 ───

    private fun parseCandidates(json: String): List<AiRecognizeCandidate> {
        return try {
            // The wrapped form is tried first; if it parses but has no candidates, the list is
            // empty and the array form is not tried.
            val result = gson.fromJson(json, AiRecognizeResponse::class.java)
            result?.data?.candidates ?: emptyList()
        } catch (e: Exception) {
            // 响应不是包装对象时，按候选数组解析
            try {
                // Reached only when the wrapped parse throws, for example when the top level is a
                // bare JSON array of candidates.
                val type = object : TypeToken<List<AiRecognizeCandidate>>() {}.type
                gson.fromJson<List<AiRecognizeCandidate>>(json, type) ?: emptyList()
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    /**
     * Shared image helpers that need no instance state.
     */
    companion object {
        fun bitmapToBase64(bitmap: Bitmap, quality: Int = 80): String {
            // Example: a 4000x3000 photo has ratio 0.2 and is sent as 800x600 before JPEG
            // compression.
            val scaled = scaleDown(bitmap, 800)
            val stream = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the JSON
            // string value.
            return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
        }

        fun base64ToBitmap(base64: String): Bitmap? {
            return try {
                // DEFAULT decoding accepts line-wrapped input; malformed Base64 throws and returns
                // null, and bytes that are not an image make decodeByteArray return null.
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (e: Exception) { null }
        }

        private fun scaleDown(bitmap: Bitmap, maxDim: Int): Bitmap {
            val largest = maxOf(bitmap.width, bitmap.height)
            // Images already within maxDim are returned as the same object, without a copy.
            if (largest <= maxDim) return bitmap
            val ratio = maxDim.toFloat() / largest
            // The floor of 1 keeps extreme shapes valid: 8000x5 scales by 0.1 to 800x0.5, which
            // truncates to 0 and is raised to 1.
            val newW = (bitmap.width * ratio).toInt().coerceAtLeast(1)
            val newH = (bitmap.height * ratio).toInt().coerceAtLeast(1)
            return Bitmap.createScaledBitmap(bitmap, newW, newH, true)
        }
    }

    // ─── 数据类 ───

    /** 已学习商品 */
    data class LearnedProduct(
        @SerializedName("product_id") val productId: String? = null,
        @SerializedName("product_name") val productName: String = "",
        @SerializedName("sample_count") val sampleCount: Int = 0,
        @SerializedName("verified_count") val verifiedCount: Int = 0
    )

    /** 模型更新信息 */
    data class ModelUpdateInfo(
        val modelName: String,
        val version: String,
        val fileUrl: String,
        val fileHash: String,
        val accuracy: Double
    )

    /** PLU 映射 */
    data class PluMapping(
        @SerializedName("ai_label") val aiLabel: String = "",
        @SerializedName("product_id") val productId: String? = null,
        @SerializedName("plu_code") val pluCode: String? = null,
        @SerializedName("barcode") val barcode: String? = null,
        @SerializedName("sku_code") val skuCode: String? = null,
        @SerializedName("product_name") val productName: String? = null,
        val price: Double = 0.0,
        @SerializedName("member_price") val memberPrice: Double? = null,
        val priority: Int = 0
    )
}
