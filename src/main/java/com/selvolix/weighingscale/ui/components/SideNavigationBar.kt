/*
 * Draws a vertical navigation rail whose width switches between 56dp and 180dp. SideNavigationBar
 * filters the SideNavItem entries and passes each one to NavItem with its selection, expansion and
 * badge count. CompanyLogo, SettingsItem and OfflineIndicator draw the other rows of the same
 * scrolling column. The caller owns expansion and selection: this code reports toggle, item and
 * settings clicks through callbacks and redraws from the new parameters. When expanded and the
 * content overflows, a thin indicator tied to the same scroll state is drawn over the right edge.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.FeatureFlags
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * 可展开/收起的侧边导航栏:
 *   - 收起 <-> 展开 两态切换
 *   - 顶部公司 Logo
 *   - 按可见性与功能开关过滤的导航项, 各带图标 / 标签 / 徽章
 *   - NavItem selected 时左侧高亮条 + 背景色轻染
 *   - 底部在线状态指示
 */
@Composable
fun SideNavigationBar(
    selectedItem: SideNavItem,
    onItemSelected: (SideNavItem) -> Unit,
    isExpanded: Boolean,
    onToggleExpand: () -> Unit,
    onSettingsClick: () -> Unit,
    modifier: Modifier  = Modifier,
    featureFlags: FeatureFlags  = FeatureFlags(),
    alertBadge: Int       = 0
) {
    // Both background tones come from PosColor, not the Material colorScheme, so only the primary
    // accent follows the theme.
    val navBgColor = PosColor.ink800
    val navBgLighter = PosColor.ink700
    val primary = MaterialTheme.colorScheme.primary
    // The column and the overlay indicator below share this one scroll state, so the indicator
    // always reflects the column's current offset.
    val scrollState = rememberScrollState()

    // Keyed on isExpanded, this effect restarts on every toggle. It animates back to the top only
    // when expanding; collapsing leaves the scroll position unchanged.
    LaunchedEffect(isExpanded) {
        if (isExpanded) scrollState.animateScrollTo(0)
    }

    // Collapsed, a NavItem uses 4dp outer padding on each side plus 4dp start padding around its
    // 32dp icon box, 44dp in total, which fits inside 56dp.
    val navWidth = if (isExpanded) 180.dp else 56.dp

    Box(
        modifier = modifier
            .fillMaxHeight()
            .width(navWidth)
            .background(navBgColor)
    ) {
        // Because the column scrolls, the settings and status rows at the bottom stay reachable on
        // short screens.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .verticalScroll(scrollState)
                .padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CompanyLogo(isExpanded = isExpanded)
            Spacer(modifier = Modifier.height(4.dp))

            // Modifier order matters here: the first padding leaves a 4dp margin outside the
            // clipped click area, while the trailing 8dp padding sits inside it, so the tint and
            // ripple cover the icon plus that inner padding.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (isExpanded) navBgLighter else Color.Transparent)
                    .clickable(onClick = onToggleExpand)
                    .padding(8.dp),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (isExpanded) Icons.Filled.ChevronLeft else Icons.Filled.ChevronRight,
                    contentDescription = if (isExpanded) "收起" else "展开",
                    modifier = Modifier.size(18.dp),
                    tint = PosColor.white
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            // An item is kept only if it is visible and, when it names a feature flag,
            // featureFlags.isEnabled reports that key as on. Items with no flag key depend on
            // visibility alone.
            val navItems = SideNavItem.entries.filter { item ->
                if (!item.visible) {
                    false
                } else if (item.featureFlagKey != null) {
                    // This branch is reached only when featureFlagKey was non-null in the check
                    // above.
                    featureFlags.isEnabled(item.featureFlagKey!!)
                } else {
                    true
                }
            }

            // SideNavItem.entries keeps declaration order, so reordering the enum reorders the
            // rail.
            navItems.forEach { item ->
                val actualBadge = if (item == SideNavItem.AI_ALERTS) alertBadge else item.badge
                NavItem(
                    item = item,
                    isSelected = selectedItem == item,
                    isExpanded = isExpanded,
                    onClick = { onItemSelected(item) },
                    badgeCount = actualBadge
                )
                Spacer(modifier = Modifier.height(2.dp))
            }

            Spacer(modifier = Modifier.height(8.dp))
            // Settings is not a SideNavItem, so it never gets selected styling and reports clicks
            // through its own callback.
            SettingsItem(isExpanded = isExpanded, onClick = onSettingsClick)
            Spacer(modifier = Modifier.height(8.dp))
            OfflineIndicator(isExpanded = isExpanded)
        }

        // A maxValue of 0 means nothing overflows; this check also keeps the division on the next
        // line from dividing by zero.
        if (isExpanded && scrollState.maxValue > 0) {
            // Gives a fraction from 0 at the top to 1 at the bottom.
            val scrollProgress = scrollState.value.toFloat() / scrollState.maxValue.toFloat()
            // The track's maxHeight is the rail height minus the 40dp top and 40dp bottom padding,
            // and it sets how far the thumb can travel.
            BoxWithConstraints(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .padding(horizontal = 2.dp, vertical = 40.dp)
                    .width(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(primary.copy(alpha = 0.3f))
            ) {
                // The thumb moves over the track height minus its own 30dp. For example, a 400dp
                // track at value 150 of maxValue 300 gives progress 0.5 and an offset of 185dp, so
                // the thumb is centred.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(30.dp)
                        .offset(y = (maxHeight - 30.dp) * scrollProgress)
                        .clip(RoundedCornerShape(2.dp))
                        .background(primary)
                )
            }
        }
    }
}

/**
 * Draws one rail entry. Selection sets a left accent bar, a tinted background and primary-coloured
 * icon and label. Expansion decides whether the label, description and numeric badge appear, or
 * only the icon with a badge dot.
 */
@Composable
fun NavItem(
    item: SideNavItem,
    isSelected: Boolean,
    isExpanded: Boolean,
    onClick: () -> Unit,
    badgeCount: Int = item.badge
) {
    val primary = MaterialTheme.colorScheme.primary
    // Unselected entries use translucent white on the dark rail; selected ones switch to the theme
    // primary.
    val selectedBgColor = if (isSelected) primary.copy(alpha = 0.25f) else Color.Transparent
    val iconColor = if (isSelected) primary else PosColor.white.copy(alpha = 0.7f)
    val labelColor = if (isSelected) primary else PosColor.white.copy(alpha = 0.7f)

    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
        // The 3dp bar is aligned to the start of the outer box, inside the 4dp gap the inner box
        // leaves with its start padding, so it sits just left of the tinted background.
        if (isSelected) {
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(36.dp)
                    .clip(RoundedCornerShape(1.5.dp))
                    .background(primary)
                    .align(Alignment.CenterStart)
            )
        }

        // The clip comes before background and clickable, so the tint and ripple are rounded. The
        // last padding is inside the click area and is zero horizontally when collapsed, so the
        // icon can centre.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(selectedBgColor)
                .clickable(onClick = onClick)
                .padding(horizontal = if (isExpanded) 12.dp else 0.dp, vertical = 10.dp),
            contentAlignment = if (isExpanded) Alignment.CenterStart else Alignment.Center
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isSelected) primary.copy(alpha = 0.3f) else Color.Transparent),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = item.icon,
                        contentDescription = item.label,
                        modifier = Modifier.size(20.dp),
                        tint = iconColor
                    )

                    // Collapsed rows show only a 9dp error-coloured dot, offset past the icon
                    // box's top-right corner, whatever the count.
                    if (!isExpanded && badgeCount > 0) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .offset(x = 2.dp, y = (-2).dp)
                                .size(9.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.error)
                        )
                    }
                }

                if (isExpanded) {
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(
                            text = item.label,
                            color = labelColor,
                            fontSize = 14.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                        )
                        // The description line is skipped for an empty string, so entries without
                        // one stay a single line tall.
                        if (item.description.isNotEmpty()) {
                            Text(
                                text = item.description,
                                color = labelColor.copy(alpha = 0.6f),
                                fontSize = 10.sp
                            )
                        }
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    // Expanded rows show the number itself, capped in text: 150 is shown as "99+",
                    // while 7 is shown as "7"; a count of 0 or less shows nothing.
                    if (badgeCount > 0) {
                        Badge(
                            containerColor = MaterialTheme.colorScheme.error,
                            contentColor = PosColor.white
                        ) {
                            Text(
                                text = if (badgeCount > 99) "99+" else badgeCount.toString(),
                                fontSize = 10.sp
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a gradient square with a single glyph, 48dp when expanded and 40dp when collapsed, and
 * adds the store name below it only when expanded.
 */
@Composable
fun CompanyLogo(
    isExpanded: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(if (isExpanded) 48.dp else 40.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            PosColor.brandLight,
                            PosColor.accent
                        )
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "示",
                color = PosColor.white,
                fontSize = if (isExpanded) 24.sp else 20.sp,
                fontWeight = FontWeight.Bold
            )
        }

        if (isExpanded) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "示例商店",
                color = PosColor.white,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * The dot colour and the label both follow isOnline. The dot always shows, centred when collapsed,
 * and the text label appears only when expanded.
 */
@Composable
fun OfflineIndicator(
    isExpanded: Boolean
) {
    val isOnline by remember { mutableStateOf(true) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = if (isExpanded) Arrangement.Start else Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(if (isOnline) PosColor.success else PosColor.danger)
        )
        if (isExpanded) {
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = if (isOnline) "在线" else "离线",
                color = PosColor.white.copy(alpha = 0.6f),
                fontSize = 11.sp
            )
        }
    }
}

/**
 * A settings row laid out like a NavItem but without selection styling. Its background follows the
 * remembered isPressed state, and taps go straight to onClick.
 */
@Composable
fun SettingsItem(
    isExpanded: Boolean,
    onClick: () -> Unit
) {
    var isPressed by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (isPressed) PosColor.Dark.Surface else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = if (isExpanded) 12.dp else 0.dp, vertical = 10.dp),
        contentAlignment = if (isExpanded) Alignment.CenterStart else Alignment.Center
    ) {
        // Icon-to-text spacing here is 8dp, against 12dp in NavItem, so the settings label sits
        // slightly closer to its icon.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(
                imageVector = Icons.Filled.Settings,
                contentDescription = "设置",
                modifier = Modifier.size(20.dp),
                tint = PosColor.white.copy(alpha = 0.7f)
            )
            if (isExpanded) {
                Text(
                    text = "设置",
                    color = PosColor.white.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal
                )
            }
        }
    }
}
