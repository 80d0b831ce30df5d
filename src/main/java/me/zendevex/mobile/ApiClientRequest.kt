/*
 * Runs one blocking HTTP call on the IO dispatcher, sending raw or else body encoded as JSON. It
 * then throws ApiException on a failed status or decodes the reply text into T.
 */
package me.zendevex.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 发起 API 请求并解析 JSON 响应。
 *
 * @param T 响应类型（JSON 反序列化目标）
 * @param B 请求体类型（JSON 序列化来源）
 * @param raw 已编码的请求体（如照片上传），给出时代替 body
 */
internal suspend inline fun <reified T, reified B> ApiClient.request(
    path: String,
    method: String,
    body: B? = null,
    raw: RequestBody? = null,
): T = withContext(Dispatchers.IO) {
    val builder = Request.Builder().url("https://guide-app.example$path")

    // body 按其声明类型序列化为 JSON
    val actualRequestBody = raw ?: body?.let { json.encodeToString<B>(it).toRequestBody(mediaType) }

    // With neither raw nor body the request body is null, which OkHttp rejects for methods such as
    // POST.
    builder.method(method, actualRequestBody)

    client.newCall(builder.build()).execute().use { resp ->
        val responseBody = resp.body?.string() ?: ""
        if (!resp.isSuccessful) {
            // 去掉 HTML 标签并合并空白
            val cleaned = Regex("<[^>]+>").replace(responseBody, " ").replace(Regex("\\s+"), " ").trim()
            // A 504 always gets the fixed timeout text. Otherwise the tag-stripped body is used,
            // so "<p>Not found</p>" becomes "Not found".
            val error = when {
                resp.code == 504 -> "AI 响应超时，请稍后重试"
                cleaned.isNotBlank() -> cleaned
                else -> "请求失败 (${resp.code})"
            }
            throw ApiException(resp.code, error)
        }

        // Unit callers skip decoding, so an empty success body is accepted.
        if (T::class == Unit::class) {
            @Suppress("UNCHECKED_CAST")
            return@withContext Unit as T
        }

        json.decodeFromString<T>(responseBody)
    }
}
