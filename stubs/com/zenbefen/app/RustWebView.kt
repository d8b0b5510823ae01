// Stand-in for the Tauri shell's RustWebView: the WebView that the Rust core drives.
package com.zenbefen.app

import android.content.Context
import android.webkit.WebView

class RustWebView(context: Context) : WebView(context)
