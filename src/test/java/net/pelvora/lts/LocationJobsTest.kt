/*
 * Drives the location job through Robolectric's shadow Wi-Fi, telephony and location services
 * against LtsServiceStub, checking which source answers and what diagnostics come with it. Both
 * callbacks of the shared one-shot config feed one queue. next() takes the oldest answer or fails
 * after 10 seconds, and each test casts that answer to the type it expects. Simulated fixes reach
 * the job only once the main looper is idled.
 */
package net.pelvora.lts

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.telephony.TelephonyManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder

class LocationJobsTest : LtsStubTest() {

    /**
     * JUnit builds a new instance per test, so each test starts with an empty queue.
     */
    private val answers = LinkedBlockingQueue<Any>()
    private val config = LtsLocationConfig(true, { answers.add(it) }, { answers.add(it) })
    private val locations = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    @Before
    fun grantLocation() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * Every access point gets level -50. If that level is sent on as the signal, LtsServiceStub
     * weighs each one as 120 - 50 = 70, and equal weights make the fused point a plain average.
     */
    private fun scan(vararg macs: String) = shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        .setScanResults(macs.map { mac -> ScanResult().apply { BSSID = mac; level = -50 } })

    /** A WGS-84 fix that the data's GCJ-02 puts at Tiananmen Square. */
    private fun gpsFix() = Location(LocationManager.GPS_PROVIDER).apply { longitude = 116.3977; latitude = 39.9135 }

    private fun next(): Any = answers.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no answer")

    @Test
    fun onceGivesFusionThenFreshGps() {
        scan("00:11:22:33:44:01", "00:11:22:33:44:02")
        val cell = CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("00").setTac(4101).setCi(12345).build()
        shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
            .setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(cell).build()))
        lts.location(config)

        val fusion = next() as LtsLocationResult
        assertEquals("fusion", fusion.source)
        assertEquals("天安门广场", fusion.name)
        assertEquals("110101001", fusion.address.context.township.code)
        // The expected counts match the two access points and the one cell set up above.
        assertEquals(LtsLocationDiagnostics(2, 1), fusion.diagnostics)

        locations.simulateLocation(gpsFix())
        shadowOf(Looper.getMainLooper()).idle()
        val fresh = next() as LtsLocationResult
        assertEquals("gps-fresh", fresh.source)
        assertEquals("北京市东城区东华门街道东长安街", fresh.address.name)
    }

    @Test
    fun fallsBackToLastGpsFix() {
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsFix())
        lts.location(config)
        val empty = next() as LtsLocationResult
        // With nothing scanned and no cell, the cached fix answers and is still geocoded to a
        // place name.
        assertEquals(listOf("gps-cache", "wifi-cell-empty", "天安门广场"), listOf(empty.source, empty.diagnostics.fallbackReason, empty.name))

        // This address is expected to be unknown to the service, so the request fails and the job
        // again falls back to the cached fix.
        scan("aa:bb:cc:dd:ee:ff")
        lts.location(config)
        val failed = next() as LtsLocationResult
        assertEquals(LtsLocationDiagnostics(1, 0, "fusion-request-failed"), failed.diagnostics)
        assertEquals("gps-cache", failed.source)

        // With no cached fix left, an error is the only answer.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        lts.location(config)
        assertEquals(10010, (next() as LtsError).code)
    }

    @Test
    fun continuousReportsUntilStopped() {
        val continuous = Lts(context, LtsConfig("token", stub.baseUrl, interval = 100, wifiScanInterval = 50))
        scan("00:11:22:33:44:03")
        val reports = AtomicInteger()
        val start = LtsLocationConfig(false, {
            if (reports.incrementAndGet() == 2) continuous.stopLocation() // from the report itself, so no run is in progress
            answers.add(it)
        })
        continuous.location(start)
        continuous.location(start) // a second start without stopLocation still leaves one stop enough
        assertEquals(listOf("天河城", "天河城"), listOf(next(), next()).map { (it as LtsLocationResult).name })
        locations.simulateLocation(gpsFix())
        shadowOf(Looper.getMainLooper()).idle()
        // Half a second without a report after a new fix is taken to show that one stop ended both
        // starts.
        assertNull(answers.poll(500, TimeUnit.MILLISECONDS))
        continuous.release()
    }
}
