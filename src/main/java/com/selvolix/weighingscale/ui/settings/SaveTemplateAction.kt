/*
 * Builds a LabelTemplate from the editor's state holders and passes it to onSave, after checking
 * that a name was entered. The class implements () -> Unit, so an instance can be handed straight
 * to a button as its click handler. Each call reads the state values at that moment, so the saved
 * template reflects the latest edits.
 */
package com.selvolix.weighingscale.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.selvolix.weighingscale.data.model.BarcodeType
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.data.model.LabelTemplateType

import java.util.UUID

import kotlin.ranges.coerceIn

internal class SaveTemplateAction(
    private val template: LabelTemplate?,
    private val name: MutableState<String>,
    private val showNameError: MutableState<Boolean>,
    private val isDefault: MutableState<Boolean>,
    private val width: MutableIntState,
    private val height: MutableIntState,
    private val showProductName: MutableState<Boolean>,
    private val showPrice: MutableState<Boolean>,
    private val showMemberPrice: MutableState<Boolean>,
    private val showUnit: MutableState<Boolean>,
    private val showWeight: MutableState<Boolean>,
    private val showBarcode: MutableState<Boolean>,
    private val showProductionDate: MutableState<Boolean>,
    private val showExpiryDate: MutableState<Boolean>,
    private val priceFontSize: MutableIntState,
    private val printDirection: MutableIntState,
    private val barcodeType: MutableState<BarcodeType>,
    private val onSave: (LabelTemplate) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A name that is empty or only whitespace sets the error flag and returns without saving.
        // This method never resets the flag.
        if (name.value.isBlank()) {
            showNameError.value = true
            return
        }
        onSave(
            LabelTemplate(
                id = template?.id ?: UUID.randomUUID().toString(),
                name = name.value.trim(),
                isDefault = isDefault.value,
                templateType = template?.templateType ?: LabelTemplateType.STANDARD_78X38,
                width = width.value.coerceIn(20, 120),
                height = height.value.coerceIn(15, 80),
                showProductName = showProductName.value,
                showPrice = showPrice.value,
                showMemberPrice = showMemberPrice.value,
                showUnit = showUnit.value,
                showWeight = showWeight.value,
                showBarcode = showBarcode.value,
                showProductionDate = showProductionDate.value,
                showExpiryDate = showExpiryDate.value,
                priceFontSize = priceFontSize.value,
                printDirection = printDirection.value,
                barcodeType = barcodeType.value,
                updatedAt = System.currentTimeMillis(),
            )
        )
    }
}
