/*
 * Shows a full-screen dialog for picking a non-standard or weighed product, with search text, a
 * category chip row, a product grid and an in-app keyboard. ManualProductSelectDialog owns the
 * search text, keyboard visibility and selected category as remembered state, and filters the
 * products locally on every recomposition. When nothing local matches a typed query and no
 * category is chosen, it asks the caller for a remote search and shows the remote results instead.
 * The private content composable only renders what it is given and writes user input back into the
 * shared state objects, which triggers the next filtering pass.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.util.PinyinUtils
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosRadius
import com.selvolix.weighingscale.ui.theme.PosSize

/**
 * Renders the dialog body from already-filtered data; it takes the MutableState holders rather
 * than values so that chip taps, keyboard keys and the keyboard toggle can write back to the state
 * owned by ManualProductSelectDialog. The ColumnScope receiver lets it be called directly inside
 * the Card's content lambda.
 */
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.ManualProductSelectDialogContent(
    query: String,
    filtered: List<Product>,
    categories: List<String>,
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    onSelect: (Product) -> Unit,
    onDismiss: () -> Unit,
    searchText: androidx.compose.runtime.MutableState<String>,
    searchSource: List<Product>,
    aiKeyboardVisible: androidx.compose.runtime.MutableState<Boolean>,
    selectedCategory: androidx.compose.runtime.MutableState<String>,
    remoteSearching: Boolean,
    baseUrl: String
) {
    // Shown as a small grey label in the header row, between the title and the close button.
    val vn = "v1.4.449"
    // Kept as a composable lambda so it can be passed straight to the text field's leadingIcon
    // slot.
    val SearchLeadingIcon = @androidx.compose.runtime.Composable {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Default.Search,
            contentDescription = null
        )
        Spacer(Modifier.width(4.dp)) // 搜索框左侧加间距
    }

    // Draws one grid cell; a tap first hides the system soft keyboard and then reports the product
    // through onSelect. The ripple is turned off by passing a null indication.
    val GridItemContent = @Composable { p: Product ->
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(PosRadius.md))
                .clickable(
                    interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() },
                    indication = null,
                    onClick = {
                        keyboardController?.hide() // 手动选商品时，收起软键盘
                        onSelect(p)
                    }
                )
                .background(PosColor.surface0)
                .border(1.dp, PosColor.border, RoundedCornerShape(PosRadius.md))
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val productImageUrl = p.imageUrl
            // A blank image URL, including one made only of spaces, falls back to a gradient
            // placeholder of the same 90dp size, so every cell keeps the same layout.
            if (productImageUrl.isNotBlank()) {
                com.selvolix.weighingscale.ui.components.AppProductImage(
                    imageUrl = productImageUrl,
                    baseUrl = baseUrl,
                    modifier = Modifier.size(90.dp),
                )
            } else {
                Box(
                    modifier = Modifier
                        .size(90.dp)
                        .background(
                            Brush.verticalGradient(listOf(PosColor.brand50, PosColor.brand100)),
                            shape = RoundedCornerShape(PosRadius.md),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Inventory2,
                        contentDescription = null,
                        tint = PosColor.brand700,
                        modifier = Modifier.size(28.dp),
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // Long names are cut to two centred lines with an ellipsis, which keeps cells in a row
            // at similar heights.
            Text(
                text = p.name,
                color = PosColor.ink,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 16.sp,
                maxLines = 2,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
            Spacer(Modifier.height(2.dp))
            // The price is shown with whatever text its toString gives, prefixed by the yuan sign.
            Text(
                text = "¥${p.price}",
                color = PosColor.price,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }

    // This inner Column is the scope that the weight(1f) modifiers below belong to, so the grid or
    // empty-state box takes all height left over after the header, search field, chips, keyboard
    // and cancel button.
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With SpaceBetween and three children, the version label sits in the middle of the
        // leftover width between the title and the close icon.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("手动选择商品（非标品 / 称重）", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // 版本号标签
            Text(vn, color = PosColor.ink500, fontSize = 11.sp)
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null) }
        }
        Spacer(Modifier.height(8.dp))

        val searchTextValue = searchText.value
        // The field is read-only, so its value changes only through the in-app keyboard callbacks
        // below. The match-count line appears only while the query is non-empty, and its count is
        // filtered.size, which means remote results when a remote search is in effect.
        androidx.compose.material3.OutlinedTextField(
            value = searchTextValue,
            onValueChange = { newValue ->
                searchText.value = newValue
            },
            modifier = Modifier.fillMaxWidth(),
            readOnly = true, // 内容由应用内软键盘输入
            label = { Text("搜索商品名 / 拼音首字母 / 条码") },
            leadingIcon = SearchLeadingIcon,
            trailingIcon = {
                // 切换应用内软键盘
                IconButton(onClick = { aiKeyboardVisible.value = !aiKeyboardVisible.value }) {
                    Icon(Icons.Default.Keyboard, contentDescription = "虚拟键盘")
                }
            },
            supportingText = if (query.isEmpty()) null else {{ Text("匹配 ${filtered.size} 个商品") }},
            isError = false,
            singleLine = true,
        )

        LaunchedEffect(searchText.value) {
        }
        Spacer(Modifier.height(8.dp))

        // 分类快捷栏
        if (categories.isNotEmpty()) {
            // The chip row is left out entirely when no product has a non-empty category.
            androidx.compose.foundation.lazy.LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // "全部" is highlighted exactly when no category is selected, because an empty
                // selectedCategory means no category filter.
                item("cat_all") {
                    val isSelected = selectedCategory.value.isEmpty()
                    Button(
                        onClick = {
                            // 点"全部"：清空分类
                            selectedCategory.value = ""
                        },
                        enabled = true,
                        modifier = Modifier.height(36.dp),
                        shape = RoundedCornerShape(PosRadius.pill),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isSelected) PosColor.brand700 else PosColor.surface2,
                            contentColor = if (isSelected) PosColor.textInverse else PosColor.ink,
                        ),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
                    ) {
                        Text("全部", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // Chip keys stay unique because the category list is already deduplicated. Tapping
                // a chip changes only the category and leaves the search text as it is, so both
                // filters then apply together.
                items(categories, key = { "cat_${it}" }) { cat ->
                    val isSelected = selectedCategory.value == cat
                    Button(
                        onClick = {
                            // 点分类：只切换分类
                            selectedCategory.value = cat
                        },
                        enabled = true,
                        modifier = Modifier.height(36.dp),
                        shape = RoundedCornerShape(PosRadius.pill),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isSelected) PosColor.brand700 else PosColor.surface2,
                            contentColor = if (isSelected) PosColor.textInverse else PosColor.ink,
                        ),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
                    ) {
                        Text(cat, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))

        // 商品网格
        if (filtered.isEmpty()) {
            // 点击空白处收起软键盘
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() },
                        indication = null,
                        onClick = { keyboardController?.hide() },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                androidx.compose.foundation.layout.Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The first matching branch wins. For example, with products present, no
                    // remote search running, category "水果" selected and query "xx", the third
                    // branch is used, telling the user there is no match in that category. An
                    // empty source list takes precedence over every other case.
                    val hint = when {
                        searchSource.isEmpty() -> "暂无非标品/称重商品"
                        remoteSearching -> "正在从商品库查找…"
                        selectedCategory.value.isNotEmpty() && query.isNotEmpty() -> "「${selectedCategory.value}」分类下无匹配\n可点上方「全部」再搜"
                        selectedCategory.value.isNotEmpty() -> "「${selectedCategory.value}」分类下暂无商品\n可点上方「全部」查看"
                        else -> "未找到「$query」\n试试拼音首字母（如 pj 苹果）或条码后几位"
                    }
                    Text(hint, color = PosColor.ink500, fontSize = 15.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                }
            }
        } else {
            // The grid state is created only in the non-empty branch, so the scroll position is
            // not kept when the list becomes empty and then fills again.
            val gridState = androidx.compose.foundation.lazy.grid.rememberLazyGridState()
            // The effect restarts whenever scrolling starts or stops, and it hides the system
            // keyboard only on the start.
            val isScrolling = gridState.isScrollInProgress
            // 滑动网格时收起软键盘
            androidx.compose.runtime.LaunchedEffect(isScrolling) {
                if (gridState.isScrollInProgress && keyboardController != null) {
                    keyboardController.hide()
                }
            }
            // Adaptive fits as many columns as will hold at least 130dp each, allowing for the 8dp
            // gaps. On a 600dp-wide grid that gives (600 + 8) / (130 + 8) ≈ 4.4, so 4 columns, and
            // at least one column on any width.
            androidx.compose.foundation.lazy.grid.LazyVerticalGrid(
                columns = androidx.compose.foundation.lazy.grid.GridCells.Adaptive(130.dp),
                modifier = Modifier.weight(1f),
                state = gridState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Product ids act as lazy-grid keys, so they must be unique within the list shown,
                // because lazy layouts do not accept duplicate keys.
                items(filtered, key = { it.id }) { p ->
                    GridItemContent(p)
                }
            }
        }

        // 应用内软键盘，由搜索框尾部按钮切换
        if (aiKeyboardVisible.value) {
            // Each key press appends to the raw search text. Trimming and lowercasing happen only
            // when the dialog builds its query, so typed spaces stay visible in the field but do
            // not affect matching at either end.
            com.selvolix.weighingscale.ui.components.SoftKeyboard(
                onKeyPress = { ch ->
                    searchText.value = searchText.value + ch
                },
                onDelete = {
                    if (searchText.value.isNotEmpty()) {
                        // The emptiness check keeps a delete on an empty field from writing a new
                        // value.
                        searchText.value = searchText.value.dropLast(1)
                    }
                },
                onClear = {
                    searchText.value = ""
                },
                onDismiss = {
                    aiKeyboardVisible.value = false
                },
            )
        }
        Spacer(Modifier.height(8.dp))
        // Dismisses through the same callback as the close icon and a dialog outside tap, and its
        // height is the theme's minimum touch size.
        Button(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth().height(PosSize.touchMin),
            shape = RoundedCornerShape(PosRadius.sm),
        ) { Text("取消") }
    }
}

// 手动选择商品弹窗：只列非标品/称重商品，按分类、商品名/拼音首字母/条码筛选；本地无匹配时查商品库。
@Composable
fun ManualProductSelectDialog(
    products: List<Product>,
    onDismiss: () -> Unit,
    onSelect: (Product) -> Unit,
    onRemoteSearch: (String) -> Unit,
    remoteResults: List<Product>,
    remoteSearching: Boolean,
) {
    // The context is read here only so it can be passed to NetworkClient.getInstance.
    val context = LocalContext.current
    // Read once per time the dialog enters composition, so a later change to the client's base URL
    // is not picked up while the dialog stays open.
    val baseUrl = remember { NetworkClient.getInstance(context).baseUrl }
    // All three state holders live only as long as the dialog. Reopening it resets the search to
    // empty, shows the in-app keyboard and selects no category.
    val searchText = remember { mutableStateOf("") }
    val aiKeyboardVisible = remember { mutableStateOf(true) }
    val selectedCategory = remember { mutableStateOf("") }
    // A product qualifies if it is non-standard or weighed, so a standard weighed product is still
    // listed. The list is rebuilt only when a different products list is passed in.
    val searchSource = remember(products) { products.filter { !it.isStandard || it.isWeightedProduct } }
    // The lowercased name, barcode, generated pinyin initials and stored pinyin key are computed
    // once per source list, so each keystroke only runs substring checks.
    val entries = remember(searchSource) {
        searchSource.map {
            SearchEntry(it, it.name.lowercase(), it.barcode.lowercase(), PinyinUtils.getPinyinInitials(it.name).lowercase(), it.pinyinKey.lowercase())
        }
    }
    // Categories keep the order in which they first appear among the products, with empty names
    // dropped and duplicates removed.
    val categories = remember(searchSource) { searchSource.map { it.category }.filter { it.isNotEmpty() }.distinct() }
    // For example, a typed "  PJ " becomes "pj", which matches a product whose generated initials
    // contain "pj".
    val query = searchText.value.trim().lowercase()
    // A product passes if it belongs to the selected category, or no category is selected, and the
    // query is empty or is a substring of any one of the four lowercased fields.
    val local = entries.filter {
        (selectedCategory.value.isEmpty() || it.product.category == selectedCategory.value) && (query.isEmpty() || it.nameLower.contains(query) ||
            it.barcodeLower.contains(query) || it.initials.contains(query) || it.pinyinKeyLower.contains(query))
    }.map { it.product }
    // A remote lookup is wanted only when a non-empty query finds nothing locally and no category
    // is selected. With a category chosen, an empty result shows the category hint instead.
    val searchRemote = local.isEmpty() && query.isNotEmpty() && selectedCategory.value.isEmpty()
    // The effect runs again whenever the query or the remote decision changes. When no remote
    // search is wanted, it passes an empty string rather than skipping the call.
    LaunchedEffect(query, searchRemote) { onRemoteSearch(if (searchRemote) query else "") }
    // Turning off the platform default width lets the card's 0.9 size fractions apply to the whole
    // window, not to the standard dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(
            modifier = Modifier.fillMaxWidth(0.9f).fillMaxHeight(0.9f),
            shape = RoundedCornerShape(PosRadius.lg),
            colors = CardDefaults.cardColors(containerColor = PosColor.surface0),
        ) {
            // The grid receives the remote results when a remote search is in effect and the local
            // matches otherwise, while the empty-state hints still check the full local source
            // list.
            ManualProductSelectDialogContent(
                query, if (searchRemote) remoteResults else local, categories, LocalSoftwareKeyboardController.current, onSelect, onDismiss,
                searchText, searchSource, aiKeyboardVisible, selectedCategory, remoteSearching, baseUrl,
            )
        }
    }
}
