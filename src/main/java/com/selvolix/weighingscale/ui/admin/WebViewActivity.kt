/*
 * Shows an in-app web page in a full-screen WebView beneath a top bar with back, refresh and print
 * buttons. start packs the URL and title into an Intent, and onCreate reads them back to build the
 * Compose screen. The WebView is created inside an AndroidView factory and kept in the webView
 * field, which refresh, print and onBackPressed share. Back steps through the page's history
 * before it closes the activity.
 */
package com.selvolix.weighingscale.ui.admin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

import com.selvolix.weighingscale.ui.theme.SelvoLixTheme

// 工具栏图标
internal val BackIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = "返回")
}

internal val RefreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = "刷新")
}

internal val PrintIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Print, contentDescription = "打印")
}

/**
 * 内置网页页面（管理后台、营销中心、使用帮助）：顶部工具栏 + WebView
 */
class WebViewActivity : ComponentActivity() {

    /**
     * Set by the AndroidView factory once the WebView exists and null until then, which is why
     * refresh, print and back all reach it through a null check.
     */
    private var webView: WebView? = null

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string rather than null, so url and title are always
        // non-null for the UI below.
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        setContent {
            SelvoLixTheme {
                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = { Text(title) },
                            navigationIcon = { IconButton(onClick = { finish() }, content = BackIcon) },
                            actions = {
                                IconButton(onClick = { webView?.reload() }, content = RefreshIcon)
                                IconButton(onClick = { print(title) }, content = PrintIcon)
                            },
                        )
                    },
                ) { padding ->
                    AndroidView(
                        factory = { ctx ->
                            WebView(ctx).apply {
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                settings.allowFileAccess = true
                                // A plain WebViewClient keeps links the page follows loading
                                // inside this WebView instead of handing them to another app.
                                webViewClient = WebViewClient()
                                loadUrl(url)
                                // The factory runs once per AndroidView, so this captures the
                                // single WebView that the activity's other methods act on.
                                webView = this
                            }
                        },
                        modifier = Modifier.fillMaxSize().padding(padding),
                    )
                }
            }
        }
    }

    // 打印当前网页
    private fun print(title: String) {
        val view = webView ?: return
        val printManager = getSystemService(PRINT_SERVICE) as PrintManager
        // The title names both the print job and the document, and null attributes leave the page
        // setup to the print dialog's defaults.
        printManager.print(title, view.createPrintDocumentAdapter(title), null)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 网页内可后退时先后退
        if (webView?.canGoBack() == true) webView?.goBack() else super.onBackPressed()
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        /**
         * The extra keys are private, so this is the shown way to supply the URL and title that
         * onCreate reads back.
         */
        fun start(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
            )
        }
    }
}
