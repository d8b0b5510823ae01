package com.zenbefen.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : TauriActivity() {

  companion object {
    private const val TAG = "FocusFeed"

    // Extensions treated as ebooks when a file arrives via "Open with".
    private val EBOOK_EXTS = setOf(
      "epub", "pdf", "txt", "text", "mobi", "azw", "azw3", "prc",
    )
  }

  // Ebook delivery held until the WebView exists.
  private var pendingEbook: String? = null // absolute path of a staged copy

  // OPML export: save the file to a location the user picks. SAF
  // CreateDocument.
  private var pendingExport: Pair<String, String>? = null // name → xml

  // Notes export: name → base64 data.
  private var pendingFileExport: Pair<String, String>? = null

  /**
   * Holds only the latest arrival; a second OPML before the WebView exists replaces the first.
   */
  private var pendingOpml: String? = null

  private var webViewRef: WebView? = null

  // Backup save/pick through the system file picker, replying to the web
  // layer through the current WebView.
  private val backups = BackupDocuments(this) { webViewRef }

  // Notes export: the web layer hands the data base64-encoded, and we just
  // write its bytes to the chosen file. SAF CreateDocument, like the OPML
  // export below. The pending entry is cleared once the write finishes.
  private val fileExporter: ActivityResultLauncher<String> = registerForActivityResult(
    ActivityResultContracts.CreateDocument("*/*"),
  ) { uri ->
    val pending = pendingFileExport
    if (uri != null && pending != null) {
      thread(name = "notes-write") {
        val err = try {
          val bytes = Base64.decode(pending.second, Base64.DEFAULT)
          // "wt" truncates, so replacing a longer existing file leaves none of its old bytes at
          // the end.
          contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
            ?: throw IllegalStateException("openOutputStream null")
          null
        } catch (e: Exception) {
          Log.w(TAG, "notes export write error", e)
          // Falls back to the class name so a failure always carries a non-null message.
          e.message ?: e.javaClass.simpleName
        }
        runOnUiThread {
          // Cleared only after the write ends, so the bridge's busy checks keep refusing other
          // saves until the bytes are written.
          pendingFileExport = null
          notifyFileExported(err == null, err)
        }
      }
    } else {
      pendingFileExport = null
      notifyFileExported(false, null)
    }
  }

  private val opmlExporter: ActivityResultLauncher<String> = registerForActivityResult(
    ActivityResultContracts.CreateDocument("*/*"),
  ) { uri ->
    val pending = pendingExport
    if (uri != null && pending != null) {
      thread(name = "opml-write") {
        val err = try {
          contentResolver.openOutputStream(uri, "wt")?.use {
            it.write(pending.second.toByteArray(Charsets.UTF_8))
          } ?: throw IllegalStateException("openOutputStream null")
          null
        } catch (e: Exception) {
          Log.w(TAG, "opml export write error", e)
          e.message ?: e.javaClass.simpleName
        }
        runOnUiThread {
          // Cleared only after the write ends, like the notes export, so the busy checks keep
          // refusing other saves until the text is written.
          pendingExport = null
          notifyOpmlExported(err == null, err)
        }
      }
    } else {
      pendingExport = null
      notifyOpmlExported(false, null)
    }
  }

  private fun notifyFileExported(ok: Boolean, err: String?) {
    // quote() yields a JS string literal with quotes and newlines escaped; a missing error becomes
    // the literal null.
    val errArg = err?.let { JSONObject.quote(it) } ?: "null"
    webViewRef?.evaluateJavascript(
      "window.__ffFileExported && window.__ffFileExported($ok, $errArg)",
      null,
    )
  }

  private fun notifyOpmlExported(ok: Boolean, err: String?) {
    val errArg = err?.let { JSONObject.quote(it) } ?: "null"
    webViewRef?.evaluateJavascript(
      "window.__ffOpmlExported && window.__ffOpmlExported($ok, $errArg)",
      null,
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Edge-to-edge so the WebView can correctly set padding for status/navigation bars
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)

    // Route the system Back button through the web layer. When the web
    // layer reports nothing to do, fall through to the default handling.
    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        val wv = webViewRef
        // Without a WebView there is no web layer to ask, so Back closes the activity.
        if (wv == null) {
          finish()
          return
        }
        wv.evaluateJavascript("(window.__ffBack ? window.__ffBack() : false)") { result ->
          val consumed = result?.trim() == "true"
          if (!consumed) {
            // Temporarily release ourselves so the dispatcher's
            // next walk-up finds the next enabled callback. If
            // none, the default fires Activity.finish().
            isEnabled = false
            onBackPressedDispatcher.onBackPressed()
            isEnabled = true
          }
        }
      }
    })

    // Cold start: the launching intent is still available here.
    handleViewIntent(intent)
    // Warm start: the running instance receives "Open with" through here.
    addOnNewIntentListener { handleViewIntent(it) }
  }

  override fun onWebViewCreate(webView: WebView) {
    super.onWebViewCreate(webView)
    // Set before the flushes below, so those deliveries find the WebView instead of re-queuing.
    webViewRef = webView

    // Disable built-in WebView zoom.
    webView.settings.setSupportZoom(false)
    webView.settings.builtInZoomControls = false
    webView.settings.displayZoomControls = false

    // Add JavaScript interface for Android bridge
    webView.addJavascriptInterface(AndroidBridge(), "FFAndroid")

    // Flush any "Open with" delivery queued before the WebView existed.
    pendingOpml?.let {
      pendingOpml = null
      deliverOpml(it)
    }
    pendingEbook?.let {
      pendingEbook = null
      deliverEbook(it)
    }
  }

  /// "Open with" arrivals. Each kind has a different delivery target:
  /// OPML goes to the web layer as text; ebooks are staged to local
  /// cache and handed over by path. The content type is sniffed from
  /// the bytes themselves.
  private fun handleViewIntent(intent: Intent?) {
    if (intent == null || intent.action != Intent.ACTION_VIEW) return
    val uri = intent.data ?: return
    // Read bytes off the main thread.
    thread(name = "view-read") {
      val bytes = readBytes(uri)
      if (bytes == null) {
        Log.w(TAG, "failed to read $uri")
        return@thread
      }
      // An empty name makes stageEbook fall back to "book".
      val name = displayName(uri) ?: ""
      when {
        // OPML is tested first, because an OPML file named .txt or typed text/plain would also
        // pass the ebook test below.
        looksLikeOpml(bytes) -> {
          val text = bytes.toString(Charsets.UTF_8)
          runOnUiThread { deliverOpml(text) }
        }
        else -> {
          val ext = name.substringAfterLast('.', "").lowercase()
          val isEbookExt = ext in EBOOK_EXTS
          // Any text/plain content without an OPML tag is staged as an ebook, whatever its
          // extension.
          val isTextPlain = intent.type == "text/plain"
          if (isEbookExt || isTextPlain || magicLooksLikeEbook(bytes)) {
            val path = stageEbook(bytes, name)
            if (path != null) runOnUiThread { deliverEbook(path) }
          } else {
            Log.w(TAG, "ignored unrecognized content: $uri")
          }
        }
      }
    }
  }

  private fun readBytes(uri: Uri): ByteArray? =
    try {
      contentResolver.openInputStream(uri)?.use { it.readBytes() }
    } catch (e: Exception) {
      Log.w(TAG, "read error", e)
      null
    }

  /// "Open with" often hands a content URI with no file extension; the
  /// provider's display name is where the original name survives.
  private fun displayName(uri: Uri): String? = try {
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
      ?.use { c -> if (c.moveToFirst() && c.columnCount > 0) c.getString(0) else null }
  } catch (e: Exception) {
    null
  }

  private fun looksLikeOpml(bytes: ByteArray): Boolean {
    // Only the first 4096 bytes are decoded; a multibyte character cut at the end becomes a
    // replacement character, which does not affect the search.
    val head = String(bytes, 0, minOf(bytes.size, 4096), Charsets.UTF_8)
    return head.contains("<opml", ignoreCase = true)
  }

  private fun magicLooksLikeEbook(bytes: ByteArray): Boolean {
    // PDF marker within the first 1024 bytes.
    if (String(bytes, 0, minOf(bytes.size, 1024), Charsets.ISO_8859_1).contains("%PDF-")) return true
    // ZIP container (EPUB).
    if (bytes.size >= 2 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) return true
    // MOBI: "BOOK" + "MOBI", or PalmDOC "TEXt".
    if (bytes.size > 68) {
      val type = String(bytes, 60, 4, Charsets.US_ASCII)
      val creator = String(bytes, 64, 4, Charsets.US_ASCII)
      if ((type == "BOOK" && creator == "MOBI") || type == "TEXt") return true
    }
    return false
  }

  /// Persists incoming bytes under the app cache for the reader to open by
  /// path, and returns the absolute path.
  private fun stageEbook(bytes: ByteArray, name: String): String? = try {
    val dir = File(cacheDir, "imports").apply { mkdirs() }
    val safe = name.ifBlank { "book" }
      .replace(Regex("[/\\\\:*?\"<>|]"), "_")
      .take(80)
    // The millisecond prefix keeps repeated imports of the same name from overwriting each other,
    // e.g. "<millis>_book.epub".
    val file = File(dir, "${System.currentTimeMillis()}_$safe")
    file.writeBytes(bytes)
    file.absolutePath
  } catch (e: Exception) {
    Log.w(TAG, "stage ebook error", e)
    null
  }

  /// The web layer's `__ffOpenOpml` registers asynchronously at load, so
  /// an "Open with" that lands in the same instant can race it. Probe and
  /// retry briefly instead of dropping the import.
  private fun deliverOpml(text: String, attempt: Int = 0) {
    val wv = webViewRef
    if (wv == null) {
      // No WebView yet (cold start); deliver once it exists.
      pendingOpml = text
      return
    }
    // Attempts 0 through 60 give 61 probes 150 ms apart, about 9 s before the import is dropped.
    if (attempt > 60) {
      Log.w(TAG, "web layer not ready, dropped opml import")
      return
    }
    wv.evaluateJavascript("typeof window.__ffOpenOpml === 'function'") { res ->
      if (res?.trim() == "true") {
        wv.evaluateJavascript(
          "window.__ffOpenOpml(" + JSONObject.quote(text) + ")",
          null,
        )
      } else {
        // postDelayed on the WebView runs the retry on the UI thread.
        wv.postDelayed({ deliverOpml(text, attempt + 1) }, 150)
      }
    }
  }

  /// Same retry shape as deliverOpml.
  private fun deliverEbook(path: String, attempt: Int = 0) {
    val wv = webViewRef
    if (wv == null) {
      pendingEbook = path
      return
    }
    if (attempt > 60) {
      Log.w(TAG, "web layer not ready, dropped ebook import")
      return
    }
    wv.evaluateJavascript("typeof window.__ffOpenEbook === 'function'") { res ->
      if (res?.trim() == "true") {
        wv.evaluateJavascript(
          "window.__ffOpenEbook(" + JSONObject.quote(path) + ")",
          null,
        )
      } else {
        wv.postDelayed({ deliverEbook(path, attempt + 1) }, 150)
      }
    }
  }

  inner class AndroidBridge {
    @JavascriptInterface
    fun setLightBars(light: Boolean) {
      // Light bars mean dark system-bar icons.
      runOnUiThread {
        val controller = WindowCompat.getInsetsController(
          window,
          window.decorView,
        )
        controller.isAppearanceLightStatusBars = light
        controller.isAppearanceLightNavigationBars = light
      }
    }

    /// Save a backup to a location the user picks. While an export is in
    /// flight, reply to `__ffBackupSaved(false, msg)` instead.
    @JavascriptInterface
    fun saveBackup(path: String, filename: String) {
      runOnUiThread {
        // Refused while an OPML or notes export holds its pending entry, so only one picker result
        // is outstanding.
        if (pendingExport != null || pendingFileExport != null) {
          webViewRef?.evaluateJavascript(
            "window.__ffBackupSaved && window.__ffBackupSaved(false, 'A file is being saved')",
            null,
          )
          return@runOnUiThread
        }
        backups.save(path, filename)
      }
    }

    /// Pick a backup file to restore from. While an export is in flight,
    /// reply to `__ffBackupPicked(null, msg)` instead.
    @JavascriptInterface
    fun pickBackup() {
      runOnUiThread {
        if (pendingExport != null || pendingFileExport != null) {
          webViewRef?.evaluateJavascript(
            "window.__ffBackupPicked && window.__ffBackupPicked(null, 'A file is being saved')",
            null,
          )
          return@runOnUiThread
        }
        backups.pick()
      }
    }

    /// OPML export: save the XML to a location the user picks. On any
    /// failure, reply through `__ffOpmlExported(false, msg)`.
    @JavascriptInterface
    fun exportOpml(name: String, text: String) {
      runOnUiThread {
        // One save at a time across OPML, notes and backups.
        if (pendingExport != null || pendingFileExport != null || backups.busy) {
          notifyOpmlExported(false, "Another file is being saved")
          return@runOnUiThread
        }
        // Set before launch so the result callback finds it; reset if launch throws so later
        // exports are not refused.
        pendingExport = name to text
        try {
          opmlExporter.launch(name)
        } catch (e: Exception) {
          pendingExport = null
          Log.w(TAG, "opml export launch error", e)
          notifyOpmlExported(false, e.message ?: e.javaClass.simpleName)
        }
      }
    }

    /// Notes export: save the data (handed over as base64) to a location
    /// the user picks. Same failure-reply contract as the OPML export above.
    @JavascriptInterface
    fun exportFile(name: String, dataBase64: String) {
      runOnUiThread {
        if (pendingExport != null || pendingFileExport != null || backups.busy) {
          notifyFileExported(false, "Another file is being saved")
          return@runOnUiThread
        }
        // The base64 text is held as given and decoded only after a destination is picked.
        pendingFileExport = name to dataBase64
        try {
          fileExporter.launch(name)
        } catch (e: Exception) {
          pendingFileExport = null
          Log.w(TAG, "notes export launch error", e)
          notifyFileExported(false, e.message ?: e.javaClass.simpleName)
        }
      }
    }
  }
}
