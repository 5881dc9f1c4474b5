/*
 * Robolectric tests that drive MainActivity through its real lifecycle and check what it loads,
 * shows and answers. Every test builds the activity through start, which sets the build flag
 * before creation. choose plays the page's file input and records every callback answer in
 * answers. awaitAnswer polls the main looper because image shrinking answers from a worker thread.
 * Photo files are read back from cacheDir/photos by the last segment of their provider Uri, and
 * reset puts the static build flag and FileProvider's cache back after each test.
 */
package com.drarara.bloomwms

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.drarara.bloomwms"])
class MainActivityTest {

  private val app = RuntimeEnvironment.getApplication()
  private val photos = File(app.cacheDir, "photos")
  private val answers = mutableListOf<List<Uri>?>()

  @After
  fun reset() {
    // The static field outlives a single test, so the live build is restored for the next one.
    ReflectionHelpers.setStaticField(BuildConfig::class.java, "IS_TEST_APP", false)
    // FileProvider keeps each authority's roots for the process; every test has its own cacheDir.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
  }

  private fun start(testApp: Boolean, vararg extras: Pair<String, String>): ActivityController<MainActivity> {
    // Set before setup() so that onCreate already sees the chosen build mode.
    ReflectionHelpers.setStaticField(BuildConfig::class.java, "IS_TEST_APP", testApp)
    val intent = Intent(app, MainActivity::class.java)
    extras.forEach { intent.putExtra(it.first, it.second) }
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
  }

  /**
   * lastLoadedUrl is the argument of the latest loadUrl call, not a page the view reached.
   */
  private fun url(a: MainActivity) = shadowOf(a.web).lastLoadedUrl

  // Opens a file input as the page does; returns the intent started for it, if any.
  private fun choose(a: MainActivity, type: String, capture: Boolean = false, multiple: Boolean = false): Intent? {
    // createIntent returns an empty Intent, so the intents checked below are ones the activity
    // builds itself.
    val params = object : WebChromeClient.FileChooserParams() {
      override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
      override fun getAcceptTypes() = arrayOf(type)
      override fun isCaptureEnabled() = capture
      override fun getTitle() = null
      override fun getFilenameHint() = null
      override fun createIntent() = Intent()
    }
    // A null answer is recorded as null, so a cancelled or replaced chooser still leaves one
    // entry.
    shadowOf(a.web).webChromeClient.onShowFileChooser(a.web, { answers += it?.toList() }, params)
    // Taking the next started intent removes it from the queue, so each call sees only what this
    // chooser started, or null.
    return shadowOf(a).nextStartedActivityForResult?.intent
  }

  // Shrinking runs on the worker thread and answers on the main one.
  private fun awaitAnswer(): List<Uri>? {
    // Up to 500 rounds of 10 ms, about five seconds; single() also fails if more than one answer
    // arrived.
    repeat(500) {
      ShadowLooper.idleMainLooper()
      if (answers.isNotEmpty()) return answers.single()
      Thread.sleep(10)
    }
    throw AssertionError("no answer")
  }

  /**
   * A blank bitmap is enough because the tests only check dimensions.
   */
  private fun jpeg(f: File, w: Int, h: Int) =
    f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }

  /**
   * Relies on the provider Uri ending in the file's name inside photos.
   */
  private fun photo(uri: Uri) = File(photos, uri.lastPathSegment!!)

  /**
   * The started intent is a chooser, so the real pick intent and its MIME type sit in
   * EXTRA_INTENT.
   */
  private fun innerType(chooser: Intent) = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type

  private fun size(uri: Uri) = photo(uri).inputStream()
    .use { BitmapFactory.decodeStream(it) }.let { it.width to it.height }

  @Test
  fun liveBuildStartsOnTheLiveServer() {
    // Live build with no extras starts on the live server's /m page.
    val web = start(false).get().web!!
    assertEquals("https://live.example/m", shadowOf(web).lastLoadedUrl)
    assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
    assertFalse(web.settings.supportZoom())
    assertTrue(web.settings.userAgentString.endsWith(" BloomWMS"))
    assertTrue(CookieManager.getInstance().acceptCookie())
  }

  @Test
  fun testBuildPicksServerAndTakesLaunchExtras() {
    val a = start(true).get()
    assertEquals(listOf("BLOOM WMS", "Select server", "LIVE", "https://live.example", "TEST",
      "https://test.example"), texts(a.window.decorView))
    // Buttons come in screen order, so index 1 is TEST.
    buttons(a.window.decorView)[1].performClick()
    assertEquals("https://test.example/m", url(a))
    assertEquals("https://test.example/m/stock", url(start(true, "server" to "test", "path" to "/m/stock").get()))
  }

  @Test
  fun testBuildTakesCommandsAndLiveBuildIgnoresThem() {
    val test = start(true, "server" to "test")
    // In the test build a later intent can load a new path or, with cmd=crash, the renderer crash
    // page.
    test.newIntent(Intent().putExtra("path", "/m/pick"))
    assertEquals("https://test.example/m/pick", url(test.get()))
    test.newIntent(Intent().putExtra("cmd", "crash"))
    assertEquals("chrome://crash", url(test.get()))

    val live = start(false)
    // The live build ignores both, so the start page stays the last load.
    live.newIntent(Intent().putExtra("path", "/m/pick"))
    live.newIntent(Intent().putExtra("cmd", "crash"))
    assertEquals("https://live.example/m", url(live.get()))
  }

  @Test
  fun pathNeedsOneLeadingSlash() {
    // A second leading slash or a missing one is refused both at launch and on a new intent,
    // leaving the start page loaded.
    for (bad in listOf("//evil.example", "@evil.example")) {
      val c = start(true, "server" to "live", "path" to bad)
      assertEquals("https://live.example/m", url(c.get()))
      c.newIntent(Intent().putExtra("path", bad))
      assertEquals("https://live.example/m", url(c.get()))
    }
  }

  @Test
  fun backWalksHistoryThenLeaves() {
    val live = start(false).get()
    shadowOf(live.web).pushEntryToHistory("https://live.example/m")
    shadowOf(live.web).pushEntryToHistory("https://live.example/m/stock")
    // The first press walks back one of the two entries; the second finds no history and moves the
    // task back instead of finishing.
    live.onBackPressedDispatcher.onBackPressed()
    assertEquals(1, shadowOf(live.web).goBackInvocations)
    live.onBackPressedDispatcher.onBackPressed()
    assertTrue(shadowOf(live).isTaskMovedToBack)

    // Under the error overlay the test build goes back to the picker, history or not.
    val test = start(true, "server" to "test").get()
    test.web!!.loadUrl("https://test.example/m/stock")
    test.showError("down")
    // The error overlay takes precedence over history in the test build: the WebView is dropped
    // and the server picker returns.
    test.onBackPressedDispatcher.onBackPressed()
    assertNull(test.web)
    assertEquals("BLOOM WMS", texts(test.window.decorView).first())
  }

  @Test
  fun plainFilesGoBackUntouched() {
    val a = start(false).get()
    val pick = choose(a, "application/pdf", multiple = true)!!
    // A non-image type is asked for as any file, with the multiple flag passed through.
    assertEquals("*/*", innerType(pick))
    assertTrue(pick.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
      .getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
    val picked = listOf(Uri.parse("content://docs/1.pdf"), Uri.parse("content://docs/2.pdf"))
    val clip = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) }
    shadowOf(a).receiveResult(pick, RESULT_OK, Intent().apply { clipData = clip })
    // Picked files go back as they came, in clip order.
    assertEquals(listOf(picked), answers)
  }

  @Test
  fun newChooserAnswersTheOldOneWithNull() {
    val a = start(false).get()
    choose(a, "*/*")
    val second = choose(a, "*/*")!!
    // Opening a second chooser answers the first with null before the second gets its result.
    assertEquals(listOf(null), answers)
    shadowOf(a).receiveResult(second, RESULT_OK, Intent().setData(Uri.parse("content://docs/1")))
    assertEquals(listOf(Uri.parse("content://docs/1")), answers.last())
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun imagesAreShrunkAndTurnedUpright() {
    val a = start(false).get()
    val wide = File(app.filesDir, "wide.jpg").also { jpeg(it, 3000, 1000) }
    ExifInterface(wide.path).apply {
      setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
      saveAttributes()
    }
    val text = Uri.fromFile(File(app.filesDir, "note.txt").apply { writeText("no image") })
    val pick = choose(a, "image/*", multiple = true)!!
    assertEquals("image/*", innerType(pick))
    val clip = ClipData.newRawUri("", Uri.fromFile(wide)).apply { addItem(ClipData.Item(text)) }
    shadowOf(a).receiveResult(pick, RESULT_OK, Intent().apply { clipData = clip })

    // One answer with both Uris in pick order: the image replaced, the text file untouched.
    val (small, same) = awaitAnswer()!!
    assertTrue(small.toString().startsWith("content://com.drarara.bloomwms.fileprovider/photos/"))
    // EXIF rotate 90 turns 3000x1000 upright into 1000x3000, and scaling the long side to 1200
    // gives 400x1200.
    assertEquals(400 to 1200, size(small))
    assertEquals(text, same)
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun cameraAsksPermissionAndShrinksTheCapture() {
    val a = start(false).get()
    // Without the camera permission the chooser first asks for it.
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, choose(a, "image/*", capture = true)!!.action)
    val ask = shadowOf(a).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
    a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    // After a denial the ordinary image picker opens instead of the camera.
    assertEquals("image/*", innerType(shadowOf(a).nextStartedActivityForResult.intent))

    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    val cam = choose(a, "image/*", capture = true)!!
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.action)
    // The camera writes into a photos file handed over as EXTRA_OUTPUT.
    val shot = photo(cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)
    jpeg(shot, 2400, 1800)
    answers.clear()
    shadowOf(a).receiveResult(cam, RESULT_OK, null)
    // 2400x1800 has its long side brought to 1200, giving 1200x900.
    assertEquals(1200 to 900, size(awaitAnswer()!!.single()))
    // The full-size capture is removed once the shrunk copy exists.
    assertFalse(shot.exists())
  }

  @Test
  fun emptyOrCancelledCaptureAnswersNothing() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    val a = start(false).get()
    for (code in listOf(RESULT_OK, RESULT_CANCELED)) {
      answers.clear()
      val cam = choose(a, "image/*", capture = true)!!
      val shot = photo(cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)
      // A capture reported OK with no file written is treated like a cancel: null answer and no
      // file left behind.
      shadowOf(a).receiveResult(cam, code, null)
      assertNull(awaitAnswer())
      assertFalse(shot.exists())
    }
  }

  @Test
  fun recreationKeepsStateAndPhotosAreCleanedUp() {
    // The instrumented app reads Robolectric's clock, so the files' times are set on it.
    ShadowSystemClock.advanceBy(Duration.ofHours(1))
    val now = ShadowSystem.currentTimeMillis()
    photos.mkdirs()
    val leftover = File(photos, "leftover.jpg").apply { writeText("x"); setLastModified(now) }
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    val c = start(true, "server" to "test")
    // Starting the activity empties the photos folder, even of a file with the current time.
    assertFalse(leftover.exists())
    val cam = choose(c.get(), "image/*", capture = true)!!
    val shot = photo(cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)
    shadowOf(c.get().web).pushEntryToHistory("https://test.example/m/stock")

    c.recreate()
    // Recreation brings back the page that was open, not the start page.
    assertEquals("https://test.example/m/stock", c.get().web!!.url)
    // Eleven minutes before now, old enough to be swept when a chooser opens.
    val old = now - 11 * 60 * 1000L
    val stale = File(photos, "stale.jpg").apply { writeText("x"); setLastModified(old) }
    val fresh = File(photos, "fresh.jpg").apply { writeText("x"); setLastModified(now) }
    shot.setLastModified(old)
    choose(c.get(), "*/*")
    assertFalse(stale.exists())
    // Fresh files and the pending capture's file survive the sweep, the latter despite its old
    // time.
    assertTrue(fresh.exists() && shot.exists())

    c.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE)
    // Memory pressure clears the WebView cache.
    assertTrue(shadowOf(c.get().web).wasClearCacheCalled())
    answers.clear()
    c.pause().stop().destroy()
    // Destroying the activity answers the still-open chooser with null.
    assertEquals(listOf(null), answers)
  }
}
