package com.drarara.bloomwms

import android.webkit.WebView

// The app's WebView. MainActivity sets it up in showWeb and MainWebViewClient drives it.
class MainWebView(activity: MainActivity) : WebView(activity)
