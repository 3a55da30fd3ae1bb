/*
 * Flips a label template's print direction between 0 and 1. It writes the changed template list
 * and the selected template to the offline repository, then publishes both to the UI state with a
 * confirmation message.
 */
package com.selvolix.weighingscale.ui.main

import android.util.Log
import com.selvolix.weighingscale.data.model.LabelTemplate
import kotlinx.coroutines.flow.update

internal suspend fun toggleLabelPrintDirection(
    target: LabelTemplate,
    viewModel: MainViewModel
) {
    // A value of 1 becomes 0, and any other value, including 0, becomes 1.
    val newDirection = if (target.printDirection == 1) 0 else 1
    val updated = target.copy(printDirection = newDirection)
    Log.i("MainViewModel", "📐 切换打印方向: ${target.name} printDirection=${target.printDirection}→${newDirection} id=${target.id}")
    val currentList = viewModel._uiState.value.labelTemplates.toMutableList()
    val index = currentList.indexOfFirst { it.id == target.id }
    // If the template is no longer in the current list, nothing is saved and the UI is left
    // unchanged, although the toggle has already been logged.
    if (index < 0) return
    currentList[index] = updated
    viewModel.offlineRepository.saveLabelTemplates(currentList)
    viewModel.offlineRepository.saveSelectedLabelTemplate(updated)
    viewModel._uiState.update {
        it.copy(
            labelTemplates = currentList,
            currentLabelTemplate = updated,
            successMessage = "${target.name}: ${if (newDirection == 1) "反向" else "正向"}打印"
        )
    }
}
