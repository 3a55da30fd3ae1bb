/*
 * Supplies a lazy-list item that draws nothing and only adds empty space.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Only the height is set, to 24 dp, so the spacer adds a vertical gap and no width.
 */
val ComposableSingletonsReportPage14: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(24.dp)) }
