// Stand-in for the Tauri shell's generated TauriActivity, which creates the WebView and hands it to
// the app. Not the framework's code: it does only what MainActivity and Ipc need from it.
package com.zenbefen.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity

abstract class TauriActivity : ComponentActivity() {
  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val webView = RustWebView(this)
    val client = RustWebViewClient()
    webView.webViewClient = client
    webView.settings.javaScriptEnabled = true
    webView.addJavascriptInterface(Ipc(webView, client), "ipc")
    setContentView(webView)
    onWebViewCreate(webView)
  }

  open fun onWebViewCreate(webView: WebView) {}
}
