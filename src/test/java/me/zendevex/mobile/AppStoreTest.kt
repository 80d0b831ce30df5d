/*
 * Drives AppStore against the test server inherited from ServerTest, polling with until after each
 * action because the store works asynchronously. The tests cover session restore, sign-in and 401
 * handling, guides, items with their delayed saves, photos, chat with map context, and the spot
 * bridge. Several stores share one cookie store, so a session made by one store is seen by new
 * ones.
 */
package me.zendevex.mobile

import android.os.Looper.getMainLooper
import androidx.lifecycle.viewModelScope
import java.time.Duration
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStoreTest : ServerTest() {
    @Test
    fun sessionIsRestoredRetriedAndRegionsLoad() {
        // A fresh store with no session finishes its check with no user but still loads regions.
        val out = AppStore(app)
        until { out.authChecked && out.regionRows.isNotEmpty() }
        assertNull(out.user)
        assertEquals(listOf("北京市", "杭州市"), out.regionRows.map { it.city })
        assertEquals(39.9585, out.regionRows[0].lat, 1e-9)
        val store = signedIn()
        store.createGuide()
        until { store.guides.isNotEmpty() }
        // A new store restores the session that signedIn made, through the shared cookies.
        val restored = AppStore(app)
        until { restored.guides.isNotEmpty() }
        assertEquals("a@b.cn", restored.user?.email)
        // Retrying on the first store now finds that session too.
        out.retrySession()
        until { out.user != null }
    }

    @Test
    fun accountSignsInOutAndEndsOn401() {
        val store = signedIn()
        store.logout()
        until { store.user == null }
        store.login("a@b.cn", "wrong", register = false)
        until { store.error != null }
        assertEquals("邮箱或密码错误", store.error)
        store.login("a@b.cn", "pw", register = false)
        until { store.user != null && !store.loading }
        store.createGuide()
        until { store.guides.isNotEmpty() }
        store.logout()
        until { store.user == null }
        assertTrue(store.guides.isEmpty() && store.detail == null)
        val other = signedIn("c@d.cn")
        AppStore(app).apply { until { user != null } }.apply { logout() }.let { until { it.user == null } }
        // The next call gets a 401, which runWork turns into a cleared user plus the server's
        // message.
        other.loadGuides()
        until { other.user == null }
        assertEquals("请先登录", other.error)
    }

    @Test
    fun guidesAreCreatedSelectedSavedAndDeleted() {
        val store = signedIn()
        store.createGuide()
        until { store.guides.size == 1 }
        val first = store.detail!!.guide.id
        store.createGuide()
        until { store.guides.size == 2 }
        assertEquals(store.guides[1].id, store.detail?.guide?.id)
        store.selectGuide(first)
        until { store.detail?.guide?.id == first }
        // The expected guide keeps its title after a blank one is sent, and it lists 甲 once.
        store.saveGuide(" ", listOf("甲", "乙", "甲"), "2026-01-01", "2026-01-03")
        until { store.guides[0].members.isNotEmpty() }
        assertEquals(Guide(first, "新攻略", listOf("甲", "乙"), "2026-01-01", "2026-01-03"), store.detail?.guide)
        store.deleteGuide(store.guides[1].id)
        until { store.guides.size == 1 }
        // Deleting the open guide, which is the last one, also clears detail.
        store.deleteCurrentGuide()
        until { store.guides.isEmpty() && store.detail == null }
    }

    @Test
    fun itemsAreAddedSavedAfterQuickEditsAndDeleted() {
        val store = signedIn()
        store.createGuide()
        until { store.detail != null }
        store.saveGuide("游", listOf("甲", "乙"), "", "")
        until { store.detail?.guide?.title == "游" }
        store.addItem()
        until { store.detail?.items?.size == 1 }
        val item = store.detail!!.items[0]
        // The test expects that after these idles no save has landed yet (day is still 1), and
        // that a further 600 ms stores the later edit, day 3.
        store.queueItemSave(item.copy(dayNo = 2, cost = 100.0))
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600))
        store.queueItemSave(item.copy(dayNo = 3, cost = 30.0, costBearers = listOf("甲")))
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(300)
        shadowOf(getMainLooper()).idle()
        assertEquals(1, store.detail!!.items[0].dayNo)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600))
        until { store.detail!!.items[0].dayNo == 3 }
        store.addItem()
        until { store.detail?.items?.size == 2 }
        // The second item is expected on day 3 too.
        assertEquals(listOf(3, 3), store.detail!!.items.map { it.dayNo })
        store.queueItemSave(store.detail!!.items[1].copy(cost = 100.0))
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(650))
        // 130 = 30 + 100. The shares 甲 80 and 乙 50 match 30 borne by 甲 alone plus 100 split in
        // halves.
        until { store.detail!!.totalCost == 130.0 }
        assertEquals(listOf(ExpenseShare("甲", 80.0), ExpenseShare("乙", 50.0)), store.detail!!.totals)
        store.deleteItem(item.id)
        until { store.detail!!.items.size == 1 }
        val left = store.detail!!.items[0]
        // A pending item save is queued just before the view switches to a new guide.
        store.queueItemSave(left.copy(activity = "改"))
        store.createGuide()
        until { store.guides.size == 2 }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(650))
        // Waits until the store has no running coroutines, so the pending save has finished.
        until { store.viewModelScope.coroutineContext.job.children.none() }
        // The save raised no error and did not move the view off the new guide. Reselecting the
        // old guide then shows that the edit was stored.
        assertEquals(null to store.guides[1].id, store.error to store.detail?.guide?.id)
        store.selectGuide(left.guideId)
        until { store.detail?.guide?.id == left.guideId }
        assertEquals("改", store.detail!!.items[0].activity)
    }

    @Test
    fun photosAreUploadedAndDeleted() {
        val store = signedIn()
        store.createGuide()
        until { store.detail != null }
        store.addItem()
        until { store.detail?.items?.size == 1 && !store.loading }
        val id = store.detail!!.items[0].id
        store.uploadItemPhoto(id, byteArrayOf(1, 2, 3))
        until { !store.loading }
        store.uploadItemPhoto(id, byteArrayOf(4, 5))
        until { store.detail!!.items[0].images.size == 2 }
        val (one, two) = store.detail!!.items[0].images
        // Photos are removed by url, and the other image stays.
        store.deleteItemPhoto(id, one)
        until { store.detail!!.items[0].images == listOf(two) }
    }

    @Test
    fun chatSendsTheMessageWithTheMapContext() {
        val store = signedIn()
        store.createGuide()
        until { store.detail != null && !store.loading }
        store.updateMapContext("""{"region":{"province":"浙江省","city":"杭州市"}}""")
        // This JSON is malformed; the reply later still names the earlier region.
        store.updateMapContext("{bad")
        // A blank message adds nothing to the log.
        store.sendMessage("  ")
        assertTrue(store.messages.isEmpty())
        store.sendMessage("去哪玩")
        until { store.messages.size == 2 && !store.loading }
        assertEquals(GuideMessage("user", "去哪玩"), store.messages[0])
        assertTrue(store.messages[1].content, "浙江省 杭州市" in store.messages[1].content)
    }

    @Test
    fun spotsOpenThroughTheBridgeAndClose() {
        val store = signedIn()
        val bridge = AndroidMapBridge(store)
        // A non-numeric id goes first, and only the later spot 3 is expected to open.
        bridge.openSpot("x")
        bridge.openSpot("3")
        until { store.selectedSpot != null }
        assertEquals("西湖", store.selectedSpot?.name)
        store.closeSpot()
        // closeSpot clears the spot at once, with no wait.
        assertNull(store.selectedSpot)
    }
}
