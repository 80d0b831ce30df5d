/*
 * Sends one blocking OkHttp call on the IO dispatcher to the fixed host plus path, with an
 * optional GuideItemInput as JSON, and returns the decoded GuideDetail or null. Any non-2xx reply
 * throws ApiException instead of returning.
 */
package me.zendevex.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun saveItemPatch(path: String, body: Any?, method: String, apiClient: ApiClient): GuideDetail? =
    withContext(Dispatchers.IO) {
        val builder = Request.Builder().url("https://guide-app.example$path")
        val requestBody = body?.let {
            // A non-null body of any other type fails this cast with ClassCastException before the
            // request is built.
            apiClient.json.encodeToString(GuideItemInput.serializer(), it as GuideItemInput)
                .toRequestBody(apiClient.mediaType)
        }
        builder.method(method, requestBody)
        apiClient.client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                // Strip HTML tags and collapse whitespace so error pages read as plain text
                val clean = Regex("\\s+").replace(Regex("<[^>]+>").replace(text, " "), " ").trim()
                // For example "<p>Bad  id</p>" becomes "Bad id". A 504 always gets the fixed
                // message, and a blank page falls back to one carrying the status code.
                val message = if (response.code != 504) {
                    clean.ifBlank { "\u8bf7\u6c42\u5931\u8d25 (${response.code})" }
                } else {
                    "AI \u54cd\u5e94\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                }
                throw ApiException(response.code, message)
            }
            apiClient.json.decodeFromString(GuideDetail.serializer().nullable, text)
        }
    }
