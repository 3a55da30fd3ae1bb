/*
 * Callable that prints one price label per split piece in a single batch. It raises isPrinting for
 * the duration and hands the outcome to PrintAllResultHandler.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.service.LabelPrinterService
import com.selvolix.weighingscale.service.PriceLabel

internal class PrintAllPiecesAction(
    private val labelPrinterService: LabelPrinterService?,
    private val isPrinting: MutableState<Boolean>,
    private val printResult: MutableState<String?>,
    private val productionDate: MutableState<String>,
) : (List<SplitPiece>) -> Unit {
    override fun invoke(list: List<SplitPiece>) {
        // The busy flag and the cleared result are set first, so the printer-missing branch must
        // clear the flag itself before it returns.
        writeIsPrinting(isPrinting, true)
        writePrintResult(printResult, null)
        val service = labelPrinterService ?: run {
            writePrintResult(printResult, "打印机未连接")
            writeIsPrinting(isPrinting, false)
            return
        }
        // Every label gets the same production date text and a fixed kg unit; an empty list yields
        // an empty batch.
        val labels = list.map { piece ->
            PriceLabel(
                productCode = piece.barcode,
                productName = piece.name,
                marketPrice = piece.amount,
                unit = "kg",
                netWeight = piece.weight,
                productionDate = readProductionDate(productionDate),
                showCostPrice = false,
            )
        }
        service.printLabels(labels, PrintAllResultHandler(isPrinting, printResult))
    }
}
