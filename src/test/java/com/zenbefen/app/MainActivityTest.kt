/*
 * Drives MainActivity through Robolectric and plays the web page's side by hand. The shadow
 * WebView records the last script the activity asked it to evaluate, and each test either checks
 * that script or feeds a result to its callback. Work that finishes later is reached by idling the
 * main looper in a wall-clock polling loop. System file pickers are completed through the shadow
 * activity's started-for-result intents. Every test must call launch first, because the view
 * getters read the current controller's activity, and the Files provider's content is static state
 * that each ebook case sets before sending its intent.
 */
package com.zenbefen.app

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.WindowCompat
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Plays the web layer against MainActivity launched by Robolectric, as Android launches it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Replaced by each launch; the getters below read through it, so they fail if used before
   * launch.
   */
  private lateinit var controller: ActivityController<MainActivity>
  private val activity get() = controller.get()
  /**
   * TauriActivity sets the WebView as the whole content view, so it is child 0 of
   * android.R.id.content.
   */
  private val webView get() = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
  private val web get() = shadowOf(webView)
  private val bridge get() = web.getJavascriptInterface("FFAndroid") as MainActivity.AndroidBridge
  /**
   * The one path saveBackup accepts: the same name in the files directory, or another name in the
   * cache, is refused.
   */
  private val export get() = File(activity.cacheDir, "focusfeed-export.ffbackup")

  private fun launch(intent: Intent? = null) {
    controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
  }

  /** Idles the main looper until the WebView is asked to evaluate a script that starts with [start]. */
  private fun awaitScript(start: String) {
    // Polls for at most 5 seconds of real time, because the bridge's file work finishes later than
    // the call that started it, and a single idle would miss it.
    val deadline = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      if (web.lastEvaluatedJavascript?.startsWith(start) == true) return
      Thread.sleep(5)
    }
    fail("never asked $start, last ${web.lastEvaluatedJavascript}")
  }

  /**
   * Every bridge reply takes this form, so the callback runs only if the page defines it; for
   * example reply("__ffBackupSaved", "true, null") gives window.__ffBackupSaved &&
   * window.__ffBackupSaved(true, null).
   */
  private fun reply(callback: String, args: String) = "window.$callback && window.$callback($args)"

  private fun assertReplied(callback: String, args: String) = assertEquals(reply(callback, args), web.lastEvaluatedJavascript)

  /**
   * Delivers value as the result of the last evaluation in the JSON text form a WebView returns,
   * so "true" stands for a JavaScript true.
   */
  private fun answer(value: String) = web.lastEvaluatedJavascriptCallback.onReceiveValue(value)

  /** Completes the system picker the bridge opened with [file], or cancels it when null. */
  private fun pick(file: File?): Intent {
    // Takes the next pending startActivityForResult intent, which fails if the bridge opened no
    // picker; the intent is returned so callers can check its title extra.
    val started = shadowOf(activity).nextStartedActivityForResult.intent
    shadowOf(activity).receiveResult(started, if (file == null) RESULT_CANCELED else RESULT_OK, file?.let { Intent().setData(Uri.fromFile(it)) })
    return started
  }

  private fun view(uri: Uri, type: String? = null) = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)

  /**
   * The é makes the expected script, built from the same text, match only if the activity decodes
   * the file as writeText encoded it (UTF-8).
   */
  private fun opml(title: String) = File(RuntimeEnvironment.getApplication().cacheDir, "$title.opml").apply { writeText("<opml><head><title>$title é</title></head></opml>") }

  @Test
  fun startPutsTheBridgeAndIpcOnTheWebView() {
    launch()
    assertTrue(web.getJavascriptInterface("FFAndroid") is MainActivity.AndroidBridge)
    // The ipc interface must hold the very WebView the activity shows.
    assertSame(webView, (web.getJavascriptInterface("ipc") as Ipc).webView)
    assertFalse(webView.settings.supportZoom())
    assertFalse(webView.settings.builtInZoomControls)
    assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
  }

  @Test
  fun ipcPostMessageReachesRustWithTheWebViewAndItsUrl() {
    launch()
    // Makes the shadow run the client's page callbacks on loadUrl, so RustWebViewClient records
    // the URL that Ipc later reports.
    web.performSuccessfulPageLoadClientCallbacks()
    webView.loadUrl("https://tauri.localhost/")
    shadowOf(Looper.getMainLooper()).idle()
    // Drops startup logs so only the two messages below are counted.
    ShadowLog.clear()
    val ipc = web.getJavascriptInterface("ipc") as Ipc
    ipc.postMessage("{\"cmd\":\"ping\"}")
    ipc.postMessage(null)
    // Only the non-null message is forwarded; the null one leaves no log line.
    assertEquals(
      listOf("ipc webView=${webView.id} url=https://tauri.localhost/ message={\"cmd\":\"ping\"}"),
      ShadowLog.getLogsForTag("Rust").map { it.msg },
    )
  }

  @Test
  fun backKeepsTheAppOnlyWhenTheWebLayerAnswersTrue() {
    launch()
    activity.onBackPressedDispatcher.onBackPressed()
    // Back is not decided natively: the activity asks the web layer and acts on its answer.
    awaitScript("(window.__ffBack")
    answer("true")
    assertFalse(activity.isFinishing)
    activity.onBackPressedDispatcher.onBackPressed()
    answer("false")
    assertTrue(activity.isFinishing)
  }

  @Test
  fun openWithOpmlAtColdAndWarmStartAfterTheProbe() {
    val cold = opml("cold")
    val warm = opml("warm")
    launch(view(Uri.fromFile(cold)))
    awaitScript("typeof window.__ffOpenOpml === 'function'")
    val probe = web.lastEvaluatedJavascriptCallback
    // A false answer (function not yet defined) delivers nothing but schedules another probe 150
    // ms later: after 149 ms the callback is unchanged, and one more millisecond brings a new
    // probe.
    answer("false")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(149))
    assertSame(probe, web.lastEvaluatedJavascriptCallback)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    assertNotSame(probe, web.lastEvaluatedJavascriptCallback)
    answer("true")
    // The file's text arrives as one JSON-quoted string literal, so quotes and the é survive.
    assertEquals("window.__ffOpenOpml(${JSONObject.quote(cold.readText())})", web.lastEvaluatedJavascript)

    // newIntent is the warm start: the running activity receives a second file and probes again.
    controller.newIntent(view(Uri.fromFile(warm)))
    awaitScript("typeof window.__ffOpenOpml")
    answer("true")
    assertEquals("window.__ffOpenOpml(${JSONObject.quote(warm.readText())})", web.lastEvaluatedJavascript)
  }

  /** Serves content://files/<display name> with the bytes set in [content]. */
  class Files : ContentProvider() {
    /**
     * Static, so the test sets it before each intent and the provider reads it when the activity
     * opens the URI.
     */
    companion object { var content = ByteArray(0) }
    override fun onCreate() = true
    /**
     * Reports only the display name, taken from the last path segment.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
      MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Writes content into a fresh temp file on each open, so every case reads exactly the bytes
     * set for it.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
      ParcelFileDescriptor.open(File.createTempFile("content", null, context!!.cacheDir).apply { writeBytes(content) }, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
  }

  /**
   * appendPath encodes characters such as / and ?, so a name like a/b:c?.bin stays one segment and
   * comes back whole as the display name.
   */
  private fun content(name: String) = Uri.Builder().scheme("content").authority("files").appendPath(name).build()

  @Test
  fun openWithEbookStagesItByExtensionTypeOrBytesAndIgnoresOtherContent() {
    Robolectric.setupContentProvider(Files::class.java, "files")
    launch()
    // Neither the name notes.bin, a type nor these bytes mark the content as a book, so nothing
    // may be sent to the page.
    Files.content = "plain words".toByteArray()
    controller.newIntent(view(content("notes.bin")))
    // Waits for the activity's reading thread, named view-read, so the check below runs after the
    // content was read and rejected.
    Thread.getAllStackTraces().keys.filter { it.name == "view-read" }.forEach { it.join(5000) }
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(web.lastEvaluatedJavascript)

    // The markers sit at offset 60 of an 80-byte buffer, so the activity must recognise them there
    // and not only at the start.
    val mobi = ByteArray(80).also { "BOOKMOBI".toByteArray().copyInto(it, 60) }
    val palmDoc = ByteArray(80).also { "TEXtREAd".toByteArray().copyInto(it, 60) }
    // Each case is accepted by one route: an upper-case .EPUB extension, a text/plain type, a PDF
    // marker not at the start, a zip signature, or a marker at offset 60, the last despite a
    // generic octet-stream type.
    val cases = listOf(
      Triple("Book.EPUB", null, "plain words".toByteArray()),
      Triple("notes", "text/plain", "plain words".toByteArray()),
      Triple("a/b:c?.bin", null, "junk %PDF-1.7".toByteArray()),
      Triple("zip", null, "PK\u0003\u0004".toByteArray()),
      Triple("mobi", null, mobi),
      Triple("palm", "application/octet-stream", palmDoc),
    )
    for ((name, type, bytes) in cases) {
      Files.content = bytes
      controller.newIntent(view(content(name), type))
      awaitScript("typeof window.__ffOpenEbook === 'function'")
      answer("true")
      // Staged names replace /, : and ? with _ behind a numeric prefix, so a/b:c?.bin is stored
      // as, say, 123_a_b_c_.bin; the name is escaped because it holds dots.
      val safe = Regex.escape(name.replace(Regex("[/:?]"), "_"))
      // single fails if no file, or more than one, matches this case's name.
      val staged = File(activity.cacheDir, "imports").listFiles()!!.single { it.name.matches(Regex("\\d+_$safe")) }
      assertArrayEquals(bytes, staged.readBytes())
      // The page receives the staged file's absolute path, not the content URI.
      assertEquals("window.__ffOpenEbook(${JSONObject.quote(staged.absolutePath)})", web.lastEvaluatedJavascript)
    }
  }

  @Test
  fun setLightBarsSetsBothSystemBars() {
    launch()
    val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
    for (light in listOf(false, true)) {
      // Both bars are checked for false and for true, so neither value can pass by being the
      // default.
      bridge.setLightBars(light)
      assertEquals(light, bars.isAppearanceLightStatusBars)
      assertEquals(light, bars.isAppearanceLightNavigationBars)
    }
  }

  @Test
  fun saveBackupCopiesOnlyTheCacheExportAndDeletesIt() {
    launch()
    // Both files are refused before any picker opens, with Kotlin's default message for a failed
    // require.
    for (other in listOf(File(activity.filesDir, export.name), File(activity.cacheDir, "other.ffbackup"))) {
      other.writeText("secret")
      bridge.saveBackup(other.path, "b.ffbackup")
      assertReplied("__ffBackupSaved", "false, \"Failed requirement.\"")
      assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
    val saved = File(activity.filesDir, "saved.ffbackup")
    export.writeBytes(byteArrayOf(1, 2, 3))
    bridge.saveBackup(export.path, "b.ffbackup")
    // The suggested name reaches the picker as its title extra.
    assertEquals("b.ffbackup", pick(saved).getStringExtra(Intent.EXTRA_TITLE))
    awaitScript(reply("__ffBackupSaved", "true, null"))
    assertArrayEquals(byteArrayOf(1, 2, 3), saved.readBytes())
    // The export is deleted after a successful copy.
    assertFalse(export.exists())

    export.writeText("again")
    bridge.saveBackup(export.path, "b.ffbackup")
    // Cancelling the picker replies false with no error message.
    pick(null)
    assertReplied("__ffBackupSaved", "false, null")
  }

  @Test
  fun pickBackupCopiesThePickedFileIntoTheCache() {
    launch()
    val picked = File(activity.filesDir, "picked.ffbackup").apply { writeText("backup") }
    // Whatever the picked file is called, it is copied to this fixed cache path, which is what the
    // page receives.
    val target = File(activity.cacheDir, "focusfeed-import.ffbackup")
    bridge.pickBackup()
    pick(picked)
    awaitScript(reply("__ffBackupPicked", "${JSONObject.quote(target.absolutePath)}, null"))
    assertEquals("backup", target.readText())

    bridge.pickBackup()
    pick(null)
    // Cancelling yields null for both the path and the error.
    assertReplied("__ffBackupPicked", "null, null")
  }

  @Test
  fun exportOpmlAndFileReplaceTheDestinationWithTheirBytes() {
    launch()
    // The destination starts longer than anything written, so comparing whole contents shows it is
    // truncated rather than partly overwritten.
    val dest = File(activity.filesDir, "out").apply { writeText("x".repeat(100)) }
    bridge.exportOpml("feeds.opml", "<opml>é</opml>")
    assertEquals("feeds.opml", pick(dest).getStringExtra(Intent.EXTRA_TITLE))
    awaitScript(reply("__ffOpmlExported", "true, null"))
    assertArrayEquals("<opml>é</opml>".toByteArray(Charsets.UTF_8), dest.readBytes())

    // exportFile takes Base64 and writes the decoded bytes, negative ones included.
    bridge.exportFile("notes.zip", Base64.encodeToString(byteArrayOf(0, -1, 7), Base64.DEFAULT))
    pick(dest)
    awaitScript(reply("__ffFileExported", "true, null"))
    assertArrayEquals(byteArrayOf(0, -1, 7), dest.readBytes())
  }

  @Test
  fun oneSaveOrPickAtATime() {
    launch()
    val dest = File(activity.filesDir, "out")
    // Refusal texts differ by operation: this one is JSON-quoted, while the backup refusals below
    // use single quotes or a different text.
    val another = "\"Another file is being saved\""
    export.writeText("backup")

    // exportOpml stays pending while its picker is open, so every other save or pick is refused
    // through its own callback.
    bridge.exportOpml("feeds.opml", "<opml/>")
    bridge.exportFile("notes.zip", "AA==")
    assertReplied("__ffFileExported", "false, $another")
    bridge.saveBackup(export.path, "b.ffbackup")
    assertReplied("__ffBackupSaved", "false, 'A file is being saved'")
    bridge.pickBackup()
    assertReplied("__ffBackupPicked", "null, 'A file is being saved'")
    // Still outstanding while the chosen file is written.
    pick(dest)
    bridge.saveBackup(export.path, "b.ffbackup")
    assertReplied("__ffBackupSaved", "false, 'A file is being saved'")
    awaitScript(reply("__ffOpmlExported", "true, null"))

    bridge.exportFile("notes.zip", "AA==")
    bridge.exportOpml("feeds.opml", "<opml/>")
    assertReplied("__ffOpmlExported", "false, $another")
    // Cancelling releases the pending operation, so pickBackup below can start.
    pick(null)

    // A pending pickBackup blocks the others too; saveBackup then reports a general in-progress
    // message.
    bridge.pickBackup()
    bridge.exportOpml("feeds.opml", "<opml/>")
    assertReplied("__ffOpmlExported", "false, $another")
    bridge.saveBackup(export.path, "b.ffbackup")
    assertReplied("__ffBackupSaved", "false, \"A file operation is in progress\"")
  }
}
