package com.selvolix.weighingscale.ui.pages

/**
 * For example, an accuracy of 87.5 gives 0.875, and values above 100 clamp to 1.
 */
internal class AccuracyProgress(
    private val accuracy: Double
) : () -> Float {
    override fun invoke() : Float {
        // Accuracy is a percentage; the progress bar needs a fraction in 0..1
        return (this.accuracy / 100.0).toFloat().coerceIn(0.0f, 1.0f)
    }
}
