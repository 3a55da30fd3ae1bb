package com.selvolix.weighingscale.ui.pages

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Icon button whose click calls onBack directly; the icon content comes from a shared lambda.
 */
internal class AiModelBackButton(
    private val onBack: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onBack, content = `ComposableSingletons$AiModelPageKt`.INSTANCE.`getLambda_2$app_release`())
    }
}
