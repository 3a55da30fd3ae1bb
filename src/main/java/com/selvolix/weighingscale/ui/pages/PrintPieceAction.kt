/*
 * Callable that prints a single split piece as one price label and writes the outcome, prefixed
 * with the piece name, into printResult.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.service.LabelPrinterService
import com.selvolix.weighingscale.service.PriceLabel

internal class PrintPieceAction(
    private val labelPrinterService: LabelPrinterService?,
    private val isPrinting: MutableState<Boolean>,
    private val printResult: MutableState<String?>,
    private val productionDate: MutableState<String>,
) : (SplitPiece) -> Unit {
    override fun invoke(one: SplitPiece) {
        writeIsPrinting(isPrinting, true)
        writePrintResult(printResult, null)
        // Without a printer, the flag set above is cleared again so the UI does not stay busy.
        val service = labelPrinterService
        if (service == null) {
            writePrintResult(printResult, "打印机未连接")
            writeIsPrinting(isPrinting, false)
            return
        }
        val label = PriceLabel(
            productCode = one.barcode,
            productName = one.name,
            marketPrice = one.amount,
            unit = "kg",
            netWeight = one.weight,
            productionDate = readProductionDate(productionDate),
            showCostPrice = false,
        )
        // The callback ends the busy state and builds the message: a piece named A with msg done
        // gives "A OK: done", or "A FAIL: done" on failure.
        service.printLabels(listOf(label)) { success, msg ->
            writeIsPrinting(isPrinting, false)
            writePrintResult(printResult, "${one.name}${if (success) " OK: " else " FAIL: "}$msg")
        }
    }
}
