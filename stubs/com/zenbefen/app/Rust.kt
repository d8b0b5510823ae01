// Stand-in for the Tauri shell's Rust core, which receives the web layer's IPC messages. It logs
// what it received and does nothing else.
package com.zenbefen.app

import android.util.Log

object Rust {
  fun ipc(webViewId: Int, url: String, message: String) {
    Log.i("Rust", "ipc webView=$webViewId url=$url message=$message")
  }
}
