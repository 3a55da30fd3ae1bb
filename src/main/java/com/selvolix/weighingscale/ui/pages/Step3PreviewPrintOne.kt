/*
 * Binds one piece to onPrintOne, so invoking the object passes that piece to the callback.
 */
package com.selvolix.weighingscale.ui.pages

internal class Step3PreviewPrintOne(
    private val onPrintOne: (SplitPiece) -> Unit,
    private val piece: SplitPiece
) : () -> kotlin.Unit {
    override fun invoke() = onPrintOne(piece)
}
