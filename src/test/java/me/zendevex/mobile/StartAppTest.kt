/*
 * Starts MainActivity under Robolectric with native graphics, against the server that ServerTest
 * opens. It saves the first screen as a PNG, then clicks through the tabs and checks the text each
 * one shows.
 */
package me.zendevex.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The README's start command: the app against the stand-in server, its first screen drawn to target/app.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest : ServerTest() {
    /**
     * JUnit only finds a rule on a public field or getter, so the annotation is placed on the
     * Kotlin property's getter.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheMapAndSwitchesTabs() {
        compose.onNodeWithText("选择地区").assertExists()
        // The layout settles first so the decor view has a size, because createBitmap throws on a
        // zero width or height.
        compose.waitForIdle()
        val root = compose.activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/app.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithText("导览").performClick()
        compose.onNodeWithText("请先在账户页登录").assertExists()
        compose.onNodeWithText("账户").performClick()
        // This polls through ServerTest.until, idling the main looper, rather than asserting at
        // once, because the 注册 text may appear only after further work.
        until { compose.onAllNodesWithText("注册").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("地图").performClick()
        compose.onNodeWithText("选择地区").assertExists()
    }
}
