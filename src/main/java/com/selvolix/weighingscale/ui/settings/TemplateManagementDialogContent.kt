/*
 * Renders a template management panel made of a brand-colored header with a close button, a
 * two-tab row, and a list area below them. The selected tab index lives in a MutableIntState the
 * caller passes in, so tab clicks write into caller-held state and the when block reads it back to
 * choose between ReceiptTemplateList and LabelTemplateList. Every select, preview, edit, create,
 * delete and direction-toggle action is forwarded unchanged as a callback, and no template data is
 * changed here. The current receipt and label templates are passed straight through to the
 * matching list.
 */
package com.selvolix.weighingscale.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Style
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.data.model.ReceiptTemplate
import com.selvolix.weighingscale.ui.theme.PosColor

@Composable
internal fun ColumnScope.TemplateManagementDialogContent(
    receiptTemplates: List<ReceiptTemplate>,
    currentReceiptTemplate: ReceiptTemplate,
    onSelectReceiptTemplate: (ReceiptTemplate) -> Unit,
    onPreviewReceiptTemplate: (ReceiptTemplate) -> Unit,
    onEditReceiptTemplate: (ReceiptTemplate) -> Unit,
    onCreateReceiptTemplate: () -> Unit,
    labelTemplates: List<LabelTemplate>,
    currentLabelTemplate: LabelTemplate,
    onSelectLabelTemplate: (LabelTemplate) -> Unit,
    onPreviewLabelTemplate: (LabelTemplate) -> Unit,
    onToggleLabelDirection: (LabelTemplate) -> Unit,
    onEditLabelTemplate: (LabelTemplate) -> Unit,
    onCreateLabelTemplate: () -> Unit,
    onDismiss: () -> Unit,
    selectedTabState: MutableIntState,
    onDeleteReceiptTemplate: (ReceiptTemplate) -> Unit,
    onDeleteLabelTemplate: (LabelTemplate) -> Unit,
) {
    // Tab index is owned by the enclosing dialog: 0 = receipt templates, 1 = label templates
    var selectedTab by selectedTabState

    // Header, tabs and list area stack top to bottom, and this column fills all the space the
    // dialog gives it.
    Column(modifier = Modifier.fillMaxSize()) {
        // ── 头部栏 ────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().background(PosColor.brand).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Icon and title are grouped in one row so that SpaceBetween in the outer row pushes
            // the close button to the far end.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title text next to this icon carries the meaning, so the icon has no content
                // description.
                Icon(
                    Icons.Default.Style,
                    contentDescription = null,
                    tint = PosColor.white,
                )
                Spacer(Modifier.width(8.dp))
                Text("模板管理", style = MaterialTheme.typography.titleLarge, color = PosColor.white)
            }
            // Closing only calls onDismiss, and the tab index is not reset here because
            // selectedTabState belongs to the caller.
            IconButton(onClick = onDismiss) {
                Icon(Icons.Default.Close, contentDescription = "关闭", tint = PosColor.white)
            }
        }

        // ── Tab 切换 ──────────────────────────────────────
        TabRow(selectedTabIndex = selectedTab) {
            // Assigning selectedTab writes through the delegate into selectedTabState, which
            // recomposes both the TabRow highlight and the when block below.
            Tab(
                selected = selectedTab == 0,
                onClick = { selectedTab = 0 },
                text = { Text("小票模板", style = MaterialTheme.typography.bodyMedium) },
                icon = { Icon(Icons.Default.ReceiptLong, null, modifier = Modifier.size(18.dp)) },
            )
            // Index 1 must match the label branch of the when block, because the tab order and the
            // branch values are kept in sync only by these literals.
            Tab(
                selected = selectedTab == 1,
                onClick = { selectedTab = 1 },
                text = { Text("标签模板", style = MaterialTheme.typography.bodyMedium) },
                icon = { Icon(Icons.Default.Label, null, modifier = Modifier.size(18.dp)) },
            )
        }

        // ── 列表区域 ──────────────────────────────────────
        when (selectedTab) {
            // Only one list is composed at a time. A stored index other than 0 or 1 matches
            // neither branch, so no list appears.
            0 -> {
                ReceiptTemplateList(
                    receiptTemplates = receiptTemplates,
                    currentReceiptTemplate = currentReceiptTemplate,
                    onSelectReceiptTemplate = onSelectReceiptTemplate,
                    onPreviewReceiptTemplate = onPreviewReceiptTemplate,
                    onEditReceiptTemplate = onEditReceiptTemplate,
                    onCreateReceiptTemplate = onCreateReceiptTemplate,
                    onDeleteReceiptTemplate = onDeleteReceiptTemplate,
                )
            }
            // Unlike the receipt list, the label list also gets onToggleLabelDirection, which is
            // passed the LabelTemplate the user acted on.
            1 -> {
                LabelTemplateList(
                    labelTemplates = labelTemplates,
                    currentLabelTemplate = currentLabelTemplate,
                    onSelectLabelTemplate = onSelectLabelTemplate,
                    onPreviewLabelTemplate = onPreviewLabelTemplate,
                    onToggleLabelDirection = onToggleLabelDirection,
                    onEditLabelTemplate = onEditLabelTemplate,
                    onCreateLabelTemplate = onCreateLabelTemplate,
                    onDeleteLabelTemplate = onDeleteLabelTemplate,
                )
            }
        }
    }
}
