/*
 * Runs each non-location job once against LtsServiceStub through call from LtsStubTest, and checks
 * the values the service computes from its data, its coordinate formulas and its great-circle
 * distance. The last three tests take the other path: argument checks that fail with negative
 * codes, service failures passed on with their code and message, and the shapes the phone field
 * may take.
 */
package net.pelvora.lts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ServiceJobsTest : LtsStubTest() {

    private val tiananmen = LtsPoint(116.403874, 39.914889)

    @Test
    fun geocodeGivesNearestPlaceAndAddress() {
        // A WGS-84 fix (from 0) is converted to the data's GCJ-02 before the look-up.
        val (r, e) = call<LtsLocationResult> { lts.geocode(LtsPoint(116.3977, 39.9135), 0, it) }
        assertNull(e)
        assertEquals("天安门广场", r!!.name)
        // r.point is the converted fix itself; only the name comes from the nearest place within
        // 1000 m.
        assertEquals(116.40394, r.point.lng, 1e-5)
        assertEquals("北京市东城区东华门街道东长安街", r.address.name)
        val ctx = r.address.context
        // The address name above holds 北京市 once, since equal neighbouring names in the chain are
        // joined only once.
        assertEquals(listOf("中国", "北京市", "北京市", "东城区", "东华门街道"),
            listOf(ctx.country, ctx.province, ctx.city, ctx.district, ctx.township).map { it.name })
        assertEquals("110101001", ctx.township.code)
    }

    @Test
    fun geocodingGivesPointOfAddress() {
        val (r, e) = call<LtsGeocodingResult> { lts.geocoding("广州市天河城", it) }
        assertNull(e)
        assertEquals(LtsGeocodingResult(23.1325, 113.3265, "广东省广州市天河区石牌街道天河路208号"), r)
    }

    @Test
    fun geoconvConvertsInOrder() {
        // Longitude 2.35 lies below the 72.004 bound, and outside that bound the WGS-84 conversion
        // leaves a point as it is.
        val (r, e) = call<LtsGeoconvResult> { lts.geoconv(listOf(LtsPoint(116.3913, 39.9075), LtsPoint(2.35, 48.85)), 0, it) }
        assertNull(e)
        assertEquals(116.397541, r!!.list[0].lng, 1e-6)
        assertEquals(39.908901, r.list[0].lat, 1e-6)
        assertEquals(LtsPoint(2.35, 48.85), r.list[1]) // outside China, WGS-84 is kept
        // This BD-09 input is the Tiananmen point plus the 0.0065 and 0.006 offsets that the
        // conversion removes. Its small rotation terms leave the result about 0.00013 and 0.00034
        // off that point.
        val (bd, _) = call<LtsGeoconvResult> { lts.geoconv(listOf(LtsPoint(116.410374, 39.920889)), 2, it) }
        assertEquals(116.404005, bd!!.list[0].lng, 1e-6)
        assertEquals(39.914552, bd.list[0].lat, 1e-6)
    }

    @Test
    fun searchFindsPlacesBestFirst() {
        val (r, e) = call<List<LtsPlaceItem>> { lts.search("国贸", it) }
        assertNull(e)
        assertEquals(listOf("国贸大厦", "北京国贸大酒店"), r!!.map { it.name })
        // Relevance is keyword length over name length: 2/4 = 0.5 for 国贸大厦 and 2/7 ≈ 0.29 for
        // 北京国贸大酒店.
        assertTrue(r[0].relevance > r[1].relevance && r[0].relevance <= 1.0)
        assertEquals(LtsCategory("120000", "商务住宅"), r[0].categories.single())
        // Keyword search answers carry no distance, which is expected to read as NaN.
        assertTrue(r[0].distance.isNaN())
    }

    @Test
    fun placeSearchKeepsToCity() {
        val (r, e) = call<List<LtsPlaceItem>> { lts.placeSearch(LtsPlaceSearchOptions("酒", city = "广州"), it) }
        assertNull(e)
        assertEquals(listOf("P09"), r!!.map { it.id })
        assertEquals("440104004", r[0].code)
    }

    @Test
    fun nearbySearchGivesNearestFirstAndFiltersByCategory() {
        val (r, e) = call<List<LtsPlaceItem>> { lts.nearbySearch(LtsNearbySearchOptions(tiananmen, 1500), it) }
        assertNull(e)
        assertEquals(listOf("天安门广场", "王府井百货", "故宫博物院"), r!!.map { it.name })
        assertEquals(0.0, r[0].distance, 1e-6)
        assertEquals(565.0, r[1].distance, 5.0)
        val (sights, _) = call<List<LtsPlaceItem>> {
            lts.nearbySearch(LtsNearbySearchOptions(tiananmen, 1500, category = "旅游景点", count = 5), it)
        }
        // The category option matches either a category's id or its name.
        assertEquals(listOf("天安门广场", "故宫博物院"), sights!!.map { it.name })
    }

    @Test
    fun distanceGivesOnePerPair() {
        val (r, e) = call<LtsDistanceResult> {
            lts.distance(listOf(LtsPoint(0.0, 0.0) to LtsPoint(1.0, 0.0), tiananmen to tiananmen), it)
        }
        assertNull(e)
        assertEquals(2, r!!.list.size)
        // One degree of longitude on the equator is 6371000 × π / 180 ≈ 111195 m.
        assertEquals(111195.0, r.list[0], 1.0)
        assertEquals(0.0, r.list[1], 1e-9)
    }

    @Test
    fun ipGivesRegion() {
        val (r, e) = call<LtsIpResult> { lts.ip("113.108.20.7", it) }
        assertNull(e)
        assertEquals(LtsIpResult("中国", "广东省", "广州市", "天河区", LtsPoint(113.335367, 23.13559)), r)
    }

    @Test
    fun scenarioListGivesRegionsWithEmptyLevelsAsNull() {
        val (r, e) = call<LtsScenarioResponse> { lts.scenarioList(it) }
        assertNull(e)
        assertEquals("20261201", r!!.dataVersion)
        // Only levels 1 to 3 are listed; the country and the townships are left out.
        assertEquals(8, r.result.size)
        val guangdong = r.result.first { it.adcode == "440000" }
        assertEquals(Triple("广东省", null, null), Triple(guangdong.province, guangdong.city, guangdong.district))
        val dongcheng = r.result.first { it.adcode == "110101" }
        assertEquals(Triple("北京市", "北京市", "东城区"), Triple(dongcheng.province, dongcheng.city, dongcheng.district))
        assertNull(dongcheng.polygon)
    }

    @Test
    fun scenarioChildrenGivesNextLevelWithPolygonOnlyWhenAsked() {
        val (r, e) = call<LtsScenarioResponse> { lts.scenarioChildren("440100", true, it) }
        assertNull(e)
        assertEquals(listOf("440104", "440106"), r!!.result.map { it.adcode })
        assertEquals(listOf(113.23, 23.1), r.result[0].polygon!![0])
        // A null parent gives the country's children, which are the two provinces.
        val (top, _) = call<LtsScenarioResponse> { lts.scenarioChildren(null, false, it) }
        assertEquals(listOf("110000", "440000"), top!!.result.map { it.adcode })
        assertNull(top.result[0].polygon)
    }

    @Test
    fun scenarioSearchFlattensGroupsByLevel() {
        val (r, e) = call<LtsScenarioSearchResponse> { lts.scenarioSearch("东", false, it) }
        assertNull(e)
        // The service answers one group per level from 1 to 3. The expected list joins them in
        // level order, with no city matching.
        assertEquals(listOf("440000" to 1, "110101" to 3), r!!.result.map { it.adcode to it.level })
        assertEquals("北京市东城区", r.result[1].address)
    }

    @Test
    fun parameterChecksRefuseBeforeAnyRequest() {
        val far = LtsPoint(0.0, 0.0)
        val codes = listOf(
            call<LtsLocationResult> { lts.geocode(far, 4, it) },
            call<List<LtsPlaceItem>> { lts.nearbySearch(LtsNearbySearchOptions(far, 10, from = 5), it) },
            call<List<LtsPlaceItem>> { lts.nearbySearch(LtsNearbySearchOptions(far, 10, count = 7), it) },
            call<LtsGeoconvResult> { lts.geoconv(listOf(far), 3, it) },
            call<LtsGeoconvResult> { lts.geoconv(List(11) { far }, 0, it) },
            call<LtsDistanceResult> { lts.distance(List(11) { far to far }, it) },
            call<List<LtsPlaceItem>> { lts.placeSearch(LtsPlaceSearchOptions("x", city = ""), it) },
            call<List<LtsPlaceItem>> { lts.placeSearch(LtsPlaceSearchOptions("x", code = "440100", count = 7), it) }
        ).map { (result, error) -> assertNull(result); error!!.code }
        // None of these negative codes is one that LtsServiceStub sends, and it would accept from
        // 3 for geoconv, so each refusal is expected from Lts itself.
        assertEquals(listOf(-1, -1, -5, -1, -3, -2, -4, -5), codes)
    }

    @Test
    fun serviceErrorsArePassedOn() {
        val anonymous = Lts(context, LtsConfig("", stub.baseUrl))
        // LtsServiceStub answers HTTP status 401 when the Authorization header holds no token
        // after Bearer. The expected error carries that status in both its code and its message.
        assertEquals(LtsError(401, "HTTP 401"), call<LtsIpResult> { anonymous.ip("113.108.20.7", it) }.second)
        anonymous.release()
        // These come back with HTTP 200 and the code in the body, as result for most jobs and as
        // status for scenario jobs, and are expected to arrive unchanged.
        assertEquals(LtsError(3, "no region for IP 192.0.2.1"), call<LtsIpResult> { lts.ip("192.0.2.1", it) }.second)
        assertEquals(LtsError(3, "unknown region 999999"), call<LtsScenarioResponse> { lts.scenarioChildren("999999", false, it) }.second)
    }

    @Test
    fun phoneIsReadAsStringArrayOrEmpty() {
        val (r, _) = call<List<LtsPlaceItem>> { lts.placeSearch(LtsPlaceSearchOptions("", code = "110101"), it) }
        // The data's phone value is passed on as it stands. A list is expected either way, and it
        // is empty for 王府井百货.
        assertEquals(mapOf("天安门广场" to listOf("010-65118888"), "故宫博物院" to listOf("010-85007938", "010-85007114"), "王府井百货" to emptyList()),
            r!!.associate { it.name to it.phone })
    }
}
