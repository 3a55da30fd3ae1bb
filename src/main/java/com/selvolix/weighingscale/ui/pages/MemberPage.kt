/*
 * Compose screen for managing members: a search row, a selectable list of member cards, and
 * dialogs for editing, recharging, gifting points and deleting. MemberPage owns all UI state. Each
 * dialog opens when its nullable state holds a member and closes when that state is set back to
 * null. The actual search, save, delete, recharge, points and import work goes out through the
 * callbacks it receives. Short feedback messages are passed as composable lambdas through one
 * toast slot, which is cleared right after it is composed.
 */
package com.selvolix.weighingscale.ui.pages

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.ui.components.PosEmptyState
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosRadius

@Composable
private fun KtToast(message: String) {
    // The context is read during composition because the effect block below cannot read
    // composition locals.
    val context = LocalContext.current
    // Keyed on the message, so a recomposition with the same text does not show the Toast again;
    // only a new message, or leaving and re-entering composition, shows it again.
    LaunchedEffect(message) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
}

@Composable
internal fun KtInfoToast(message: String) = KtToast(message)

@Composable
internal fun KtErrorToast(message: String) = KtToast(message)

@Composable
internal fun KtSuccessToast(message: String) = KtToast(message)

/** 单次充值上限 */
private const val MAX_RECHARGE = 2000.0

/**
 * 会员管理：按手机号/会员号搜索（空关键字显示全部），新增/编辑/删除（含批量），余额充值（单次不超过 ¥2000）、
 * 赠送积分（经收银台 VM 记流水并上传），导入会员。
 */
@Composable
fun MemberPage(
    members: List<Member>,
    onImportFromPos: (List<Member>) -> Unit,
    onSearch: (String) -> Unit,
    onSave: (Member, Boolean) -> Unit,
    onDelete: (String, String) -> Unit,
    onRecharge: (Member, Double) -> Unit,
    onAddPoints: (Member, Int) -> Unit,
    modifier: Modifier = Modifier
) {
    var query by remember { mutableStateOf("") }
    // Holds a composable rather than a string so that any toast content can be queued; the block
    // at the end of MemberPage renders it and then clears it.
    var toast by remember { mutableStateOf<(@Composable () -> Unit)?>(null) }
    // The Boolean marks a new member (true, from the add button) versus an existing one (false,
    // from a row's edit button), and it is forwarded to onSave.
    var editing by remember { mutableStateOf<Pair<Member, Boolean>?>(null) }
    var recharging by remember { mutableStateOf<Member?>(null) }
    var addingPoints by remember { mutableStateOf<Member?>(null) }
    var deleting by remember { mutableStateOf<Member?>(null) }
    // Holds member ids, not members, so the selection survives changes to the members list and to
    // the filter.
    var selected by remember { mutableStateOf(setOf<String>()) }

    // Filtering runs locally on every recomposition with case-sensitive substring matches on
    // phone, card number or name. For example, the query 138 matches the phone 13800001111. A
    // blank query shows the whole list.
    val shown = if (query.isBlank()) members else members.filter {
        it.phone.contains(query) || it.cardNumber.contains(query) || it.name.contains(query)
    }

    Column(modifier.background(PosColor.bg100).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                query, { query = it }, singleLine = true, modifier = Modifier.weight(1f),
                placeholder = { Text("手机号 / 会员号") }
            )
            // onSearch receives the trimmed query, while the local filter above uses the text
            // exactly as typed.
            Button(onClick = { onSearch(query.trim()) }, content = ComposableSingletonsMemberPage.searchLabel)
            OutlinedButton(onClick = { editing = Member() to true }) { Text("新增会员") }
            // Passes the full members list, not the filtered one.
            OutlinedButton(onClick = { onImportFromPos(members) }) { Text("导入会员") }
            if (selected.isNotEmpty()) {
                // Deletes without a confirmation dialog, calling onDelete once for each selected
                // id that is still in members. Selected ids no longer in the list are skipped, and
                // the selection is emptied afterwards.
                OutlinedButton(onClick = {
                    members.filter { it.id in selected }.forEach { onDelete(it.id, it.name) }
                    selected = emptySet()
                    toast = ComposableSingletonsMemberPage.batchDeleteSuccessToast
                }, content = ComposableSingletonsMemberPage.batchDeleteLabel)
            }
        }
        Spacer(Modifier.padding(4.dp))
        if (shown.isEmpty()) {
            // The empty-state text tells an empty member list apart from a query with no match.
            PosEmptyState(Icons.Default.People, if (query.isBlank()) "暂无会员" else "未找到该会员")
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by member id so that checkbox and scroll state stay with the
                // right member when filtering changes. LazyColumn requires these ids to be unique
                // within shown.
                items(shown.size, key = { shown[it].id }) { i ->
                    val m = shown[i]
                    MemberRow(
                        m, m.id in selected,
                        onCheck = { selected = if (it) selected + m.id else selected - m.id },
                        onEdit = { editing = m to false },
                        onRecharge = { recharging = m },
                        onAddPoints = { addingPoints = m },
                        onDelete = { deleting = m }
                    )
                }
            }
        }
    }

    editing?.let { (m, isNew) ->
        MemberEditDialog(m, isNew, onDismiss = { editing = null }) { saved ->
            onSave(saved, isNew)
            // Cleared only after onSave, so the dialog closes once the save has been handed off.
            editing = null
        }
    }
    recharging?.let { m ->
        var amountText by remember(m.id) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { recharging = null },
            title = { Text("会员充值 · ${m.name}") },
            text = {
                Column {
                    Text("当前余额 ¥${formatMoney(m.balance)}", color = PosColor.ink600)
                    OutlinedTextField(amountText, { amountText = it }, label = { Text("充值金额") }, singleLine = true)
                }
            },
            confirmButton = {
                Button(onClick = {
                    val amount = amountText.toDoubleOrNull()
                    when {
                        // Non-numeric text, 0 or negative amounts show an error toast and leave
                        // the dialog open. For example, "abc", "0" and "-5" all stop here.
                        amount == null || amount <= 0 -> toast = ComposableSingletonsMemberPage.invalidRechargeAmountToast
                        // The limit is inclusive: 2000 passes, while 2000.01 shows the over-limit
                        // toast.
                        amount > MAX_RECHARGE -> toast = ComposableSingletonsMemberPage.rechargeOverLimitToast
                        else -> {
                            // onRecharge runs before the dialog closes and before the success
                            // toast is queued.
                            onRecharge(m, amount)
                            recharging = null
                            toast = ComposableSingletonsMemberPage.rechargeSuccessToast
                        }
                    }
                }, content = ComposableSingletonsMemberPage.rechargeLabel)
            },
            dismissButton = { TextButton(onClick = { recharging = null }, content = ComposableSingletonsMemberPage.dialogCancelLabel) }
        )
    }
    addingPoints?.let { m ->
        var pointsText by remember(m.id) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { addingPoints = null },
            title = { Text("赠送积分 · ${m.name}") },
            text = {
                Column {
                    Text("当前积分 ${m.points}", color = PosColor.ink600)
                    OutlinedTextField(pointsText, { pointsText = it }, label = { Text("赠送积分") }, singleLine = true)
                }
            },
            confirmButton = {
                Button(onClick = { pointsText.trim().toIntOrNull()?.let { onAddPoints(m, it); addingPoints = null } }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { addingPoints = null }, content = ComposableSingletonsMemberPage.dialogCancelLabel) }
        )
    }
    deleting?.let { m ->
        AlertDialog(
            onDismissRequest = { deleting = null; toast = ComposableSingletonsMemberPage.deleteCancelledToast },
            title = { Text("删除会员") },
            text = { Text("确定删除会员「${m.name}」(${m.phone})？") },
            confirmButton = {
                TextButton(onClick = { onDelete(m.id, m.name); deleting = null }) { Text("删除", color = PosColor.danger) }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null; toast = ComposableSingletonsMemberPage.deleteCancelledToast }, content = ComposableSingletonsMemberPage.deleteCancelLabel)
            }
        )
    }
    toast?.let { t ->
        t()
        // Resetting the slot to null after composition means that setting the same toast value
        // again later still counts as a change and shows it again.
        LaunchedEffect(t) { toast = null }
    }
}

@Composable
private fun MemberRow(
    m: Member,
    checked: Boolean,
    onCheck: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onRecharge: () -> Unit,
    onAddPoints: () -> Unit,
    onDelete: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(PosRadius.md),
        colors = CardDefaults.cardColors(containerColor = PosColor.white)
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The checkbox reports the new checked value, and MemberPage adds or removes this
            // member's id from its selection in response.
            Checkbox(checked, onCheck)
            Column(Modifier.weight(1f)) {
                Text("${m.name}  ${m.phone}", fontWeight = FontWeight.Bold, color = PosColor.ink900)
                Text(
                    "${m.level.displayName} · 会员号 ${m.cardNumber} · 积分 ${m.points}",
                    fontSize = 12.sp, color = PosColor.ink500
                )
            }
            Text("余额 ¥${formatMoney(m.balance)}", color = PosColor.success, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = onRecharge, content = RechargeButtonContent.content)
            TextButton(onClick = onAddPoints) { Text("积分") }
            TextButton(onClick = onEdit) { Text("编辑") }
            TextButton(onClick = onDelete) { Text("删除", color = PosColor.danger) }
        }
    }
}

@Composable
private fun MemberEditDialog(member: Member, isNew: Boolean, onDismiss: () -> Unit, onConfirm: (Member) -> Unit) {
    // These fields are seeded once from the given member and are not keyed. They reset because
    // MemberPage removes the dialog from composition whenever editing goes back to null.
    var name by remember { mutableStateOf(member.name) }
    var phone by remember { mutableStateOf(member.phone) }
    var card by remember { mutableStateOf(member.cardNumber) }
    var birthday by remember { mutableStateOf(member.birthday) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isNew) "新增会员" else "编辑会员") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(name, { name = it }, label = { Text("姓名") }, singleLine = true)
                OutlinedTextField(phone, { phone = it }, label = { Text("手机号") }, singleLine = true)
                OutlinedTextField(card, { card = it }, label = { Text("会员号") }, singleLine = true)
                OutlinedTextField(birthday, { birthday = it }, label = { Text("生日（yyyy-MM-dd）") }, singleLine = true)
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onConfirm(member.copy(name = name.trim(), phone = phone.trim(), cardNumber = card.trim(), birthday = birthday.trim(), updatedAt = System.currentTimeMillis()))
                },
                enabled = phone.isNotBlank(),
                content = ComposableSingletonsMemberPage.editSaveLabel
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsMemberPage.editCancelLabel) }
    )
}
