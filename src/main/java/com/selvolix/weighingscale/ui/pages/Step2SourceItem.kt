/*
 * Wraps Step2SourceContent in a full-width card with the soft brand background, so the source
 * summary can be placed as one lazy-list item.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.ui.theme.PosColor

internal class Step2SourceItem(
    private val src: Product?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = PosColor.brandSoft),
            content = { Step2SourceContent(src).invoke(this) },
        )
    }
}
