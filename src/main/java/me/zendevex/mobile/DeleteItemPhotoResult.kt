/*
 * Issues a request with an optional Unit body on the IO dispatcher and returns the decoded
 * nullable GuideDetail, or throws ApiException with a cleaned message on a failed status.
 */
package me.zendevex.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiClient.deleteItemPhotoResult(
    path: String,
    body: Unit?,
    method: String
): GuideDetail? = withContext(Dispatchers.IO) {
    val requestBuilder = Request.Builder()
        .url("https://guide-app.example" + path)
        .method(method, body?.let { json.encodeToString(Unit.serializer(), it).toRequestBody(mediaType) })
    // use closes the response, releasing the connection, on both the return and the throw path.
    client.newCall(requestBuilder.build()).execute().use { response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // Strip HTML tags and collapse whitespace from the error body
            val clean = text.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
            // Any 504 reports the fixed timeout text even if the server sent an error page.
            val message = when {
                response.code == 504 -> "AI 响应超时，请稍后重试"
                clean.isNotBlank() -> clean
                else -> "请求失败 (${response.code})"
            }
            throw ApiException(response.code, message)
        }
        json.decodeFromString(GuideDetail.serializer().nullable, text)
    }
}
