/*
 * Handles a weigh-and-print result for one template by logging it, setting successMessage and
 * showing a long toast.
 */
package com.selvolix.weighingscale.ui.main

import android.util.Log
import android.widget.Toast
import com.selvolix.weighingscale.data.model.LabelTemplate
import kotlinx.coroutines.flow.update

internal class WeighAndPrintLabelCallback(
    private val viewModel: MainViewModel,
    private val target: LabelTemplate
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, message: String) {
        Log.d(viewModel.TAG, "Weigh & print result: $success - $message")
        viewModel._uiState.update { 
            it.copy(
                successMessage = if (success) "✅ 价签打印成功(${target.name})" else "❌ $message"
            )
        }
        // On failure the toast shows only a generic failure text, while the UI state set above
        // carries the actual failure message.
        Toast.makeText(
            viewModel.context,
            if (success) "价签打印成功(${target.name})" else "打印失败",
            Toast.LENGTH_LONG
        ).show()
    }
}
