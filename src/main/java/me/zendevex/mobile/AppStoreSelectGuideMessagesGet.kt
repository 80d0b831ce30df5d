/*
 * Loads a list of GuideMessage with one blocking OkHttp call on the IO dispatcher. It returns the
 * decoded list on 2xx and throws ApiException with cleaned error text otherwise.
 */
package me.zendevex.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun selectGuideMessagesGet(path: String, body: Any?, method: String, apiClient: ApiClient): List<GuideMessage> =
    withContext(Dispatchers.IO) {
        // The path is joined straight onto the host with no slash added, e.g.
        // "/guides/3/messages".
        val builder = Request.Builder().url("https://guide-app.example$path")
        val requestBody = body?.let {
            apiClient.json.encodeToString(Unit.serializer(), it as Unit)
                .toRequestBody(apiClient.mediaType)
        }
        builder.method(method, requestBody)
        // use closes the response, and with it the body, even when the error branch throws.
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
            // The reply must be a JSON array: "[]" gives an empty list, while null or an empty
            // body throws.
            apiClient.json.decodeFromString(ListSerializer(GuideMessage.serializer()), text)
        }
    }
