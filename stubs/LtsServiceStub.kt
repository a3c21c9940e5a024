// A stand-in of the location web service that Lts calls at {baseUrl}/api/service/..., which can't be
// had here. It serves on 127.0.0.1 at a free port and computes every answer from the request and
// lts-data.json beside it (regions, places, Wi-Fi access points, cells, IP ranges; GCJ-02 points).
// Started in-process by the tests and the example.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers each request under /api/service/ through handle, which refuses a missing or empty bearer
 * token with 401, reads a POST body as JSON and passes it to route, which picks the answer method
 * by the rest of the path. A Fail with a code below 400 still gives HTTP 200, with the code under
 * "result" and "msg", or under "status" and "message" for scenario paths. A Fail of 400 or more
 * sets that HTTP status, and any other exception gives 400. Incoming points are first turned into
 * GCJ-02 by convert, then matched against the regions, places, Wi-Fi and cell tables loaded when
 * the stub is built. A region's parent is looked up only among regions listed before it in the
 * data. Build the stub through start, which binds a free port and starts serving.
 */
class LtsServiceStub private constructor(private val server: HttpServer) {

    val baseUrl = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private class Fail(val code: Int, message: String) : Exception(message)

    private data class Pt(val lng: Double, val lat: Double) {
        fun json(): JSONObject = JSONObject().put("lng", lng).put("lat", lat)
    }

    private class Region(val code: String, val name: String, val level: Int, val parent: Region?, val center: Pt, val polygon: List<Pt>) {
        val chain: List<Region> get() = generateSequence(this) { it.parent }.toList().reversed()
        val fullName: String get() = chain.filter { it.level > 0 }.map { it.name }.let { names ->
            names.filterIndexed { i, n -> i == 0 || names[i - 1] != n }.joinToString("")
        }

        fun contains(p: Pt): Boolean {
            var inside = false
            for (i in polygon.indices) {
                val a = polygon[i]
                val b = polygon[(i + 1) % polygon.size]
                if ((a.lat > p.lat) != (b.lat > p.lat) && p.lng < (b.lng - a.lng) * (p.lat - a.lat) / (b.lat - a.lat) + a.lng) inside = !inside
            }
            return inside
        }

        fun polygonJson() = JSONArray(polygon.map { JSONArray().put(it.lng).put(it.lat) })
    }

    private class Place(val json: JSONObject, val township: Region) {
        val name: String = json.getString("name")
        val point = pt(json.getJSONArray("point"))
        val fullAddress = township.fullName + json.getString("address")
        val categories: JSONArray = json.getJSONArray("categories")
    }

    private val data = JSONObject(javaClass.getResourceAsStream("/lts-data.json")!!.reader(Charsets.UTF_8).readText())
    private val regions = mutableListOf<Region>().apply {
        data.getJSONArray("regions").objects().forEach { r ->
            add(Region(r.getString("code"), r.getString("name"), r.getInt("level"), firstOrNull { it.code == r.optString("parent") },
                pt(r.getJSONArray("center")), r.getJSONArray("polygon").let { a -> (0 until a.length()).map { pt(a.getJSONArray(it)) } }))
        }
    }
    private val places = data.getJSONArray("places").objects().map { Place(it, region(it.getString("code"))) }
    private val wifis = data.getJSONArray("wifis").objects().associate { it.getString("mac").lowercase() to pt(it.getJSONArray("point")) }
    private val cells = data.getJSONArray("cells").objects().associate { cellKey(it) to pt(it.getJSONArray("point")) }

    private fun region(code: String) = regions.firstOrNull { it.code == code } ?: throw Fail(3, "unknown region $code")

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/service/")
        val scenario = path.startsWith("scenario/")
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer").trim()
        val (status, answer) = try {
            if (token.isEmpty()) throw Fail(401, "unauthorized")
            val request = if (exchange.requestMethod == "POST") JSONObject(exchange.requestBody.reader(Charsets.UTF_8).readText()) else JSONObject()
            try {
                val result = route(path, request)
                200 to if (scenario) JSONObject().put("status", 0).put("data_version", data.getString("data_version")).put("result", result)
                else (result as JSONObject).put("result", 1)
            } catch (f: Fail) {
                if (f.code >= 400) throw f
                200 to if (scenario) JSONObject().put("status", f.code).put("message", f.message)
                else JSONObject().put("result", f.code).put("msg", f.message)
            }
        } catch (f: Fail) {
            f.code to JSONObject().put("message", f.message)
        } catch (e: Exception) {
            400 to JSONObject().put("message", e.message)
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, req: JSONObject): Any = when (path) {
        "geocode" -> addressAt(convert(pt(req.getJSONObject("point")), req.optInt("from", 3)))
        "location" -> location(req)
        "geocoding" -> geocoding(req.optString("address"))
        "geoconv" -> JSONObject().put("list", JSONArray(req.getJSONArray("points").objects().map { convert(pt(it), req.optInt("from", 0)).json() }))
        "search" -> search(req.optString("address"))
        "placesearch" -> placeSearch(req)
        "nearbysearch" -> nearbySearch(req)
        "distance" -> JSONObject().put("list", JSONArray(req.getJSONArray("points").let { a ->
            (0 until a.length()).map { i -> a.getJSONArray(i).let { metres(pt(it.getJSONObject(0)), pt(it.getJSONObject(1))) } }
        }))
        "ip" -> ip(req.optString("ip"))
        "scenario/list" -> JSONArray(regions.filter { it.level in 1..3 }.map { scenarioItem(it, false) })
        "scenario/children" -> {
            val parent = if (req.has("parent")) region(req.getString("parent")) else regions.first { it.level == 0 }
            JSONArray(regions.filter { it.parent == parent }.map { scenarioItem(it, req.optBoolean("polygon")) })
        }
        "scenario/search" -> scenarioSearch(req.optString("keyword"), req.optBoolean("polygon"))
        else -> throw Fail(404, "no such service: $path")
    }

    // ---- answers ----

    private fun addressAt(p: Pt): JSONObject {
        val township = regions.firstOrNull { it.level == 4 && it.contains(p) } ?: throw Fail(3, "no address at this point")
        val near = places.map { it to metres(it.point, p) }.filter { it.second <= 1000 }.minByOrNull { it.second }?.first
        return JSONObject().put("name", near?.name ?: township.name).put("point", p.json())
            .put("address", addressJson(township, near?.json?.getString("address").orEmpty()))
    }

    private fun addressJson(township: Region, street: String): JSONObject {
        val context = JSONObject()
        township.chain.forEach { context.put(LEVELS[it.level], JSONObject().put("name", it.name).put("code", it.code)) }
        return JSONObject().put("name", township.fullName + street).put("context", context)
    }

    private fun location(req: JSONObject): JSONObject {
        val known = mutableListOf<Pair<Pt, Double>>()
        req.optJSONArray("wifis")?.objects()?.forEach { w ->
            wifis[w.optString("mac").lowercase()]?.let { known.add(it to weight(w.optInt("signal", Int.MAX_VALUE))) }
        }
        req.optJSONArray("cellulars")?.objects()?.forEach { c ->
            cells[cellKey(c)]?.let { known.add(it to weight(c.optInt("dbm", Int.MAX_VALUE))) }
        }
        if (known.isEmpty()) throw Fail(3, "no known access point or cell")
        val total = known.sumOf { it.second }
        val centre = Pt(known.sumOf { it.first.lng * it.second } / total, known.sumOf { it.first.lat * it.second } / total)
        return addressAt(convert(centre, req.optInt("from", 3)))
    }

    private fun geocoding(text: String): JSONObject {
        if (text.isEmpty()) throw Fail(2, "address required")
        val candidates = places.map { Triple(it.name, it.fullAddress, it.point) } +
            regions.filter { it.level > 0 }.map { Triple(it.name, it.fullName, it.center) }
        val best = candidates.filter { text.contains(it.first) }.maxByOrNull { it.first.length }
            ?: candidates.filter { it.second.contains(text) }.minByOrNull { it.second.length }
            ?: throw Fail(3, "no match for $text")
        return JSONObject().put("lat", best.third.lat).put("lng", best.third.lng).put("address", best.second)
    }

    private fun search(keyword: String): JSONObject {
        if (keyword.isEmpty()) throw Fail(2, "address required")
        val found = places.mapNotNull { p ->
            when {
                p.name.contains(keyword) -> p to relevance(keyword, p.name)
                p.fullAddress.contains(keyword) -> p to relevance(keyword, p.fullAddress)
                else -> null
            }
        }.sortedByDescending { it.second }
        return JSONObject().put("list", JSONArray(found.map { placeJson(it.first, it.second) }))
    }

    private fun placeSearch(req: JSONObject): JSONObject {
        val name = req.optString("name")
        val city = req.optString("city")
        val area = when {
            req.optString("code").isNotEmpty() -> region(req.getString("code"))
            city.isNotEmpty() -> regions.firstOrNull { it.level == 2 && it.name.startsWith(city) } ?: throw Fail(3, "unknown city $city")
            else -> throw Fail(2, "city or code required")
        }
        val found = places.filter { it.name.contains(name) && area in it.township.chain }
        return JSONObject().put("list", JSONArray(page(found, req).map { placeJson(it, relevance(name, it.name)) }))
    }

    private fun nearbySearch(req: JSONObject): JSONObject {
        val centre = convert(pt(req.getJSONObject("point")), req.optInt("from", 3))
        val name = req.optString("name")
        val category = req.optString("category")
        val found = places.map { it to metres(it.point, centre) }.filter { (p, d) ->
            d <= req.optDouble("radius") && p.name.contains(name) &&
                (category.isEmpty() || p.categories.objects().any { it.optString("id") == category || it.optString("name") == category })
        }.sortedBy { it.second }
        return JSONObject().put("list", JSONArray(page(found, req).map { (p, d) -> placeJson(p, relevance(name, p.name)).put("distance", d) }))
    }

    private fun ip(text: String): JSONObject {
        val parts = text.split(".").map { it.toIntOrNull() }
        if (parts.size != 4 || parts.any { it == null || it !in 0..255 }) throw Fail(2, "not an IPv4 address: $text")
        val value = parts.fold(0L) { acc, n -> acc * 256 + n!! }
        val range = data.getJSONArray("ips").objects().firstOrNull { r ->
            val (base, bits) = r.getString("cidr").split("/")
            val shift = 32 - bits.toInt()
            base.split(".").fold(0L) { acc, n -> acc * 256 + n.toLong() } shr shift == value shr shift
        } ?: throw Fail(3, "no region for IP $text")
        val names = region(range.getString("code")).chain.associate { it.level to it.name }
        return JSONObject().put("country", names[0].orEmpty()).put("province", names[1].orEmpty())
            .put("city", names[2].orEmpty()).put("district", names[3].orEmpty()).put("point", pt(range.getJSONArray("point")).json())
    }

    private fun scenarioItem(r: Region, withPolygon: Boolean): JSONObject {
        val names = r.chain.associate { it.level to it.name }
        return JSONObject().put("adcode", r.code).put("province", names[1].orEmpty()).put("city", names[2].orEmpty())
            .put("district", names[3].orEmpty()).put("level", r.level).put("location", r.center.json())
            .also { if (withPolygon) it.put("polygon", r.polygonJson()) }
    }

    private fun scenarioSearch(keyword: String, withPolygon: Boolean): JSONArray {
        if (keyword.isEmpty()) throw Fail(2, "keyword required")
        return JSONArray((1..3).map { level ->
            JSONArray(regions.filter { it.level == level && it.name.contains(keyword) }.map { r ->
                JSONObject().put("adcode", r.code).put("name", r.name).put("level", r.level).put("location", r.center.json())
                    .put("address", r.fullName).also { if (withPolygon) it.put("polygon", r.polygonJson()) }
            })
        })
    }

    private fun placeJson(p: Place, relevance: Double): JSONObject = JSONObject()
        .put("id", p.json.getString("id")).put("point", p.point.json()).put("type", p.json.getString("type"))
        .put("name", p.name).put("code", p.township.code).put("categories", p.categories)
        .put("address", addressJson(p.township, p.json.getString("address"))).put("relevance", relevance)
        .put("phone", p.json.get("phone"))

    private fun <T> page(list: List<T>, req: JSONObject): List<T> {
        val count = req.optInt("count", 20)
        return list.drop((max(1, req.optInt("page", 1)) - 1) * count).take(count)
    }

    private fun relevance(keyword: String, text: String) = if (keyword.isEmpty()) 1.0 else keyword.length.toDouble() / text.length

    /** A stronger signal (in dBm, nearer 0) weighs more; Int.MAX_VALUE means unknown. */
    private fun weight(dbm: Int) = if (dbm == Int.MAX_VALUE) 1.0 else max(1.0, 120.0 + dbm)

    // ---- coordinates: 0 WGS-84, 1 GCJ-02, 2 BD-09, 3 the service's own (GCJ-02) ----

    private fun convert(p: Pt, from: Int): Pt = when (from) {
        0 -> wgsToGcj(p)
        1, 3 -> p
        2 -> bdToGcj(p)
        else -> throw Fail(2, "unknown coordinate system $from")
    }

    private fun wgsToGcj(p: Pt): Pt {
        if (p.lng < 72.004 || p.lng > 137.8347 || p.lat < 0.8293 || p.lat > 55.8271) return p
        val a = 6378245.0
        val ee = 0.00669342162296594323
        val x = p.lng - 105.0
        val y = p.lat - 35.0
        val wave = (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        var dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) + wave +
            (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
            (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        var dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) + wave +
            (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
            (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        val radLat = p.lat / 180.0 * PI
        val magic = 1 - ee * sin(radLat).pow(2)
        val sqrtMagic = sqrt(magic)
        dLat = dLat * 180.0 / (a * (1 - ee) / (magic * sqrtMagic) * PI)
        dLng = dLng * 180.0 / (a / sqrtMagic * cos(radLat) * PI)
        return Pt(p.lng + dLng, p.lat + dLat)
    }

    private fun bdToGcj(p: Pt): Pt {
        val xPi = PI * 3000.0 / 180.0
        val x = p.lng - 0.0065
        val y = p.lat - 0.006
        val z = sqrt(x * x + y * y) - 0.00002 * sin(y * xPi)
        val theta = atan2(y, x) - 0.000003 * cos(x * xPi)
        return Pt(z * cos(theta), z * sin(theta))
    }

    companion object {
        private val LEVELS = listOf("country", "province", "city", "district", "township")

        fun start(): LtsServiceStub {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val stub = LtsServiceStub(server)
            server.createContext("/api/service/") { stub.handle(it) }
            server.start()
            return stub
        }

        private fun pt(a: JSONArray) = Pt(a.getDouble(0), a.getDouble(1))
        private fun pt(o: JSONObject) = Pt(o.getDouble("lng"), o.getDouble("lat"))
        private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
        private fun cellKey(c: JSONObject) = listOf("country", "network", "area", "cell").joinToString("-") { c.optLong(it).toString() }

        /** Great-circle distance in metres. */
        private fun metres(a: Pt, b: Pt): Double {
            val h = sin(Math.toRadians(b.lat - a.lat) / 2).pow(2) +
                cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(Math.toRadians(b.lng - a.lng) / 2).pow(2)
            return 2 * 6371000.0 * asin(sqrt(h))
        }
    }
}
