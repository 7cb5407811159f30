/*
 * Hosts a full-screen WebView that loads a bundled HTML page and connects it to Android features.
 * setupWebView applies settings, cookies, JavaScript interfaces and two client objects: the
 * WebViewClient decides which navigations stay in the WebView and which go to other apps, and the
 * WebChromeClient handles geolocation, alerts, popup windows and file uploads. An upload runs
 * through the shared filePathCallback field: onShowFileChooser stores it, a permission request or
 * a camera or picker intent follows, and an optional uCrop step may come after that. The paths
 * shown deliver a value or null before clearing the field. A popup WebView, while present, sits
 * above the main one and gets back presses first.
 */
package ng.quantumcloud.frsc

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.webkit.UserAgentMetadata
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.yalantis.ucrop.UCrop

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Assigned only in setupWebView. If setContentView or setup throws in onCreate, this stays
     * uninitialized and no back handler is registered.
     */
    private lateinit var webView: WebView
    /**
     * Non-null only while a popup is attached to web_container. closePopupWindow is the only place
     * that resets it.
     */
    private var mPopupWebView: WebView? = null // Popup window opened by the page
    /**
     * Set by createImageFile and read by handleFileChooserResult when the camera returns no data
     * URI. It is cleared in that method's finally block.
     */
    private var cameraPhotoPath: String? = null
    /**
     * The pending upload callback from the page. onShowFileChooser answers any leftover one with
     * null before storing a new one, so an earlier file input is never left waiting.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    val TAG = "FRSCWebView"
    /**
     * Chosen from the page's accept types. When true, the upload goes through the camera and then
     * the crop step; when false, it goes through the document picker. handleFileChooserResult
     * resets it once each chooser result arrives.
     */
    private var shouldCropImage = false

    /**
     * Receives the uCrop activity result. handleCropResult then hands the cropped file, or null,
     * to the page.
     */
    private val cropLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleCropResult(result.resultCode, result.data)
    }

    private val pickMediaLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            if (shouldCropImage) startCropping(uri)
            else { filePathCallback?.onReceiveValue(arrayOf(uri)); filePathCallback = null }
        } else {
            filePathCallback?.onReceiveValue(null); filePathCallback = null
        }
    }

    /**
     * Shared by the camera intent and the document chooser. handleFileChooserResult tells them
     * apart by whether the result Intent carries a data URI.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleFileChooserResult(result.resultCode, result.data)
    }

    /**
     * Requested only on the camera path, so after a grant showFileChooser opens the camera. A
     * denial cancels the upload with null.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) showFileChooser()
        else {
            Toast.makeText(this, "Camera permission required", Toast.LENGTH_LONG).show()
            filePathCallback?.onReceiveValue(null); filePathCallback = null
        }
    }

    /**
     * Origin and callback saved while the location permission dialog is open, so the launcher
     * below can answer the WebView's request.
     */
    private var geolocationOrigin: String? = null
    private var geolocationCallback: GeolocationPermissions.Callback? = null

    /**
     * The third argument, retain=false, means the WebView asks again on the next request instead
     * of remembering this answer.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> geolocationCallback?.invoke(geolocationOrigin, granted, false); geolocationCallback = null }

    /**
     * The result is ignored. The request only asks for the permission, and nothing here depends on
     * the outcome.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * Hides the action bar, builds the WebView and registers back handling. A failure is logged
     * and shown as a toast, and the activity stays open with no page loaded.
     */
    @SuppressLint("SetJavaScriptEnabled", "SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        try {
            setContentView(R.layout.activity_main)
            setupWebView()

            // Back presses are handled in this order: popup history, then closing the popup, then
            // main WebView history, and finally leaving the activity.
            onBackPressedDispatcher.addCallback(this) {
                if (mPopupWebView != null) {
                    if (mPopupWebView?.canGoBack() == true) mPopupWebView?.goBack()
                    else closePopupWindow()
                    return@addCallback
                }
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in onCreate: ${e.message}", e)
            Toast.makeText(this, "Error initializing app", Toast.LENGTH_LONG).show()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView = findViewById(R.id.webView)

        // Enable remote debugging in debuggable builds only
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        // ───────── COMPATIBILITY LAYER ─────────
        if (WebViewFeature.isFeatureSupported(WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST)) {
            // An empty allow-list means the requested-with header is sent to no origin.
            WebSettingsCompat.setRequestedWithHeaderOriginAllowList(webView.settings, setOf())
        }

        // Supplies user-agent client-hint metadata with a fixed brand list, marked as a mobile
        // device on the Android platform. It applies only where the WebView supports this feature.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.USER_AGENT_METADATA)) {
            val brands = listOf(
                UserAgentMetadata.BrandVersion.Builder().setBrand("Chromium").setMajorVersion("148").setFullVersion("148.0.0.0").build(),
                UserAgentMetadata.BrandVersion.Builder().setBrand("Google Chrome").setMajorVersion("148").setFullVersion("148.0.0.0").build(),
                UserAgentMetadata.BrandVersion.Builder().setBrand("Not/A)Brand").setMajorVersion("99").setFullVersion("99.0.0.0").build()
            )
            val metadata = UserAgentMetadata.Builder().setBrandVersionList(brands).setMobile(true).setPlatform("Android").build()
            WebSettingsCompat.setUserAgentMetadata(webView.settings, metadata)
        }

        // ───────── WEBVIEW SETTINGS ─────────
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Fixed at 100 so the page keeps its CSS text size whatever the system font scale is.
            textZoom = 100
            allowFileAccess = true
            allowContentAccess = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)

            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            // JavaScript running from file URLs may not read other files or reach other origins
            // through them, even though file access itself is on.
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false

            // Enable Multiple Windows (Popups)
            setSupportMultipleWindows(true)
            // Together with multiple-window support, this sends window.open calls to
            // onCreateWindow below.
            javaScriptCanOpenWindowsAutomatically = true

            cacheMode = WebSettings.LOAD_DEFAULT

            mediaPlaybackRequiresUserGesture = false

            // Replaces the whole default user-agent string, so servers see only this value. Popups
            // copy it in onCreateWindow.
            userAgentString = "FRSCMobileApp/2.0"
        }

        // Touch and Cookie Setup
        installTouchWorkarounds(webView)

        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // Third-party cookies are enabled per WebView. The popup WebView gets the same call in
        // onCreateWindow.
        cm.setAcceptThirdPartyCookies(webView, true)

        // JS Interfaces
        webView.addJavascriptInterface(WebAppInterface(this), "AndroidInterface")
        // Pages in the main WebView can reach these two objects under the global names
        // AndroidInterface and Android. The popup WebView does not get them.
        webView.addJavascriptInterface(MonitorBridge(this), "Android")

        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions no
        // request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Both clients are set before loadUrl, so the very first navigation already goes through
        // their rules.
        webView.webViewClient = buildWebViewClient()
        webView.webChromeClient = buildWebChromeClient()
        webView.settings.setGeolocationEnabled(true)

        webView.loadUrl("file:///android_asset/index.html")
    }

    // ───────── WEBVIEW CLIENT ─────────
    private fun buildWebViewClient() = object : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            Log.d(TAG, "Page loaded: $url")
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val trimmed = url.trim()
            if (trimmed.isEmpty() || trimmed == "about:blank") return true
            val lower = trimmed.lowercase()
            if (lower.startsWith("javascript:")) return true
            val uri = runCatching { trimmed.toUri() }.getOrNull()
            if (uri != null && isSameDocumentFragmentNav(view, uri)) return false
            if (trimmed.startsWith("file:///android_asset/") && trimmed.endsWith("/")) {
                view.loadUrl("file:///android_asset/index.html")
                return true
            }
            return uri != null && handleSpecialSchemes(uri)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Only main-frame navigations are filtered. Iframe loads pass through untouched.
            if (!request.isForMainFrame) return false
            val uri = request.url
            val urlStr = uri.toString().trim()
            if (urlStr.isEmpty() || urlStr == "about:blank") return true

            val lower = urlStr.lowercase()
            if (lower.startsWith("javascript:")) return true

            if (isSameDocumentFragmentNav(view, uri)) return false

            if (uri.scheme == "file" && urlStr.startsWith("file:///android_asset/")) {
                val path = uri.path
                if (path != null && path.endsWith("/")) {
                    view.loadUrl("file:///android_asset/index.html")
                    return true
                }
            }
            return handleSpecialSchemes(uri)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures are logged. No error page is shown, and subresource
            // failures pass silently.
            if (request.isForMainFrame) {
                Log.w(TAG, "Main-frame error: ${error.description} (${error.errorCode})")
            }
        }

        @SuppressLint("WebViewClientOnReceivedSslError")
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Every certificate error cancels that load and shows a short toast. There is no way
            // to proceed past it.
            handler.cancel()
            Toast.makeText(this@MainActivity, "SSL error.", Toast.LENGTH_SHORT).show()
        }
    }

    // ───────── WEBCHROME CLIENT ─────────
    private fun buildWebChromeClient() = object : WebChromeClient() {

        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback
        ) {
            // Without the permission, the origin and callback are saved and
            // locationPermissionLauncher answers later. With it, access is granted immediately.
            if (ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                geolocationOrigin = origin; geolocationCallback = callback
                locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            } else {
                callback.invoke(origin, true, false)
            }
        }

        override fun onConsoleMessage(msg: ConsoleMessage?): Boolean {
            msg?.let { Log.d(TAG, "[${it.sourceId()}:${it.lineNumber()}] ${it.message()}") }
            // Returning true stops the WebView's own console logging, so messages appear once,
            // tagged with their source and line.
            return true
        }

        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // The alert becomes a toast and is confirmed at once, so page script waits on no
            // dialog. Returning true stops the WebView from showing its own dialog.
            Toast.makeText(this@MainActivity, message ?: "", Toast.LENGTH_SHORT).show()
            result?.confirm()
            return true
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            this@MainActivity.filePathCallback?.onReceiveValue(null)
            this@MainActivity.filePathCallback = filePathCallback
            shouldCropImage = fileChooserParams?.acceptTypes?.any { it.contains("image") } ?: false
            if (shouldCropImage && ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
            ) {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            } else {
                showFileChooser()
            }
            // Returning true tells the WebView this activity now owns filePathCallback and will
            // answer it.
            return true
        }

        // Open popup windows in a separate WebView on top of the main one
        override fun onCreateWindow(
            view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?
        ): Boolean {
            // Create a new WebView instance to display the popup
            val newWebView = WebView(this@MainActivity)
            // Only these settings are copied. Database storage, wide viewport and the JavaScript
            // interfaces are not applied to the popup.
            val settings = newWebView.settings

            // Copy the essential settings to the popup
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.textZoom = 100
            settings.allowFileAccess = true
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            settings.allowUniversalAccessFromFileURLs = false
            settings.allowFileAccessFromFileURLs = false
            settings.mediaPlaybackRequiresUserGesture = false
            settings.userAgentString = webView.settings.userAgentString // Inherit UA

            // Transparent background
            newWebView.setBackgroundColor(Color.TRANSPARENT)

            // The popup uses the same navigation rules as the main WebView, so its external links
            // also leave the app.
            newWebView.webViewClient = buildWebViewClient()
            newWebView.webChromeClient = object : WebChromeClient() {
                override fun onCloseWindow(window: WebView) {
                    closePopupWindow()
                }
                override fun onConsoleMessage(msg: ConsoleMessage?): Boolean {
                    msg?.let { Log.d(TAG, "Popup: ${it.message()}") }
                    return true
                }
                override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                    return false // Nested popups are not supported
                }
            }

            // Any existing popup is destroyed first, so at most one popup exists at a time.
            closePopupWindow()
            mPopupWebView = newWebView
            installTouchWorkarounds(mPopupWebView!!)
            val cm = CookieManager.getInstance()
            cm.setAcceptThirdPartyCookies(mPopupWebView!!, true)

            // Add the popup to the container
            val container = findViewById<FrameLayout>(R.id.web_container)
            // Added after the main WebView in the same container, so it draws on top and covers it
            // completely.
            container?.addView(mPopupWebView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))

            // Return the new WebView to the host JavaScript
            val transport = resultMsg?.obj as? WebView.WebViewTransport
            transport?.webView = mPopupWebView
            resultMsg?.sendToTarget()

            return true
        }

        override fun onCloseWindow(window: WebView) {
            // Called when the main WebView's page closes itself. Here it only removes any popup.
            closePopupWindow()
        }
    }


    // ───────── FILE CHOOSER / CROP ─────────
    private fun showFileChooser() {
        if (shouldCropImage) openCamera() else openDocumentPicker()
    }

    /**
     * The camera app writes the full-size photo into the temp file through a FileProvider URI. The
     * grant flags allow it to write there. The same authority string is used in startCropping and
     * handleFileChooserResult.
     */
    private fun openCamera() {
        val photoFile = createImageFile() ?: run {
            filePathCallback?.onReceiveValue(null); filePathCallback = null; return
        }
        val photoUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", photoFile)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        // If no activity can handle image capture, the upload is cancelled with null instead of
        // launching.
        if (intent.resolveActivity(packageManager) != null) fileChooserLauncher.launch(intent)
        else {
            Toast.makeText(this, "No camera app available", Toast.LENGTH_SHORT).show()
            filePathCallback?.onReceiveValue(null); filePathCallback = null
        }
    }

    private fun openDocumentPicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                "application/pdf","image/jpeg","image/png",
                "image/webp","text/plain"
            ))
        }
        fileChooserLauncher.launch(Intent.createChooser(intent, "Select File"))
    }

    private fun createImageFile(): File? {
        return try {
            // The name is a timestamp to the second plus the random suffix that createTempFile
            // adds. The absolute path is kept for the camera result, and any exception yields
            // null.
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            File.createTempFile("FRSC_${ts}_", ".jpg",
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            ).apply { cameraPhotoPath = absolutePath }
        } catch (e: Exception) { Log.e(TAG, "createImageFile: ${e.message}"); null }
    }

    /**
     * Square aspect ratio with output capped at 800×800, JPEG at quality 70. Free-style crop still
     * lets the user change the frame. If building or launching the crop fails, the page receives
     * the uncropped source URI.
     */
    private fun startCropping(sourceUri: Uri) {
        try {
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val dest = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "CROPPED_$ts.jpg")
            // Creates the pictures directory if needed, so uCrop can write the output file.
            dest.parentFile?.mkdirs()
            val destUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", dest)
            val intent = UCrop.of(sourceUri, destUri)
                .withAspectRatio(1f, 1f).withMaxResultSize(800, 800)
                .withOptions(UCrop.Options().apply {
                    setCompressionFormat(Bitmap.CompressFormat.JPEG)
                    setCompressionQuality(70)
                    setFreeStyleCropEnabled(true)
                })
                .getIntent(this)
            cropLauncher.launch(intent)
        } catch (e: Exception) {
            Log.e(TAG, "startCropping: ${e.message}")
            filePathCallback?.onReceiveValue(arrayOf(sourceUri)); filePathCallback = null
        }
    }

    /**
     * A document picker returns its URI in data. A camera given EXTRA_OUTPUT may return none, so
     * the saved photo file is used if it exists. An image-mode result goes on to cropping and
     * keeps filePathCallback for handleCropResult. A cancelled result delivers null.
     */
    private fun handleFileChooserResult(resultCode: Int, data: Intent?) {
        try {
            if (resultCode == Activity.RESULT_OK) {
                var resultUri = data?.data
                if (resultUri == null) {
                    cameraPhotoPath?.let { photoPath ->
                        val f = File(photoPath)
                        if (f.exists()) resultUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", f)
                    }
                }
                if (resultUri != null && shouldCropImage) startCropping(resultUri)
                else { filePathCallback?.onReceiveValue(resultUri?.let { arrayOf(it) }); filePathCallback = null }
            } else { filePathCallback?.onReceiveValue(null); filePathCallback = null }
        } catch (e: Exception) {
            Log.e(TAG, "handleFileChooserResult: ${e.message}")
            filePathCallback?.onReceiveValue(null); filePathCallback = null
        } finally { cameraPhotoPath = null; shouldCropImage = false }
    }

    private fun handleCropResult(resultCode: Int, data: Intent?) {
        try {
            when {
                // A null output from UCrop.getOutput is delivered as null, which the page treats
                // as no file.
                resultCode == Activity.RESULT_OK && data != null -> {
                    val output = UCrop.getOutput(data)
                    filePathCallback?.onReceiveValue(output?.let { arrayOf(it) })
                }
                resultCode == UCrop.RESULT_ERROR -> {
                    // If uCrop reports an error without result data, the null assertion throws,
                    // the catch below delivers null, and finally still clears the callback.
                    val error = UCrop.getError(data!!)
                    Log.e(TAG, "Crop error: ${error?.message}")
                    Toast.makeText(this, "Crop failed", Toast.LENGTH_SHORT).show()
                    filePathCallback?.onReceiveValue(null)
                }
                else -> filePathCallback?.onReceiveValue(null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "handleCropResult: ${e.message}")
            filePathCallback?.onReceiveValue(null)
        } finally { filePathCallback = null }
    }

    // ───────── HELPERS ─────────
    @SuppressLint("ClickableViewAccessibility")
    private fun installTouchWorkarounds(wv: WebView) {
        // Each touch asks parent views not to intercept, so they do not take scroll gestures from
        // the WebView. Returning false lets the WebView still handle the touch.
        wv.setOnTouchListener { v, _ -> v.parent?.requestDisallowInterceptTouchEvent(true); false }
        wv.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        wv.isVerticalScrollBarEnabled = true
        wv.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
    }

    /**
     * Returns true only when the target has a non-empty fragment and the same scheme, host and
     * path as the current URL; the query is not compared. Example: index.html to index.html#faq
     * returns true. A null or unparseable current URL gives false.
     */
    private fun isSameDocumentFragmentNav(view: WebView, target: Uri): Boolean {
        val cur = view.url?.let { runCatching { it.toUri() }.getOrNull() } ?: return false
        return target.fragment.isNullOrEmpty().not() &&
                target.scheme == cur.scheme && target.host == cur.host && target.path == cur.path
    }

    /**
     * Returns true when the URI was handed to another app or swallowed, and false when the WebView
     * should load it. Because all http and https URIs are sent out, only file and other unlisted
     * schemes load inside the WebView.
     */
    private fun handleSpecialSchemes(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        val host = uri.host?.lowercase() ?: ""

        // Matching hosts open in an external app whatever the scheme. runCatching hides a missing
        // handler, but true is still returned.
        if (host.contains("frsc.gov.ng")) { runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }; return true }
        if (host.contains("rtsss.frsc.gov.ng")) { runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }; return true }

        // tel opens the dialer without placing a call, and mailto opens an email composer. True is
        // returned even if no app handles them, so the WebView never tries to load these schemes.
        when (scheme) {
            "http", "https" -> { runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }; return true }
            "tel" -> { runCatching { startActivity(Intent(Intent.ACTION_DIAL, uri)) }; return true }
            "mailto" -> { runCatching { startActivity(Intent(Intent.ACTION_SENDTO, uri)) }; return true }
            "intent" -> {
                try {
                    // The intent: URI is parsed, marked browsable and stripped of component and
                    // selector, so it resolves only by action and data. The four URI-permission
                    // grant flags are cleared from whatever the URI specified.
                    val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        component = null
                        selector = null
                        flags = flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
                    }
                    try { startActivity(intent) }
                    catch (_: ActivityNotFoundException) {
                        // When no app matches, only an http or https browser_fallback_url is
                        // opened. A failure there is caught by the outer catch and logged.
                        intent.getStringExtra("browser_fallback_url")?.let {
                            val fallback = it.toUri()
                            val fallbackScheme = fallback.scheme?.lowercase()
                            if (fallbackScheme == "http" || fallbackScheme == "https") {
                                startActivity(Intent(Intent.ACTION_VIEW, fallback))
                            }
                        }
                    }
                } catch (e: Exception) { Log.w(TAG, "intent scheme: ${e.message}") }
                return true
            }
            else -> return false
        }
    }

    // Removes and destroys the popup WebView, if any
    private fun closePopupWindow() {
        // Does nothing when there is no popup. Otherwise the popup is removed from the container
        // before being destroyed, and the field is cleared so back handling returns to the main
        // WebView.
        mPopupWebView?.let {
            findViewById<FrameLayout>(R.id.web_container)?.removeView(it)
            it.destroy()
            mPopupWebView = null
        }
    }
}
