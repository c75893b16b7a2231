package com.quadatia.webmail

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): Robolectric plays Android and launches MainActivity with the launcher intent,
 * or with a VIEW intent for -Durl=..., then prints what the app shows. Not a test: surefire skips it
 * unless -Dtest=Launch names it.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val url = System.getProperty("url")
        val intent = if (url.isNullOrEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val app = Robolectric.buildActivity(MainActivity::class.java, intent).create().start().resume().get()
        fun shown(id: Int) = if (app.findViewById<View>(id).visibility == View.VISIBLE) "shown" else "hidden"
        println("WebView loaded: " + shadowOf(app.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        println("title: " + app.findViewById<TextView>(R.id.title).text)
        println("error view ${shown(R.id.errorView)}, progress bar ${shown(R.id.progress)}, account button ${shown(R.id.btnAccount)}")
    }
}
