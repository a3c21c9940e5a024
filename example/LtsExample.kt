// The library used as an app would use it: each of the 14 jobs called once against the stand-in
// service, each result or error printed on its own line. Android's host is Robolectric, so this is
// a Robolectric-run class: mvn -B test -Dtest=LtsExample
package example

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import net.pelvora.lts.Lts
import net.pelvora.lts.LtsConfig
import net.pelvora.lts.LtsError
import net.pelvora.lts.LtsLocationConfig
import net.pelvora.lts.LtsLocationResult
import net.pelvora.lts.LtsNearbySearchOptions
import net.pelvora.lts.LtsPlaceItem
import net.pelvora.lts.LtsPlaceSearchOptions
import net.pelvora.lts.LtsPoint
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.LtsServiceStub

@RunWith(RobolectricTestRunner::class)
class LtsExample {

    /**
     * Turns one callback call into one printed line: the callback queues each (result, error)
     * pair, and the caller blocks for the first one only. Any later answers stay in this call's
     * own queue and are dropped, which is why a continuous location prints just its first report.
     */
    private fun <T> show(job: String, format: (T) -> Any? = { it }, start: ((T?, LtsError?) -> Unit) -> Unit) {
        val answers = LinkedBlockingQueue<Pair<T?, LtsError?>>()
        start { result, error -> answers.add(result to error) }
        // After 10 seconds with no answer, the line reads "error -1 no answer".
        val (result, error) = answers.poll(10, TimeUnit.SECONDS) ?: (null to LtsError(-1, "no answer"))
        println("$job: " + if (result != null) format(result) else "error ${error?.code} ${error?.msg}")
    }

    /**
     * Adapts lts.location to show's callback shape: a result arrives with a null error, and an
     * error arrives with a null result.
     */
    private fun location(lts: Lts, once: Boolean): (((LtsLocationResult?, LtsError?) -> Unit) -> Unit) =
        { done -> lts.location(LtsLocationConfig(once, { done(it, null) }, { done(null, it) })) }

    /**
     * The distance is cut to whole metres, so 565.4 gives " (565 m)". Keyword search gives a NaN
     * distance and so only the bare name.
     */
    private val names = { places: List<LtsPlaceItem> -> places.map { it.name + if (it.distance.isNaN()) "" else " (${it.distance.toInt()} m)" } }

    @Test
    fun run() {
        val stub = LtsServiceStub.start()
        val context = RuntimeEnvironment.getApplication()
        // The app's part: the location permission, one access point in range and a last GPS fix.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With a single access point, the weighted centre that LtsServiceStub computes is that
        // access point's own point, whatever its level.
        shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .setScanResults(listOf(ScanResult().apply { BSSID = "00:11:22:33:44:01"; level = -55 }))
        // This is the cached fix that LocationJobsTest expects the job to fall back on when no
        // access point or cell gives an answer.
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(
            LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { longitude = 116.3977; latitude = 39.9135 })
        val lts = Lts(context, LtsConfig("example-token", stub.baseUrl))
        val tiananmen = LtsPoint(116.403874, 39.914889)

        // Privacy is shown but not agreed, so step 1 is expected to print an error; readiness
        // needs both show flags and the agreement.
        Lts.updatePrivacyShow(context, true, true)
        show("1 privacy gate, before agreeing", start = location(lts, true))
        Lts.updatePrivacyAgree(context, true)
        println("1 privacy gate: ready ${Lts.isPrivacyReady()}")
        show("2 one-shot location", { "${it.source} ${it.name}, ${it.address.name}" }, location(lts, true))
        show("3 continuous location, first report", { "${it.source} ${it.name}" }, location(lts, false))
        // Ends the job from step 3, whose later reports would otherwise keep going into that
        // step's dropped queue.
        lts.stopLocation()
        // The point is given in system 3, the service's own, which LtsServiceStub does not
        // convert.
        show("4 reverse geocode", { "${it.name}, ${it.address.name}" }) { lts.geocode(tiananmen, 3, it) }
        show("5 geocoding") { lts.geocoding("广州市天河城", it) }
        show("6 coordinate conversion, WGS-84 to GCJ-02") { lts.geoconv(listOf(LtsPoint(116.3913, 39.9075)), 0, it) }
        show("7 keyword search", names) { lts.search("国贸", it) }
        show("8 place search in Guangzhou", names) { lts.placeSearch(LtsPlaceSearchOptions("", city = "广州", count = 5), it) }
        show("9 nearby search", names) { lts.nearbySearch(LtsNearbySearchOptions(tiananmen, 1500, count = 10), it) }
        show("10 distance, Beijing to Guangzhou") { lts.distance(listOf(tiananmen to LtsPoint(113.3265, 23.1325)), it) }
        show("11 IP location") { lts.ip("36.110.1.1", it) }
        // Takes the most specific level given; empty levels are expected as null, as
        // ServiceJobsTest checks.
        show("12 region list", { r -> r.result.map { "${it.adcode} ${it.district ?: it.city ?: it.province}" } }) { lts.scenarioList(it) }
        show("13 child regions of Guangzhou", { r -> r.result.map { "${it.adcode} ${it.district}" } }) { lts.scenarioChildren("440100", false, it) }
        show("14 region search", { r -> r.result.map { "${it.adcode} ${it.address}" } }) { lts.scenarioSearch("广", false, it) }
        lts.release()
        stub.stop()
    }
}
