package ng.quantumcloud.frsc

import android.Manifest
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch(): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun startLoadsTheLocalPageWithBridges() {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val shadow = shadowOf(webView)
        assertEquals("file:///android_asset/index.html", shadow.lastLoadedUrl)
        activity.assets.open("index.html").use { assertTrue(it.read() > 0) }
        assertEquals("FRSCMobileApp/2.0", webView.settings.userAgentString)
        assertTrue(shadow.getJavascriptInterface("AndroidInterface") is WebAppInterface)
        assertTrue(shadow.getJavascriptInterface("Android") is MonitorBridge)
        assertNotEquals("Error initializing app", ShadowToast.getTextOfLatestToast())
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }
}
