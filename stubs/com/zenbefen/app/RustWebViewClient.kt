// Stand-in for the Tauri shell's RustWebViewClient: it keeps the URL of the page being loaded.
package com.zenbefen.app

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

class RustWebViewClient : WebViewClient() {
  var currentUrl: String = "about:blank"
    private set

  override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
    currentUrl = url
    super.onPageStarted(view, url, favicon)
  }
}
