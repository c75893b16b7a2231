package com.quadatia.webmail

import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    private val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
    private val activity = controller.get()
    private val web = activity.findViewById<WebView>(R.id.web)

    @Test
    fun j1_launcherOpensHome() {
        assertEquals(MainActivity.HOME, shadowOf(web).lastLoadedUrl)
    }
}
