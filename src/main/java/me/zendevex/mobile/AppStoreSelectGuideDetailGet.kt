/*
 * Fetches one GuideDetail through a blocking OkHttp call run on the IO dispatcher. The path is
 * appended as-is to the fixed host, so it must bring its own leading slash and query string.
 */
package me.zendevex.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun selectGuideDetailGet(path: String, body: Any?, method: String, apiClient: ApiClient): GuideDetail? =
    withContext(Dispatchers.IO) {
        val builder = Request.Builder().url("https://guide-app.example$path")
        val requestBody = body?.let {
            // Only Unit is accepted as a body, and anything else throws ClassCastException. A null
            // body sends no payload.
            apiClient.json.encodeToString(Unit.serializer(), it as Unit)
                .toRequestBody(apiClient.mediaType)
        }
        builder.method(method, requestBody)
        apiClient.client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                // Strip HTML tags and collapse whitespace so error pages read as plain text
                val clean = Regex("\\s+").replace(Regex("<[^>]+>").replace(text, " "), " ").trim()
                val message = if (response.code != 504) {
                    clean.ifBlank { "\u8bf7\u6c42\u5931\u8d25 (${response.code})" }
                } else {
                    "AI \u54cd\u5e94\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                }
                throw ApiException(response.code, message)
            }
            // A JSON null reply returns null, while an empty success body fails to decode and
            // throws.
            apiClient.json.decodeFromString(GuideDetail.serializer().nullable, text)
        }
    }
