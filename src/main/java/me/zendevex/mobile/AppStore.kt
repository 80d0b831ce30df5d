/*
 * Holds the Compose-observable state for the signed-in user, the guide list, the open guide's
 * detail and chat messages, the region tree, the map context and the selected scenic spot. All of
 * this state changes through ApiClient calls launched in viewModelScope. Construction starts
 * restoring the session and loading regions. Most actions run through launchWork, and many end by
 * reloading the guide list. Item edits go through a per-item debounce in saveJobs before saveItem
 * sends a patch.
 */
package me.zendevex.mobile

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class AppStore(application: Application) : AndroidViewModel(application) {
  private val api = ApiClient(application)
  /**
   * Ignores unknown keys, so map payloads carrying extra fields still decode into MapContext.
   */
  private val bridgeJson = Json { ignoreUnknownKeys = true }
  /**
   * Holds the pending debounced save job for each item id; queueItemSave cancels the old job
   * before it stores a new one.
   */
  private val saveJobs = mutableMapOf<Long, Job>()

  var user by mutableStateOf<User?>(null)
    internal set
  val guides = mutableStateListOf<Guide>()
  var detail by mutableStateOf<GuideDetail?>(null)
    private set
  val messages = mutableStateListOf<GuideMessage>()
  val regionRows = mutableStateListOf<RegionRow>()
  var loading by mutableStateOf(false)
    internal set
  var error by mutableStateOf<String?>(null)
    internal set
  var authChecked by mutableStateOf(false)
    private set
  var mapContext by mutableStateOf(MapContext())
    private set
  var selectedSpot by mutableStateOf<ScenicSpot?>(null)
    private set

  init {
    restoreSession()
    loadRegions()
  }

  fun clearError() {
    error = null
  }

  private fun loadRegions() = launchWork(showLoading = false) {
    regionRows.clear()
    // The timestamp parameter makes each request URL distinct; the guide and message loads below
    // do the same.
    regionRows.addAll(api.get<List<RegionRow>>("/api/scenic-tree?_=${System.currentTimeMillis()}"))
  }

  // Retries transient failures; a 401 means there is no session to restore.
  private fun restoreSession() = launchWork(showLoading = false) {
    var nextUser: User? = null
    // Makes at most three attempts. If attempts 0 and 1 fail with a non-401 error, each waits 1200
    // ms before the next. A failure on attempt 2 ends the loop with nextUser still null.
    for (attempt in 0 until 3) {
      try {
        nextUser = api.me()
        break
      } catch (err: ApiException) {
        if (err.status == 401) break
        if (attempt < 2) delay(1_200)
      }
    }
    user = nextUser
    // This is set even when no user was found, so a finished check with no session differs from
    // one still running.
    authChecked = true
    if (user != null) loadGuidesInternal()
  }

  fun retrySession() {
    if (user == null) restoreSession()
  }

  fun login(email: String, password: String, register: Boolean) = launchWork {
    user = if (register) api.register(email, password) else api.login(email, password)
    authChecked = true
    loadGuidesInternal()
  }

  fun logout() = launchWork {
    api.logout()
    user = null
    guides.clear()
    detail = null
    messages.clear()
  }

  fun loadGuides() = launchWork { loadGuidesInternal() }

  private suspend fun loadGuidesInternal() {
    val list = api.get<List<Guide>>("/api/guides?_=${System.currentTimeMillis()}")
    guides.clear()
    guides.addAll(list)
    // Picks the first guide only when none is open, so a refresh keeps the guide that is already
    // open.
    if (detail == null) list.firstOrNull()?.let { selectGuideInternal(it.id) }
  }

  fun selectGuide(id: Long) = launchWork { selectGuideInternal(id) }

  private suspend fun selectGuideInternal(id: Long) {
    // One timestamp is shared by the detail and message requests of the same selection.
    val ts = System.currentTimeMillis()
    detail = api.get<GuideDetail>("/api/guides/$id?_=$ts")
    val m = api.get<List<GuideMessage>>("/api/guides/$id/messages?_=$ts")
    messages.clear()
    messages.addAll(m)
  }

  fun updateMapContext(raw: String) {
    // Malformed JSON is dropped silently, and mapContext keeps its previous value.
    runCatching { bridgeJson.decodeFromString<MapContext>(raw) }
      .onSuccess { mapContext = it }
  }

  fun openSpot(id: Long) = launchWork {
    selectedSpot = api.get<ScenicSpot>("/api/scenic-spots/$id")
  }

  fun closeSpot() {
    selectedSpot = null
  }

  fun createGuide() = launchWork {
    // The returned detail becomes the open guide. Messages are cleared rather than fetched.
    detail = api.post<GuideDetail>("/api/guides", GuideInput(
      title = "新攻略",
      members = emptyList(),
      startDate = "",
      endDate = ""
    ))
    messages.clear()
    loadGuidesInternal()
  }

  fun deleteGuide(id: Long) {
    launchWork {
      api.delete("/api/guides/$id")
      // Closes the detail only if the deleted guide was open. With detail null, the reload then
      // opens the first remaining guide.
      if (detail?.guide?.id == id) {
        detail = null
        messages.clear()
      }
      loadGuidesInternal()
    }
  }

  fun deleteCurrentGuide() {
    detail?.guide?.id?.let(::deleteGuide)
  }

  fun saveGuide(title: String, members: List<String>, startDate: String, endDate: String) {
    val id = detail?.guide?.id ?: return
    launchWork(showLoading = false) {
      detail = api.patch<GuideDetail>("/api/guides/$id", GuideInput(
        title = title.ifBlank { "新攻略" },
        members = members.distinct(),
        startDate = startDate,
        endDate = endDate
      ))
      loadGuidesInternal()
    }
  }

  fun addItem(onCreated: ((GuideItem) -> Unit)? = null) {
    val guide = detail ?: return
    // The new item goes on the highest existing day, or day 1 if there are no items. For example,
    // items on days 1 and 3 give day 3, with sortOrder equal to the current item count.
    val day = guide.items.maxOfOrNull { it.dayNo } ?: 1
    launchWork {
      detail = api.post<GuideDetail>("/api/guides/${guide.guide.id}/items", GuideItemInput(
        dayNo = day,
        startTime = "09:00",
        endTime = "11:00",
        activity = "新安排",
        cost = 0,
        costBearers = emptyList(),
        sortOrder = guide.items.size
      ))
      // The callback gets the last item of the returned detail, if there is one.
      detail?.items?.lastOrNull()?.let { onCreated?.invoke(it) }
      loadGuidesInternal()
    }
  }

  fun queueItemSave(item: GuideItem) {
    // Each call within 650 ms cancels the previous one. Edits at 0, 300 and 500 ms send one save,
    // at about 1150 ms, with the last item state.
    saveJobs[item.id]?.cancel()
    saveJobs[item.id] = viewModelScope.launch {
      delay(650)
      saveItem(item)
    }
  }

  fun saveItem(item: GuideItem) {
    // Nothing is saved while no guide is open. Otherwise the item's own guide is used, which may no
    // longer be the open one once the debounce has passed.
    if (detail == null) return
    val guideId = item.guideId
    launchWork(showLoading = false) {
      val saved = api.patch<GuideDetail>("/api/guides/$guideId/items/${item.id}", item.toInput())
      // The response replaces detail only while its guide is still open.
      if (detail?.guide?.id == guideId) detail = saved
      loadGuidesInternal()
    }
  }

  fun deleteItem(itemId: Long) {
    val guideId = detail?.guide?.id ?: return
    launchWork {
      api.delete("/api/guides/$guideId/items/$itemId")
      // Refetches the detail because the delete call returns nothing used here.
      detail = api.get<GuideDetail>("/api/guides/$guideId")
      loadGuidesInternal()
    }
  }

  fun uploadItemPhoto(itemId: Long, bytes: ByteArray) {
    val guideId = detail?.guide?.id ?: return
    launchWork {
      detail = api.uploadPhoto<GuideDetail>(bytes, "/api/guides/$guideId/items/$itemId/photos")
    }
  }

  fun deleteItemPhoto(itemId: Long, url: String) {
    val guideId = detail?.guide?.id ?: return
    launchWork(showLoading = false) {
      val path = api.photoDeletePath(guideId, itemId, url)
      detail = api.deleteResult<GuideDetail>(path)
    }
  }

  fun sendMessage(content: String) {
    val guideId = detail?.guide?.id ?: return
    val text = content.trim()
    // Empty text is ignored, and so is any send while loading is true.
    if (text.isEmpty() || loading) return
    // The user's text shows at once. It is replaced when the server's message list is reloaded.
    messages.add(GuideMessage(role = "user", content = text))
    launchWork {
      val result = api.post<ChatResult>("/api/guides/$guideId/chat", ChatInput(text, mapContext))
      detail = result.detail
      val refreshed = api.get<List<GuideMessage>>("/api/guides/$guideId/messages?_=${System.currentTimeMillis()}")
      messages.clear()
      messages.addAll(refreshed)
      loadGuidesInternal()
    }
  }

  /**
   * Normalises before sending: dayNo is at least 1, a negative cost becomes 0, and activity is
   * trimmed.
   */
  private fun GuideItem.toInput() = GuideItemInput(
    dayNo = dayNo.coerceAtLeast(1),
    startTime = startTime,
    endTime = endTime,
    activity = activity.trim(),
    locationName = locationName,
    cost = cost.toInt().coerceAtLeast(0),
    costBearers = costBearers.distinct(),
    note = note,
    sortOrder = sortOrder
  )

  // Runs the work in viewModelScope through runWork: failures are reported through
  // [error]; cancellation propagates.
  private fun launchWork(showLoading: Boolean = true, block: suspend () -> Unit) = viewModelScope.launch {
    runWork(showLoading, block)
  }
}
