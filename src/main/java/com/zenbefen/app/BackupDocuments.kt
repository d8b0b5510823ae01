/*
 * Connects the web page's backup export and import to Android's document pickers, one operation at
 * a time under `busy`. `save` checks the export file, keeps it in `source` and opens a create
 * dialog; the callback copies it off the UI thread, deletes it and reports to `__ffBackupSaved`.
 * `pick` opens a chooser, copies the chosen document into cache and reports its path to
 * `__ffBackupPicked`.
 */
package com.zenbefen.app

import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject

class BackupDocuments(private val activity: MainActivity, private val webView: () -> WebView?) {
    var busy = false
        private set
    private var source: File? = null
    private val exporter = activity.registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val input = source; source = null
        // A cancelled picker gives a null uri, so the staged file is removed and `busy` is
        // cleared.
        if (uri == null || input == null) { input?.delete(); finish("__ffBackupSaved", "false", null); return@registerForActivityResult }
        thread(name = "backup-write") {
            val error = try {
                // Mode "wt" truncates the chosen document first, and a null stream becomes an
                // error whose message is reported.
                activity.contentResolver.openOutputStream(uri, "wt")?.use { output -> input.inputStream().use { it.copyTo(output) } } ?: error("Unable to open backup destination")
                null
            } catch (e: Exception) { e.message ?: "Backup export failed" }
            input.delete()
            activity.runOnUiThread { finish("__ffBackupSaved", (error == null).toString(), error) }
        }
    }
    private val importer = activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) { finish("__ffBackupPicked", "null", null); return@registerForActivityResult }
        thread(name = "backup-read") {
            // Each import writes to this same cache file, so a later pick replaces the earlier
            // copy.
            val target = File(activity.cacheDir, "focusfeed-import.ffbackup")
            val error = try {
                activity.contentResolver.openInputStream(uri)?.use { input -> target.outputStream().use { input.copyTo(it) } } ?: error("Unable to read backup")
                null
            } catch (e: Exception) { e.message ?: "Backup import failed" }
            if (error != null) target.delete()
            // The path is JSON-quoted so it is a valid string literal in the evaluated script.
            activity.runOnUiThread { finish("__ffBackupPicked", if (error == null) JSONObject.quote(target.absolutePath) else "null", error) }
        }
    }
    fun save(path: String, filename: String) {
        // Rejects without clearing `busy`, so the operation already running keeps its lock.
        if (busy) { notify("__ffBackupSaved", "false", "A file operation is in progress"); return }
        try {
            // Only the export file placed directly in the app's cache directory may be saved.
            val input = File(path).canonicalFile
            require(input.parentFile == activity.cacheDir.canonicalFile && input.name == "focusfeed-export.ffbackup")
            source = input; busy = true; exporter.launch(filename)
        } catch (e: Exception) { source = null; finish("__ffBackupSaved", "false", e.message ?: "Backup export failed") }
    }
    fun pick() {
        if (busy) { notify("__ffBackupPicked", "null", "A file operation is in progress"); return }
        busy = true
        try { importer.launch(arrayOf("*/*")) }
        catch (e: Exception) { finish("__ffBackupPicked", "null", e.message ?: "Backup import failed") }
    }
    private fun finish(callback: String, value: String, error: String?) { busy = false; notify(callback, value, error) }
    private fun notify(callback: String, value: String, error: String?) {
        // Quoting escapes the error text for script, and with no error the literal `null` is
        // passed.
        val message = error?.let(JSONObject::quote) ?: "null"
        webView()?.evaluateJavascript("window.$callback && window.$callback($value, $message)", null)
    }
}
