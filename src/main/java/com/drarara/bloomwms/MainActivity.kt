/*
 * Hosts one full-screen WebView for the web app and connects its file inputs to the Android camera
 * and document picker. onCreate settles baseUrl from saved state, the build flag and launch
 * extras, then shows either the server picker or the WebView; test builds can switch servers
 * through back, the error screen or intent extras. A page's file request is held in fileCb until
 * onChooserResult answers it. Non-image picks are answered directly. Images first go through a
 * single background thread that shrinks each one to a cached JPEG shared through a FileProvider
 * URI. camFile and the photos cache directory are shared by the camera launch, the result handler,
 * cleanup and saved state.
 */
package com.drarara.bloomwms

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min

class MainActivity : ComponentActivity() {

  companion object {
    /**
     * Bundle keys for the server base URL and the pending camera file path, so both survive
     * activity recreation while the camera app is in front.
     */
    private const val KEY_URL = "BASE_URL"
    private const val KEY_CAM = "CAM_FILE"
    /**
     * Target longest side, in pixels, for images produced by shrink.
     */
    private const val PHOTO_MAX = 1200
    /**
     * JPEG quality, on the 0..100 scale, used when re-encoding.
     */
    private const val PHOTO_QUALITY = 85
    /**
     * Age after which cached photos are deleted: 10 * 60 * 1000 = 600000 ms.
     */
    private const val PHOTO_KEEP_MS = 10 * 60 * 1000L
  }

  private lateinit var root: FrameLayout
  private var baseUrl: String? = null
  /**
   * Path appended to baseUrl on the first load; test builds may replace it with a launch extra.
   */
  private var startPath: String = "/m"

  /**
   * Null while the server picker is shown or after dropWeb.
   */
  var web: WebView? = null
  private var errorView: View? = null

  /**
   * Pending page file request; it is answered with null whenever it is replaced, cancelled or the
   * activity is destroyed.
   */
  var fileCb: ValueCallback<Array<Uri>>? = null
  /**
   * Temp file the camera writes into; non-null means the next chooser result is a capture rather
   * than a pick.
   */
  private var camFile: File? = null

  private lateinit var chooserLauncher: ActivityResultLauncher<Intent>
  private lateinit var cameraPermLauncher: ActivityResultLauncher<String>
  /**
   * Keeps the multiple flag while the permission dialog is up, so a denial falls back to a picker
   * in the same mode.
   */
  private var pendingMultiple = false

  // Each photo work item owns its own input (camFile / Uri) and never writes
  // to a file another item reads.
  private val io: ExecutorService = Executors.newSingleThreadExecutor()
  // True only when the current fileCb is fed by PHOTO work items.
  private var shrinkPicked = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    root = FrameLayout(this).apply { setBackgroundColor(Color.WHITE) }
    setContentView(root)

    // Both launchers are registered in onCreate, because registering after the activity has
    // started throws.
    chooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
      onChooserResult(r.resultCode, r.data)
    }
    // A denied camera permission falls back to an image picker instead of failing the page's
    // request.
    cameraPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
      if (ok) launchCamera() else launchPicker(image = true, multiple = pendingMultiple)
    }

    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        val w = web
        // History is skipped while the error overlay is up, so back then leaves the page instead.
        if (w != null && errorView == null && w.canGoBack()) {
          w.goBack()
        } else if (w != null && BuildConfig.IS_TEST_APP) {
          dropWeb()
          baseUrl = null
          showPicker()
        } else {
          // moveTaskToBack keeps the activity and its WebView alive instead of finishing it.
          moveTaskToBack(true)
        }
      }
    })

    if (savedInstanceState != null) {
      // Restoring camFile lets onChooserResult find the capture even if the process was recreated
      // while the camera ran.
      savedInstanceState.getString(KEY_CAM)?.let { camFile = File(it) }
    }
    // An age of zero deletes every cached photo; this runs only on a fresh start, when no capture
    // is pending.
    if (savedInstanceState == null) cleanPhotos(0)
    // A saved URL wins; otherwise release builds use a fixed server and test builds start with
    // none, which shows the picker.
    baseUrl = savedInstanceState?.getString(KEY_URL)
      ?: if (BuildConfig.IS_TEST_APP) null else "https://live.example"

    if (BuildConfig.IS_TEST_APP && savedInstanceState == null) {
      // An unknown or missing server extra keeps the previous value.
      baseUrl = when (intent?.getStringExtra("server")) {
        "live" -> "https://live.example"
        "test" -> "https://test.example"
        else -> baseUrl
      }
      // Only paths starting with a single slash are accepted as the start path.
      intent?.getStringExtra("path")
        ?.takeIf { it.startsWith("/") && !it.startsWith("//") }
        ?.let { startPath = it }
    }
    if (baseUrl == null) showPicker() else showWeb(savedInstanceState)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Intent commands are honoured only in test builds, and only once a WebView exists.
    if (!BuildConfig.IS_TEST_APP) return
    val w = web ?: return
    if (intent.getStringExtra("cmd") == "crash") {
      w.loadUrl("chrome://crash")
      return
    }
    // Uses the same path rule as onCreate; the path is loaded against the current baseUrl.
    intent.getStringExtra("path")
      ?.takeIf { it.startsWith("/") && !it.startsWith("//") }
      ?.let { w.loadUrl(baseUrl + it) }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    baseUrl?.let { outState.putString(KEY_URL, it) }
    camFile?.let { outState.putString(KEY_CAM, it.absolutePath) }
    // saveState writes the WebView history into the same bundle that showWeb later passes to
    // restoreState.
    web?.saveState(outState)
  }

  override fun onPause() {
    super.onPause()
    // Writes cookies to persistent storage so a session survives the process being killed in the
    // background.
    CookieManager.getInstance().flush()
  }

  override fun onDestroy() {
    // The pending request is answered before dropWeb tears down the page.
    fileCb?.onReceiveValue(null)
    fileCb = null
    dropWeb()
    // shutdown lets a queued shrink job finish; its UI step then finds fileCb null and delivers
    // nothing.
    io.shutdown()
    super.onDestroy()
  }

  // Free the WebView's disk/memory cache under memory pressure.
  override fun onTrimMemory(level: Int) {
    super.onTrimMemory(level)
    // MODERATE and higher are background levels; RUNNING_CRITICAL is the worst foreground level.
    if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE ||
      level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
      web?.clearCache(false)
    }
  }

  // ── UI ────────────────────────────────────────────────────────────────────

  private fun dp(v: Int) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics
  ).toInt()

  /**
   * Full-screen, centred vertical container used by both the picker and the error screens.
   */
  private fun column(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER
    setBackgroundColor(Color.WHITE)
    setPadding(dp(32), dp(32), dp(32), dp(32))
    layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
    )
  }

  private fun title(text: String, sp: Float, color: Int = Color.parseColor("#111111")) =
    TextView(this).apply {
      this.text = text
      setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
      setTextColor(color)
      gravity = Gravity.CENTER
    }

  private fun bigButton(text: String, onClick: () -> Unit) = Button(this).apply {
    this.text = text
    isAllCaps = false
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
    layoutParams = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, dp(60)
    ).apply { topMargin = dp(16) }
    setOnClickListener { onClick() }
  }

  // ── Server picker (test build only) ───────────────────────────────────────

  private fun showPicker() {
    // Clearing errorView lets showError add a new overlay after the picker has replaced the
    // screen.
    root.removeAllViews()
    errorView = null
    root.addView(column().apply {
      addView(title("BLOOM WMS", 26f))
      addView(title("Select server", 15f, Color.parseColor("#666666")).apply {
        setPadding(0, dp(6), 0, dp(20))
      })
      addView(bigButton("LIVE") { pick("https://live.example") })
      addView(title("https://live.example", 12f, Color.parseColor("#888888")))
      addView(bigButton("TEST") { pick("https://test.example") })
      addView(title("https://test.example", 12f, Color.parseColor("#888888")))
    })
  }

  private fun pick(url: String) {
    baseUrl = url
    showWeb(null)
  }

  /**
   * With no WebView, this only resets web and errorView; otherwise the view is detached before it
   * is destroyed.
   */
  fun dropWeb() {
    web?.let {
      (it.parent as? ViewGroup)?.removeView(it)
      it.stopLoading()
      it.webChromeClient = null
      it.destroy()
    }
    web = null
    errorView = null
  }

  // ── WebView ───────────────────────────────────────────────────────────────

  @SuppressLint("SetJavaScriptEnabled", "SetWebViewClientClassExtends")
  private fun showWeb(saved: Bundle?) {
    // Without a base URL there is nothing to load, so the current screen stays.
    val url = baseUrl ?: return
    root.removeAllViews()
    errorView = null
    // The host goes to the web view client and is null for a URL that has none.
    val host = Uri.parse(url).host

    val w = MainWebView(this).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
      )
      isFocusable = true
      isFocusableInTouchMode = true
      settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        setSupportZoom(false)
        mediaPlaybackRequiresUserGesture = false
        allowFileAccess = false
        textZoom = 100
        userAgentString = "$userAgentString BloomWMS"
      }
      CookieManager.getInstance().setAcceptCookie(true)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Passing false keeps the renderer at important priority even while the view is not
        // visible.
        setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
      }

      webViewClient = MainWebViewClient(host, this@MainActivity)

      webChromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(
          webView: WebView, cb: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams
        ): Boolean {
          // Returning true means this activity now owns cb and must answer it later.
          openChooser(cb, params)
          return true
        }
      }
    }
    web = w
    root.addView(w)

    // restoreState returns null when the bundle holds no usable state, so a fresh load of baseUrl
    // plus startPath follows.
    if (saved == null || w.restoreState(saved) == null) w.loadUrl(url + startPath)
  }

  /**
   * Lays an overlay over the WebView without removing it; a second call while the overlay is up
   * does nothing.
   */
  fun showError(reason: String) {
    if (errorView != null) return
    root.addView(column().apply {
      addView(title("Cannot reach the server", 20f))
      addView(title("${baseUrl ?: ""}\n$reason", 13f, Color.parseColor("#666666")).apply {
        setPadding(0, dp(8), 0, dp(12))
      })
      addView(bigButton("Retry") {
        // Here this is the overlay column, so Retry removes only the overlay.
        root.removeView(this)
        errorView = null
        web?.loadUrl(baseUrl + "/m")
      })
      if (BuildConfig.IS_TEST_APP) {
        addView(bigButton("Change server") {
          dropWeb()
          baseUrl = null
          showPicker()
        })
      }
      errorView = this
    })
  }

  // ── File chooser ──────────────────────────────────────────────────────────

  private fun photoDir(): File = File(cacheDir, "photos").apply { mkdirs() }

  /**
   * Example: with 600000 ms, a file modified 11 minutes ago is deleted and one from 9 minutes ago
   * stays; the active capture file is never touched.
   */
  private fun cleanPhotos(olderThanMs: Long) {
    val limit = System.currentTimeMillis() - olderThanMs
    photoDir().listFiles()?.forEach { if (it != camFile && it.lastModified() <= limit) it.delete() }
  }

  /**
   * The authority has to match a FileProvider declared for this package, or getUriForFile throws.
   */
  private fun shareUri(f: File): Uri =
    FileProvider.getUriForFile(this, "${packageName}.fileprovider", f)

  private fun openChooser(cb: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams) {
    // A new request arriving while another is pending first answers the old one with null.
    fileCb?.onReceiveValue(null)
    fileCb = cb
    // Each request prunes photos older than PHOTO_KEEP_MS, including files already handed to
    // earlier pages.
    cleanPhotos(PHOTO_KEEP_MS)
    val image = params.acceptTypes?.any { it.startsWith("image/") } == true
    val multiple = params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
    // The camera is offered only when the page accepts an image type and asks for capture; for
    // example, an accept type of application/pdf opens the generic picker.
    if (!image || !params.isCaptureEnabled) { launchPicker(image, multiple); return }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
      != PackageManager.PERMISSION_GRANTED) {
      pendingMultiple = multiple
      cameraPermLauncher.launch(Manifest.permission.CAMERA)
    } else launchCamera()
  }

  private fun launchCamera() {
    try {
      val f = File.createTempFile("cam_", ".jpg", photoDir())
      val uri = shareUri(f)
      val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // ClipData carries the URI so that the grant flags reach the camera app.
        clipData = ClipData.newRawUri("", uri)
        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      camFile = f
      shrinkPicked = true
      chooserLauncher.launch(intent)
    } catch (e: Exception) {
      // 파일 생성/카메라 기동 실패 시 빈 temp 파일 누수 방지 (launch throw 경로)
      camFile?.delete()
      camFile = null
      launchPicker(true, false)
    }
  }

  private fun launchPicker(image: Boolean, multiple: Boolean) {
    try {
      val pick = Intent(Intent.ACTION_GET_CONTENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = if (image) "image/*" else "*/*"
        if (multiple) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
      }
      // Image picks are later shrunk; other types are returned untouched.
      shrinkPicked = image
      chooserLauncher.launch(Intent.createChooser(pick, "Select"))
    } catch (e: Exception) {
      // If no chooser can be launched, the page gets null at once.
      fileCb?.onReceiveValue(null); fileCb = null
    }
  }

  private fun onChooserResult(resultCode: Int, data: Intent?) {
    // camFile is cleared at once, so a later pick is never mistaken for a capture.
    val cam = camFile; camFile = null
    val cb = fileCb
    if (resultCode != RESULT_OK) { cam?.delete(); fileCb = null; cb?.onReceiveValue(null); return }
    // 웹에 돌려줄 콜백이 없으면 촬영 파일만 정리하고 종료.
    if (cb == null) { cam?.delete(); return }

    val pickedUris = mutableListOf<Uri>()
    // A multi-selection arrives in clipData, a single pick only in data; a capture ignores data
    // because the image is in cam.
    if (cam == null) {
      data?.clipData?.let { for (i in 0 until it.itemCount) it.getItemAt(i).uri?.let(pickedUris::add) }
        ?: data?.data?.let(pickedUris::add)
    }

    // shrinkPicked holds whatever the launcher that ran last set.
    if (!shrinkPicked) {
      // 텍스트/파일 선택은 원본 유지(PDF 업로드 등). 콜백 즉시 복귀.
      fileCb = null
      cb.onReceiveValue(pickedUris.takeIf { it.isNotEmpty() }?.toTypedArray())
      return
    }

    // Work runs on the single io thread, so jobs are handled one at a time in order.
    io.execute {
      val out = mutableListOf<Uri>()
      if (cam != null) {
        // A shrunk capture returns the new file's URI and deletes cam; if shrink fails, cam itself
        // is shared; an empty cam is deleted and the page gets null.
        if (cam.length() > 0) shrink { cam.inputStream() }
          ?.let { cam.delete(); out += shareUri(it) } ?: out.add(shareUri(cam))
        else cam.delete()
      } else {
        for (u in pickedUris) {
          // A picked image that cannot be shrunk is passed on by its original URI.
          val small = shrink { contentResolver.openInputStream(u) }
          out += small?.let { shareUri(it) } ?: u
        }
      }
      runOnUiThread {
        // Delivers only if the same request is still pending; otherwise a newer request or
        // onDestroy has already answered cb.
        if (fileCb === cb) {
          fileCb = null
          cb.onReceiveValue(out.takeIf { it.isNotEmpty() }?.toTypedArray())
        }
      }
    }
  }

  /** 이미지를 샘플링+회전보정해 JPEG로 캐시에 저장. 실패 시 null(원본 유지). */
  private fun shrink(open: () -> InputStream?): File? {
    // Both bitmaps are declared outside try so that finally can recycle them on every path.
    var bmp: Bitmap? = null; var out: Bitmap? = null
    return try {
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      // The first pass reads only the size; the stream is reopened for each of the three reads,
      // because a decode consumes it.
      open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
      val w = bounds.outWidth; val h = bounds.outHeight
      if (w <= 0 || h <= 0) null else {
        var sample = 1
        // Halves until another halving would fall below PHOTO_MAX. Example: for 4000x3000, 4000/2
        // = 2000 keeps going and 4000/4 = 1000 stops, so sample is 2 and the decode is about
        // 2000x1500.
        while (maxOf(w, h) / (sample * 2) >= PHOTO_MAX) sample *= 2
        open()?.use { src -> bmp = BitmapFactory.decodeStream(src, null,
          BitmapFactory.Options().apply { inSampleSize = sample }) }
        val bitmap = bmp
        if (bitmap == null) null else {
          // If orientation cannot be read, it falls back to normal, and the image stays unrotated.
          val orientation = try {
            open()?.use { ExifInterface(it).getAttributeInt(
              ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
              ?: ExifInterface.ORIENTATION_NORMAL
          } catch (e: Exception) { ExifInterface.ORIENTATION_NORMAL }
          val m = Matrix().apply {
            // Continuing the example, 1200/2000 = 0.6 turns 2000x1500 into 1200x900; images
            // already within PHOTO_MAX are never enlarged.
            val scale = min(1f, PHOTO_MAX.toFloat() / maxOf(bitmap.width, bitmap.height))
            if (scale < 1f) postScale(scale, scale)
            when (orientation) {
              ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
              ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
              ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
              ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
              ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
              // Transpose and transverse combine a quarter turn with a horizontal mirror.
              ExifInterface.ORIENTATION_TRANSPOSE -> { postRotate(90f); postScale(-1f, 1f) }
              ExifInterface.ORIENTATION_TRANSVERSE -> { postRotate(270f); postScale(-1f, 1f) }
            }
          }
          // With no scaling and no rotation, the decoded bitmap is encoded as it is.
          out = if (m.isIdentity) bitmap
            else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
          val tmp = File.createTempFile("pic_", ".jpg", photoDir())
          tmp.outputStream().use { out!!.compress(Bitmap.CompressFormat.JPEG, PHOTO_QUALITY, it) }
          tmp
        }
      }
    } catch (e: Throwable) {
      // Catching Throwable also covers OutOfMemoryError from large decodes.
      null  // OOM 등 — 실패 처리
    } finally {
      // out is recycled only when it is a separate bitmap, so bmp is never recycled twice.
      if (out != null && out !== bmp) out.recycle()
      bmp?.recycle()
    }
  }

}
