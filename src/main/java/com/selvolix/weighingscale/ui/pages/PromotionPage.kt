/*
 * Shows the promotions passed in, sorted into four tabs by their status and validity window, with
 * one card per promotion in the selected tab. PromotionPage classifies every promotion against a
 * single clock reading. From that it builds the four lists, the header subtitle, the tab counts
 * and either an empty state or a LazyColumn of cards. Each card composes a type badge, a status
 * badge and a value line from the same Promotion, and reports its per-store switch upward through
 * onToggleLocal with the promotion id. The page keeps only the selected tab index; the disabled
 * ids and category names come from the caller on every call.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.Promotion
import com.selvolix.weighingscale.data.model.PromotionStatus
import com.selvolix.weighingscale.data.model.PromotionType
import com.selvolix.weighingscale.ui.components.PosEmptyState
import com.selvolix.weighingscale.ui.components.PosPageHeader
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosRadius
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 促销活动页：页签 进行中/即将开始/已结束/未启用 */
@Composable
fun PromotionPage(
    promotions: List<Promotion>,
    modifier: Modifier = Modifier,
    disabledIds: Set<String> = emptySet(),                    // 本店已关闭的活动
    onToggleLocal: (String, Boolean) -> Unit = { _, _ -> },   // id, enabledThisStore
    categoryNames: Map<String, String> = emptyMap(),          // 分类id→名称（适用分类显示名）
) {
    // Holds the index into tabs (0 to 3). It is kept by remember, so it survives recomposition but
    // resets when the composable leaves the composition.
    var selectedTab by remember { mutableStateOf(0) }
    val tabs = listOf("进行中", "即将开始", "已结束", "未启用")

    // The clock is read once per recomposition and nothing here schedules another one. A promotion
    // that passes its validFrom or validTo stays in its old tab until something else recomposes
    // the page.
    val now = System.currentTimeMillis()
    // The branch order decides ties: the ENDED status or an expired validTo wins first, so an
    // INACTIVE promotion whose validTo is past goes to tab 2, not 3. A validTo of 0 never counts
    // as expired, because the range starts at 1. A validFrom of 0 never counts as upcoming.
    // Example with now=1000: validTo=999 gives 2, validTo=0 falls through, and validFrom=1500
    // gives 1.
    fun tabIndexOf(p: Promotion): Int = when {
        p.status == com.selvolix.weighingscale.data.model.PromotionStatus.ENDED ||
            (p.validTo in 1..(now - 1)) -> 2
        p.status == com.selvolix.weighingscale.data.model.PromotionStatus.INACTIVE -> 3
        p.validFrom > 0 && p.validFrom > now -> 1
        else -> 0
    }
    // tabIndexOf returns exactly one index per promotion, so the four lists are disjoint and their
    // sizes add up to promotions.size. Each promotion is classified four times.
    val active = promotions.filter { tabIndexOf(it) == 0 }
    val upcoming = promotions.filter { tabIndexOf(it) == 1 }
    val ended = promotions.filter { tabIndexOf(it) == 2 }
    val inactive = promotions.filter { tabIndexOf(it) == 3 }
    // The else branch catches index 3 and any other value.
    val currentList = when (selectedTab) {
        0 -> active; 1 -> upcoming; 2 -> ended; else -> inactive
    }

    Column(modifier = modifier.fillMaxSize()) {
        // The 本店已关 figure is the size of disabledIds itself. Ids in that set that match no
        // promotion in the list are still counted.
        PosPageHeader(
            title = "促销活动",
            subtitle = "共 ${promotions.size} 个活动 · 进行中 ${active.size}" +
                if (disabledIds.isNotEmpty()) " · 本店已关 ${disabledIds.size}" else "",
        )

        // Each tab label carries its list size, taken from the same four lists as the body, so the
        // counts always match what the tab shows.
        TabRow(selectedTabIndex = selectedTab) {
            tabs.forEachIndexed { index, title ->
                val count = when (index) {
                    0 -> active.size; 1 -> upcoming.size; 2 -> ended.size; else -> inactive.size
                }
                Tab(selected = selectedTab == index, onClick = { selectedTab = index }, text = {
                    Text(text = "$title ($count)")
                })
            }
        }

        // The empty-state title is picked by the same tab index as currentList, so the message
        // names the tab the user is on.
        if (currentList.isEmpty()) {
            PosEmptyState(
                icon = Icons.Default.LocalOffer,
                title = when (selectedTab) {
                    0 -> "暂无进行中的促销活动"; 1 -> "暂无即将开始的促销活动"
                    2 -> "暂无已结束的促销活动"; else -> "暂无未启用的促销活动"
                },
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The callback captures promotion.id, so the card reports only the new boolean and
                // never handles ids itself.
                items(currentList) { promotion ->
                    PromotionCard(
                        promotion = promotion,
                        locallyDisabled = promotion.id in disabledIds,
                        onToggleLocal = { enabledHere -> onToggleLocal(promotion.id, enabledHere) },
                        categoryNames = categoryNames,
                    )
                }
            }
        }
    }
}

/**
 * Draws one promotion. Whether the per-store switch appears depends on promotion.status alone, not
 * on the tab. An ACTIVE promotion that tabIndexOf placed under 已结束 (past validTo) or 即将开始 still
 * shows the switch, and its status badge still reads 进行中.
 */
@Composable
private fun PromotionCard(
    promotion: Promotion,
    locallyDisabled: Boolean = false,
    onToggleLocal: (Boolean) -> Unit = {},
    categoryNames: Map<String, String> = emptyMap(),
) {
    // A new formatter is built for each card on each recomposition, so no instance is shared
    // between threads. Times use the device's default time zone. A bound of 0 is left blank
    // instead of being formatted as the epoch instant.
    val dateFormat = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(PosRadius.md),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PromotionTypeBadge(promotion.type)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = promotion.name,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // 本店已关闭的活动显示标记
                    if (locallyDisabled) {
                        Spacer(modifier = Modifier.width(6.dp))
                        // This small warning chip sits right after the name only while the id is
                        // in disabledIds.
                        Surface(
                            shape = RoundedCornerShape(PosRadius.xs),
                            color = PosColor.warningSoft,
                        ) {
                            Text(
                                text = "本店已关",
                                color = PosColor.warningDark,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            )
                        }
                    }
                }
                PromotionStatusBadge(promotion.status)
            }

            Spacer(modifier = Modifier.height(12.dp))

            PromotionValueDisplay(promotion)

            Spacer(modifier = Modifier.height(8.dp))

            // Blank conditions are skipped, but the spacer that follows is still added.
            if (promotion.condition.isNotEmpty()) {
                Text(
                    text = promotion.condition,
                    color = PosColor.ink500,
                    fontSize = 13.sp,
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = PosColor.ink500,
                )
                Spacer(modifier = Modifier.width(4.dp))
                // Each bound is formatted on its own, so an open start gives " ~ " plus the end
                // time. A promotion with neither bound shows just the tilde between two spaces.
                Text(
                    text = "${if (promotion.validFrom > 0) dateFormat.format(Date(promotion.validFrom)) else ""} ~ ${if (promotion.validTo > 0) dateFormat.format(Date(promotion.validTo)) else ""}",
                    color = PosColor.ink500,
                    fontSize = 12.sp,
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 适用范围：分类名（非 ID）/ 商品数量 / 全场
            val rangeText = when {
                // Categories take precedence: if both categories and productIds are set, only the
                // categories are listed. A category id that is missing from categoryNames is shown
                // as the raw id.
                promotion.categories.isNotEmpty() ->
                    "适用分类: " + promotion.categories.joinToString("、") { categoryNames[it] ?: it }
                promotion.productIds.isNotEmpty() ->
                    "适用商品: 指定 ${promotion.productIds.size} 个商品"
                else ->
                    "适用范围: 全场商品（所有商品都参加）"
            }
            Text(
                text = rangeText,
                color = PosColor.info,
                fontSize = 12.sp,
            )

            Spacer(modifier = Modifier.height(10.dp))
            HorizontalDivider(color = PosColor.line200)
            Spacer(modifier = Modifier.height(6.dp))

            // Only ACTIVE promotions get the switch, because a per-store pause only matters for a
            // promotion that the back end is running.
            if (promotion.status == PromotionStatus.ACTIVE) {
                // 本店执行开关：拨开 = 本店执行，拨关 = 本店暂停（不参与结算/让利）。后台配置不变。
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the two text lines all the width the Switch does not need,
                    // so the switch stays at the right edge even with long text.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = if (locallyDisabled) "本店执行：已暂停" else "本店执行：开启",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            color = if (locallyDisabled) PosColor.warningDark else PosColor.ink800,
                        )
                        Text(
                            text = if (locallyDisabled) "本机不参与结算、不让利（后台配置不变）"
                            else "按后台规则参与结算与让利",
                            color = PosColor.ink500,
                            fontSize = 11.sp,
                        )
                    }
                    // The card holds no state of its own. The switch moves only after the caller
                    // updates disabledIds and recomposes the page. Turning it on sends true,
                    // meaning "run here".
                    Switch(
                        checked = !locallyDisabled,
                        onCheckedChange = { enabledHere -> onToggleLocal(enabledHere) },
                        colors = SwitchDefaults.colors(checkedTrackColor = PosColor.success),
                    )
                }
            } else {
                // This branch covers INACTIVE and ENDED; only ENDED gets the 已结束 wording.
                Text(
                    text = if (promotion.status == PromotionStatus.ENDED)
                        "已结束的活动不再参与结算"
                    else "后台未启用，收银台不会执行（需先在后台开启）",
                    color = PosColor.ink500,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

@Composable
private fun PromotionTypeBadge(type: PromotionType) {
    // This when is an expression over the enum with no else branch. Adding a PromotionType value
    // stops compilation here until a colour and label are given.
    val (color, label) = when (type) {
        PromotionType.DISCOUNT -> PosColor.accent to "折扣"
        PromotionType.GIFT -> PosColor.success to "满赠"
        PromotionType.POINTS_MULTIPLE -> PosColor.warning to "双倍积分"
        PromotionType.SECOND_DISCOUNT -> PosColor.accent to "第二件"
    }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        Text(text = label, color = PosColor.white, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun PromotionStatusBadge(status: PromotionStatus) {
    // The badge reflects the status field only and ignores the validity window that tabIndexOf
    // also uses.
    val (color, label) = when (status) {
        PromotionStatus.ACTIVE -> PosColor.success to "进行中"
        PromotionStatus.ENDED -> PosColor.danger to "已结束"
        PromotionStatus.INACTIVE -> PosColor.ink400 to "未启用"
    }
    // The same colour is used twice: at 10% alpha for the background and at full strength for the
    // text.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color.copy(alpha = 0.1f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    ) {
        Text(text = label, color = color, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun PromotionValueDisplay(promotion: Promotion) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 折扣率 0.9 → "9"，0.85 → "8.5"
        val zhe = "%.1f".format(promotion.value * 10).removeSuffix(".0")
        // zhe is value times ten, rounded to one decimal and stripped of a trailing ".0". For
        // example 0.875 becomes 8.75 and is formatted as "8.8". It is computed for every type but
        // used only by the two discount kinds.
        val valueText = when (promotion.type) {
            PromotionType.DISCOUNT -> "${zhe}折"
            // The GIFT text uses minAmount rather than value, cut down by toInt, so 99.9 shows as
            // 99.
            PromotionType.GIFT -> "满${promotion.minAmount.toInt()}元赠礼"
            // The multiplier is truncated, so a value of 2.5 shows as 2倍.
            PromotionType.POINTS_MULTIPLE -> "积分${promotion.value.toInt()}倍"
            PromotionType.SECOND_DISCOUNT -> "第二件 ${zhe}折"
        }
        Text(
            text = valueText,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        // The threshold is shown for any type with a positive minAmount, so a GIFT card states the
        // same amount twice.
        if (promotion.minAmount > 0) {
            Text(
                text = "满¥${promotion.minAmount.toInt()}",
                color = PosColor.ink500,
                fontSize = 14.sp,
            )
        }
    }
}
