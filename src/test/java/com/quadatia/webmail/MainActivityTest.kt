/*
 * Runs MainActivity under Robolectric with a WebView shadow that records every evaluated script,
 * and checks what the user would see. Most tests use one activity started by the launcher intent
 * and built lazily through controller. Helpers then call the activity's WebViewClient and
 * WebChromeClient callbacks directly, as a real WebView would. Each test then reads views, toasts,
 * started intents and the shadow's counters. The file-chooser and download helpers return the
 * chooser or request the app produced, or null when it produced none, so tests can assert on both
 * outcomes.
 */
package com.quadatia.webmail

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.RecordingWebView::class])
class MainActivityTest {
    /** Robolectric's WebView keeps the last script only; this one keeps them all. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        /**
         * Holds every script in call order, including ones run during onPageFinished, so a test
         * can search the whole list after later scripts have run.
         */
        val scripts = mutableListOf<String>()

        @Implementation
        public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
            // Calling super keeps the base shadow's lastEvaluatedJavascript and its callback up to
            // date, which accountSwitching and answerAccounts rely on.
            super.evaluateJavascript(script, callback)
        }
    }

    private val home = MainActivity.HOME
    private val read = "https://mailhost.example/webmail/read.asp?id=7"
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    /**
     * Built on first use, so a test that builds its own activity, such as sessionAndLifecycle,
     * never launches this one.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java, launcher).setup() }
    /**
     * These are getters rather than stored values, so each read goes through controller again
     * instead of holding an earlier result.
     */
    private val activity get() = controller.get()
    private val web get() = activity.findViewById<WebView>(R.id.web)
    private val shadow get() = Shadow.extract<RecordingWebView>(web)
    private val client get() = shadow.webViewClient
    private val chrome get() = shadow.webChromeClient
    private val started get() = shadowOf(activity).nextStartedActivity

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Started followed by finished stands for a full main-frame load, which is the point where the
     * tests expect the app to reset errors and re-query accounts.
     */
    private fun page(url: String) = client.run { onPageStarted(web, url, null); onPageFinished(web, url) }
    /**
     * Sends a main-frame request with a gesture; a return of true means the app handled the link
     * itself, and false means the WebView loads it.
     */
    private fun open(url: String) = client.shouldOverrideUrlLoading(web, request(url, true))

    private fun request(url: String, main: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launcherOpensHome() {
        assertEquals(home, shadow.lastLoadedUrl)
    }

    @Test
    fun linksOpenOnTheAppsHostsOnly() {
        // Each call builds a separate activity from a VIEW intent and reports the URL its WebView
        // first loaded.
        fun start(url: String) = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            .setup().get().findViewById<WebView>(R.id.web).let { shadowOf(it).lastLoadedUrl }
        assertEquals(read, start(read))
        // A host that only starts with the app's host name is not accepted, so the activity falls
        // back to HOME.
        assertEquals(home, start("https://mailhost.example.evil.test/webmail/read.asp"))
        assertEquals(home, start("javascript://www.mailhost.example/%0Aalert(1)"))
        // A VIEW intent delivered to the running activity through newIntent is loaded too, and the
        // http scheme is accepted.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mailhost.example/webmail/write.asp")))
        assertEquals("http://www.mailhost.example/webmail/write.asp", shadow.lastLoadedUrl)
    }

    @Test
    fun pageChrome() {
        client.onPageStarted(web, home, null)
        // The progress bar becomes visible and takes the reported value directly, here 40.
        chrome.onProgressChanged(web, 40)
        assertTrue(shown(R.id.progress))
        assertEquals(40, activity.findViewById<ProgressBar>(R.id.progress).progress)
        web.loadUrl("받은편지함") // Robolectric's page title is the last loaded URL
        client.onPageFinished(web, home)
        assertFalse(shown(R.id.progress))
        assertEquals("받은편지함", text(R.id.title))
        // Finishing an app-host page injects the bundled CSS, which is recognised by its
        // html.ez-app selector.
        assertTrue(shadow.scripts.any { "html.ez-app" in it }) // the asset's CSS
        // Cleared so the next assertion shows that the off-host page below triggers no injection
        // at all.
        shadow.scripts.clear()
        web.loadUrl("https://other.example/")
        client.onPageFinished(web, "https://other.example/")
        // An off-host page's own title is not shown; the bar keeps the fixed text instead.
        assertEquals("Inbox", text(R.id.title))
        assertTrue(shadow.scripts.isEmpty())
    }

    @Test
    fun topBarAndBack() {
        web.loadUrl("about:blank")
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // SwipeRefreshLayout has no public getter for its listener, so the listener is read by
        // reflection from the mListener field. Pull-to-refresh loads HOME rather than reloading
        // the page.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        assertEquals(home, shadow.lastLoadedUrl)
        click(R.id.btnReload)
        // The reload button calls reload, whereas pull-to-refresh in the step above calls loadUrl.
        assertEquals(1, shadow.reloadInvocations)
        web.loadUrl(read)
        click(R.id.btnInbox)
        assertEquals(home, shadow.lastLoadedUrl)
        shadow.setCanGoBack(true)
        click(R.id.btnBack)
        assertEquals(1, shadow.goBackInvocations)
        shadow.setCanGoBack(false)
        // With no history, the first back press only shows a toast and leaves the activity
        // running; a second press finishes it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("한 번 더 누르면 종료합니다", toast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadErrors() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed subresource load (isForMainFrame false) and an HTTP 500 on the main frame both
        // leave the error view hidden.
        client.onReceivedError(web, request("$home/logo.gif", false), error)
        client.onReceivedHttpError(web, request(home, true), WebResourceResponse("text/html", "UTF-8", 500, "Error", null, null))
        assertFalse(shown(R.id.errorView))
        client.onReceivedError(web, request(home, true), error)
        // Once a main-frame error is shown, the onPageFinished that follows does not hide the
        // error view.
        client.onPageFinished(web, home)
        assertTrue(shown(R.id.errorView))
        // The detail reads description then code in parentheses, for example
        // "net::ERR_NAME_NOT_RESOLVED (-2)".
        assertEquals("net::ERR_NAME_NOT_RESOLVED (-2)", text(R.id.errorDetail))
        click(R.id.btnRetry)
        assertFalse(shown(R.id.errorView))
        assertEquals(1, shadow.reloadInvocations)
        client.onReceivedError(web, request(home, true), error)
        shadow.setCanGoBack(true)
        // When history exists, back hides the error view and goes back once instead of finishing.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(shown(R.id.errorView))
        assertEquals(1, shadow.goBackInvocations)
        client.onReceivedError(web, request(home, true), error)
        // Starting a new page load clears any error view still on screen.
        page(read)
        assertFalse(shown(R.id.errorView))
    }

    /**
     * evaluateJavascript hands its callback a JSON encoding of the script's result, so a string
     * result arrives quoted; quote reproduces that outer layer around the account JSON.
     */
    private val accounts = JSONObject.quote("""{"cur":"kim@mailhost.example","opts":["kim@mailhost.example","lee@mailhost.example"]}""")

    /** The page loads and answers the app's account query as evaluateJavascript would. */
    private fun answerAccounts(url: String, reply: String?) {
        page(url)
        // Replies to the most recently evaluated script, which assumes the account query is the
        // last script the app runs during onPageFinished.
        shadow.lastEvaluatedJavascriptCallback?.onReceiveValue(reply)
    }

    @Test
    fun accountSwitching() {
        answerAccounts(home, accounts)
        assertTrue(shown(R.id.btnAccount))
        assertEquals("\uD83D\uDCE7 kim", text(R.id.btnAccount))
        click(R.id.btnAccount)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The item for the current account gets a prefix mark, while the other items show the bare
        // address.
        assertEquals("\u2714 kim@mailhost.example", popup.menu.getItem(0).title.toString())
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
        // Choosing the second item runs a script that assigns the chosen address, JSON-quoted, to
        // a select element's value.
        assertTrue("s.value = v" in shadow.lastEvaluatedJavascript && "\"lee@mailhost.example\"" in shadow.lastEvaluatedJavascript)
        assertEquals("lee 메일로 전환", toast())
        // A "no" reply from that script means the switch did not happen, and the app reports this
        // in a toast.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"no\"")
        assertEquals("계정 전환 화면을 찾지 못했습니다 — 받은편지함에서 다시", toast())
    }

    @Test
    fun accountButtonHiddenWithoutAccounts() {
        // Each case first shows the button, then replies with null, an empty JSON string or
        // non-JSON text, so every case checks that an already visible button gets hidden.
        for (reply in listOf(null, "\"\"", "<html>")) {
            answerAccounts(home, accounts)
            answerAccounts(home, reply)
            assertFalse(reply, shown(R.id.btnAccount))
        }
        answerAccounts(home, accounts)
        // Loading an off-host page hides the button even though no new account reply arrives.
        page("https://other.example/")
        assertFalse(shown(R.id.btnAccount))
    }

    @Test
    fun linksStayInOrGoOut() {
        assertFalse(open(read))
        assertTrue(open("mailto:lee@mailhost.example"))
        // A mailto link is handed out as ACTION_SENDTO instead of being loaded in the WebView.
        assertEquals(Intent.ACTION_SENDTO, started.action)
    }

    @Test
    fun linkRules() {
        // An intent: URL with an explicit component, a selector and URI-grant flags. The started
        // intent keeps only its data, loses the component and selector, gains CATEGORY_BROWSABLE,
        // and of the three flags keeps only FLAG_ACTIVITY_NEW_TASK.
        val target = Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example/")).setClassName("com.evil", "com.evil.X")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        target.selector = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)
        assertTrue(open(target.toUri(Intent.URI_INTENT_SCHEME)))
        started.let {
            assertEquals(Uri.parse("https://maps.example/"), it.data)
            assertNull(it.component)
            assertNull(it.selector)
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, it.flags)
        }
        // An intent URI that cannot be parsed is still consumed (true), but nothing is started.
        assertTrue(open("intent:#Intent;S.x;end"))
        assertNull(started)
        // Phone links and off-host web links both leave the app as a plain ACTION_VIEW on the same
        // URI.
        for (url in listOf("tel:0212345678", "https://other.example/")) {
            assertTrue(open(url))
            assertEquals(Intent.ACTION_VIEW to Uri.parse(url), started.let { it.action to it.data })
        }
        // With this flag set, Robolectric throws ActivityNotFoundException when nothing resolves,
        // so the geo link reaches the app's no-app toast.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(open("geo:0,0"))
        assertEquals("열 수 있는 앱이 없습니다", toast())
    }

    /**
     * Starting non-null lets assertNull prove that the app actually delivered null to the page's
     * callback rather than never answering it.
     */
    private var picked: Array<Uri>? = arrayOf(Uri.EMPTY) // till the page is answered

    /** The page's file input: returns the chooser that the app starts, if any. */
    private fun attach(mode: Int, vararg types: String): Intent? {
        chrome.onShowFileChooser(web, ValueCallback { picked = it }, object : FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = arrayOf(*types)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        // Null when the app started nothing for a result, for example when no app can pick files.
        return shadowOf(activity).nextStartedActivityForResult?.intent
    }

    /**
     * Routes the result to the activity as the answer to this chooser intent, which in turn
     * answers the page's ValueCallback.
     */
    private fun answer(chooser: Intent, code: Int, data: Intent?) = shadowOf(activity).receiveResult(chooser, code, data)
    private fun content(chooser: Intent) = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    /**
     * The camera offer, when present, is the first initial intent, and its EXTRA_OUTPUT holds the
     * URI where the photo is to be written.
     */
    private fun photo(chooser: Intent) = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)
        ?.let { (it[0] as Intent).getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java) }

    @Test
    fun attachOneFile() {
        val chooser = attach(FileChooserParams.MODE_OPEN, "image/*")!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", content(chooser).let { it.action to it.type })
        // No camera feature is set in this test, so the chooser carries no photo intent.
        assertNull(photo(chooser))
        val file = Uri.parse("content://docs/a.jpg")
        answer(chooser, RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)
    }

    @Test
    fun attachRules() {
        // Several accept types go into EXTRA_MIME_TYPES, and MODE_OPEN_MULTIPLE sets
        // EXTRA_ALLOW_MULTIPLE.
        val chooser = attach(FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", "application/pdf")!!
        content(chooser).let {
            assertArrayEquals(arrayOf("image/*", "application/pdf"), it.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
            assertTrue(it.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        }
        val files = arrayOf(Uri.parse("content://docs/a"), Uri.parse("content://docs/b"))
        // A multi-pick result comes back as ClipData, and every item reaches the page in order: a,
        // then b.
        answer(chooser, RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", files[0]).apply { addItem(ClipData.Item(files[1])) } })
        assertArrayEquals(files, picked)
        // A cancelled chooser still answers the page, with null, so the file input is released.
        answer(attach(FileChooserParams.MODE_OPEN)!!, RESULT_CANCELED, null)
        assertNull(picked)
        picked = arrayOf(Uri.EMPTY)
        shadowOf(activity.application).checkActivities(true)
        // When no app can take the chooser, nothing is started for a result, the page gets null at
        // once, and a toast explains why.
        assertNull(attach(FileChooserParams.MODE_OPEN))
        assertNull(picked)
        assertEquals("파일을 고를 수 있는 앱이 없습니다", toast())
    }

    @Test
    fun cameraPhoto() {
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // Without the permission, the app asks for CAMERA first and starts no chooser until the
        // permission result comes back.
        attach(FileChooserParams.MODE_OPEN, "image/*") // asks for the camera first
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(CAMERA, asked.requestedPermissions.single())
        // When the permission is denied, the chooser still opens, but without the photo option.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        var chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertNull(photo(chooser))
        // Cancelled so the pending callback is answered before the next attach.
        answer(chooser, RESULT_CANCELED, null)

        shadowOf(activity.application).grantPermissions(CAMERA)
        for (taken in listOf(false, true)) {
            chooser = attach(FileChooserParams.MODE_OPEN, "image/*")!!
            val photo = photo(chooser)!!
            // The photo URI uses the app's own content authority rather than a file: URI.
            assertEquals("com.quadatia.webmail.files", photo.authority)
            // The photo counts as taken only if a file exists under cacheDir/camera with the URI's
            // last path segment. An RESULT_OK with no data and no file gives null, while the
            // one-byte file gives the photo URI.
            if (taken) File(activity.cacheDir, "camera/${photo.lastPathSegment}").writeBytes(byteArrayOf(1))
            picked = arrayOf(Uri.EMPTY)
            answer(chooser, RESULT_OK, null)
            assertArrayEquals(if (taken) arrayOf(photo) else null, picked)
        }
    }

    /** A download from the page: returns the request that the app enqueued, if any. */
    private fun download(url: String, cd: String?): ShadowDownloadManager.ShadowRequest? {
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // Comparing the request count before and after tells the test whether the listener
        // enqueued anything.
        val before = manager.requestCount
        shadow.downloadListener.onDownloadStart(url, "UA/1", cd, "application/pdf", 10)
        // ShadowDownloadManager keeps its last issued id in the static field queueCounter, so
        // reading it finds the request that was just enqueued.
        val id = ReflectionHelpers.getStaticField<Long>(ShadowDownloadManager::class.java, "queueCounter")
        return if (manager.requestCount == before) null else Shadow.extract(manager.getRequest(id))
    }

    @Test
    fun downloadAttachment() {
        // The cookie is set for HOME, yet it is sent with an attachment request on the www host,
        // next to the listener's user agent and a Referer of HOME.
        CookieManager.getInstance().setCookie(home, "sid=1")
        val r = download("http://www.mailhost.example/webmail/att.asp?id=3", "attachment; filename=\"a.pdf\"")!!
        // Files go into an inbox folder under Download, named from the Content-Disposition
        // filename.
        assertTrue(r.destination.path!!.endsWith("/Download/inbox/a.pdf"))
        assertEquals("application/pdf", r.mimeType)
        assertEquals(listOf("Cookie" to "sid=1", "User-Agent" to "UA/1", "Referer" to home), r.requestHeaders.map { it.first to it.second })
        assertEquals("내려받는 중 : a.pdf\n(Download/inbox 폴더)", toast())
    }

    @Test
    fun fileNames() {
        // Encodes the text in the given charset, then reads the bytes back as ISO-8859-1, which
        // mimics a header whose raw bytes were decoded as Latin-1. The app must recover the
        // original name for both UTF-8 and EUC-KR.
        fun latin1(s: String, charset: String) = String(s.toByteArray(charset(charset)), Charsets.ISO_8859_1)
        val url = "http://www.mailhost.example/webmail/att.asp?id=3"
        // Cases in order: filename* wins over filename, filename* in EUC-KR, a percent-encoded
        // plain filename, the two Latin-1 misreadings, reserved characters each becoming '_', and
        // a 134-character name cut to its first 120 characters, which drops the extension.
        listOf(
            "attachment; filename*=UTF-8''%ED%95%9C%EA%B8%80.txt; filename=\"x.txt\"" to "한글.txt",
            "attachment; filename*=EUC-KR''%C7%D1%B1%DB.txt" to "한글.txt",
            "attachment; filename=\"%ED%95%9C%EA%B8%80 1.txt\"" to "한글 1.txt",
            "attachment; filename=\"${latin1("한글.txt", "UTF-8")}\"" to "한글.txt",
            "attachment; filename=\"${latin1("한글.txt", "EUC-KR")}\"" to "한글.txt",
            "attachment; filename=\"a<b>:c|d?*..\\e.txt\"" to "a_b__c_d__.._e.txt",
            "attachment; filename=\"${"x".repeat(130)}.txt\"" to "x".repeat(120),
        ).forEach { (cd, name) -> assertEquals(cd, name, download(url, cd)!!.title) }
        // Without Content-Disposition, the title is the URL's last path segment.
        assertEquals("report.pdf", download("http://www.mailhost.example/files/report.pdf", null)!!.title)
    }

    @Test
    fun downloadNeedsPermissionOnOldAndroidAndReportsFailure() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is static and shared with later tests, so the finally block restores it even if
        // an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            // On Android P, the app asks for WRITE_EXTERNAL_STORAGE, enqueues nothing and asks the
            // user to tap again.
            assertNull(download("http://www.mailhost.example/webmail/att.asp?id=3", null))
            assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
            assertEquals("저장 권한을 허용한 뒤 다시 눌러 주세요", toast())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // An ftp URL makes the enqueue fail, and the app reports this with a failure toast whose
        // reason follows its prefix.
        assertNull(download("ftp://www.mailhost.example/a.pdf", null))
        assertTrue(toast().startsWith("내려받기 실패 : "))
    }

    @Test
    fun pageDialogs() {
        var confirmed = false
        val results = List(3) { JsResult { confirmed = it.result } } // Robolectric's JsResult.cancel() only records
        chrome.onJsAlert(web, home, "저장했습니다", results[0])
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("저장했습니다", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Button clicks and cancels are handled on the main looper, so it is idled before each
        // result is checked.
        idle()
        assertTrue(confirmed)
        chrome.onJsAlert(web, home, "저장했습니다", results[1])
        // Cancelling an alert dialog cancels its JsResult instead of leaving the page's script
        // waiting.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        idle()
        assertTrue(shadowOf(results[1]).wasCancelled())
        chrome.onJsConfirm(web, home, "지울까요?", results[2])
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("확인" to "취소", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text to dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // The negative button of a confirm dialog cancels the result.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(shadowOf(results[2]).wasCancelled())
    }

    @Test
    fun sessionAndLifecycle() {
        // Only create has run, so the test can check that cookies are already accepted before the
        // WebView is resumed.
        val c = Robolectric.buildActivity(MainActivity::class.java, launcher).create()
        val first = Shadow.extract<RecordingWebView>(c.get().findViewById(R.id.web))
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertFalse(first.wasOnResumeCalled())
        c.start().resume()
        assertTrue(first.wasOnResumeCalled())
        first.pushEntryToHistory(read)
        // Pausing the activity pauses the WebView as well.
        c.pause()
        assertTrue(first.wasOnPauseCalled())
        // Recreating destroys the old WebView, and the new activity restores its history, so it
        // shows the read page rather than loading HOME.
        c.recreate()
        assertTrue(first.wasDestroyCalled())
        assertEquals(read, c.get().findViewById<WebView>(R.id.web).url) // not HOME
    }
}
