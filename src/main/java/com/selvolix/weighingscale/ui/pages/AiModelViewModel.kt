/*
 * Keeps the AI model page's state in one StateFlow and fills it from two sources: the sync
 * manager's model update check and a server endpoint that returns per-product sample statistics.
 * Both loads start when the view model is created, and each runs in its own viewModelScope
 * coroutine. Each load changes only its own fields through atomic update calls, so neither
 * overwrites the other.
 */
package com.selvolix.weighingscale.ui.pages

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.service.OfflineSyncManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AiModelViewModel(application: Application) : AndroidViewModel(application) {
    private val syncManager = OfflineSyncManager.getInstance(application)

    private val _state = MutableStateFlow(AiModelState())
    val state: StateFlow<AiModelState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            checkUpdate("visual_recognition")
            loadSampleStats()
        }
    }

    fun checkUpdate(modelName: String) {
        viewModelScope.launch {
            // The flag is raised before the suspending check so the UI can show progress, and it
            // is cleared in the same update that stores the result.
            _state.update { it.copy(isCheckingUpdate = true) }

            val info = syncManager.checkModelUpdate()
            _state.update { it.copy(visualModel = info, isCheckingUpdate = false) }
        }
    }

    fun loadSampleStats() {
        viewModelScope.launch {
            try {
                val client = NetworkClient.getInstance(getApplication())
                val response = client.get("/api/ai-model/samples/stats")
                // An unsuccessful response or missing data leaves the current statistics in place.
                if (response.success && response.data != null) {
                    val gson = Gson()
                    // Gson turns untyped JSON numbers into Double, which is why the counts below
                    // are cast to Double and then truncated to Int.
                    val data = gson.fromJson<Map<String, Any>>(response.data, object : TypeToken<Map<String, Any>>() {}.type)
                    val products = (data["products"] as? List<Map<String, Any>>)?.map {
                        SampleProductInfo(
                            productId = it["product_id"]?.toString() ?: "",
                            productName = it["product_name"]?.toString() ?: "",
                            sampleCount = (it["sample_count"] as? Double)?.toInt() ?: 0,
                            verifiedCount = (it["verified_count"] as? Double)?.toInt() ?: 0
                        )
                    } ?: emptyList()

                    _state.update { it.copy(
                        sampleProducts = products,
                        readyForTraining = products.count { p -> p.sampleCount >= 3 },
                        needsMoreSamples = products.count { p -> p.sampleCount < 3 }
                    )}
                }
            } catch (_: Exception) {
                // Failures leave the state unchanged
            }
        }
    }
}
