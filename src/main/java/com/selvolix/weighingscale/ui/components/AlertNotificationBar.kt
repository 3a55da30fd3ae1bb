/*
 * Shows system alerts from an AlertViewModel in two places: a sliding banner for the latest alert
 * and a dialog listing every loaded alert. Both composables read the view model's state flow, and
 * each starts its own fetch in a LaunchedEffect keyed on branchId. The banner and the list rows
 * map severity strings to colours in the same way. Clicks are handed back through lambdas built
 * from the view model and the alert. The rows render a single SystemAlert and hold no state of
 * their own.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.MoneyOff
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selvolix.weighingscale.service.SystemAlert
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * 预警通知栏
 */
@Composable
fun AlertNotificationBar(
    branchId: String,
    onViewAll: () -> Unit = {},
    viewModel: AlertViewModel = viewModel(),
) {
    // collectAsState turns the view model's state flow into Compose state, so each new state value
    // recomposes the bar.
    val state by viewModel.state.collectAsState()

    // Keyed on branchId, startPolling runs on first composition and again only when the branch
    // changes; recompositions with the same id do not call it again.
    LaunchedEffect(branchId) {
        viewModel.startPolling(branchId)
    }

    // The banner shows only while there is a latest alert and the state is not marked dismissed;
    // when either condition fails, the slide-up and fade exit plays.
    AnimatedVisibility(
        visible = state.latestAlert != null && !state.dismissed,
        enter = slideInVertically() + fadeIn(),
        exit = slideOutVertically() + fadeOut(),
    ) {
        // latestAlert is read again here rather than smart-cast from the visibility check; when it
        // is null the content is empty.
        state.latestAlert?.let { alert ->
            AlertBanner(
                alert = alert,
                onDismiss = AlertDismissBannerAction(viewModel),
                onResolve = AlertResolveAction(viewModel, alert),
                onViewAll = onViewAll,
            )
        }
    }
}

/**
 * Tapping anywhere on the row except the two buttons calls onViewAll, the 处理 button calls
 * onResolve and the close icon calls onDismiss.
 */
@Composable
fun AlertBanner(
    alert: SystemAlert,
    onDismiss: () -> Unit,
    onResolve: () -> Unit,
    onViewAll: () -> Unit,
) {
    // Any severity other than the three listed, for example "low", falls back to the brand colour.
    val severityColor = when (alert.severity) {
        "critical" -> PosColor.dangerDark
        "high" -> PosColor.warningDark
        "medium" -> PosColor.warning
        else -> PosColor.brand
    }
    // The background uses the severity colour at 12% opacity and the icon circle uses 20%, so both
    // tint toward the same hue.
    val bgColor = severityColor.copy(alpha = 0.12f)

    // Only the bottom corners are rounded, by 8 dp, and the top edge stays square.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 8.dp, bottomStart = 8.dp),
        color = bgColor,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onViewAll() }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Severity icon
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape)
                    .background(severityColor.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center,
            ) {
                // alert_type picks the icon, and unknown types get the generic bell.
                // contentDescription is null, so accessibility services read only the title text.
                Icon(
                    imageVector = when (alert.alert_type) {
                        "negative_stock" -> Icons.Default.Inventory
                        "inventory_low" -> Icons.Default.Warning
                        "weight_drift" -> Icons.Default.Scale
                        "offline_timeout" -> Icons.Default.CloudOff
                        "recognition_drop" -> Icons.Default.VisibilityOff
                        "sync_failure" -> Icons.Default.SyncProblem
                        "large_refund" -> Icons.Default.MoneyOff
                        else -> Icons.Default.Notifications
                    },
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = severityColor,
                )
            }

            Spacer(modifier = Modifier.width(8.dp))

            // weight(1f) gives the text column the width left after the icon and both buttons, and
            // maxLines = 1 truncates long titles instead of pushing the buttons out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = alert.title,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = severityColor,
                    maxLines = 1,
                )
                // The suggestion line is drawn only when resolve_suggestion is non-null; an empty
                // string still adds a blank line.
                alert.resolve_suggestion?.let {
                    Text(
                        text = it,
                        fontSize = 12.sp,
                        color = PosColor.ink500,
                        maxLines = 1,
                    )
                }
            }

            // Resolve button
            TextButton(
                onClick = { onResolve() },
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
                Text("处理", fontSize = 12.sp)
            }

            // Dismiss
            IconButton(
                onClick = { onDismiss() },
                modifier = Modifier.size(44.dp),
            ) {
                // The 16 dp glyph sits inside a 44 dp IconButton, so the touch target is larger
                // than the visible icon.
                Icon(
                    Icons.Default.Close,
                    contentDescription = "关闭",
                    modifier = Modifier.size(16.dp),
                    tint = PosColor.ink500,
                )
            }
        }
    }
}

/**
 * 预警历史列表对话框
 */
@Composable
fun AlertListDialog(
    branchId: String,
    onDismiss: () -> Unit,
    viewModel: AlertViewModel = viewModel(),
) {
    // With the default viewModel() argument, this dialog and the bar get the same AlertViewModel
    // instance when they share a ViewModelStoreOwner, so they read the same state.
    val state by viewModel.state.collectAsState()

    // Loads the list once per branchId when the dialog enters composition; the 重试 button in the
    // dismiss slot repeats the same call on demand.
    LaunchedEffect(branchId) {
        viewModel.loadAlerts(branchId)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
        dismissButton = {
            TextButton(onClick = { viewModel.loadAlerts(branchId) }) { Text("重试") }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("异常告警", fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = PosColor.dangerDark,
                ) {
                    // The badge counts unresolved alerts among those loaded. For example, 5 alerts
                    // with 2 resolved shows 3, and it shows 0 while nothing is loaded.
                    Text(
                        text = "${state.alerts.count { !it.is_resolved }}",
                        fontSize = 11.sp,
                        color = PosColor.white,
                    )
                }
            }
        },
        text = {
            if (state.error != null) {
                // An error takes precedence: while error is non-null, the list is hidden even if
                // alerts is non-empty.
                Column(
                    modifier = Modifier.padding(vertical = 12.dp),
                ) {
                    Text(
                        text = state.error!!,
                        fontSize = 14.sp,
                        color = PosColor.dangerDark,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "告警数据需要有效的登录态；重新登录后再点「重试」。",
                        fontSize = 12.sp,
                        color = PosColor.ink500,
                    )
                }
            } else if (state.alerts.isEmpty()) {
                // With no alerts, the loading flag decides between the fetching message and the
                // all-clear message, so an empty result after loading reads as no alerts.
                Text(
                    text = if (state.loading) "正在获取…" else "暂无异常告警，一切正常",
                    modifier = Modifier.padding(vertical = 12.dp),
                    fontSize = 14.sp,
                    color = PosColor.ink500,
                )
            } else {
                // The list is capped at 400 dp tall, and a longer history scrolls inside the
                // dialog.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 400.dp),
                ) {
                    // created_at is sorted as text, newest first, so the order follows the string
                    // comparison of the stored values. Each row is keyed by id so rows keep their
                    // identity across reloads, and LazyColumn throws if two alerts share an id.
                    items(
                        items = state.alerts.sortedByDescending { it.created_at },
                        key = { it.id },
                    ) { alert ->
                        AlertListItem(alert = alert, onResolve = AlertResolveAction(viewModel, alert))
                    }
                }
            }
        },
    )
}

/**
 * Renders one alert in the dialog list: a severity colour bar, the title, the suggestion and the
 * creation time, with a resolve button only when the alert is unresolved.
 */
@Composable
fun AlertListItem(alert: SystemAlert, onResolve: () -> Unit) {
    val severityColor = when (alert.severity) {
        "critical" -> PosColor.dangerDark
        "high" -> PosColor.warningDark
        "medium" -> PosColor.warning
        else -> PosColor.brand
    }
    // Resolved alerts get the bg100 container instead of white, so they stay in the list but look
    // different from open ones.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = if (alert.is_resolved) PosColor.bg100 else PosColor.white),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Severity bar
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(40.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(severityColor),
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(alert.title, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // A missing suggestion becomes an empty string, so every row keeps the same
                // three-line layout.
                Text(
                    text = alert.resolve_suggestion ?: "",
                    fontSize = 12.sp,
                    color = PosColor.ink500,
                    maxLines = 2,
                )
                // created_at is shown exactly as stored, with no date formatting.
                Text(
                    text = alert.created_at,
                    fontSize = 11.sp,
                    color = PosColor.ink500,
                )
            }
            // Resolved alerts get no 处理 button, so onResolve can only be triggered from unresolved
            // rows.
            if (!alert.is_resolved) {
                TextButton(onClick = onResolve) { Text("处理", fontSize = 11.sp) }
            }
        }
    }
}
