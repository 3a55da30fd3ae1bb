/*
 * Member dialog whose idle auto-close rests on two remembered states. lastActivityAt holds the
 * time of the last activity, and autoCloseTick is the key of the LaunchedEffect that waits out the
 * idle time and then calls onDismiss. The text field and button handlers receive both states, plus
 * the query where they need the typed text. Search and registration are delegated to the caller's
 * callbacks. Their outcome comes back through state.currentMember and state.memberSearchResult on
 * the next composition.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.selvolix.weighingscale.ui.theme.PosColor
import kotlinx.coroutines.delay

/** 会员弹窗无操作自动关闭的时长 */
private const val MEMBER_SEARCH_IDLE_MS = 30_000L

/** 记一次操作：重置自动关闭计时。 */
internal fun markMemberSearchActivity(lastActivityAt: MutableState<Long>, autoCloseTick: MutableState<Int>) {
    // Both writes are needed: the timestamp fixes how long the next wait lasts, and changing the
    // tick is what gives the LaunchedEffect a new key so it restarts.
    lastActivityAt.value = System.currentTimeMillis()
    autoCloseTick.value++
}

/** 会员弹窗：按手机号/会员卡号查找并挂到本单，或用手机号登记新会员；30 秒无操作自动关闭。 */
@Composable
internal fun MemberSearchDialog(
    state: MainUiState,
    onSearch: (String) -> Unit,
    onRegister: (String) -> Unit,
    onClearMember: () -> Unit,
    onDismiss: () -> Unit,
) {
    val query = remember { mutableStateOf("") }
    val lastActivityAt = remember { mutableStateOf(System.currentTimeMillis()) }
    val autoCloseTick = remember { mutableStateOf(0) }
    // Keyed on the tick, so each bump cancels the pending wait and starts a fresh one.
    LaunchedEffect(autoCloseTick.value) {
        // Waits only the time still left: if the last activity was 5000 ms ago, the delay is 25000
        // ms; a zero or negative remainder makes delay return at once.
        delay(lastActivityAt.value + MEMBER_SEARCH_IDLE_MS - System.currentTimeMillis())
        // Closes through the same callback used by the close button and by the dialog's own
        // dismiss request.
        onDismiss()
    }
    Dialog(onDismissRequest = onDismiss) {
        Card {
            Column(Modifier.padding(16.dp).width(420.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("会员", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // This row appears only while a member is attached.
                state.currentMember?.let { m ->
                    Row {
                        Text("当前会员：${m.name} ${m.level.displayName} ${m.phone}", Modifier.weight(1f), color = PosColor.ink700)
                        TextButton(onClearMember) { Text("移除") }
                    }
                }
                OutlinedTextField(
                    query.value, MemberSearchQueryChanged(query, lastActivityAt, autoCloseTick), Modifier.fillMaxWidth(),
                    label = { Text("手机号 / 会员号") }, singleLine = true,
                )
                // The result line is hidden while the result text is empty.
                if (state.memberSearchResult.isNotEmpty()) Text(state.memberSearchResult, color = PosColor.ink500, fontSize = 13.sp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                    TextButton(onDismiss) { Text("关闭") }
                    // The query state itself is passed, so the handler can read the text as it is
                    // at click time.
                    OutlinedButton(MemberSearchClickRegister(onRegister, lastActivityAt, autoCloseTick, query)) { Text("登记新会员") }
                    Button(MemberSearchClickSearch(onSearch, lastActivityAt, autoCloseTick, query)) { Text("查找") }
                }
            }
        }
    }
}
