package me.zendevex.mobile

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The 地图 tab: the server's web map page, with a picker of the region rows that focuses the map.
 */
@Composable
fun MapScreen(store: AppStore) {
    val latitude = remember { mutableStateOf<Double?>(null) }
    val longitude = remember { mutableStateOf<Double?>(null) }
    var webView by remember { mutableStateOf<WebView?>(null) }
    var picking by remember { mutableStateOf(false) }
    Column {
        Box {
            OutlinedButton({ picking = true }) { Text("选择地区") }
            DropdownMenu(picking, { picking = false }) {
                store.regionRows.forEach { row ->
                    DropdownMenuItem({ Text("${row.country} ${row.province} ${row.city}") }, {
                        picking = false
                        latitude.value = row.lat
                        longitude.value = row.lng
                        webView?.reload()
                    })
                }
            }
        }
        AndroidView({ context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                addJavascriptInterface(AndroidMapBridge(store), "ZendevexNative")
                webViewClient = MapScreenWebViewClient(store, latitude, longitude)
                loadUrl(ApiClient.server)
                webView = this
            }
        }, Modifier.fillMaxSize())
    }
}

private class MapScreenWebViewClient(
    private val store: AppStore,
    private val latitude: MutableState<Double?>,
    private val longitude: MutableState<Double?>
) : WebViewClient() {
    /**
     * Any /spot/ path stays in the app, and a non-numeric last segment is dropped without loading
     * anything.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val path = request.url.path.orEmpty()
        if (path.startsWith("/spot/")) {
            request.url.pathSegments.lastOrNull()?.toLongOrNull()?.let(store::openSpot)
            return true
        }
        // Returning false lets the WebView load every other URL itself.
        return false
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Runs on every finished page load, including reloads and navigations.
        store.retrySession()
        // Adapts the web page to the native shell and routes spot links and map context to the native bridge
        view.evaluateJavascript(
            """
            (() => {
              document.documentElement.classList.add('native-mobile');
              document.body.classList.remove('sidebar-collapsed');
              const s = document.createElement('style');
              s.textContent = '.guide-launcher,.account-button,.guide-drawer,.guide-backdrop,.auth-backdrop{display:none!important}.native-mobile .sidebar{display:flex!important;visibility:visible!important;opacity:1!important;position:fixed!important;z-index:1200!important;left:0!important;right:0!important;top:auto!important;bottom:0!important;width:100%!important;height:42vh!important;max-height:42vh!important;transform:none!important}.native-mobile .sidebar .tree{display:block!important;visibility:visible!important;overflow:auto!important;flex:1 1 auto!important}.native-mobile .sidebar-toggle{display:block!important;visibility:visible!important;z-index:1250!important;right:12px!important;left:auto!important;top:auto!important;bottom:42vh!important}';
              document.head.appendChild(s);
              document.addEventListener('click', (event) => {
                const link = event.target.closest('a[href^="/spot/"]');
                if (!link) return;
                event.preventDefault();
                const id = Number(link.getAttribute('href').split('/').pop());
                if (id) ZendevexNative.openSpot(String(id));
              }, true);
              const sync = () => {
                try { ZendevexNative.updateMapContext(JSON.stringify(currentGuideMapContext())); } catch (_) {}
              };
              document.addEventListener('click', () => setTimeout(sync, 250), true);
              setTimeout(sync, 500);
            })();
            """.trimIndent(),
            null
        )
        // Focuses only when both coordinates are set, 300 ms after the script is injected; ?.
        // skips the call if the map API is absent.
        latitude.value?.let { lat -> longitude.value?.let { lng ->
            view.postDelayed({ view.evaluateJavascript("window.zendevexMapAPI?.focusCoordinate($lat,$lng)", null) }, 300)
        }}
    }
}
