package com.selvolix.weighingscale.ui.pages

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.selvolix.weighingscale.service.AppLogCollector
import com.selvolix.weighingscale.ui.theme.PosColor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 日志查看页：实时日志列表，刷新/滚动开关/清空/上传/分享。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LogViewPage(onBack: () -> Unit, onUploadLog: (File) -> Unit = LogViewPageNoOpFileCallback) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val logs = remember { mutableStateOf(AppLogCollector.getLogs()) }
    val autoScroll = remember { mutableStateOf(true) }
    val showClearDialog = remember { mutableStateOf(false) }
    val showUploadDialog = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    LaunchedEffect(logs.value.size, autoScroll.value) {
        if (autoScroll.value && logs.value.isNotEmpty()) listState.scrollToItem(logs.value.size - 1)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("运行日志（${logs.value.size}）") },
                navigationIcon = { LogViewPageBackButton(onBack)() },
                actions = {
                    with(LogViewPageTopBarActions(scope, context, logs, autoScroll, showClearDialog, showUploadDialog)) { Content() }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = PosColor.brand,
                    navigationIconContentColor = PosColor.white,
                    titleContentColor = PosColor.white,
                    actionIconContentColor = PosColor.white
                )
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).background(PosColor.bg50)) {
            if (logs.value.isEmpty()) {
                Text("暂无日志", color = PosColor.ink500, modifier = Modifier.padding(16.dp))
            }
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize(), content = LogItemsBuilder(logs))
        }
    }

    if (showClearDialog.value) {
        AlertDialog(
            onDismissRequest = ClearDialogDismiss(showClearDialog),
            title = { Text("清空日志") },
            text = { Text("确定清空全部日志吗？") },
            confirmButton = { TextButton(onClick = ClearLogsAction(logs, showClearDialog)) { Text("清空") } },
            dismissButton = { TextButton(onClick = ClearDialogDismiss(showClearDialog)) { Text("取消") } }
        )
    }
    if (showUploadDialog.value) {
        AlertDialog(
            onDismissRequest = DismissUploadDialogAction(showUploadDialog),
            title = { Text("上传日志") },
            text = { Text("将今日日志文件上传到服务器？") },
            confirmButton = { TextButton(onClick = UploadLogAction(onUploadLog, showUploadDialog)) { Text("上传") } },
            dismissButton = { TextButton(onClick = DismissUploadDialogAction(showUploadDialog)) { Text("取消") } }
        )
    }
}

/** 重新读取日志 */
internal fun refreshLogs(logs: MutableState<List<AppLogCollector.LogEntry>>) {
    logs.value = AppLogCollector.getLogs()
}

/** 分享今日日志文件（FileProvider） */
internal suspend fun exportLogs(context: Context) {
    val file = withContext(Dispatchers.IO) {
        AppLogCollector.getLogFile()?.let { src -> File(context.cacheDir, src.name).also { src.copyTo(it, overwrite = true) } }
    } ?: return
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(send, "分享日志").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

private val logTimeFmt = SimpleDateFormat("HH:mm:ss", Locale.CHINA)

/** 日志行：时间 级别/标签 内容，按级别着色 */
internal fun ItemContent(entries: List<AppLogCollector.LogEntry>): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val e = entries[index]
    val color = when (e.level) {
        "E" -> PosColor.danger
        "W" -> PosColor.warningDark
        "I" -> PosColor.ink800
        else -> PosColor.ink500
    }
    Text(
        "${logTimeFmt.format(Date(e.time))} ${e.level}/${e.tag}: ${e.message}",
        color = color,
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp)
    )
}
