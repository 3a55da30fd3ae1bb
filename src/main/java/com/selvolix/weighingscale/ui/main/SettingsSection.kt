package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvolix.weighingscale.ui.components.PosCard
import com.selvolix.weighingscale.ui.components.PosSectionTitle
import com.selvolix.weighingscale.ui.theme.PosSpace

/** 设置板块：标题 + 卡片，卡片内依次放设置行 */
@Composable
fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    PosSectionTitle(title)
    Spacer(Modifier.height(PosSpace.sm))
    PosCard(contentPadding = PaddingValues(vertical = PosSpace.xs), content = content)
}
