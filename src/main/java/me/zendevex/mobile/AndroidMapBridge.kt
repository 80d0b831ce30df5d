/*
 * Receives WebView JavaScript calls and forwards map context and spot-opening requests to the
 * store on the main thread.
 */
package me.zendevex.mobile

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

class AndroidMapBridge(
    private val store: AppStore,
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun updateMapContext(json: String) {
        // JavaScript interface methods run off the main thread, so store calls are posted.
        mainHandler.post {
            store.updateMapContext(json)
        }
    }

    @JavascriptInterface
    fun openSpot(id: String) {
        // Non-numeric ids such as "abc" are ignored.
        val spotId = id.toLongOrNull() ?: return
        mainHandler.post {
            store.openSpot(spotId)
        }
    }
}
