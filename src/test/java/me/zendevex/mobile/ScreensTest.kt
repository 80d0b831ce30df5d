/*
 * Runs MainActivity under Robolectric with the Compose test rule. It checks the account form, item
 * editing, chat, the camera upload and the map WebView wiring against the test server. Assertions
 * read the activity's AppStore directly, and each wait advances the main looper while polling.
 */
package me.zendevex.mobile

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.time.Duration
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest : ServerTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use asks the provider, which returns the same AppStore the activity got
     * through viewModels.
     */
    private val store get() = ViewModelProvider(compose.activity)[AppStore::class.java]

    /**
     * Each poll advances the main looper by 50 ms so that posted and delayed main-thread work
     * runs; the wait gives up after 10 s.
     */
    private fun wait(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }
    /**
     * Scrolls the list until the node is composed, since a lazy list holds only visible items,
     * then brings it into view.
     */
    private fun scrollTo(text: String) =
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)).let { compose.onNodeWithText(text).performScrollTo() }
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Signs in through the 账户 form (an empty one shows the server's error until dismissed), then opens a new guide with one item on the 导览 tab. */
    private fun openGuide() {
        compose.onNodeWithText("账户").performClick()
        wait { shows("邮箱") }
        compose.onNodeWithText("登录").performClick()
        wait { shows("请填写邮箱和密码") }
        compose.onNodeWithText("知道了").performClick()
        // Waits for the store error to clear as well as the text, so later clicks do not race the
        // dismissal.
        wait { store.error == null && !shows("请填写邮箱和密码") }
        compose.onNodeWithText("邮箱").performTextInput("a@b.cn")
        compose.onNodeWithText("密码").performTextInput("pw")
        compose.onNodeWithText("注册").performClick()
        wait { shows("退出登录") }
        compose.onNodeWithText("a@b.cn").assertExists()
        compose.onNodeWithText("导览").performClick()
        compose.onNodeWithText("新建").performClick()
        wait { store.guides.isNotEmpty() }
        scrollTo("添加安排").performClick()
        wait { store.detail?.items?.size == 1 }
    }

    @Test
    fun itemIsEditedThroughTheGuideScreen() {
        openGuide()
        // 新安排 is the new item's activity text, and it is replaced here.
        scrollTo("新安排").performTextReplacement("登山")
        scrollTo("晚上").performClick()
        // The 晚上 chip is expected to set 18:00 to 21:00.
        wait { store.detail!!.items[0].run { activity == "登山" && startTime == "18:00" && endTime == "21:00" } }
    }

    @Test
    fun chatIsSentThroughTheScreen() {
        openGuide()
        scrollTo("问问 AI").performTextInput("去哪玩")
        compose.onNodeWithText("发送").performClick()
        // Passes once both the user line and an assistant reply are shown.
        wait { shows("我：去哪玩") && compose.onAllNodes(hasText("助手：", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun cameraResultUploadsThePhoto() {
        openGuide()
        scrollTo("拍照").performClick()
        // The 拍照 button must have started a camera intent for a result, and its output uri is
        // where the picture is expected.
        val intent = shadowOf(compose.activity).nextStartedActivityForResult.intent
        val uri = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        compose.activity.contentResolver.openOutputStream(uri)!!.use {
            // Writes a 40×30 JPEG to that uri before reporting RESULT_OK.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(compose.activity).receiveResult(intent, android.app.Activity.RESULT_OK, null)
        wait { store.detail!!.items[0].images.size == 1 }
    }

    @Test
    fun mapPageIsWiredOpensSpotsFocusesRegionsAndRetriesTheSession() {
        // Searches the view tree depth-first for the first WebView.
        fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val web = find(compose.activity.window.decorView)!!
        assertEquals(server.url, shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface("ZendevexNative") is AndroidMapBridge)
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(server.url + "/spot/1")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A main-frame link to /spot/1 is expected to be intercepted and to open spot 1, 故宫博物院, in
        // the app.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        wait { shows("故宫博物院") }
        compose.onNodeWithText("关闭").performClick()
        wait { !shows("故宫博物院") }
        // Creates a server session in the shared cookie store, outside the UI.
        signedIn()
        compose.onNodeWithText("选择地区").performClick()
        compose.onNodeWithText("中国 浙江省 杭州市").performClick()
        // Simulates the page load finishing. The wait expects the store then to hold the signed-in
        // user, and the chosen region's centre to have been sent to the page.
        shadowOf(web).webViewClient.onPageFinished(web, server.url)
        wait { store.user != null && "focusCoordinate(30.259,120.141)" in shadowOf(web).lastEvaluatedJavascript }
    }
}
