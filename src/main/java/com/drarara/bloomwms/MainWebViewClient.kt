package com.drarara.bloomwms

import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class MainWebViewClient(
  private val host: String?,
  private val activity: MainActivity
) : WebViewClient() {

  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
    // Pages of the server's own host stay in the WebView. Other links (sites, tel:, mailto:) go
    // to the system.
    if (request.url.host == host) return false
    try {
      activity.startActivity(Intent(Intent.ACTION_VIEW, request.url))
    } catch (e: ActivityNotFoundException) {
      // No app can open it, so the link is dropped.
    }
    return true
  }

  override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
    // Only the page itself shows the overlay. Errors of images or scripts leave the page as it is.
    if (request.isForMainFrame) activity.showError(error.description.toString())
  }

  override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
    // The dead view can't be used again. A pending upload is answered so the page is not left
    // waiting, and recreation brings back the server page through onSaveInstanceState.
    if (view === activity.web) {
      activity.fileCb?.onReceiveValue(null)
      activity.fileCb = null
      activity.dropWeb()
      activity.recreate()
    }
    // Returning true keeps the app alive after its renderer died.
    return true
  }
}
