/*
 * Runs a store action while tracking loading and error state, clearing the previous error first.
 */
package me.zendevex.mobile

import kotlinx.coroutines.CancellationException

suspend fun AppStore.runWork(showLoading: Boolean, block: suspend () -> Unit) {
    if (showLoading) loading = true
    error = null
    try {
        block()
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        error = cause.message ?: "操作失败"
        // An unauthorized response ends the session
        if (cause is ApiException && cause.status == 401) user = null
    } finally {
        if (showLoading) loading = false
    }
}
