/*
 * Tests MainWebViewClient against a MainActivity started without extras, feeding it hand-built
 * requests, errors and renderer details and reading the screen back as text. The view-walking
 * helpers at the top are shared with the package's other tests. activity, client and screen are
 * getters, so after the activity recreates itself they reach the new instance.
 */
package com.drarara.bloomwms

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

// The TextViews and Buttons that a person sees, in order.
fun textViews(v: View): List<TextView> = when (v) {
  is TextView -> listOf(v)
  is ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
  else -> emptyList()
}

/**
 * Button extends TextView, so buttons come out of the same depth-first walk, still in order.
 */
fun texts(v: View) = textViews(v).map { it.text.toString() }

fun buttons(v: View) = textViews(v).filterIsInstance<Button>()

@RunWith(RobolectricTestRunner::class)
class MainWebViewClientTest {

  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity get() = controller.get()
  // The client the activity installed on its WebView, read through the shadow.
  private val client get() = shadowOf(activity.web).webViewClient
  private val screen get() = activity.window.decorView

  // A fake request whose host and main-frame flag are the only parts the client reads.
  private fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  private fun error(description: String) = object : WebResourceError() {
    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = description
  }

  @Test
  fun mainFrameErrorShowsOneOverlayAndRetryReloadsStartPage() {
    activity.web!!.loadUrl("https://live.example/m/stock")
    // An error of a subresource such as an image leaves the page without an overlay.
    client.onReceivedError(activity.web, request("https://live.example/logo.png", false), error("img"))
    assertFalse(texts(screen).contains("Cannot reach the server"))

    client.onReceivedError(activity.web, request("https://live.example/m/stock"), error("net::ERR_NAME"))
    // A second main-frame error keeps the single overlay and its first description.
    client.onReceivedError(activity.web, request("https://live.example/m/stock"), error("again"))
    assertEquals(listOf("Cannot reach the server", "https://live.example\nnet::ERR_NAME", "Retry"),
      texts(screen))

    // Retry removes the overlay and reloads the start page rather than the page that failed.
    buttons(screen).single().performClick()
    assertEquals(emptyList<String>(), texts(screen))
    assertEquals("https://live.example/m", shadowOf(activity.web).lastLoadedUrl)
  }

  @Test
  fun rendererGoneDropsWebViewAnswersUploadAndReloads() {
    val answers = mutableListOf<Array<Uri>?>()
    activity.fileCb = ValueCallback { answers += it }
    val dead = activity.web!!
    val detail = object : RenderProcessGoneDetail() {
      override fun didCrash() = true
      override fun rendererPriorityAtExit() = 0
    }
    assertTrue(client.onRenderProcessGone(dead, detail))
    // Lets the queued recreation run before the results are checked.
    ShadowLooper.idleMainLooper()

    // The pending upload is answered once, with null.
    assertEquals(listOf<Array<Uri>?>(null), answers)
    // The dead WebView has been detached from the screen.
    assertNull(dead.parent)
    val web = controller.get().web!!
    assertNotSame(dead, web)
    assertEquals("https://live.example/m", shadowOf(web).lastLoadedUrl)
  }

  @Test
  fun ownHostStaysOtherLinksGoToTheSystem() {
    // A link on the server's own host stays in the WebView and starts nothing.
    assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://live.example/m/x")))
    assertNull(shadowOf(activity).nextStartedActivity)

    // Any other scheme or host is handed to the system as ACTION_VIEW.
    assertTrue(client.shouldOverrideUrlLoading(activity.web, request("tel:123")))
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals(Uri.parse("tel:123"), started.data)
  }
}
