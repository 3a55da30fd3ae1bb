package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * 作用：让网格中的错误提示项占满一行的跨度计算。
 * 限制：仅用于 AiRecognizePage 的 LazyVerticalGrid。
 */
private val FullLineSpanAlt: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
