/*
 * Wraps an HTTP location and geography service for Android. It gathers nearby Wi-Fi access points
 * and cell towers and posts them to the service to get a resolved position. When that fails, it
 * falls back to the device's own GPS or network fix and turns that fix into an address with a
 * geocode call. A two-thread scheduled executor runs every network call and the periodic scans,
 * while GPS listeners are registered on the main looper and hand their network work back to that
 * executor. The scan task writes the shared wifiList and the report task reads it, and a
 * companion-level privacy gate must be passed before location() starts anything. The geography
 * methods check arguments on the caller's thread, then post a JSON body and map the reply into
 * result objects; release() stops updates and shuts the executor down.
 */
package net.pelvora.lts

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lint's missing-permission warning is turned off for the whole class. The code instead calls
 * hasPermission at run time before the location, Wi-Fi and cell calls, and wraps most of those
 * calls in catch blocks.
 */
@SuppressLint("MissingPermission")
class Lts(private val context: Context, config: LtsConfig) {

    /**
     * These are process-wide consent flags, shared by every Lts instance in the process. Both must
     * be true before location() does anything; the geography methods below do not consult them.
     */
    companion object {

        /**
         * Volatile so that a write made inside a synchronized updater is seen by isPrivacyReady,
         * which reads without taking the lock.
         */
        @Volatile
        private var privacyShown = false

        @Volatile
        private var privacyAgreed = false

        @Synchronized
        @JvmStatic
        fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
            // The privacy text counts as shown only when both arguments are true. For example,
            // isContains=true with isShow=false leaves privacyShown false, and location() then
            // fails with 1001.
            privacyShown = isContains && isShow
        }

        @Synchronized
        @JvmStatic
        fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
            // Setting this to false makes later location() calls fail with 1001. Periodic reports
            // that are already scheduled keep running, because reportByFusion does not check the
            // flags again.
            privacyAgreed = isAgree
        }

        @JvmStatic
        fun isPrivacyReady(): Boolean {
            // Reads two volatile fields without locking. The order in which the two updaters were
            // called does not matter; only the final values count.
            return privacyShown && privacyAgreed
        }

    }

    // ================================================================
    // 内部状态
    // ================================================================

    private val asset = UUID.randomUUID().toString()
    /**
     * Two threads let the continuous Wi-Fi scan task and the report task run at the same time.
     * Geocode, search and scenario calls share this pool and queue behind them when both threads
     * are busy.
     */
    private val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(2)

    private val token = config.token
    /**
     * Trailing slashes are stripped so every request URL gets exactly one slash before "api". For
     * example, a base of "host/" becomes "host", giving "host/api/service/ip".
     */
    private val baseUrl = config.baseUrl.trimEnd('/')
    /**
     * Milliseconds. Used both as the fixed delay between fusion reports and as the minimum-time
     * hint for continuous GPS updates.
     */
    private val interval = config.interval
    private val wifiScanInterval = config.wifiScanInterval

    /**
     * Holds the latest Wi-Fi scan. It is replaced as a whole list and never changed in place, so
     * the report thread reads a consistent snapshot through the volatile reference.
     */
    @Volatile private var wifiList: List<Map<String, Any>> = emptyList()
    /**
     * Set only in continuous mode. stopLocation cancels and clears these futures.
     */
    private var reportFuture: ScheduledFuture<*>? = null
    private var wifiFuture: ScheduledFuture<*>? = null
    /**
     * Kept so stopLocation can unregister the active GPS listener. The one-shot listener clears
     * this itself after its first fix.
     */
    @Volatile private var gpsListener: LocationListener? = null
    /**
     * Holds the Wi-Fi and cell counts of the most recent fusion attempt. reportByGpsCache uses it
     * as its default diagnostics when it is called without any.
     */
    @Volatile private var lastFusionDiagnostics = LtsLocationDiagnostics()

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    // ================================================================
    // HTTP 请求
    // ================================================================

    private fun post(path: String, data: JSONObject): Pair<JSONObject?, LtsError?> {
        // Returns (json, null) only when the status is HTTP 200 and the body's "result" field
        // equals 1; every other outcome gives (null, error). A non-200 status becomes the error
        // code itself. A body {"result":0,"msg":"x"} becomes LtsError(0,"x"). Any exception,
        // including malformed JSON or a timeout, becomes code -1 with the exception message.
        return try {
            val conn = (URL("$baseUrl/api/$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                doOutput = true
                // The 10-second connect and read limits bound how long one call can hold one of
                // the two pool threads.
                connectTimeout = 10_000
                readTimeout = 10_000
            }
            // Writing the body sends the request. `use` closes the writer and its stream before
            // responseCode is read.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(data.toString()) }
            // The error path disconnects explicitly. On the success path, the reader's `use`
            // closes the response stream instead.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return Pair(null, LtsError(conn.responseCode, "HTTP ${conn.responseCode}")).also { conn.disconnect() }
            val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            val json = JSONObject(body)
            if (json.optInt("result") == 1) {
                Pair(json, null)
            } else {
                Pair(null, LtsError(json.optInt("result", 0), json.optString("msg", "请求失败")))
            }
        } catch (e: Throwable) {
            Pair(null, LtsError(-1, e.message ?: "网络错误"))
        }
    }

    // 以响应中的 status 字段为 0 作为成功标识
    private fun postStatus(path: String, data: JSONObject): Pair<JSONObject?, LtsError?> {
        // Same transport as post, but success is judged by "status" == 0. Because optInt defaults
        // to 0, a 200 reply with no status field counts as success. Failures take their code from
        // status (default -1) and their text from "message".
        return try {
            val conn = (URL("$baseUrl/api/$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                doOutput = true
                connectTimeout = 10_000
                readTimeout = 10_000
            }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(data.toString()) }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return Pair(null, LtsError(conn.responseCode, "HTTP ${conn.responseCode}")).also { conn.disconnect() }
            val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            val json = JSONObject(body)
            if (json.optInt("status") == 0) {
                Pair(json, null)
            } else {
                Pair(null, LtsError(json.optInt("status", -1), json.optString("message", "请求失败")))
            }
        } catch (e: Throwable) {
            Pair(null, LtsError(-1, e.message ?: "网络错误"))
        }
    }

    /**
     * GET variant with no request body and the same status == 0 success rule. scenarioList is its
     * caller here.
     */
    private fun get(path: String): Pair<JSONObject?, LtsError?> {
        return try {
            val conn = (URL("$baseUrl/api/$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $token")
                connectTimeout = 10_000
                readTimeout = 10_000
            }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return Pair(null, LtsError(conn.responseCode, "HTTP ${conn.responseCode}")).also { conn.disconnect() }
            val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            val json = JSONObject(body)
            if (json.optInt("status") == 0) {
                Pair(json, null)
            } else {
                Pair(null, LtsError(json.optInt("status", -1), json.optString("message", "请求失败")))
            }
        } catch (e: Throwable) {
            Pair(null, LtsError(-1, e.message ?: "网络错误"))
        }
    }

    // ================================================================
    // 采集
    // ================================================================

    private fun collectWifi(): List<Map<String, Any>> {
        // Either location permission is enough for Wi-Fi results. Without one, the method returns
        // an empty list instead of an error, so the fusion step can fall back.
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            && !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) return emptyList()
        val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return emptyList()
        if (!manager.isWifiEnabled) return emptyList()
        return try {
            // scanResults returns the results of the last scan the system performed; this method
            // never starts a scan itself. Entries without a BSSID are dropped, and each kept entry
            // carries its MAC and level in dBm.
            manager.scanResults.mapNotNull { r ->
                if (r.BSSID.isNullOrEmpty()) null else mapOf("mac" to r.BSSID, "signal" to r.level)
            }
        } catch (_: Throwable) { emptyList() }
    }

    private fun collectCells(): List<Map<String, Any>> {
        // Cell info requires fine location; coarse alone is not enough here, unlike for Wi-Fi.
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) return emptyList()
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return emptyList()
        // A null cell list is treated the same as no cells.
        val infos = manager.allCellInfo ?: return emptyList()
        val cells = mutableListOf<Map<String, Any>>()
        // The catch sits outside the loop. An exception on one cell ends the scan but keeps the
        // cells already added.
        try {
            infos.forEach { info ->
                when {
                    info is CellInfoGsm -> {
                        val id: CellIdentityGsm = info.cellIdentity
                        val lac = id.lac
                        val cid = id.cid
                        // Int.MAX_VALUE is the platform's unavailable marker for these identity
                        // fields. A cell missing either its area code or its cell id is skipped.
                        if (lac != Int.MAX_VALUE && cid != Int.MAX_VALUE) {
                            cells.add(mapOf(
                                "cell" to cid,
                                "primary" to info.isRegistered,
                                "dbm" to info.cellSignalStrength.dbm,
                                "country" to parseCellCode(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.mccString else id.mcc.toString()),
                                "network" to parseCellCode(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.mncString else id.mnc.toString()),
                                "area" to lac)
                            )
                        }
                    }
                    info is CellInfoWcdma -> {
                        val id: CellIdentityWcdma = info.cellIdentity
                        val lac = id.lac
                        val cid = id.cid
                        if (lac != Int.MAX_VALUE && cid != Int.MAX_VALUE) {
                            cells.add(mapOf(
                                "cell" to cid,
                                "primary" to info.isRegistered,
                                "dbm" to info.cellSignalStrength.dbm,
                                "country" to parseCellCode(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.mccString else id.mcc.toString()),
                                "network" to parseCellCode(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.mncString else id.mnc.toString()),
                                "area" to lac)
                            )
                        }
                    }
                    // For LTE, the tracking area code fills "area" and the cell identity fills
                    // "cell", keeping the same map keys as GSM and WCDMA.
                    info is CellInfoLte -> {
                        val id: CellIdentityLte = info.cellIdentity
                        val tac = id.tac
                        val ci = id.ci
                        if (tac != Int.MAX_VALUE && ci != Int.MAX_VALUE) {
                            cells.add(mapOf(
                                "cell" to ci,
                                "primary" to info.isRegistered,
                                "dbm" to info.cellSignalStrength.dbm,
                                "country" to parseCellCode(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.mccString else id.mcc.toString()),
                                "network" to parseCellCode(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.mncString else id.mnc.toString()),
                                "area" to tac)
                            )
                        }
                    }
                    // The SDK check is evaluated before the type test, so CellInfoNr is referenced
                    // only on API 29+. Only tac is validated here. nci is a Long, so "cell" can
                    // hold a Long for NR cells where other types hold an Int.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info is CellInfoNr -> {
                        val id = info.cellIdentity as CellIdentityNr
                        val tac = id.tac
                        if (tac != Int.MAX_VALUE) {
                            cells.add(mapOf(
                                "cell" to id.nci,
                                "primary" to info.isRegistered,
                                "dbm" to info.cellSignalStrength.dbm,
                                "country" to parseCellCode(id.mccString),
                                "network" to parseCellCode(id.mncString),
                                "area" to tac)
                            )
                        }
                    }
                }
            }
        } catch (_: Throwable) {}
        return cells
    }

    /**
     * For example, "460" gives 460, while null, "" or "4a" give 0.
     */
    private fun parseCellCode(value: String?): Int {
        return value?.toIntOrNull() ?: 0
    }

    /**
     * Only page sizes 5, 10 and 20 are accepted. A count of 15 is rejected with code -5 by
     * placeSearch and nearbySearch before any request is made.
     */
    private fun isValidPageCount(count: Int): Boolean {
        return count == 5 || count == 10 || count == 20
    }

    /**
     * Reports 1001 through onError on the caller's thread and returns false when either consent
     * flag is missing.
     */
    private fun checkPrivacy(onError: (LtsError) -> Unit): Boolean {
        if (isPrivacyReady()) return true
        onError(LtsError(1001, "请先完成隐私政策展示和用户同意"))
        return false
    }

    // ================================================================
    // 融合上报
    // ================================================================

    private fun reportByFusion(onSuccess: (LtsLocationResult) -> Unit, onError: (LtsError) -> Unit) {
        // Wi-Fi is read once from the shared list that the scan task maintains. Cells, by
        // contrast, are collected fresh on every report.
        val currentWifi = wifiList
        val currentCells = collectCells()
        val currentDiagnostics = LtsLocationDiagnostics(currentWifi.size, currentCells.size)
        // Stored so that a later reportByGpsCache call without explicit diagnostics still reflects
        // this attempt.
        lastFusionDiagnostics = currentDiagnostics

        // With nothing to send, the service is skipped and the last known device fix is used,
        // tagged "wifi-cell-empty".
        if (currentWifi.isEmpty() && currentCells.isEmpty()) {
            reportByGpsCache(onSuccess, onError, currentDiagnostics.copy(fallbackReason = "wifi-cell-empty"))
            return
        }

        // The maps are copied field by field into JSON objects, so a map missing a key produces an
        // object without that field.
        val wifiArr = JSONArray()
        currentWifi.forEach { w ->
            wifiArr.put(JSONObject().apply { put("mac", w["mac"]); put("signal", w["signal"]) })
        }

        val cellArr = JSONArray()
        currentCells.forEach { c ->
            cellArr.put(JSONObject().apply {
                put("cell", c["cell"]); put("primary", c["primary"]); put("dbm", c["dbm"])
                put("country", c["country"]); put("network", c["network"]); put("area", c["area"])
            })
        }

        // "asset" is a random UUID created per Lts instance, so each new instance reports under a
        // different identity.
        val payload = JSONObject().apply {
            put("from", 3)
            put("time", System.currentTimeMillis())
            put("asset", asset)
            put("wifis", wifiArr)
            put("cellulars", cellArr)
        }

        // Only the JSON half of the pair is used, and the server's error is discarded. On failure
        // the GPS cache is tried, so onError is reached only if that also fails.
        val result = post("service/location", payload).first
        if (result != null) {
            onSuccess(parseLocationResult(result, "fusion", currentDiagnostics))
        } else {
            reportByGpsCache(onSuccess, onError, currentDiagnostics.copy(fallbackReason = "fusion-request-failed"))
        }
    }

    // ================================================================
    // GPS 上报
    // ================================================================

    private fun reportByGpsCache(
        onSuccess: (LtsLocationResult) -> Unit,
        onError: (LtsError) -> Unit,
        diagnostics: LtsLocationDiagnostics = lastFusionDiagnostics
    ) {
        // This path does not talk to the service for a position. It takes the last cached fix from
        // the GPS provider, or else from the network provider, and only geocodes it.
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            onError(LtsError(1003, "缺少 ACCESS_FINE_LOCATION 权限"))
            return
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (manager == null) {
            onError(LtsError(2001, "无法获取 LocationManager"))
            return
        }
        try {
            // The cached fix may be arbitrarily old; no fresh fix is requested here.
            val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (location != null) {
                // LtsPoint is built with longitude first, then latitude, matching parsePoint and
                // the lng/lat JSON keys.
                geocodeAndReturn(LtsPoint(location.longitude, location.latitude), onSuccess, "gps-cache", diagnostics)
            } else {
                // Code 10010 means neither provider had a cached fix.
                onError(LtsError(10010, "无法获取 GPS 位置，请确认已开启设备定位"))
            }
        } catch (e: Throwable) {
            // Any exception here, not only a permission failure, is reported as 1003 with the
            // exception message attached.
            onError(LtsError(1003, "位置权限不足：${e.message}"))
        }
    }

    /**
     * Does nothing, without any callback, when permission, the LocationManager or the GPS provider
     * is missing. It runs alongside the fusion task, so with once=true onSuccess can be called
     * twice: once from fusion or cache, and once from this fresh fix.
     */
    private fun startGpsOnce(onSuccess: (LtsLocationResult) -> Unit) {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) return
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return

        val listener = object : LocationListener {
            // On the first fix, the listener clears and unregisters itself so it fires once. The
            // geocode call is moved to the executor because this callback runs on the main looper,
            // and Android forbids network I/O on the main thread.
            override fun onLocationChanged(loc: Location) {
                gpsListener = null
                manager.removeUpdates(this)
                executor.submit { geocodeAndReturn(LtsPoint(loc.longitude, loc.latitude), onSuccess, "gps-fresh") }
            }
        }
        gpsListener = listener
        try {
            // A minimum time of 0 and a minimum distance of 0 ask for fixes as fast as the
            // provider delivers them. Registration errors are swallowed, so no fresh fix simply
            // never arrives.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
        } catch (_: Throwable) {}
    }

    /**
     * This listener never unregisters itself; only stopLocation removes it through gpsListener.
     * Each GPS fix triggers a geocode and an onSuccess call, on top of the periodic fusion
     * reports.
     */
    private fun startGpsContinuous(onSuccess: (LtsLocationResult) -> Unit) {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) return
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return

        val listener = LocationListener { loc ->
            executor.submit { geocodeAndReturn(LtsPoint(loc.longitude, loc.latitude), onSuccess, "gps-fresh") }
        }
        gpsListener = listener
        try {
            // The interval is passed as the minimum time between updates, so GPS fixes come at
            // roughly the same pace as fusion reports.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0f, listener, Looper.getMainLooper())
        } catch (_: Throwable) {}
    }

    /**
     * onError is never called from here. When geocode fails, onSuccess still receives a result
     * that carries the point and source but has a blank name and address.
     */
    private fun geocodeAndReturn(
        point: LtsPoint,
        onSuccess: (LtsLocationResult) -> Unit,
        source: String,
        diagnostics: LtsLocationDiagnostics = LtsLocationDiagnostics()
    ) {
        val payload = JSONObject().apply {
            // Encodes the point as {"lng","lat"} in the same order used by the public geocode
            // method.
            put("point", JSONObject().apply { put("lng", point.lng); put("lat", point.lat) })
            put("from", 0)
        }
        val result = post("service/geocode", payload).first
        onSuccess(if (result != null) parseLocationResult(result, source, diagnostics)
            else emptyLocationResult(point, source, diagnostics))
    }

    // ================================================================
    // 解析器
    // ================================================================

    private fun parsePoint(json: JSONObject) = LtsPoint(json.optDouble("lng", 0.0), json.optDouble("lat", 0.0))

    /**
     * optString yields "" for missing keys, so a missing region gives blank strings, not null.
     */
    private fun parseAddressRegion(json: JSONObject) = LtsAddressRegion(json.optString("name"), json.optString("code"))

    /**
     * Each missing level is parsed from an empty object, so the context always has all five
     * regions, blank where the reply lacks them.
     */
    private fun parseAddressContext(json: JSONObject): LtsAddressContext {
        val empty = JSONObject()
        val country = parseAddressRegion(json.optJSONObject("country") ?: empty)
        val province = parseAddressRegion(json.optJSONObject("province") ?: empty)
        val city = parseAddressRegion(json.optJSONObject("city") ?: empty)
        val district = parseAddressRegion(json.optJSONObject("district") ?: empty)
        val township = parseAddressRegion(json.optJSONObject("township") ?: empty)
        return LtsAddressContext(country, province, city, district, township)
    }

    /**
     * A missing "context" object is treated as empty, so the result always has a full address
     * context with blank regions.
     */
    private fun parseAddress(json: JSONObject): LtsAddress {
        return LtsAddress(
            name = json.optString("name"),
            context = parseAddressContext(json.optJSONObject("context") ?: JSONObject())
        )
    }

    /**
     * Missing fields become "" for the name and 0.0 for each coordinate, never null.
     */
    private fun parseLocationResult(
        json: JSONObject,
        source: String = "unknown",
        diagnostics: LtsLocationDiagnostics = LtsLocationDiagnostics()
    ) = LtsLocationResult(
        name = json.optString("name"),
        point = parsePoint(json.optJSONObject("point") ?: JSONObject()),
        address = parseAddress(json.optJSONObject("address") ?: JSONObject()),
        source = source,
        diagnostics = diagnostics
    )

    /**
     * Builds the placeholder result that geocodeAndReturn returns when the geocode request fails.
     * The device point is kept so the caller still has coordinates.
     */
    private fun emptyLocationResult(
        point: LtsPoint,
        source: String = "unknown",
        diagnostics: LtsLocationDiagnostics = LtsLocationDiagnostics()
    ): LtsLocationResult {
        // One blank region instance is shared by all five levels.
        val noRegion = LtsAddressRegion("", "")
        val noCtx = LtsAddressContext(noRegion, noRegion, noRegion, noRegion, noRegion)
        return LtsLocationResult("", point, LtsAddress("", noCtx), source, diagnostics)
    }

    /**
     * Converts each element of "list" into a place. The phone field may be a string or an array:
     * "" becomes an empty list, "123" becomes ["123"], and ["1","2"] is kept as is. Any other type
     * gives an empty list.
     */
    private fun parsePlaceList(arr: JSONArray): List<LtsPlaceItem> {
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            val categoriesArr = obj.optJSONArray("categories") ?: JSONArray()
            val categories = (0 until categoriesArr.length()).map { j ->
                val c = categoriesArr.getJSONObject(j)
                LtsCategory(c.optString("id"), c.optString("name"))
            }
            val phoneRaw = obj.opt("phone")
            val phone = when (phoneRaw) {
                is String -> if (phoneRaw.isEmpty()) emptyList() else listOf(phoneRaw)
                is JSONArray -> (0 until phoneRaw.length()).map { phoneRaw.getString(it) }
                else -> emptyList()
            }
            // relevance and distance use optDouble without a fallback, so missing values arrive as
            // NaN rather than 0.
            LtsPlaceItem(
                id = obj.optString("id"),

                point = parsePoint(obj.optJSONObject("point") ?: JSONObject()),
                type = obj.optString("type"),
                name = obj.optString("name"),

                code = obj.optString("code"),
                categories = categories,

                address = parseAddress(obj.optJSONObject("address") ?: JSONObject()),
                relevance = obj.optDouble("relevance"),
                distance = obj.optDouble("distance"),
                phone = phone
            )
        }
    }

    /**
     * Returns null when there is no polygon. Each vertex keeps the first two numbers of its inner
     * array and ignores any further entries.
     */
    private fun parsePolygon(arr: JSONArray?): List<List<Double>>? {
        if (arr == null) return null
        return (0 until arr.length()).map { i ->
            val pt = arr.getJSONArray(i)
            listOf(pt.getDouble(0), pt.getDouble(1))
        }
    }

    /**
     * A blank or missing city or district becomes null instead of an empty string, while adcode
     * and province stay as strings, possibly empty.
     */
    private fun parseScenarioList(arr: JSONArray): List<LtsScenarioItem> {
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            LtsScenarioItem(
                adcode   = obj.optString("adcode"),
                province = obj.optString("province"),
                city     = obj.optString("city").ifEmpty { null },
                district = obj.optString("district").ifEmpty { null },
                level    = obj.optInt("level"),
                location = parsePoint(obj.optJSONObject("location") ?: JSONObject()),
                polygon  = parsePolygon(obj.optJSONArray("polygon"))
            )
        }
    }

    /**
     * The reply is an array of groups that is flattened in order, so [[a,b],[c]] yields a, b, c.
     * Elements that are not arrays are skipped silently.
     */
    private fun parseScenarioSearchList(arr: JSONArray): List<LtsScenarioSearchItem> {
        val items = mutableListOf<LtsScenarioSearchItem>()
        for (i in 0 until arr.length()) {
            val group = arr.optJSONArray(i) ?: continue
            for (j in 0 until group.length()) {
                val obj = group.getJSONObject(j)
                items.add(
                    LtsScenarioSearchItem(
                        adcode   = obj.optString("adcode"),
                        name     = obj.optString("name"),
                        level    = obj.optInt("level"),
                        location = parsePoint(obj.optJSONObject("location") ?: JSONObject()),
                        address  = obj.optString("address"),
                        polygon  = parsePolygon(obj.optJSONArray("polygon"))
                    )
                )
            }
        }
        return items
    }

    // ================================================================
    // 公开方法：位置上报
    // ================================================================

    /**
     * 启动定位上报
     * 调用前请确保已获得定位权限。
     *
     * ```kotlin
     * lts.location(
     *     LtsLocationConfig(
     *         once = false,
     *         onSuccess = { result ->
     *             Log.d("LTS", "定位成功: ${'$'}{result.address.name}")
     *         },
     *         onError = { error ->
     *             Log.e("LTS", "定位失败: ${'$'}{error.code} ${'$'}{error.message}")
     *         }
     *     )
     * )
     * ```
     */
    fun location(config: LtsLocationConfig) {
        // A missing onError becomes a no-op, so errors are then dropped with no signal to the
        // caller.
        val onError: (LtsError) -> Unit = config.onError ?: {}

        if (!checkPrivacy(onError)) return

        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            onError(LtsError(1003, "缺少 ACCESS_FINE_LOCATION 权限"))
            return
        }

        // One-shot mode scans Wi-Fi and reports fusion on the executor while a fresh GPS fix is
        // requested in parallel. Scheduled tasks started by an earlier continuous run are not
        // stopped here.
        if (config.once) {
            executor.submit {
                // The scan and the report run in the same task, so this report always sees this
                // scan.
                wifiList = collectWifi()
                reportByFusion(config.onSuccess, onError)
            }
            startGpsOnce(config.onSuccess)
        } else {
            // A second continuous start first stops the first one, whose tasks and GPS listener
            // would otherwise be overwritten while still running.
            stopLocation()
            // Both tasks start with no delay on separate threads. The first report can therefore
            // run before the first scan finishes and find wifiList empty, since stopLocation just
            // cleared it, and then rely on cells or the GPS cache.
            wifiFuture = executor.scheduleWithFixedDelay(
                { wifiList = collectWifi() },
                0L, wifiScanInterval, TimeUnit.MILLISECONDS
            )
            reportFuture = executor.scheduleWithFixedDelay(
                { reportByFusion(config.onSuccess, onError) },
                0L, interval, TimeUnit.MILLISECONDS
            )
            startGpsContinuous(config.onSuccess)
        }
    }

    /**
     * 停止定位上报
     */
    fun stopLocation() {
        // cancel(false) lets a task that is already running finish, so its callbacks can still
        // fire after stopLocation returns.
        reportFuture?.cancel(false); reportFuture = null
        wifiFuture?.cancel(false); wifiFuture = null
        gpsListener?.let { listener ->
            try {
                val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                lm?.removeUpdates(listener)
            } catch (_: Throwable) {}
        }
        gpsListener = null
        // Cleared so a later start does not report an old scan.
        wifiList = emptyList()
    }

    // ================================================================
    // 公开方法：地址服务
    // ================================================================

    fun geocode(point: LtsPoint, from: Int = 3, callback: (LtsLocationResult?, LtsError?) -> Unit) {
        // Out-of-range values fail right away on the caller's thread. Otherwise the callback runs
        // on an executor thread.
        if (from !in 0..3) { callback(null, LtsError(-1, "Param error: from")); return }
        executor.submit {
            val payload = JSONObject().apply {
                put("point", JSONObject().apply { put("lng", point.lng); put("lat", point.lat) })
                put("from", from)
            }
            val (result, error) = post("service/geocode", payload)
            // Results from this method carry the source tag "geocode" and default empty
            // diagnostics.
            callback(if (result != null) parseLocationResult(result, "geocode") else null, error)
        }
    }

    fun geocoding(address: String, callback: (LtsGeocodingResult?, LtsError?) -> Unit) {
        executor.submit {
            val payload = JSONObject().apply { put("address", address) }
            val (result, error) = post("service/geocoding", payload)
            // optDouble without a fallback means a reply missing lat or lng gives NaN in that
            // field.
            val geo = if (result != null) LtsGeocodingResult(result.optDouble("lat"), result.optDouble("lng"), result.optString("address")) else null
            callback(geo, error)
        }
    }

    fun geoconv(points: List<LtsPoint>, from: Int = 0, callback: (LtsGeoconvResult?, LtsError?) -> Unit) {
        // Here from must be 0 to 2 and at most 10 points are allowed. An empty list passes both
        // checks and is still sent.
        if (from !in 0..2) { callback(null, LtsError(-1, "Param error: from")); return }
        if (points.size > 10) { callback(null, LtsError(-3, "Points max 10")); return }
        executor.submit {
            val arr = JSONArray()
            points.forEach { arr.put(JSONObject().apply { put("lng", it.lng); put("lat", it.lat) }) }
            val payload = JSONObject().apply { put("points", arr); put("from", from) }
            val (result, error) = post("service/geoconv", payload)
            if (result != null) {
                val listArr = result.optJSONArray("list") ?: JSONArray()
                val list = (0 until listArr.length()).map { parsePoint(listArr.getJSONObject(it)) }
                callback(LtsGeoconvResult(list), null)
            } else callback(null, error)
        }
    }

    /**
     * The keyword is sent under the "address" key, the same key that geocoding uses.
     */
    fun search(keyword: String, callback: (List<LtsPlaceItem>?, LtsError?) -> Unit) {
        executor.submit {
            val payload = JSONObject().apply { put("address", keyword) }
            val (result, error) = post("service/search", payload)
            val list = if (result != null) parsePlaceList(result.optJSONArray("list") ?: JSONArray()) else null
            callback(list, error)
        }
    }

    fun placeSearch(options: LtsPlaceSearchOptions, callback: (List<LtsPlaceItem>?, LtsError?) -> Unit) {
        // At least one of city or code must be non-empty, and when both are given both are sent.
        if (options.city.isNullOrEmpty() && options.code.isNullOrEmpty()) {
            callback(null, LtsError(-4, "Param error: code or city required"))
            return
        }
        if (!isValidPageCount(options.count)) { callback(null, LtsError(-5, "Param error: count")); return }
        executor.submit {
            val payload = JSONObject().apply {
                put("name", options.name)
                // Null options are left out of the body instead of being sent as JSON null.
                options.city?.let { put("city", it) }
                options.code?.let { put("code", it) }
                put("page", options.page); put("count", options.count)
            }
            val (result, error) = post("service/placesearch", payload)
            val list = if (result != null) parsePlaceList(result.optJSONArray("list") ?: JSONArray()) else null
            callback(list, error)
        }
    }

    fun nearbySearch(options: LtsNearbySearchOptions, callback: (List<LtsPlaceItem>?, LtsError?) -> Unit) {
        // Only from and count are checked; radius and page go to the service unchecked.
        if (options.from !in 0..3) { callback(null, LtsError(-1, "Param error: from")); return }
        if (!isValidPageCount(options.count)) { callback(null, LtsError(-5, "Param error: count")); return }
        executor.submit {
            val payload = JSONObject().apply {
                put("from", options.from)
                put("point", JSONObject().apply { put("lng", options.point.lng); put("lat", options.point.lat) })
                put("radius", options.radius)
                options.name?.let { put("name", it) }
                options.category?.let { put("category", it) }
                put("page", options.page); put("count", options.count)
            }
            val (result, error) = post("service/nearbysearch", payload)
            val list = if (result != null) parsePlaceList(result.optJSONArray("list") ?: JSONArray()) else null
            callback(list, error)
        }
    }

    fun distance(pairs: List<Pair<LtsPoint, LtsPoint>>, callback: (LtsDistanceResult?, LtsError?) -> Unit) {
        // At most 10 pairs are allowed. This limit reports code -2, while geoconv reports -3 with
        // the same text.
        if (pairs.size > 10) { callback(null, LtsError(-2, "Points max 10")); return }
        executor.submit {
            val arr = JSONArray()
            // Each pair is encoded as a two-element array [a, b] inside the outer "points" array.
            for ((a, b) in pairs) {
                val pointArr = JSONArray()
                pointArr.put(JSONObject().apply { put("lng", a.lng); put("lat", a.lat) })
                pointArr.put(JSONObject().apply { put("lng", b.lng); put("lat", b.lat) })
                arr.put(pointArr)
            }
            val payload = JSONObject().apply { put("points", arr) }
            val (result, error) = post("service/distance", payload)
            if (result != null) {
                val listArr = result.optJSONArray("list") ?: JSONArray()
                // Yields one number per element of "list", in reply order.
                val list = (0 until listArr.length()).map { listArr.getDouble(it) }
                callback(LtsDistanceResult(list), null)
            } else callback(null, error)
        }
    }

    /**
     * The address string is passed through as given, without a format check.
     */
    fun ip(ip: String, callback: (LtsIpResult?, LtsError?) -> Unit) {
        executor.submit {
            val payload = JSONObject().apply { put("ip", ip) }
            val (result, error) = post("service/ip", payload)
            val r = if (result != null) LtsIpResult(
                country  = result.optString("country"),
                province = result.optString("province"),
                city     = result.optString("city"),
                district = result.optString("district"),
                point    = parsePoint(result.optJSONObject("point") ?: JSONObject())
            ) else null
            callback(r, error)
        }
    }

    // ================================================================
    // 公开方法：scenario 区域服务
    // ================================================================

    /** 获取 scenario 区域列表。 */
    fun scenarioList(callback: (LtsScenarioResponse?, LtsError?) -> Unit) {
        executor.submit {
            // scenarioList is the one GET request, and it shares postStatus's rule that success
            // means status == 0.
            val (raw, error) = get("service/scenario/list")
            val response = if (raw != null) LtsScenarioResponse(
                dataVersion = raw.optString("data_version"),
                result = parseScenarioList(raw.optJSONArray("result") ?: JSONArray())
            ) else null
            callback(response, error)
        }
    }

    /** 获取下一级子区域。parent 为 null 时不传该参数。 */
    fun scenarioChildren(parent: String? = null, polygon: Boolean = false, callback: (LtsScenarioResponse?, LtsError?) -> Unit) {
        executor.submit {
            val payload = JSONObject().apply {
                parent?.let { put("parent", it) }
                put("polygon", polygon)
            }
            // The scenario endpoints use postStatus because they signal success through "status"
            // rather than "result".
            val (raw, error) = postStatus("service/scenario/children", payload)
            val response = if (raw != null) LtsScenarioResponse(
                dataVersion = raw.optString("data_version"),
                result = parseScenarioList(raw.optJSONArray("result") ?: JSONArray())
            ) else null
            callback(response, error)
        }
    }

    /** 按关键字搜索区域，结果按分组返回后展开。 */
    fun scenarioSearch(keyword: String, polygon: Boolean = false, callback: (LtsScenarioSearchResponse?, LtsError?) -> Unit) {
        executor.submit {
            val payload = JSONObject().apply {
                put("keyword", keyword)
                put("polygon", polygon)
            }
            // The grouped reply is flattened into one list by parseScenarioSearchList.
            val (raw, error) = postStatus("service/scenario/search", payload)
            val response = if (raw != null) LtsScenarioSearchResponse(
                dataVersion = raw.optString("data_version"),
                result = parseScenarioSearchList(raw.optJSONArray("result") ?: JSONArray())
            ) else null
            callback(response, error)
        }
    }

    // ================================================================
    // 释放资源
    // ================================================================

    fun release() {
        // Updates are stopped before the shutdown. shutdown lets tasks already submitted finish,
        // so callbacks may still arrive. Afterwards any further call that submits work fails with
        // RejectedExecutionException, so the instance is unusable.
        stopLocation()
        executor.shutdown()
    }
}
