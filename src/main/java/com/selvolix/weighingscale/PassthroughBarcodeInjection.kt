package com.selvolix.weighingscale

// Runnable that hands its captured values back to MainActivity when run.
internal class PassthroughBarcodeInjection(
    private val activity: MainActivity,
    private val code: String,
    private val fastGaps: Int,
    private val totalMs: Long,
    private val gate: String,
    private val mainConsumed: Boolean,
    private val deviceId: Int,
) : Runnable {
    override fun run() {
        // Passes the six captured values to traceAndInjectPassthroughBarcode in constructor order,
        // so both parameter lists must stay aligned.
        activity.traceAndInjectPassthroughBarcode(code, fastGaps, totalMs, gate, mainConsumed, deviceId)
    }
}
