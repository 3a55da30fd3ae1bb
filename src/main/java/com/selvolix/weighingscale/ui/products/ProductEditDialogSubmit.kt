/*
 * Validates the product edit form held in Compose states and, when it passes, hands a Product to
 * onConfirm. Every check runs before returning, so all field errors appear at once. The unit is
 * then normalized and written back. On an existing product, a change between two weight units is
 * held for confirmation by setting unitChangeConfirm and returning. A later call with that pair
 * still set, or with unitChangeApproved true, goes through. It clears the pair, then either copies
 * the existing product or builds a new one.
 */
package com.selvolix.weighingscale.ui.products

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.data.model.Product

internal class ProductEditDialogSubmit(
    private val typeStandard: Int,
    private val typeWeighted: Int,
    private val product: Product?,
    private val onConfirm: (Product) -> Unit,
    private val productType: MutableIntState,
    private val barcode: MutableState<String>,
    private val barcodeError: MutableState<String?>,
    private val name: MutableState<String>,
    private val nameError: MutableState<String?>,
    private val price: MutableState<String>,
    private val priceError: MutableState<String?>,
    private val shelfLifeText: MutableState<String>,
    private val hasExpiry: MutableState<Boolean>,
    private val productionDateText: MutableState<String>,
    private val shelfError: MutableState<String?>,
    private val unit: MutableState<String>,
    private val unitChangeApproved: MutableState<Boolean>,
    private val unitChangeConfirm: MutableState<Pair<String, String>?>,
    private val category: MutableState<String>,
    private val suggestPrice: MutableState<String>,
    private val cost: MutableState<String>,
    private val stock: MutableState<String>,
    private val brand: MutableState<String>,
    private val supplier: MutableState<String>,
    private val spec: MutableState<String>,
    private val imageUrl: MutableState<String>,
    private val description: MutableState<String>,
    private val safeStock: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        var hasError = false
        // A barcode is required only for the standard type; other types may save with it blank.
        if (productType.intValue == typeStandard && barcode.value.isBlank()) { barcodeError.value = "请输入条码"; hasError = true }
        if (name.value.isBlank()) { nameError.value = "请输入商品名称"; hasError = true }
        val priceVal = price.value.toDoubleOrNull()
        if (priceVal == null || priceVal < 0) {
            priceError.value = "请输入有效的价格"; hasError = true
        }
        // A blank or non-numeric shelf life becomes 0, which fails the check below only when
        // expiry tracking is on.
        val shelfDays = shelfLifeText.value.toIntOrNull() ?: 0
        var productionDate: Long? = null
        var expiryDate: Long? = null
        if (hasExpiry.value) {
            productionDate = parseDate(productionDateText.value)
            if (productionDate == null) {
                shelfError.value = "请输入正确的生产日期（yyyy-MM-dd）"; hasError = true
            } else if (shelfDays > 0) {
                shelfError.value = null
                // Days become milliseconds: 30 days adds 30 × 86,400,000 = 2,592,000,000 ms. The
                // Long literal makes the product a Long, so it stays correct past Int range.
                expiryDate = productionDate + shelfDays * 86_400_000L
            } else {
                shelfError.value = "请输入保质期天数"; hasError = true
            }
        } else {
            shelfError.value = null
        }
        // Errors set above stay on screen; nothing is saved and no confirmation is requested.
        if (hasError) return
        // Weighted products default to 斤 and may not keep 件; other types default to 件. For
        // example, a weighted product with unit " 件 " trims to 件 and becomes 斤.
        val finalUnit = if (productType.intValue == typeWeighted) {
            unit.value.trim().takeIf { it.isNotEmpty() && it != "件" } ?: "斤"
        } else {
            unit.value.trim().takeIf { it.isNotEmpty() } ?: "件"
        }
        // Writes the normalized unit back so the field shows exactly what will be saved.
        if (finalUnit != unit.value) unit.value = finalUnit
        val oldUnit = product?.unit?.trim().orEmpty()
        // Confirmation is needed only when an existing product's stored unit and the new unit are
        // different weight units per Product.isWeightUnit. An empty old unit or a non-weight unit
        // passes straight through.
        if (product != null && !unitChangeApproved.value &&
            oldUnit.isNotEmpty() && oldUnit != finalUnit &&
            Product.isWeightUnit(oldUnit) && Product.isWeightUnit(finalUnit)) {
            // The first press records old to new and stops, which relabels the save button. A
            // second press with the pair still set falls through and saves.
            if (unitChangeConfirm.value == null) {
                unitChangeConfirm.value = oldUnit to finalUnit
                return
            }
        }
        // Clears any pending confirmation so the button label returns to plain save.
        unitChangeConfirm.value = null
        // Editing keeps the record's unlisted fields through copy and stamps updatedAt. A new
        // product takes constructor defaults for those fields. Unparsable optional numbers fall
        // back to 0, and safe stock falls back to 10. Expiry fields are zeroed or nulled when
        // tracking is off.
        onConfirm(
            product?.copy(
                barcode = barcode.value,
                name = name.value,
                category = category.value,
                price = priceVal ?: 0.0,
                suggestPrice = suggestPrice.value.toDoubleOrNull() ?: 0.0,
                cost = cost.value.toDoubleOrNull() ?: 0.0,
                stock = stock.value.toIntOrNull() ?: 0,
                brand = brand.value,
                supplier = supplier.value,
                spec = spec.value,
                imageUrl = imageUrl.value,
                description = description.value,
                safeStock = safeStock.value.toIntOrNull() ?: 10,
                hasExpiryDate = hasExpiry.value,
                shelfLife = if (hasExpiry.value) shelfDays else 0,
                productionDate = if (hasExpiry.value) productionDate else null,
                expiryDate = if (hasExpiry.value) expiryDate else null,
                unit = finalUnit,
                isWeighted = productType.intValue == typeWeighted,
                isStandard = productType.intValue == typeStandard,
                updatedAt = System.currentTimeMillis()
            ) ?: Product(
                barcode = barcode.value,
                name = name.value,
                category = category.value,
                isWeighted = productType.intValue == typeWeighted,
                isStandard = productType.intValue == typeStandard,
                price = priceVal ?: 0.0,
                suggestPrice = suggestPrice.value.toDoubleOrNull() ?: 0.0,
                cost = cost.value.toDoubleOrNull() ?: 0.0,
                stock = stock.value.toIntOrNull() ?: 0,
                brand = brand.value,
                supplier = supplier.value,
                spec = spec.value,
                imageUrl = imageUrl.value,
                description = description.value,
                safeStock = safeStock.value.toIntOrNull() ?: 10,
                hasExpiryDate = hasExpiry.value,
                shelfLife = if (hasExpiry.value) shelfDays else 0,
                productionDate = if (hasExpiry.value) productionDate else null,
                expiryDate = if (hasExpiry.value) expiryDate else null,
                unit = finalUnit
            )
        )
    }
}
