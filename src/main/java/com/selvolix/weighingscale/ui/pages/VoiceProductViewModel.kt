/*
 * Drives a screen that turns free text into a product through OfflineSyncManager, publishing one
 * VoiceProductState flow that each step replaces with a copy. parseVoice stores the manager's
 * interpretation. confirmCreate sends the user-approved fields and logs a history entry on
 * success. Both run in viewModelScope and check voiceText afterwards, so edits made during a call
 * are not overwritten.
 */
package com.selvolix.weighingscale.ui.pages

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selvolix.weighingscale.service.OfflineSyncManager
import com.selvolix.weighingscale.service.VoiceConfirmParams
import com.selvolix.weighingscale.service.VoiceParseResult
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VoiceProductViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * A single manager instance is obtained from the application context rather than a screen, so
     * it can outlive any one page.
     */
    private val syncManager = OfflineSyncManager.getInstance(application)

    private val _state = MutableStateFlow(VoiceProductState())
    val state: StateFlow<VoiceProductState> = _state.asStateFlow()

    fun updateVoiceText(text: String) {
        // Clearing parseResult and confirmed keeps an earlier parse or save from showing against newly
        // edited text.
        _state.value = _state.value.copy(voiceText = text, parseResult = null, confirmed = false)
    }

    fun parseVoice(text: String, branchId: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isParsing = true)
            // This is the text at launch. If updateVoiceText runs before the call returns, the
            // late result is dropped and the null parseResult that updateVoiceText set stays.
            val startText = _state.value.voiceText
            val result: VoiceParseResult? = syncManager.voiceCreateProduct(text, branchId)
            val current = _state.value
            _state.value = current.copy(
                isParsing = false,
                parseResult = if (current.voiceText == startText) result else current.parseResult
            )
        }
    }

    fun confirmCreate(branchId: String, name: String, price: Double, unit: String, category: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isConfirming = true)
            val params = VoiceConfirmParams(
                voice_text = _state.value.voiceText,
                branch_id = branchId,
                confirmed_name = name,
                confirmed_price = price,
                confirmed_unit = unit,
                confirmed_category = category
            )
            val success = syncManager.confirmVoiceProduct(params)
            if (success) {
                // The time uses the device's default locale and time zone, in 24-hour hour:minute
                // form.
                val newLog = VoiceLogItem(
                    rawText = params.voice_text,
                    productName = name,
                    price = price,
                    unit = unit,
                    status = "success",
                    time = SimpleDateFormat("HH:mm").format(Date())
                )
                // confirmed becomes true only if the text is unchanged since sending, but the
                // history entry is added either way, newest first.
                _state.value = _state.value.copy(
                    isConfirming = false, confirmed = _state.value.voiceText == params.voice_text,
                    history = listOf(newLog) + _state.value.history
                )
            } else {
                // On failure only isConfirming resets. confirmed and history stay unchanged.
                _state.value = _state.value.copy(isConfirming = false)
            }
        }
    }
}
