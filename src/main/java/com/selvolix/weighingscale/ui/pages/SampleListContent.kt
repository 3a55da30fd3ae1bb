/*
 * Fills a lazy list in fixed order: the visual model card, a spacer, the sample statistics card, a
 * spacer, a bold heading, then one row per sample product. The fixed rows receive the State object
 * and read its value when they compose, while the product rows work from a list snapshot taken
 * when this content is built.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SampleListContent(
    private val viewModel: AiModelViewModel,
    private val state: State<AiModelState>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.item { VisualModelItem(viewModel, state)(this) }
        lazyListScope.item { Spacer(Modifier.height(12.dp)) }
        lazyListScope.item { SampleStatsItem(state)(this) }
        lazyListScope.item { Spacer(Modifier.height(12.dp)) }
        lazyListScope.item { Text("各商品样本状态（需3-5张/商品达到可用精度）", fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.padding(bottom = 8.dp)) }
        // The list is captured once, so item count, content type and row content all index this
        // same snapshot and cannot disagree in size.
        val list = this.state.value.sampleProducts
        // A null key leaves rows identified by position, and NullContentType puts every product
        // row into a single content type.
        lazyListScope.items(list.size, null, SampleItemContentType(NullContentType, list)) { SampleItemContent(list)(this, it) }
    }
}
