// A stand-in of the guide server, which cannot be had here: its API and its web map page, in memory,
// on com.sun.net.httpserver at 127.0.0.1 (port 0 picks a free one). The chat reply stands in for the AI.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import me.zendevex.mobile.*

class GuideServer {
    private class Fail(val code: Int, message: String) : Exception(message)
    private class Owned(val owner: Long, var guide: Guide)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val json = Json { ignoreUnknownKeys = true }
    private val passwords = mutableMapOf<String, String>()
    private val users = mutableMapOf<String, User>()
    private val sessions = mutableMapOf<String, User>()
    private val guides = sortedMapOf<Long, Owned>()
    private val items = mutableListOf<GuideItem>()
    private val messages = mutableMapOf<Long, MutableList<GuideMessage>>()
    private val photos = mutableMapOf<String, ByteArray>()
    private var nextId = 1L
    val url get() = "http://127.0.0.1:${http.address.port}"
    val spots = listOf(
        ScenicSpot(1, "故宫博物院", level = "5A", categoryCN = "博物馆", province = "北京市", city = "北京市", county = "东城区",
            address = "景山前街4号", description = "明清两代的皇家宫殿。", lng = 116.397, lat = 39.918),
        ScenicSpot(2, "颐和园", level = "5A", categoryCN = "园林", province = "北京市", city = "北京市", county = "海淀区",
            address = "新建宫门路19号", description = "清代皇家园林。", lng = 116.273, lat = 39.999),
        ScenicSpot(3, "西湖", level = "5A", categoryCN = "湖泊", province = "浙江省", city = "杭州市", county = "西湖区",
            address = "龙井路1号", description = "湖光山色。", lng = 120.141, lat = 30.259),
    )

    fun start() = apply { http.createContext("/", ::handle); http.start() }
    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) = ex.use {
        val (code, type, body) = try {
            route(ex, ex.requestURI.path.split('/').filter(String::isNotEmpty), ex.requestBody.readBytes())
        } catch (e: Fail) {
            Triple(e.code, "text/plain", e.message!!.toByteArray())
        }
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun route(ex: HttpExchange, p: List<String>, body: ByteArray): Triple<Int, String, ByteArray> {
        val m = ex.requestMethod
        val text = String(body)
        fun ok(value: String) = Triple(200, "application/json", value.toByteArray())
        if (p.isEmpty()) return Triple(200, "text/html", page().toByteArray())
        if (p[0] == "photos") return Triple(200, "image/jpeg", photos[p[1]] ?: throw Fail(404, "照片不存在"))
        if (p[0] != "api" || p.size < 2) throw Fail(404, "没有这个接口")
        val sid = ex.requestHeaders.getFirst("Cookie").orEmpty().split(";").map { it.trim() }
            .firstOrNull { it.startsWith("sid=") }?.removePrefix("sid=")
        val user = sessions[sid]
        val key = p.drop(1).joinToString("/").replace(Regex("\\d+"), "#")
        return when (key) {
            "auth/register", "auth/login" -> {
                val input = json.parseToJsonElement(text).jsonObject
                val email = input["email"]?.jsonPrimitive?.content.orEmpty().trim()
                val password = input["password"]?.jsonPrimitive?.content.orEmpty()
                if (email.isEmpty() || password.isEmpty()) throw Fail(400, "请填写邮箱和密码")
                if (p[2] == "register") {
                    if (email in users) throw Fail(409, "该邮箱已注册")
                    users[email] = User(nextId++, email)
                    passwords[email] = password
                } else if (passwords[email] != password) throw Fail(401, "邮箱或密码错误")
                val token = UUID.randomUUID().toString()
                sessions[token] = users.getValue(email)
                ex.responseHeaders.add("Set-Cookie", "sid=$token; Path=/")
                ok(json.encodeToString(users.getValue(email)))
            }
            "auth/me" -> ok(json.encodeToString(user ?: throw Fail(401, "请先登录")))
            "auth/logout" -> { sessions.remove(sid); Triple(200, "application/json", byteArrayOf()) }
            "scenic-tree" -> ok(json.encodeToString(spots.groupBy { it.province to it.city }.map { (place, list) ->
                RegionRow("中国", place.first, place.second, list.map { it.lat }.average(), list.map { it.lng }.average())
            }))
            "scenic-spots/#" -> ok(json.encodeToString(spots.find { it.id == p[2].toLong() } ?: throw Fail(404, "景点不存在")))
            else -> if (p[1] != "guides") throw Fail(404, "没有这个接口")
                else ok(guides(m, key.removePrefix("guides"), p.mapNotNull { it.toLongOrNull() }, text, body, ex,
                    user ?: throw Fail(401, "请先登录")))
        }
    }

    private fun guides(m: String, path: String, ids: List<Long>, text: String, body: ByteArray, ex: HttpExchange, user: User): String {
        if (path.isEmpty()) {
            if (m == "GET") return json.encodeToString(guides.values.filter { it.owner == user.id }.map { it.guide })
            val g = json.decodeFromString<GuideInput>(text)
            val id = nextId++
            guides[id] = Owned(user.id, Guide(id, g.title, g.members, g.startDate, g.endDate))
            return json.encodeToString(detail(id))
        }
        val id = ids[0]
        val owned = guides[id]?.takeIf { it.owner == user.id } ?: throw Fail(404, "攻略不存在")
        val chat = messages.getOrPut(id) { mutableListOf() }
        fun item() = items.indexOfFirst { it.id == ids[1] && it.guideId == id }.takeIf { it >= 0 } ?: throw Fail(404, "安排不存在")
        fun input(id: Long, old: GuideItem?) = json.decodeFromString<GuideItemInput>(text).run {
            GuideItem(id, owned.guide.id, dayNo, startTime, endTime, activity, locationName, cost.toDouble(), costBearers, note,
                sortOrder, images = old?.images.orEmpty())
        }
        when ("$m $path") {
            "GET /#" -> {}
            "PATCH /#" -> json.decodeFromString<GuideInput>(text).let {
                owned.guide = Guide(id, it.title, it.members, it.startDate, it.endDate)
            }
            "DELETE /#" -> { guides.remove(id); items.removeAll { it.guideId == id }; return "null" }
            "GET /#/messages" -> return json.encodeToString(chat)
            "POST /#/items" -> items += input(nextId++, null)
            "PATCH /#/items/#" -> item().let { items[it] = input(ids[1], items[it]) }
            "DELETE /#/items/#" -> items.removeAt(item())
            "POST /#/items/#/photos" -> {
                val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
                val raw = String(body, Charsets.ISO_8859_1)
                val start = raw.indexOf("\r\n\r\n") + 4
                val name = "${nextId++}.jpg"
                photos[name] = body.copyOfRange(start, raw.indexOf("\r\n--$boundary", start))
                item().let { items[it] = items[it].copy(images = items[it].images + "/photos/$name") }
            }
            "DELETE /#/items/#/photos" -> {
                val url = URLDecoder.decode(ex.requestURI.rawQuery.substringAfter("url="), "UTF-8")
                photos.remove(url.substringAfterLast('/'))
                item().let { items[it] = items[it].copy(images = items[it].images - url) }
            }
            "POST /#/chat" -> {
                val input = json.decodeFromString<ChatInput>(text)
                val r = input.mapContext.region
                val place = listOf(r.country, r.province, r.city, r.county).filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { "未选择区域" }
                val d = detail(id)
                val reply = GuideMessage("assistant", "关于「${input.content}」：地图当前在$place，" +
                    "《${owned.guide.title}》共有 ${d.items.size} 项安排，总花费 ${d.totalCost} 元。")
                chat += GuideMessage("user", input.content)
                chat += reply
                return json.encodeToString(ChatResult(reply, d))
            }
            else -> throw Fail(404, "没有这个接口")
        }
        return json.encodeToString(detail(id))
    }

    private fun detail(id: Long): GuideDetail {
        val guide = guides.getValue(id).guide
        val list = items.filter { it.guideId == id }.sortedWith(compareBy({ it.dayNo }, { it.sortOrder })).map { item ->
            val bearers = item.costBearers.ifEmpty { guide.members }
            item.copy(shares = bearers.map { ExpenseShare(it, item.cost / bearers.size) })
        }
        val totals = list.flatMap { it.shares }.groupBy { it.name }.map { (name, s) -> ExpenseShare(name, s.sumOf { it.amount }) }
        return GuideDetail(guide, list, totals, list.sumOf { it.cost })
    }

    private fun page() = """<!doctype html><html><head><meta charset="utf-8"><title>地图</title></head><body>
<div id="focus">未定位</div><div class="sidebar"><div class="tree">${
        spots.groupBy { listOf("中国", "CN", it.province, it.city, it.county) }.entries.joinToString("") { (r, list) ->
            "<h4 onclick='region={continent:\"亚洲\",continentCode:\"AS\",country:\"${r[0]}\",countryCode:\"${r[1]}\",province:\"${r[2]}\"," +
                "city:\"${r[3]}\",county:\"${r[4]}\"}'>${r.drop(2).joinToString(" ")}</h4>" +
                list.joinToString("") { "<a href=\"/spot/${it.id}\">${it.name}</a><br>" }
        }
    }</div></div><script>
let region = {};
function currentGuideMapContext() { return { region: region }; }
window.zendevexMapAPI = { focusCoordinate: (lat, lng) => { document.getElementById('focus').textContent = lat + ', ' + lng; } };
</script></body></html>"""
}
