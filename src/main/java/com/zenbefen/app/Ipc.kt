/*
 * Page script calls `postMessage`, and each non-null message goes to `Rust.ipc` with the view id
 * and current URL.
 */
package com.zenbefen.app

import android.webkit.JavascriptInterface

class Ipc(val webView: RustWebView, val webViewClient: RustWebViewClient) {
  @JavascriptInterface
  fun postMessage(message: String?) {
    message?.let { Rust.ipc(webView.id, webViewClient.currentUrl, it) }
  }
}
