package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.ui.theme.PosColor

// Step one of splitting: search for and pick the product to split.
@Composable
fun Step1Search(
    query: String,
    onQueryChange: (String) -> Unit,
    onClear: () -> Unit,
    searching: Boolean,
    results: List<Product>,
    selected: Product?,
    onFieldFocus: (Boolean) -> Unit,
    onSelect: (Product) -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = PosColor.brandSoft),
        ) {
            Text(
                "扫码流程：搜条码定位商品；根据售卖单位+称重结果选择切秤或包装分割",
                Modifier.padding(14.dp),
                color = PosColor.brand,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(8.dp))
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = PosColor.white),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text("① 选择待分割商品", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                // Focus changes on this field go through pauseScanner to onFieldFocus.
                OutlinedTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier.fillMaxWidth().pauseScanner(onFieldFocus),
                    placeholder = { Text("输入商品名 / 编码 / 条码") },
                    leadingIcon = { Icon(Icons.Outlined.Search, null, tint = PosColor.ink500) },
                    trailingIcon = {
                        if (searching) {
                            // While a search runs, the spinner takes the clear button's place, so
                            // the query can't be cleared mid-search from here.
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        } else if (query.isNotEmpty()) {
                            // The clear button shows only when there is text to clear.
                            IconButton(onClick = onClear) { Icon(Icons.Outlined.Close, null) }
                        }
                    },
                    singleLine = true,
                )
                Spacer(Modifier.height(6.dp))
                // Order matters: a blank query is checked first so "not found" never shows before
                // anything is typed, and a running search is checked before empty results so a
                // pending search isn't reported as having no matches.
                val hint = when {
                    query.isBlank() -> "输入关键字后自动搜索（本地 + 后台）"
                    searching -> "正在搜索后台商品库…"
                    results.isEmpty() -> "未找到匹配商品"
                    else -> "找到 ${results.size} 个商品"
                }
                Text(hint, color = PosColor.ink500, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // With no results the list card is left out entirely; the hint above already says nothing
        // matched.
        if (results.isNotEmpty()) {
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = PosColor.white),
            ) {
                Column(Modifier.padding(12.dp)) {
                    LazyColumn {
                        // The highlight uses Product equality, so a selected product that is not
                        // in the current results shows no bold row.
                        items(results) { product ->
                            Text(
                                product.name,
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { onSelect(product) }
                                    .padding(vertical = 8.dp),
                                fontWeight = if (product == selected) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
        }
    }
}
