package com.drarara.bloomwms

import android.webkit.WebSettings
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  @Test
  fun liveBuildStartsOnTheLiveServer() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val web = activity.web!!
    assertEquals("https://live.example/m", shadowOf(web).lastLoadedUrl)
    assertTrue(web.settings.javaScriptEnabled)
    assertTrue(web.settings.userAgentString.endsWith(" BloomWMS"))
    val uri = FileProvider.getUriForFile(activity, "com.drarara.bloomwms.fileprovider",
      File(activity.cacheDir, "photos/a.jpg"))
    assertEquals("content://com.drarara.bloomwms.fileprovider/photos/a.jpg", uri.toString())
  }
}
