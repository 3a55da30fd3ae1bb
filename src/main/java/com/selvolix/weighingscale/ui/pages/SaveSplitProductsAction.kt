/*
 * Callable that turns each split piece into a new weighed product sold by the kilogram and saves
 * it through the view model inside a coroutine. isSaving is raised and saveResult cleared before
 * launch, and both are set again on completion or on any exception. The UI therefore sees one busy
 * period that ends in either a count message or a failure message.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.ui.main.MainViewModel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveSplitProductsAction(
    private val scope: CoroutineScope,
    private val isSaving: MutableState<Boolean>,
    private val saveResult: MutableState<String?>,
    private val pieces: MutableState<List<SplitPiece>>,
    private val viewModel: MainViewModel,
    private val selectedProduct: MutableState<Product?>,
) : () -> Unit {
    override fun invoke() {
        writeIsSaving(isSaving, true)
        writeSaveResult(saveResult, null)
        scope.launch {
            try {
                var savedCount = 0
                // The piece list is read once, when the coroutine starts.
                val pieceList = readPieces(pieces)
                // Each product gets a fresh random UUID. Its category is read from the selected
                // product on every pass and falls back to empty text when no product is selected.
                for (piece in pieceList) {
                    // Each split piece becomes its own product; the callback counts successful saves.
                    viewModel.addProductWithSync(
                        Product(
                            id = UUID.randomUUID().toString(),
                            barcode = piece.barcode,
                            name = piece.name,
                            category = readSelectedProduct(selectedProduct)?.category ?: "",
                            description = "",
                            price = piece.unitPrice,
                            costPerKg = piece.costPerKg,
                            unit = "kg",
                            specification = "",
                            isWeighed = true,
                            soldByPiece = false,
                            weightUnit = "kg",
                        ),
                    ) { savedCount++ }
                }
                writeIsSaving(isSaving, false)
                writeSaveResult(saveResult,
                    "已保存 $savedCount 个分割商品（可在商品管理查看；扫码按内嵌重量直接结算）")
            } catch (e: Exception) {
                writeIsSaving(isSaving, false)
                writeSaveResult(saveResult, "保存失败: ${e.message}")
            }
        }
    }
}
