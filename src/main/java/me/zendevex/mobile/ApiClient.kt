/*
 * Builds the one OkHttp client that the app's API calls go through, plus typed helpers for each
 * HTTP verb and for the auth endpoints. Each helper fixes the body type for the generic request
 * extension, which serializes the body, runs the call and decodes the reply. Responses are cached
 * on disk. On each call, cookies are read from and written to the WebView cookie store. An
 * interceptor rewrites each request's scheme, host and port to the current server address.
 */
package me.zendevex.mobile

import android.app.Application
import android.webkit.CookieManager
import java.io.File
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import okhttp3.Cache
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The guide server's API. Cookies live in the WebView's CookieManager, so the map page shares the
 * session. When the system property "zendevex.server" is set, every request goes to that address
 * instead of the one the request files name.
 */
class ApiClient(application: Application) {
    /**
     * Unknown response keys are skipped instead of failing the decode.
     */
    val json = Json { ignoreUnknownKeys = true }
    val mediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * 10L * 1024 * 1024 gives a 10 MiB cache in the http folder under the app cache.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .cache(Cache(File(application.cacheDir, "http"), 10L * 1024 * 1024))
        .cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) =
                cookies.forEach { CookieManager.getInstance().setCookie(url.toString(), it.toString()) }

            // With no stored cookie the header is empty. Splitting it yields one blank part, which
            // parses to null and is dropped, so no cookies are sent.
            override fun loadForRequest(url: HttpUrl): List<Cookie> =
                CookieManager.getInstance().getCookie(url.toString()).orEmpty().split(";")
                    .mapNotNull { Cookie.parse(url, it.trim()) }
        })
        .addInterceptor { chain ->
            val target = server.toHttpUrl()
            // Only scheme, host and port change, and path and query stay. With the property
            // pointing at a local test server, /api/auth/me keeps its path and goes to that
            // server.
            val url = chain.request().url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }
        .build()

    internal suspend inline fun <reified T> get(path: String): T = request<T, Unit>(path, "GET")
    /**
     * One overload per body type pins B, so the JSON encoder uses that type's serializer.
     */
    internal suspend inline fun <reified T> post(path: String, body: GuideInput): T = request(path, "POST", body)
    internal suspend inline fun <reified T> post(path: String, body: GuideItemInput): T = request(path, "POST", body)
    internal suspend inline fun <reified T> post(path: String, body: ChatInput): T = request(path, "POST", body)
    internal suspend inline fun <reified T> patch(path: String, body: GuideInput): T = request(path, "PATCH", body)
    internal suspend inline fun <reified T> patch(path: String, body: GuideItemInput): T = request(path, "PATCH", body)
    /**
     * Unit as the response type skips decoding, so an empty reply is accepted.
     */
    internal suspend fun delete(path: String) = request<Unit, Unit>(path, "DELETE")
    internal suspend inline fun <reified T> deleteResult(path: String): T = request<T, Unit>(path, "DELETE")

    /**
     * Sent as raw multipart with a single photo part; raw takes precedence over any body.
     */
    internal suspend inline fun <reified T> uploadPhoto(bytes: ByteArray, path: String): T =
        request<T, Unit>(path, "POST", raw = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("photo", "photo.jpg", bytes.toRequestBody("image/jpeg".toMediaType())).build())

    /**
     * URLEncoder uses form encoding, so a url "a b/c.jpg" becomes "a+b%2Fc.jpg" in the query.
     */
    fun photoDeletePath(guideId: Long, itemId: Long, url: String) =
        "/api/guides/$guideId/items/$itemId/photos?url=" + URLEncoder.encode(url, "UTF-8")

    suspend fun me() = get<User>("/api/auth/me")
    suspend fun login(email: String, password: String) = auth("login", email, password)
    suspend fun register(email: String, password: String) = auth("register", email, password)
    /**
     * An empty map still serializes to {}, which gives the POST the body OkHttp requires.
     */
    suspend fun logout() = request<Unit, Map<String, String>>("/api/auth/logout", "POST", emptyMap())

    private suspend fun auth(action: String, email: String, password: String) =
        request<User, Map<String, String>>("/api/auth/$action", "POST", mapOf("email" to email, "password" to password))

    /**
     * server is a getter, so the property is re-read on each request and may be set after the
     * client is built.
     */
    companion object {
        /** The server's address: the one the request files name, unless the setting points elsewhere. */
        val server: String get() = System.getProperty("zendevex.server") ?: "https://guide-app.example"
    }
}
