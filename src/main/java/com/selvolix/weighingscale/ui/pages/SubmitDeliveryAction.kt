/*
 * Reads every form field when submit is clicked, parses the item text and the numeric fields, and
 * hands the result to onSubmit in one call. Each non-blank line of the item text becomes a map
 * holding name, quantity, price and subtotal. The amount and fee fields fall back to 0.0 when they
 * are not numeric.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.runtime.MutableState

internal class SubmitDeliveryAction(
    private val onSubmit: (String, String, String, String, List<Map<String, Any>>, Double, Double, Double, String, String) -> Unit,
    private val itemsTextState: MutableState<String>,
    private val totalAmountState: MutableState<String>,
    private val deliveryFeeState: MutableState<String>,
    private val packagingFeeState: MutableState<String>,
    private val sourceState: MutableState<String>,
    private val receiverNameState: MutableState<String>,
    private val receiverPhoneState: MutableState<String>,
    private val receiverAddressState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val paymentMethodState: MutableState<String>
): () -> Unit {
    override fun invoke() {
        val itemsText = itemsTextState.value
        // 每行格式：名称 x 数量 x 单价，无有效名称的行被丢弃
        val sep = "(?:\\s*×\\s*|\\s+(?:[xX]\\s*)?|(?<![A-Za-z])[xX]\\s*)"
        // For example, "Apple x 2 x 3.5" gives name Apple, quantity 2, price 3.5 and subtotal 7.0,
        // while "Milk 3" gives quantity 3, price 0.0 and subtotal 0.0.
        val itemLine = "(.+?)(?:$sep(\\d+))?(?:$sep([\\d.]+))?".toRegex()
        val items = itemsText.split("\n").map { it.trim() }.filter { it.isNotEmpty() }.mapNotNull { line ->
            val parts = line.split("[xX×\\s]+".toRegex()).filter { s -> s.isNotEmpty() }
            val match = itemLine.matchEntire(line)
            if (parts.size >= 1 && match != null) {
                val (name, qty, price) = match.destructured
                mapOf(
                    "name" to name,
                    "quantity" to (qty.toIntOrNull() ?: 1),
                    "price" to (price.toDoubleOrNull() ?: 0.0),
                    "subtotal" to ((price.toDoubleOrNull() ?: 0.0) * (qty.toIntOrNull() ?: 1))
                )
            } else {
                null
            }
        }
        val totalAmount = totalAmountState.value.toDoubleOrNull() ?: 0.0
        val deliveryFee = deliveryFeeState.value.toDoubleOrNull() ?: 0.0
        val packagingFee = packagingFeeState.value.toDoubleOrNull() ?: 0.0
        val source = sourceState.value
        val receiverName = receiverNameState.value
        val receiverPhone = receiverPhoneState.value
        val receiverAddress = receiverAddressState.value
        val note = noteState.value
        val paymentMethod = paymentMethodState.value
        // Only the exact label 货到付款 maps to cod; any other value, empty included, becomes online.
        onSubmit(source, receiverName, receiverPhone, receiverAddress, items, totalAmount, deliveryFee, packagingFee, note, if (paymentMethod == "货到付款") "cod" else "online")
    }
}
