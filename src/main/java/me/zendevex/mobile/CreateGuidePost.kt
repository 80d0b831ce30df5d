/*
 * Sends a JSON request built from an optional GuideInput on the IO dispatcher and decodes the
 * reply as a non-null GuideDetail, throwing ApiException when the status is not a success.
 */
package me.zendevex.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiClient.createGuidePost(
    path: String,
    body: GuideInput?,
    method: String
): GuideDetail = withContext(Dispatchers.IO) {
    val requestBuilder = Request.Builder()
        .url("https://guide-app.example" + path)
        .method(method, body?.let { json.encodeToString(GuideInput.serializer(), it).toRequestBody(mediaType) })
    client.newCall(requestBuilder.build()).execute().use { response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // Strip HTML tags and collapse whitespace from the error body
            val clean = text.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
            val message = when {
                response.code == 504 -> "AI 响应超时，请稍后重试"
                clean.isNotBlank() -> clean
                else -> "请求失败 (${response.code})"
            }
            throw ApiException(response.code, message)
        }
        // Unlike the nullable variants, a JSON null reply makes decoding fail here.
        json.decodeFromString(GuideDetail.serializer(), text)
    }
}
