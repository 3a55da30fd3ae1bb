/*
 * Shows a dialog that covers most of the screen for managing receipt and label templates. Every
 * action goes straight to a caller lambda. TemplateManagementDialog owns only the selected tab
 * index and passes it, with all the lists and callbacks, to TemplateManagementDialogContent.
 * ReceiptTemplateList and LabelTemplateList each fill a TemplateList. TemplateList lays out the
 * template rows in a LazyColumn and always ends with a create button.
 */
package com.selvolix.weighingscale.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.data.model.ReceiptTemplate
import com.selvolix.weighingscale.ui.theme.PosRadius
import com.selvolix.weighingscale.ui.theme.PosSpace

/**
 * 模板管理对话框：小票模板 / 标签模板两个标签页。选择、预览、编辑、新建、切换方向、删除都交给调用方。
 */
@Composable
fun TemplateManagementDialog(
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
    onDeleteReceiptTemplate: (ReceiptTemplate) -> Unit,
    onDeleteLabelTemplate: (LabelTemplate) -> Unit,
) {
    // The tab index starts at 0 and is remembered outside the Dialog. It survives recomposition
    // for as long as this composable stays in the tree.
    val selectedTab = remember { mutableIntStateOf(0) }
    // usePlatformDefaultWidth = false lifts the platform width limit, so the card can take 90% of
    // the window in both directions. A dismiss request from the platform goes to onDismiss.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(Modifier.fillMaxWidth(0.9f).fillMaxHeight(0.9f), shape = RoundedCornerShape(PosRadius.lg)) {
            // Arguments are positional, so their order must match the content function's
            // parameters exactly. Many of the lambdas share a type, so a swapped pair would still
            // compile.
            TemplateManagementDialogContent(
                receiptTemplates, currentReceiptTemplate, onSelectReceiptTemplate, onPreviewReceiptTemplate,
                onEditReceiptTemplate, onCreateReceiptTemplate, labelTemplates, currentLabelTemplate,
                onSelectLabelTemplate, onPreviewLabelTemplate, onToggleLabelDirection, onEditLabelTemplate,
                onCreateLabelTemplate, onDismiss, selectedTab, onDeleteReceiptTemplate, onDeleteLabelTemplate,
            )
        }
    }
}

@Composable
internal fun ReceiptTemplateList(
    receiptTemplates: List<ReceiptTemplate>,
    currentReceiptTemplate: ReceiptTemplate,
    onSelectReceiptTemplate: (ReceiptTemplate) -> Unit,
    onPreviewReceiptTemplate: (ReceiptTemplate) -> Unit,
    onEditReceiptTemplate: (ReceiptTemplate) -> Unit,
    onCreateReceiptTemplate: () -> Unit,
    onDeleteReceiptTemplate: (ReceiptTemplate) -> Unit,
) = TemplateList("新建小票模板", onCreateReceiptTemplate) {
    // The row object is built once when the list content runs, and every item index shares it.
    val row = ReceiptTemplateListItem(receiptTemplates, currentReceiptTemplate, onSelectReceiptTemplate, onPreviewReceiptTemplate, onEditReceiptTemplate, onDeleteReceiptTemplate)
    // Template ids are the item keys, so a row's state follows its template when the list changes.
    // Ids must be unique, because LazyColumn rejects duplicate keys.
    items(receiptTemplates.size, key = { receiptTemplates[it].id }) { with(row) { Content(it) } }
}

@Composable
internal fun LabelTemplateList(
    labelTemplates: List<LabelTemplate>,
    currentLabelTemplate: LabelTemplate,
    onSelectLabelTemplate: (LabelTemplate) -> Unit,
    onPreviewLabelTemplate: (LabelTemplate) -> Unit,
    onToggleLabelDirection: (LabelTemplate) -> Unit,
    onEditLabelTemplate: (LabelTemplate) -> Unit,
    onCreateLabelTemplate: () -> Unit,
    onDeleteLabelTemplate: (LabelTemplate) -> Unit,
) = TemplateList("新建标签模板", onCreateLabelTemplate) {
    // Unlike the receipt list, the label item gets only the current template's id, not the whole
    // template.
    val card = LabelGridItem(labelTemplates, currentLabelTemplate.id, onSelectLabelTemplate, onPreviewLabelTemplate, onToggleLabelDirection, onEditLabelTemplate, onDeleteLabelTemplate)
    // The item is called with the item scope and the index, and it is keyed by template id as in
    // the receipt list.
    items(labelTemplates.size, key = { labelTemplates[it].id }) { card(this, it) }
}

/** 模板列表 + 底部"新建"按钮 */
@Composable
private fun TemplateList(createText: String, onCreate: () -> Unit, content: LazyListScope.() -> Unit) {
    // Template rows come first and the create button is added as the last item, so it sits below
    // the final row and scrolls with the list. An empty list shows only the button.
    LazyColumn(contentPadding = PaddingValues(PosSpace.lg), verticalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
        content()
        item {
            OutlinedButton(onClick = onCreate, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.Add, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text(createText)
            }
        }
    }
}
