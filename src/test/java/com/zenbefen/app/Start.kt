/*
 * Runs MainActivity under Robolectric as a manual launcher, not a check: it asserts nothing and
 * only prints. Without the open property it reports the activity's lifecycle state and the classes
 * behind its two JavaScript interfaces, then stops. With it, it waits for the probe, answers it
 * and prints the resulting script.
 */
package com.zenbefen.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (see README): launches MainActivity the way Android does, with Robolectric as the host.
 * Given -Dopen=FILE it launches it for that file as "Open with" does, answers the web layer's probe
 * and prints the script the WebView was then asked to evaluate. The plain test command skips it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    // A relative path in the open property is resolved against the working directory.
    val file = System.getProperty("open")?.let { File(it).absoluteFile }
    val intent = file?.let { Intent(Intent.ACTION_VIEW, Uri.fromFile(it)) }
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    val webView = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    val web = shadowOf(webView)
    println("Started ${activity.javaClass.name} (${activity.lifecycle.currentState}) with ${webView.javaClass.simpleName}; " +
      "interfaces FFAndroid=${web.getJavascriptInterface("FFAndroid")?.javaClass?.simpleName}, ipc=${web.getJavascriptInterface("ipc")?.javaClass?.simpleName}")
    if (file == null) return
    println("Opened with $file")
    // Idles the main looper until the WebView asks whether the web layer's function exists.
    val deadline = System.currentTimeMillis() + 10_000
    // Waits at most 10 seconds of real time, since the probe appears only after the activity has
    // read the file.
    while (web.lastEvaluatedJavascript?.startsWith("typeof") != true && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    // No script after the wait means the activity did not take the file as an import.
    val probe = web.lastEvaluatedJavascript ?: return println("The web layer was asked nothing (content not recognised).")
    println("Asked: $probe -> true")
    // Answering true tells the activity that the page function exists, so it evaluates the call
    // that hands over the file.
    web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
    println("Evaluated: ${web.lastEvaluatedJavascript}")
  }
}
