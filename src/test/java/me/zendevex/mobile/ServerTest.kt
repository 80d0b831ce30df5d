package me.zendevex.mobile

import android.app.Application
import android.os.Looper.getMainLooper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.robolectric.Shadows.shadowOf
import stubs.GuideServer

/** Starts the stand-in server before the app and points the app's server setting at it. */
abstract class ServerTest {
    val server = GuideServer().start().also { System.setProperty("zendevex.server", it.url) }
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until the condition holds. */
    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** A store signed in as a new user once its start-up work is done. */
    fun signedIn(email: String = "a@b.cn") = AppStore(app).also { store ->
        until { store.authChecked && store.regionRows.isNotEmpty() }
        store.login(email, "pw", register = true)
        until { store.user != null && !store.loading }
    }
}
