/*
 * Robolectric tests that launch MainActivity through the package's own launch intent, then call
 * its WebView clients directly through Robolectric shadows. They cover the first page load, back
 * navigation, link routing, page messages, the location and camera permission prompts, the
 * file-upload flow and popup windows. Every result is read back from a shadow: the last loaded
 * URL, the next started activity, the latest toast text or a log entry. The upload tests share
 * answered and picked, which the page's callback sets, and they must call chooseFile before
 * answer, because answer replies to whatever activity that flow started.
 */
package ng.quantumcloud.frsc

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import com.yalantis.ucrop.UCrop
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The URL the activity must load at start; the back, link and popup tests reuse it as a
     * history entry and a link target.
     */
    private val index = "file:///android_asset/index.html"
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /**
     * These are getters, not stored values, so every read goes to the current WebView's shadow,
     * and toast returns only the most recent text shown.
     */
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient
    private val toast get() = ShadowToast.getTextOfLatestToast()

    // What the page's file input got back
    private var answered = false
    /**
     * Null once answered is true means the page was told that no file was chosen, whether by
     * cancel, denial or failure.
     */
    private var picked: Array<Uri>? = null

    @Before
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        // The !! fails the test outright if the package declares no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // setup() runs the activity through create, start and resume, so onCreate has finished
        // before any test starts.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        webView = activity.findViewById(R.id.webView)
    }

    @Test
    fun startLoadsTheLocalPageWithBridges() {
        val shadow = shadowOf(webView)
        assertEquals(index, shadow.lastLoadedUrl)
        activity.assets.open("index.html").use { assertTrue(it.read() > 0) }
        assertEquals("FRSCMobileApp/2.0", webView.settings.userAgentString)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertFalse(webView.settings.allowUniversalAccessFromFileURLs || webView.settings.allowFileAccessFromFileURLs)
        assertTrue(shadow.getJavascriptInterface("AndroidInterface") is WebAppInterface)
        assertTrue(shadow.getJavascriptInterface("Android") is MonitorBridge)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertFalse(activity.supportActionBar!!.isShowing)
        // Only the first permission of the last request is checked.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // A toast with this text would mean that setup failed inside the activity.
        assertNotEquals("Error initializing app", toast)
    }

    @Test
    fun backGoesBackInHistoryElseFinishes() {
        // Two entries let the first back press go back; with one entry left, the second press must
        // finish the activity.
        shadowOf(webView).apply { pushEntryToHistory(index); pushEntryToHistory("file:///android_asset/other.html") }
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Builds a minimal request. Passing mainFrame = false mimics a subresource, which the client
     * handles differently.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun linksRouteToAppsOrStayInTheWebView() {
        // Clears activities started during launch, so that started() sees only the links tested
        // here.
        shadowOf(activity).clearNextStartedActivities()
        // nextStartedActivity removes the intent it returns, so each call yields the next launch,
        // or null when none is left.
        val started = { shadowOf(activity).nextStartedActivity }
        // The old String overload and the request overload must behave the same, so every case
        // runs through both.
        val routes = listOf<(String) -> Boolean>(
            { client.shouldOverrideUrlLoading(webView, it) },
            { client.shouldOverrideUrlLoading(webView, request(it)) })
        for (route in routes) {
            for ((url, action) in listOf(
                "https://example.com/" to Intent.ACTION_VIEW, "https://rtsss.frsc.gov.ng/x" to Intent.ACTION_VIEW,
                "tel:122" to Intent.ACTION_DIAL, "mailto:info@example.com" to Intent.ACTION_SENDTO)) {
                assertTrue(url, route(url))
                started().let { assertEquals(action, it.action); assertEquals(url, it.dataString) }
            }
            // The intent: URL asks for an explicit component and flags. The resulting launch must
            // carry CATEGORY_BROWSABLE, have no component and leave the read-URI grant flag unset.
            assertTrue(route("intent://scan/#Intent;scheme=zxing;component=com.example/.Scan;launchFlags=0x1;end"))
            started().let {
                assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
                assertNull(it.component)
                assertEquals(0, it.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // javascript: and about: links are consumed; the check at the end of the loop shows
            // they start no activity.
            assertTrue(route("javascript:alert(1)") && route("about:blank"))
            // Leaves the start page first, so that the next assertion proves the folder link sends
            // the WebView back to index.
            webView.loadUrl("file:///android_asset/other.html")
            assertTrue(route("file:///android_asset/forms/"))
            assertEquals(index, shadowOf(webView).lastLoadedUrl)
            // A fragment on the start page stays inside the WebView.
            assertFalse(route("$index#top"))
            assertFalse(route("market://details?id=x"))
            // None of the consumed or pass-through links since the intent: case launched anything.
            assertNull(started())
        }
        // Subframe requests are never overridden, even for https.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://ads.example.com/", mainFrame = false)))

        // nothing handles the intent: its browser_fallback_url opens instead
        shadowOf(activity.application).checkActivities(true)
        val browser = ComponentName("com.example.browser", "Browser")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
            })
        }
        // The fallback URL is percent-encoded in the intent: URL, and the launched intent must
        // carry the decoded form.
        assertTrue(client.shouldOverrideUrlLoading(webView,
            "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fscan;end"))
        assertEquals("https://example.com/scan", started().dataString)
    }

    @Test
    fun pageMessagesAndErrorsAreShownOrLogged() {
        var confirmed = false
        // The receiver records whether the result was confirmed; the alert must show as a toast
        // and confirm itself.
        assertTrue(chrome.onJsAlert(webView, index, "Saved", JsResult(JsResult.ResultReceiver { confirmed = it.result })))
        assertEquals("Saved", toast)
        assertTrue(confirmed)

        var cancelled = false
        // Only cancel is overridden, so cancelled proves that the client rejects the untrusted
        // certificate instead of proceeding.
        client.onReceivedSslError(webView, object : SslErrorHandler() { override fun cancel() { cancelled = true } },
            SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://example.com/"))
        assertTrue(cancelled)
        assertEquals("SSL error.", toast)

        chrome.onConsoleMessage(ConsoleMessage("hello", "index.html", 7, ConsoleMessage.MessageLevel.LOG))
        client.onReceivedError(webView, request("https://example.com/"), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        // Console messages are logged as "[source:line] message", and main-frame errors with their
        // description and code, all under the activity's TAG.
        val logs = ShadowLog.getLogsForTag(activity.TAG).map { it.msg }
        assertTrue(logs.contains("[index.html:7] hello"))
        assertTrue(logs.contains("Main-frame error: net::ERR_NAME_NOT_RESOLVED (-2)"))
    }

    @Test
    fun locationPromptAsksForPermissionElseAllows() {
        val allowed = mutableListOf<Boolean>()
        // Records the allow argument of every callback call, in order.
        val callback = GeolocationPermissions.Callback { _, allow, _ -> allowed += allow }
        // Without the fine-location grant, the prompt requests it and denies at once; after the
        // grant, the second prompt allows, which gives [false, true].
        chrome.onGeolocationPermissionsShowPrompt("file://", callback)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("file://", callback)
        assertEquals(listOf(false, true), allowed)
    }

    // A page's <input type="file" accept="...">
    private fun chooseFile(accept: String) {
        answered = false
        // Mimics a single-file open with one accept type and no capture; the callback stores the
        // returned URIs.
        chrome.onShowFileChooser(webView, ValueCallback { picked = it; answered = true }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        })
    }

    // Answers the activity that the app started last, as that activity would
    private fun answer(resultCode: Int, data: Intent? = null): Intent {
        // Takes the pending for-result launch and delivers the result back to the activity under
        // that launch's request code.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(started, resultCode, data)
        return started
    }

    @Test
    fun photoUploadGoesThroughCameraAndCrop() {
        // The permission is granted but no camera app exists yet, so the chooser must answer null
        // at once with a toast.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        chooseFile("image/*")
        assertEquals("No camera app available", toast)
        assertTrue(answered && picked == null)

        val camera = ComponentName("com.example.camera", "Camera")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(camera)
            // Registers a camera activity that resolves ACTION_IMAGE_CAPTURE with the default
            // category.
            addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        chooseFile("image/*")
        // Answering the camera returns its capture intent. EXTRA_OUTPUT is a URI under the app's
        // FileProvider authority, and the activity then launches the crop step.
        val photo = answer(Activity.RESULT_OK).getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("ng.quantumcloud.frsc.fileprovider", photo.authority)
        val cropped = Uri.parse("content://ng.quantumcloud.frsc.fileprovider/pictures/CROPPED.jpg")
        // The crop step must target UCropActivity with the photo as input, a maximum width of 800
        // and quality 70, and the page receives the crop's output URI.
        val crop = answer(Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped))
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.resolveActivity(activity.packageManager).className)
        assertEquals(photo, crop.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI))
        assertEquals(800, crop.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0))
        assertEquals(70, crop.getIntExtra(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 0))
        assertArrayEquals(arrayOf(cropped), picked)

        chooseFile("image/*")
        answer(Activity.RESULT_OK)
        // A crop error after a good photo shows a toast and answers the page with null.
        answer(UCrop.RESULT_ERROR, Intent().putExtra(UCrop.EXTRA_ERROR, Throwable("bad image")))
        assertEquals("Crop failed", toast)
        assertTrue(answered && picked == null)

        chooseFile("image/*")
        // Cancelling at the camera answers null without starting a crop.
        answer(Activity.RESULT_CANCELED)
        assertTrue(answered && picked == null)
    }

    @Test
    fun photoWithoutCameraPermissionGivesNull() {
        chooseFile("image/*")
        // With no camera grant, choosing an image first requests CAMERA; the test answers that
        // request as denied.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0])
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission required", toast)
        assertTrue(answered && picked == null)
    }

    @Test
    fun documentUploadUsesThePicker() {
        chooseFile(".pdf") // no camera permission: a document needs none
        val doc = Uri.parse("content://com.example.docs/report.pdf")
        // Documents go through a chooser titled "Select File" that wraps ACTION_GET_CONTENT, and
        // the returned data URI goes to the page.
        val chooser = answer(Activity.RESULT_OK, Intent().setData(doc))
        assertEquals("Select File", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        assertArrayEquals(arrayOf(doc), picked)

        chooseFile(".pdf")
        answer(Activity.RESULT_CANCELED)
        assertTrue(answered && picked == null)
    }

    @Test
    fun popupOpensOverThePageAndCloses() {
        val container = activity.findViewById<FrameLayout>(R.id.web_container)
        // Mimics the page opening a non-dialog window on a user gesture; the activity must accept
        // it and put the new WebView into the transport.
        fun open(): WebView {
            val transport = webView.WebViewTransport()
            assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
            return transport.webView
        }
        val popup = open()
        // The popup sits above the main WebView, at child index 1 of the container.
        assertSame(popup, container.getChildAt(1))
        assertEquals("FRSCMobileApp/2.0", popup.settings.userAgentString)
        assertFalse(popup.settings.allowUniversalAccessFromFileURLs || popup.settings.allowFileAccessFromFileURLs)
        // A popup may not open windows of its own.
        assertFalse(shadowOf(popup).webChromeClient.onCreateWindow(popup, false, true, null))
        // Closing the popup removes it, which leaves only the main WebView.
        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        assertEquals(1, container.childCount)

        open()
        // Back with a popup open closes the popup and does not finish the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, container.childCount)
        assertFalse(activity.isFinishing)
    }
}
