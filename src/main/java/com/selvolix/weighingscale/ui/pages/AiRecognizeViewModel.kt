/*
 * Holds the state of a screen that identifies a product from a photo. An image comes in by capture
 * or gallery pick, `recognize` sends it to `AiRecognizeService`, and the returned candidates are
 * stored. The user then picks one of those candidates, or picks from a debounced remote product
 * search. Every change goes through one `MutableStateFlow` of `AiRecognizeState` and uses `copy`,
 * so fields not named in an update keep their values. `learnSelected` reads the selected candidate
 * and the captured bitmap from state, so it has to run before `onAddedToCart`, which clears both.
 */
package com.selvolix.weighingscale.ui.pages

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.ui.main.ServerProductData
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.data.repository.NonNullStringAdapterFactory
import com.selvolix.weighingscale.service.AiRecognizeService
import com.selvolix.weighingscale.service.AppLogCollector
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AiRecognizeViewModel(application: Application) : AndroidViewModel(application) {

    private val recognizeService = AiRecognizeService(application)

    /**
     * Holds the pending remote search so each new query can cancel the previous one before it
     * runs.
     */
    private var manualSearchJob: Job? = null
    private val _state = MutableStateFlow(AiRecognizeState())
    val state: StateFlow<AiRecognizeState> = _state.asStateFlow()

    fun reset() {
        _state.value = AiRecognizeState()
    }

    fun searchManualProductsRemote(query: String) {
        val trimmed = query.trim()
        // The cancel comes before the empty check, so clearing the query also stops a search that
        // is still waiting.
        manualSearchJob?.cancel()
        if (trimmed.isEmpty()) {
            _state.update { it.copy(manualRemoteResults = emptyList(), manualRemoteSearching = false) }
            return
        }
        manualSearchJob = viewModelScope.launch {
            // This is a 300 ms debounce. Typing "a", "ap", "app" quickly cancels the first two
            // jobs during their delay, so only one request is sent.
            delay(300)
            _state.update { it.copy(manualRemoteSearching = true) }
            try {
                val nonNullGson = GsonBuilder().registerTypeAdapterFactory(
                    NonNullStringAdapterFactory()
                ).create()
                val resp = NetworkClient.getInstance(getApplication<Application>()).get(
                    "/api/products", mapOf("keyword" to trimmed, "pageSize" to 30)
                )
                // A failed or blank response gives an empty result list, not an error message.
                val list: List<Product> = if (resp.success && !resp.data.isNullOrBlank()) {
                    parseBy(nonNullGson, resp.data!!)
                } else emptyList()
                _state.update { it.copy(manualRemoteResults = list, manualRemoteSearching = false) }
            } catch (e: Exception) {
                AppLogCollector.w("AiRecognize", "手动选择远程搜索失败: ${e.message}")
                _state.update { it.copy(manualRemoteResults = emptyList(), manualRemoteSearching = false) }
            }
        }
    }

    /**
     * Tries to read the body as a JSON array of `Product` first. If that throws or yields nothing,
     * it falls back to an object wrapper holding `ServerProductData` items, converted with
     * `toProduct`. For example, a body of "[]" parses as empty, and then `asJsonObject` throws on
     * the array, so the method logs and returns empty.
     */
    private fun parseBy(gson: Gson, json: String): List<Product> {
        return try {
            val type = object : TypeToken<List<Product>>() {}.type
            // An object body (not a plain array) is read from data.list or list below
            var list: List<Product> = try {
                gson.fromJson<List<Product>>(json, type)
            } catch (_: Exception) {
                null
            } ?: emptyList()
            if (list.isEmpty()) {
                val obj = JsonParser.parseString(json).asJsonObject
                val dataArr = obj.getAsJsonObject("data")?.getAsJsonArray("list")
                    ?: obj.getAsJsonArray("list")
                // When neither `data.list` nor `list` exists, the result is empty rather than an
                // error.
                list = if (dataArr == null) emptyList<Product>()
                else gson.fromJson<List<ServerProductData>>(dataArr, object : TypeToken<List<ServerProductData>>() {}.type)?.map { it.toProduct() } ?: emptyList<Product>()
            }
            list
        } catch (e: Exception) {
            AppLogCollector.w("AiRecognize", "商品解析失败: ${e.message}")
            emptyList<Product>()
        }
    }

    fun onImageCaptured(bitmap: Bitmap) {
        // A new image clears the error, candidates and selection, so results from the previous
        // photo are not tied to this one. `aiTopLabel` is left as it was.
        _state.update { it.copy(capturedBitmap = bitmap, error = null, candidates = emptyList(), selectedCandidate = null) }
    }

    fun onImagePicked(context: Context, uri: Uri) {
        try {
            // Decodes the full image on the calling thread. Any read failure is shown through
            // `error` instead of changing the image.
            val bitmap = @Suppress("DEPRECATION") MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
            onImageCaptured(bitmap)
        } catch (e: Exception) {
            _state.update { it.copy(error = "读取图片失败: ${e.message}") }
        }
    }

    fun onError(message: String) {
        _state.update { it.copy(error = message) }
    }

    fun recognize(context: Context) {
        // With no captured image the call does nothing and sets no error.
        val bitmap = _state.value.capturedBitmap ?: return
        viewModelScope.launch {
            // Old candidates and selection are cleared before the suspending call, so the UI never
            // shows stale results while recognition runs.
            _state.update { it.copy(isRecognizing = true, error = null, candidates = emptyList(), selectedCandidate = null) }

            AppLogCollector.i("AiRecognize", "[AI识别] 开始识别，图片已就绪")

            // `aiTopLabel` is read from the service's `lastTopLabel` after this call returns, not
            // from the result object.
            val result = recognizeService.recognize(bitmap)
            // A successful call with zero candidates is treated as a failure and falls back to the
            // default message.
            if (result.success && result.candidates.isNotEmpty()) {
                _state.update {
                    it.copy(
                        isRecognizing = false,
                        candidates = result.candidates,
                        aiTopLabel = recognizeService.lastTopLabel,
                        error = null
                    )
                }
            } else {
                _state.update {
                    it.copy(
                        isRecognizing = false,
                        error = result.error ?: "未识别到商品，请重试或手动选择"
                    )
                }
            }
        }
    }

    fun selectCandidate(candidate: AiRecognizeService.AiRecognizeCandidate) {
        _state.update { it.copy(selectedCandidate = candidate) }
    }

    fun selectManualProduct(product: Product) {
        // Wraps a searched product as a candidate with confidence 1.0 and source "manual". Because
        // `learned` is false, `learnSelected` will send a hard case for it.
        val candidate = AiRecognizeService.AiRecognizeCandidate(
            productId = product.id,
            name = product.name,
            price = product.price,
            unit = product.unit,
            isWeighted = product.isWeightedProduct,
            imageUrl = product.imageUrl,
            categoryName = product.category,
            confidence = 1.0,
            source = "manual",
            learned = false
        )
        // Candidates are cleared here. In `learnSelected`, `topCandidate` is then null, so
        // `wrongLabel` is null, and quick-learn uses only `aiTopLabel`.
        _state.update { it.copy(selectedCandidate = candidate, candidates = emptyList(), error = null) }
    }

    /**
     * This drops the bitmap and selection, so learning has to happen before this call.
     */
    fun onAddedToCart() {
        _state.update {
            it.copy(
                capturedBitmap = null,
                candidates = emptyList(),
                selectedCandidate = null,
                addedCount = it.addedCount + 1,
                learnMessage = null
            )
        }
    }

    /**
     * 学习当前选中的商品，并对未学习过的商品回传难例
     * （AI 首选候选与选中商品不同时，以其名称作为误判标签）。
     */
    fun learnSelected(branchId: String?) {
        val candidate = _state.value.selectedCandidate ?: return
        val bitmap = _state.value.capturedBitmap ?: run {
            AppLogCollector.w("AiRecognize", "[学习] capturedBitmap 为空，无法学习「${candidate.name}」")
            _state.update { it.copy(learnMessage = "未拍照成功，无法学习「${candidate.name}」，请重新识别后再试") }
            return
        }
        // These values are copied before launching, so state changes during the coroutine, such as
        // `onAddedToCart`, do not alter what is learned.
        val aiTopLabel = _state.value.aiTopLabel
        val candidates = _state.value.candidates
        viewModelScope.launch {
            _state.update { it.copy(isLearning = true, learnMessage = null) }
            // 1. 学习样本：图片 + 选中商品
            val ok = recognizeService.learnSample(candidate.productId, candidate.name, bitmap, branchId)
            AppLogCollector.i("AiRecognize", "[学习] learnSample 结果=$ok 商品=${candidate.name}")

            // 2a. 快学习：将 AI top 标签和各候选名都映射到该商品
            val topLabels = buildSet {
                aiTopLabel?.takeIf { it.isNotBlank() }?.let { add(it) }
                candidates.take(3).forEach { c ->
                    if (c.name.isNotBlank()) add(c.name)
                }
            }
            topLabels.forEach { label ->
                val labelOk = recognizeService.quickLearn(label, candidate.productId ?: "", candidate.name, bitmap)
                AppLogCollector.i("AiRecognize", "[学习] quickLearn「${label}」→ ${candidate.name} 结果=$labelOk")
            }

            // 2b. 硬难例回传：仅对未学习过的商品上报；
            // AI 首选候选与选中商品不同时，以其名称作为误判标签
            val topCandidate = candidates.firstOrNull()
            val wrongName = topCandidate?.name
            // Candidates already marked `learned` skip the hard-case report, and then
            // `hardCaseSent` is false.
            val hardCaseSent = if (candidate.learned) {
                false
            } else {
                recognizeService.reportHardCase(
                    bitmap = bitmap,
                    wrongLabel = if (wrongName != candidate.name) wrongName else null,
                    correctProductId = candidate.productId,
                    correctProductName = candidate.name,
                    correctPluCode = candidate.pluCode,
                    branchId = branchId
                )
            }

            // Success is shown if either the sample upload or the hard-case report succeeded.
            // `quickLearn` results are only logged.
            val overallOk = ok || hardCaseSent
            _state.update {
                it.copy(
                    isLearning = false,
                    learnMessage = if (overallOk) "✅ 已学习并回传难例「${candidate.name}」，后续识别更精准" else "学习失败，请重试"
                )
            }
        }
    }
}
