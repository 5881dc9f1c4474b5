package com.drarara.bloomwms

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

// The start command: does the host's part of starting the app, then prints what the screen shows.
// mvn -B -q test -Dtest=Launch [-DtestApp=true] [-Dserver=live|test] [-Dpath=/m/...]
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.drarara.bloomwms"])
class Launch {

  @Test
  fun start() {
    // Stands in for the test flavour, whose BuildConfig has IS_TEST_APP true.
    if (System.getProperty("testApp") == "true") {
      ReflectionHelpers.setStaticField(BuildConfig::class.java, "IS_TEST_APP", true)
    }
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    for (name in listOf("server", "path")) System.getProperty(name)?.let { intent.putExtra(name, it) }
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    texts(activity.window.decorView).forEach(::println)
    activity.web?.let { println(shadowOf(it).lastLoadedUrl) }
  }
}
