/*
 * Checks two pure rules: which DayPeriod a start time maps to, and how ApiClient turns failed
 * responses into messages, using a local JDK HTTP server.
 */
package me.zendevex.mobile

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun dayPeriodIsTheNearestStartHour() {
        fun at(time: String) = DayPeriod.from(GuideItem(1, 1, startTime = time))
        assertEquals(DayPeriod.AFTERNOON, at("13:00"))
        assertEquals(DayPeriod.AFTERNOON, at("16:30"))
        assertEquals(DayPeriod.EVENING, at("20:00"))
        assertEquals(DayPeriod.MORNING, at("xx"))
    }

    @Test
    fun requestErrorsBecomeReadableMessages() {
        // Port 0 lets the system pick a free port.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            val (code, body) = mapOf("/504" to (504 to "<p>gateway</p>"), "/html" to (400 to "<p>Bad\n  <b>request</b></p>"))
                .getOrDefault(ex.requestURI.path, 500 to "")
            // A length of -1 sends no body, so unknown paths get status 500 with an empty body.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.toByteArray().size.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        http.start()
        // Set before any request is made. The client reads it per request and sends the call here.
        System.setProperty("zendevex.server", "http://127.0.0.1:${http.address.port}")
        val api = ApiClient(RuntimeEnvironment.getApplication())
        fun fail(path: String) = runBlocking { runCatching { api.get<Unit>(path) }.exceptionOrNull() as ApiException }
        assertEquals("AI 响应超时，请稍后重试", fail("/504").message)
        // Tags become spaces, runs of whitespace collapse to one, and the ends are trimmed,
        // leaving "Bad request".
        assertEquals("Bad request", fail("/html").message)
        assertEquals(500, fail("/empty").status)
        assertEquals("请求失败 (500)", fail("/empty").message)
        http.stop(0)
    }
}
