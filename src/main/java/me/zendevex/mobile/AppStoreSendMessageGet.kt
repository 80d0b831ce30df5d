/*
 * Sends whatever HTTP method the caller passes, not only GET, on the IO dispatcher and decodes the
 * reply as a list of GuideMessage. Non-2xx replies throw ApiException.
 */
package me.zendevex.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun sendMessageGet(path: String, body: Any?, method: String, apiClient: ApiClient): List<GuideMessage> =
    withContext(Dispatchers.IO) {
        val builder = Request.Builder().url("https://guide-app.example$path")
        val requestBody = body?.let {
            apiClient.json.encodeToString(Unit.serializer(), it as Unit)
                .toRequestBody(apiClient.mediaType)
        }
        builder.method(method, requestBody)
        // execute() blocks, which is why the whole call runs under Dispatchers.IO. use closes the
        // response afterwards.
        apiClient.client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                // Strip HTML tags and collapse whitespace so error pages read as plain text
                val clean = Regex("\\s+").replace(Regex("<[^>]+>").replace(text, " "), " ").trim()
                val message = if (response.code != 504) {
                    // Non-504 errors keep the cleaned page text, e.g. "<b>Rate limited</b>"
                    // becomes "Rate limited". Blank text falls back to a message with the status
                    // code.
                    clean.ifBlank { "\u8bf7\u6c42\u5931\u8d25 (${response.code})" }
                } else {
                    "AI \u54cd\u5e94\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                }
                throw ApiException(response.code, message)
            }
            apiClient.json.decodeFromString(ListSerializer(GuideMessage.serializer()), text)
        }
    }
