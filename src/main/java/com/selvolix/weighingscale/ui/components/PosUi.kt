/*
 * Provides stateless Jetpack Compose building blocks that give POS screens a shared look: a page
 * background with padding, a brand-colored header bar, bordered cards, and small text, badge and
 * empty-state pieces. Sizes, spacing, radii, elevation and most colors come from the Pos* theme
 * token objects, with a few Material colorScheme colors mixed in, so changing a token restyles
 * every caller. Callers pass text, colors, flags and click lambdas, and inject their own UI
 * through slot lambdas such as content, actions, trailing and action. Selection is drawn the same
 * way in the card and the standalone border helper: 2dp brand when selected, 1dp otherwise, though
 * the two use different unselected colors.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosElevation
import com.selvolix.weighingscale.ui.theme.PosRadius
import com.selvolix.weighingscale.ui.theme.PosSize
import com.selvolix.weighingscale.ui.theme.PosSpace

/**
 * 通用 POS UI 基座。
 *
 * 包含：页面 / 卡片 / 标题区 / 指标卡 / 标签 / 空态 / 行右值 / 选中边框 / 主按钮色。
 * 颜色只引用 [PosColor] / [PosSpace] / [PosRadius] / [PosSize] / [PosElevation] token，
 * 零硬编码色值。
 */

val PosRowHeight: Dp = PosSize.touch
/**
 * Equals the default contentPadding of PosPageContainer and PosCard (PosSpace.lg), so screens that
 * pad by hand can match them.
 */
val PosPagePadding: Dp = PosSpace.lg
val PosCardGap: Dp = PosSpace.md

/** 全屏 POS 页面容器：统一底色（bg50）+ 统一内边距。 */
@Composable
fun PosPageContainer(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(PosSpace.lg),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The modifier order matters: fillMaxSize and background come before padding, so bg50 also
    // fills the padded margin and only the content is inset. If padding came first, the margin
    // would stay uncolored.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(PosColor.bg50)
            .padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * 品牌头部：品牌底色（brand 蓝）+ 白色大标题（20sp Bold）+ 半透明副标题。
 * 可选返回按钮（onBack 非空才显示）+ 右侧 [actions] 插槽。
 */
@Composable
fun PosPageHeader(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The caller's modifier is kept and fillMaxWidth is added to it, so the bar always spans the
    // width while shadowElevation casts the header shadow onto the content below.
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = PosColor.brand,
        shadowElevation = PosElevation.card,
    ) {
        // The start padding shrinks to xs when a back button is shown, because the icon already
        // sits centered inside a touchMin-sized button that supplies its own inset. Without the
        // button, lg keeps the title off the edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(PosSize.barHeight)
                .padding(
                    start = if (onBack != null) PosSpace.xs else PosSpace.lg,
                    end = PosSpace.sm,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The same onBack nullity also picks the start padding above, so the button and the
            // padding always change together.
            if (onBack != null) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.size(PosSize.touchMin),
                ) {
                    Icon(
                        imageVector = Icons.Rounded.ArrowBack,
                        contentDescription = "返回",
                        tint = PosColor.white,
                    )
                }
            }
            // weight(1f) lets the title column take only the width left after the unweighted
            // children are measured. This pushes actions to the right edge and gives a long title
            // whatever space remains.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = PosColor.white,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                // A null, empty or whitespace-only subtitle is skipped entirely, so the title is
                // then centered alone in the bar height.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        color = PosColor.white.copy(alpha = 0.8f),
                        fontSize = 12.sp,
                    )
                }
            }
            // Actions run in RowScope after the weighted column, so they keep their natural width;
            // callers can apply weight themselves if needed.
            actions()
        }
    }
}

/**
 * POS 卡片：surface 底 + 淡边（outlineVariant）+ md 圆角 + 轻阴影。
 * [onClick] 非空时可点；[selected] 为 true 时边框改品牌蓝 2dp。
 */
@Composable
fun PosCard(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(PosSpace.lg),
    background: Color = MaterialTheme.colorScheme.surface,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Selected cards get a 2dp brand border and unselected ones 1dp outlineVariant. The border is
    // recomputed on each recomposition from the selected flag, so callers hold the selection
    // state.
    val border = if (selected) {
        BorderStroke(width = 2.dp, color = PosColor.brand)
    } else {
        BorderStroke(width = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)
    }
    val shape = RoundedCornerShape(PosRadius.md)
    // The two Surface calls differ only in onClick. The clickable Surface overload takes a
    // non-null lambda and adds ripple and click semantics, so a null onClick must use the plain
    // overload to stay non-interactive.
    if (onClick != null) {
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = shape,
            color = background,
            border = border,
            shadowElevation = PosElevation.card,
            onClick = onClick,
        ) {
            // Padding is applied inside the Surface, so the background, border and shape reach the
            // card edges while the content stays inset.
            Column(modifier = Modifier.padding(contentPadding), content = content)
        }
    } else {
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = shape,
            color = background,
            border = border,
            shadowElevation = PosElevation.card,
        ) {
            Column(modifier = Modifier.padding(contentPadding), content = content)
        }
    }
}

/** 小节标题：竖条（3dp × 16dp）+ 粗体标题 + 可选右侧 [trailing]。 */
@Composable
fun PosSectionTitle(
    text: String,
    modifier: Modifier = Modifier,
    onDark: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    // onDark switches both the accent bar and the title to the Hud palette, for titles drawn on
    // dark panels; otherwise brand and ink900 are used.
    val accent = if (onDark) PosColor.Hud.cyan else PosColor.brand
    val titleColor = if (onDark) PosColor.Hud.ink else PosColor.ink900
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 3dp × 16dp accent bar with 2dp rounded corners, followed by a small gap before
        // the text.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(16.dp)
                .background(accent, RoundedCornerShape(2.dp)),
        )
        Spacer(Modifier.width(PosSpace.sm))
        // The weight(1f) keeps trailing at the right edge. With a single line and no soft wrap,
        // overflowing text is cut off by the default clip overflow rather than pushing trailing
        // out.
        Text(
            text = text,
            color = titleColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            // 只允许单行、不折行。
            maxLines = 1,
            softWrap = false,
            modifier = Modifier.weight(1f),
        )
        // Trailing is measured before the weighted title, so it keeps its full width and the title
        // gives way.
        if (trailing != null) trailing()
    }
}

/** 头部/卡片的指标格：大值（语义色）+ 小标签 + 可选前置图标。 */
@Composable
fun PosStatCard(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
    color: Color = PosColor.brand,
    icon: ImageVector? = null,
) {
    // Unlike PosCard, this Surface does not add fillMaxWidth, so the cell sizes to its content
    // unless the caller's modifier sets a width or weight.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(PosRadius.md),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        shadowElevation = PosElevation.card,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = PosSpace.md, vertical = PosSpace.md),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The optional icon uses the same color as the value, so one color argument gives
                // the value and icon a matching meaning.
                if (icon != null) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(PosSize.iconSm),
                        tint = color,
                    )
                    Spacer(Modifier.width(PosSpace.xs))
                }
                Text(
                    text = value,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = color,
                )
            }
            Spacer(Modifier.height(PosSpace.xs))
            // The label always uses ink500 whatever color is passed, so only the value and icon
            // carry the meaning color.
            Text(
                text = label,
                fontSize = 12.sp,
                color = PosColor.ink500,
            )
        }
    }
}

/** 彩色标签：实色（solid=白字）或浅底（该色 12% 底 + 该色字）。 */
@Composable
fun PosTag(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    solid: Boolean = false,
) {
    // Example: with color = brand and solid = false, the background is brand at alpha 0.12 and the
    // text is full brand. With solid = true, the background is brand and the text is white.
    val background = if (solid) color else color.copy(alpha = 0.12f)
    val textColor = if (solid) PosColor.white else color
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(PosRadius.xs),
        color = background,
    ) {
        // The fixed 3dp vertical padding and 11sp single, unwrapped line keep tags compact and the
        // same height in rows. Long text is clipped, not wrapped.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = PosSpace.sm, vertical = 3.dp),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            color = textColor,
            maxLines = 1,
            softWrap = false,
        )
    }
}

/**
 * 空态：占位圆底（surfaceVariant）内灰色大图标 + ink600 提示语；
 * [hint] 可选二级说明；[action] 可选操作。
 */
@Composable
fun PosEmptyState(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    hint: String? = null,
    action: @Composable (() -> Unit)? = null,
) {
    // fillMaxWidth together with CenterHorizontally centers the block horizontally. The large xxxl
    // padding surrounds the whole group.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(PosSpace.xxxl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // A fixed 80dp circle with a Box that centers the iconXl icon inside it; the icon is
        // decorative, so it has no content description.
        Surface(
            modifier = Modifier.size(80.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(PosSize.iconXl),
                    tint = PosColor.ink400,
                )
            }
        }
        Spacer(Modifier.height(PosSpace.lg))
        Text(
            text = title,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            color = PosColor.ink600,
            textAlign = TextAlign.Center,
        )
        // A null or blank hint is dropped together with its spacer, so no empty gap is left under
        // the title.
        if (!hint.isNullOrBlank()) {
            Spacer(Modifier.height(PosSpace.xs))
            Text(
                text = hint,
                fontSize = 13.sp,
                color = PosColor.ink400,
                textAlign = TextAlign.Center,
            )
        }
        // The lg spacer is added only when an action is given, so the layout ends right after the
        // text otherwise.
        if (action != null) {
            Spacer(Modifier.height(PosSpace.lg))
            action()
        }
    }
}

/** 行尾右值：半粗体、单行不折字。 */
@Composable
fun PosRowValue(
    text: String,
    color: Color = PosColor.ink800,
    fontSize: Int = 15,
) {
    // fontSize is a plain Int turned into sp here: the default 15 becomes 15.sp. A single line
    // with no soft wrap keeps values on the same baseline as the row label.
    Text(
        text = text,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.SemiBold,
        color = color,
        maxLines = 1,
        softWrap = false,
    )
}

/** 清单行/选项卡的边框：选中 = 品牌蓝 2dp，否则 line200 1dp。 */
@Composable
fun posSelectedBorder(selected: Boolean): BorderStroke = BorderStroke(
    width = (if (selected) 2 else 1).dp,
    color = if (selected) PosColor.brand else PosColor.line200,
)

/** 主按钮色：主题 primary 底 + 白字。 */
@Composable
fun posPrimaryButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = MaterialTheme.colorScheme.primary,
    contentColor = PosColor.white,
)
