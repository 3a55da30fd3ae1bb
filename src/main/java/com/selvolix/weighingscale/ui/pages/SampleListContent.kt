package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State

internal class SampleListContent(
    private val viewModel: AiModelViewModel,
    private val state: State<AiModelState>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // The fixed items come first in this order, and the sample rows follow them.
        lazyListScope.item(content = VisualModelItem(this.viewModel, this.state))
        lazyListScope.item(content = `ComposableSingletons$AiModelPageKt`.INSTANCE.`getLambda_3$app_release`())
        lazyListScope.item(content = SampleStatsItem(this.state))
        lazyListScope.item(content = `ComposableSingletons$AiModelPageKt`.INSTANCE.`getLambda_4$app_release`())
        lazyListScope.item(content = `ComposableSingletons$AiModelPageKt`.INSTANCE.`getLambda_5$app_release`())
        // The list is read once per call. An empty list adds no rows. A null key makes rows keyed
        // by position.
        val list = this.state.value.sampleProducts
        lazyListScope.items(list.size, null, SampleItemContentType(NullContentType, list), SampleItemContent(list))
    }
}
