/*
 * Shows a webmail site inside one WebView and adapts it to the phone: pages on the two listed
 * hosts load in the view, while other schemes and hosts go to outside apps. A bundled CSS file is
 * injected at document start where supported and again when each page finishes. After each page,
 * the site's account-switch form is read to fill a toolbar button whose menu submits that same
 * form. File inputs open a chooser that may add a camera capture, with the WebView's callback held
 * in fileCallback until the picker result or a launch failure answers it. Downloads go to the
 * system DownloadManager with the page's cookies, and back presses walk history before a two-press
 * exit.
 */
package com.quadatia.webmail

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.util.Locale

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Start page used when no acceptable link arrives, by the inbox button, and by reload when
         * the view has no page yet.
         */
        const val HOME = "http://www.mailhost.example/webmail/list.asp"
        /**
         * Hosts must match exactly, so any other subdomain counts as external in isOurPage and
         * gets no theme or account button in onPageFinished.
         */
        private val OUR_HOSTS = setOf("www.mailhost.example", "mailhost.example")
    }

    private lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var titleView: TextView
    private lateinit var errorView: View
    private lateinit var errorDetail: TextView
    private lateinit var btnAccount: TextView
    /**
     * Built once in onCreate and reused both as the document-start script and for the re-run after
     * each page finishes.
     */
    private lateinit var themeJs: String

    /**
     * The WebView's pending answer for a file input; it is set to null after answering so no
     * callback is answered twice.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * URI of the photo file offered to the camera for the current chooser; the picker result reads
     * it when no data comes back.
     */
    private var cameraUri: Uri? = null
    /**
     * Time in ms of the last back press that showed the exit toast; a second press within 2000 ms
     * closes the activity.
     */
    private var lastBack = 0L
    /**
     * Set by a main-frame load error and cleared at the next onPageStarted, so onPageFinished does
     * not hide the error overlay for the page that failed.
     */
    private var mainError = false
    /**
     * The chooser and camera intent wait here while the camera permission request is open.
     */
    private var pendingChooser: Intent? = null
    private var pendingCamera: Intent? = null

    /**
     * Registered as a field initializer, which happens before the activity starts, as result
     * launchers require.
     */
    private val pickLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val cb = fileCallback ?: return@registerForActivityResult
        // The callback is cleared before answering, so a later result cannot reuse it.
        fileCallback = null
        val uris: Array<Uri>? =
            if (r.resultCode == Activity.RESULT_OK) {
                val d = r.data
                val clip = d?.clipData
                val single = d?.data
                val cam = cameraUri
                // Multiple picks in clipData win, then a single data URI, then the camera file.
                when {
                    clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
                    single != null -> arrayOf(single)
                    // Camera apps that write to EXTRA_OUTPUT often return no data, so the file is
                    // found by the URI's last segment under cacheDir/camera; a missing or empty
                    // file gives length 0 and reports no selection.
                    cam != null -> if (File(cacheDir, "camera/${cam.lastPathSegment}").length() > 0)
                        arrayOf(cam) else null
                    else -> null
                }
            } else null
        // A null array tells the WebView the selection was cancelled.
        cb.onReceiveValue(uris)
        cameraUri = null
    }

    /**
     * The camera entry is added only if permission was granted, but the chooser launches either
     * way so the page's callback still gets an answer.
     */
    private val camPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        val chooser = pendingChooser ?: return@registerForActivityResult
        pendingChooser = null
        if (ok) pendingCamera?.let { chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Intent>(it)) }
        pendingCamera = null
        launchPicker(chooser)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        web = findViewById(R.id.web)
        swipe = findViewById(R.id.swipe)
        progress = findViewById(R.id.progress)
        titleView = findViewById(R.id.title)
        errorView = findViewById(R.id.errorView)
        errorDetail = findViewById(R.id.errorDetail)
        btnAccount = findViewById(R.id.btnAccount)
        btnAccount.setOnClickListener { showAccountMenu() }

        // 쿠키: 세션 유지 + 제3자 쿠키 허용
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(web, true)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            setSupportZoom(true)
            textZoom = 100
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            javaScriptCanOpenWindowsAutomatically = true
            // With multiple windows off, target=_blank links and window.open load in this same
            // view.
            setSupportMultipleWindows(false)
            allowFileAccess = false
            userAgentString = "$userAgentString InboxApp/${BuildConfig.VERSION_NAME}"
        }

        // ===== 레이아웃/디자인: 지원되면 문서 시작부터 테마 스크립트 주입 =====
        themeJs = buildThemeJs()
        // If the feature is missing or the call throws, the theme still arrives from
        // onPageFinished; the script's window.__ezApp guard keeps the two runs from adding it
        // twice.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                WebViewCompat.addDocumentStartJavaScript(
                    web,
                    themeJs,
                    setOf("http://www.mailhost.example", "http://mailhost.example")
                )
            } catch (_: Exception) {
            }
        }

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                // False lets the WebView load the link itself; true means it was handed off or
                // dropped.
                return handleUrl(req.url)
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                mainError = false
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                swipe.isRefreshing = false
                progress.visibility = View.INVISIBLE
                // The overlay is hidden only if no main-frame error occurred since onPageStarted.
                if (!mainError) errorView.visibility = View.GONE
                CookieManager.getInstance().flush()
                // 우리 도메인 페이지에만 앱 CSS 적용
                if (Uri.parse(url ?: "").host in OUR_HOSTS) {
                    view.evaluateJavascript(themeJs, null)   // 뒤늦은 보장(이미 주입돼 있으면 no-op)
                    refreshAccount()
                } else {
                    btnAccount.visibility = View.GONE
                }
                val t = view.title
                titleView.text = if (t.isNullOrBlank() || t.startsWith("http")) getString(R.string.app_name) else t
            }

            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Errors from images or scripts are ignored; only a failed page load shows the
                // overlay.
                if (!req.isForMainFrame) return
                mainError = true
                showError("${err.description} (${err.errorCode})")
            }

            override fun onReceivedHttpError(view: WebView, req: WebResourceRequest, resp: WebResourceResponse) {
                // HTTP 오류 응답에는 오버레이를 띄우지 않음
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, p: Int) {
                progress.progress = p
            }

            override fun onShowFileChooser(
                view: WebView,
                cb: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // Any earlier chooser is answered with null before it is replaced; returning true
                // commits this activity to answering cb.
                fileCallback?.onReceiveValue(null)
                fileCallback = cb
                openFileChooser(params)
                return true
            }

            override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
                // The JsResult must be confirmed or cancelled, or the page's script stays blocked,
                // so dismissing the dialog cancels it.
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message)
                    .setPositiveButton("확인") { _, _ -> result.confirm() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }

            override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message)
                    .setPositiveButton("확인") { _, _ -> result.confirm() }
                    .setNegativeButton("취소") { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }
        }

        web.setDownloadListener { url, ua, cd, mime, _ -> download(url, ua, cd, mime) }

        swipe.setColorSchemeColors(ContextCompat.getColor(this, R.color.navy))
        // Pull-to-refresh starts only when the page is scrolled to the top; otherwise the gesture
        // scrolls the page.
        swipe.setOnChildScrollUpCallback { _, _ -> web.scrollY > 0 }
        swipe.setOnRefreshListener { reload() }

        findViewById<ImageButton>(R.id.btnReload).setOnClickListener { reload() }
        findViewById<ImageButton>(R.id.btnInbox).setOnClickListener { web.loadUrl(HOME) }
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { goBack() }
        findViewById<Button>(R.id.btnRetry).setOnClickListener { reload() }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Always enabled, so system back never closes the activity directly; goBack decides.
            override fun handleOnBackPressed() = goBack()
        })

        if (savedInstanceState != null) {
            // History comes back from the Bundle filled by onSaveInstanceState; a fresh start
            // opens the launching intent's link instead.
            web.restoreState(savedInstanceState)
        } else {
            web.loadUrl(startUrl(intent))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only intents that carry a link navigate; a plain relaunch keeps the current page.
        if (intent.data != null) web.loadUrl(startUrl(intent))
    }

    private fun startUrl(i: Intent?): String {
        val d = i?.data
        // A link to any other host falls back to HOME.
        return if (d != null && isOurPage(d)) d.toString() else HOME
    }

    /** http(s) 이고 우리 호스트인 주소 */
    private fun isOurPage(uri: Uri): Boolean {
        // The scheme is lowercased so "HTTP" matches too; the host is compared exactly.
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        return (scheme == "http" || scheme == "https") && uri.host in OUR_HOSTS
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()
        web.onPause()
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
    }

    override fun onDestroy() {
        // The WebView is destroyed before super so it is released while the activity still exists.
        web.destroy()
        super.onDestroy()
    }

    /** assets 의 테마 CSS를 페이지에 넣는 부트스트랩 JS */
    private fun buildThemeJs(): String {
        // A missing or unreadable asset leaves css empty; the script still runs and adds the class
        // with an empty style.
        val css = try {
            assets.open("ez_theme.css").bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            ""
        }
        // JSONObject.quote turns the CSS into a JS string literal, so quotes or newlines in it
        // cannot break the script. The background rule is added at once, before body exists; add()
        // waits for DOMContentLoaded if needed, swaps out any previous ez-app-css element and
        // appends to body, after the page's own styles.
        return """
            (function(){
              if (window.__ezApp) return; window.__ezApp = 1;
              var css = ${JSONObject.quote(css)};
              try { var b = document.createElement('style'); b.textContent = 'html,body{background:#cfe3f5 !important}'; document.documentElement.appendChild(b); } catch (e) {}
              function add() {
                document.documentElement.classList.add('ez-app');
                var o = document.getElementById('ez-app-css'); if (o) o.remove();
                var s = document.createElement('style'); s.id = 'ez-app-css'; s.textContent = css;
                (document.body || document.documentElement).appendChild(s);   // 페이지 CSS 보다 뒤에 → 덮어씀
              }
              if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', add); else add();
            })();
        """.trimIndent()
    }

    // ===== 계정 전환 (페이지의 select를 읽고 submit만 트리거) =====
    private var accOpts: List<String> = emptyList()
    private var accCur = ""

    /**
     * Returns '' when the page has no switch form, or else a JSON text with the selected value and
     * every option value.
     */
    private val accReadJs = """
        (function(){
          var s = document.querySelector('form[action*="switch.asp"] select[name="to"]');
          if (!s) return '';
          var o = []; for (var i = 0; i < s.options.length; i++) o.push(s.options[i].value);
          return JSON.stringify({cur: s.value, opts: o});
        })();
    """.trimIndent()

    private fun refreshAccount() {
        web.evaluateJavascript(accReadJs) { resp ->
            try {
                // evaluateJavascript hands back the return value JSON-encoded, so a returned
                // string arrives in quotes; JSONTokener unwraps it. '' becomes empty, and "null"
                // becomes JSONObject.NULL, which the cast turns into null.
                val json = JSONTokener(resp ?: "null").nextValue() as? String
                if (json.isNullOrEmpty()) {
                    btnAccount.visibility = View.GONE
                    return@evaluateJavascript
                }
                val o = JSONObject(json)
                accCur = o.getString("cur")
                val arr = o.getJSONArray("opts")
                accOpts = (0 until arr.length()).map { arr.getString(it) }
                // Shows the part before '@', e.g. "user@host" gives "user".
                btnAccount.text = "\uD83D\uDCE7 " + accCur.substringBefore('@')
                btnAccount.visibility = View.VISIBLE
            } catch (_: Exception) {
                btnAccount.visibility = View.GONE
            }
        }
    }

    private fun showAccountMenu() {
        // Nothing to show until refreshAccount has read the options at least once.
        if (accOpts.isEmpty()) return
        val pop = PopupMenu(this, btnAccount)
        // Each item's id is its index in accOpts, which the click handler maps back; the current
        // account is marked and the others are indented.
        accOpts.forEachIndexed { i, e ->
            pop.menu.add(0, i, i, (if (e == accCur) "\u2714 " else "    ") + e)
        }
        pop.setOnMenuItemClickListener { item ->
            val email = accOpts[item.itemId]
            // Picking the current account does nothing, but the click still counts as handled.
            if (email != accCur) {
                progress.visibility = View.VISIBLE
                // 구 페이지의 switch 폼을 그대로 제출 (전송/쿠키/토큰 모두 페이지가 처리)
                val js = """
                    (function(v){
                      var s = document.querySelector('form[action*="switch.asp"] select[name="to"]');
                      if (!s) return 'no';
                      s.value = v; s.form.submit(); return 'ok';
                    })(${JSONObject.quote(email)});
                """.trimIndent()
                // The result is JSON-encoded, e.g. "\"ok\"", hence contains rather than equality.
                web.evaluateJavascript(js) { r ->
                    if (r == null || !r.contains("ok")) {
                        Toast.makeText(this, "계정 전환 화면을 찾지 못했습니다 — 받은편지함에서 다시", Toast.LENGTH_SHORT).show()
                    }
                }
                // This toast is shown right away, before the script's result arrives.
                Toast.makeText(this, "${email.substringBefore('@')} 메일로 전환", Toast.LENGTH_SHORT).show()
            }
            true
        }
        pop.show()
    }

    private fun reload() {
        errorView.visibility = View.GONE
        // A null or about:blank URL means nothing real is loaded, so reload() would have no page
        // to repeat.
        if (web.url.isNullOrEmpty() || web.url == "about:blank") web.loadUrl(HOME) else web.reload()
    }

    private fun goBack() {
        // When the overlay is up and history exists, it is hidden first so the previous page is
        // not covered; with no history the overlay stays and the exit logic runs.
        if (errorView.visibility == View.VISIBLE && web.canGoBack()) {
            errorView.visibility = View.GONE
            web.goBack()
            return
        }
        if (web.canGoBack()) {
            web.goBack()
        } else {
            val now = System.currentTimeMillis()
            // Presses at t and t+1500 ms close the activity; a press at t+2500 shows the toast
            // again and restarts the window.
            if (now - lastBack < 2000) finish() else {
                lastBack = now
                Toast.makeText(this, "한 번 더 누르면 종료합니다", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showError(detail: String) {
        // Both the pull spinner and the top bar stop, since no onPageFinished may follow to stop
        // them.
        swipe.isRefreshing = false
        progress.visibility = View.INVISIBLE
        errorDetail.text = detail
        errorView.visibility = View.VISIBLE
    }

    // ===== 외부 URL/링크 처리 =====
    private fun handleUrl(uri: Uri): Boolean {
        // A URI without a scheme is left to the WebView.
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        if (isOurPage(uri)) return false // 우리 사이트 안에서 이동
        val intent = when (scheme) {
            "mailto" -> Intent(Intent.ACTION_SENDTO, uri)
            "intent" -> try {
                // The parsed intent gets the browsable category and loses any named component,
                // selector and URI-grant flags, so it can resolve only to activities that accept
                // browsable intents and carries no permission grants.
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                    flags = flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
                }
            } catch (_: Exception) {
                // An intent URI that fails to parse opens nothing, and the WebView does not load
                // it either.
                null
            }
            else -> Intent(Intent.ACTION_VIEW, uri) // geo:, sms:, tel:, 외부 http(s) 등
        } ?: return true
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "열 수 있는 앱이 없습니다", Toast.LENGTH_SHORT).show()
        }
        // True for every non-site URI, even when no app opened it, so the WebView never shows
        // external pages itself.
        return true
    }

    // ===== 파일 첨부 (카메라/갤러리/파일 선택) =====
    private fun openFileChooser(params: WebChromeClient.FileChooserParams) {
        val docIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            val types = params.acceptTypes.filter { it.isNotBlank() }
            if (types.isNotEmpty() && !(types.size == 1 && types[0] == "*/*")) {
                if (types.size == 1) type = types[0] else putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
            }
            if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }
        val chooser = Intent.createChooser(docIntent, "첨부할 파일")
        // The camera is offered only when the device has some camera.
        val hasCam = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        var camera: Intent? = null
        if (hasCam) {
            try {
                val dir = File(cacheDir, "camera").apply { mkdirs() }
                // The timestamped name gives each chooser its own file; cameraUri is overwritten
                // here and read by pickLauncher.
                val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
                // If getUriForFile throws, for example because the authority is not set up, the
                // catch clears cameraUri and the chooser opens without a camera.
                val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
                cameraUri = uri
                camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    // The grant flags let the camera app write the photo to this URI.
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            } catch (_: Exception) {
                camera = null
                cameraUri = null
            }
        }
        if (camera == null) {
            launchPicker(chooser)
            return
        }
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Intent>(camera))
            launchPicker(chooser)
        } else {
            // The request's result handler camPerm finishes the launch from these two fields.
            pendingChooser = chooser
            pendingCamera = camera
            camPerm.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchPicker(i: Intent) {
        try {
            pickLauncher.launch(i)
        } catch (_: ActivityNotFoundException) {
            // The page's callback is answered with null so the file input is not left waiting.
            fileCallback?.onReceiveValue(null)
            fileCallback = null
            Toast.makeText(this, "파일을 고를 수 있는 앱이 없습니다", Toast.LENGTH_SHORT).show()
        }
    }

    // ===== 다운로드 (첨부파일 → Download 폴더) =====
    private fun download(url: String, ua: String?, cd: String?, mime: String?) {
        try {
            // Computed first so the notification title and the saved path use the same name.
            val name = fileNameOf(url, cd, mime)
            val req = DownloadManager.Request(Uri.parse(url)).apply {
                // DownloadManager fetches outside the WebView, so the page's cookies, user agent
                // and referer are copied onto the request.
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                ua?.let { addRequestHeader("User-Agent", it) }
                web.url?.let { addRequestHeader("Referer", it) }
                if (!mime.isNullOrBlank()) setMimeType(mime)
                setTitle(name)
                setDescription("Inbox 메일 첨부파일")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file lands at Download/inbox/<name>.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "inbox/$name")
            }
            // Android 9 이하: 외부저장소 쓰기 권한 필요 (10+ 은 권한 불필요)
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The download is dropped this time; after granting, the user taps it again, as
                // the toast says.
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 9)
                Toast.makeText(this, "저장 권한을 허용한 뒤 다시 눌러 주세요", Toast.LENGTH_LONG).show()
                return
            }
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
            Toast.makeText(this, "내려받는 중 : $name\n(Download/inbox 폴더)", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // A bad URL, destination or enqueue failure all end here with the exception's message.
            Toast.makeText(this, "내려받기 실패 : ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /** Content-Disposition 에서 파일명 복원 (한글 포함), 없으면 URL 로 추정 */
    private fun fileNameOf(url: String, cd: String?, mime: String?): String {
        var fn: String? = null
        if (cd != null) {
            // The filename*=charset''value form is tried first, e.g.
            // filename*=UTF-8''report%20v2.pdf gives "report v2.pdf"; an empty charset defaults to
            // UTF-8.
            val star = Regex("filename\\*\\s*=\\s*([^']*)''([^;]+)", RegexOption.IGNORE_CASE).find(cd)
            if (star != null) {
                val cs = star.groupValues[1].ifBlank { "UTF-8" }
                fn = try {
                    // An unknown charset or bad escape gives null, so the plain filename= form is
                    // tried next.
                    java.net.URLDecoder.decode(star.groupValues[2].trim('"', ' '), cs)
                } catch (_: Exception) {
                    null
                }
            }
            if (fn == null) {
                // Matches filename= with or without quotes, stopping at a quote or semicolon.
                val m = Regex("filename\\s*=\\s*\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(cd)
                if (m != null) {
                    fn = m.groupValues[1].trim()
                    // 이미 URL 인코딩(%)된 파일명은 URLDecoder 로 복원
                    if ('%' in fn) {
                        try {
                            fn = java.net.URLDecoder.decode(fn, "UTF-8")
                        } catch (_: Exception) {
                        }
                    } else {
                        // Latin-1 로 읽힌 UTF-8(안 되면 EUC-KR) 서버 헤더 복원
                        val b = fn.toByteArray(Charsets.ISO_8859_1)
                        // Bytes of 0x80 or more are negative as Kotlin Bytes; any char above 0xFF
                        // means the name was not a Latin-1 reading, so it is left alone, and
                        // pure-ASCII names are also skipped.
                        if (b.any { it < 0 } && fn.none { it.code > 0xFF }) {
                            val u = String(b, Charsets.UTF_8)
                            // A replacement character means the bytes were not valid UTF-8, so
                            // EUC-KR is used instead.
                            fn = if ('\uFFFD' !in u) u else String(b, charset("EUC-KR"))
                        }
                    }
                }
            }
        }
        // With no usable header name, the name is guessed from the URL, header and MIME type.
        if (fn.isNullOrBlank()) fn = URLUtil.guessFileName(url, cd, mime)
        // For example "a/b:c.txt" becomes "a_b_c.txt".
        fn = fn.replace(Regex("[\\\\/:*?\"<>|]"), "_")   // 경로 탐색(../) 차단 + 안전한 파일명
        // The name is cut to 120 UTF-16 chars, which can drop the extension of a very long name.
        return fn.take(120)
    }
}
