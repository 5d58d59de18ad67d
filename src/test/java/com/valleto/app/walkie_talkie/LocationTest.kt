/*
 * Checks which fix MainActivity answers to the Dart side's audio.getCurrentLocation call, under
 * Robolectric's shadow LocationManager. Tests launch the activity through DartSide, feed fixes
 * either as per-provider last-known locations or as simulated live updates, then read the accuracy
 * in the answer. They cover the choice among last-known fixes, when a live fix replaces the kept
 * one, and the permission request made at launch.
 */
package com.valleto.app.walkie_talkie

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER, LocationManager.FUSED_PROVIDER)

    @Before
    fun allowLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * JUnit makes a new instance for each test, so each test's first fix has index 0 and latitude
     * exactly 23.0, which is what the first test expects.
     */
    private var fixes = 0

    // Each fix a few metres and 3 s from the last, as live updates ask for at least 1 m and 2 s.
    private fun fix(accuracy: Float?, ageMs: Long = 0, provider: String = LocationManager.GPS_PROVIDER) = Location(provider).apply {
        elapsedRealtimeNanos = 3_000_000_000L * fixes
        latitude = 23.0 + 0.0001 * fixes++
        longitude = 72.5
        // The ages the tests speak of are these wall-clock offsets; a null accuracy leaves the
        // Location with no accuracy at all.
        time = System.currentTimeMillis() - ageMs
        if (accuracy != null) this.accuracy = accuracy
    }

    /**
     * The cast fails on a null answer, so this is used only once some fix exists; the accuracy
     * comes back as a Double.
     */
    private fun DartSide.accuracy() = (call("audio", "getCurrentLocation").value as Map<*, *>)["acc"]

    @Test
    fun currentLocationAnswersTheBestFixOrNull() {
        val dart = DartSide.launch()
        assertNull(dart.call("audio", "getCurrentLocation").value)
        locations.simulateLocation(fix(8f))
        dart.idle()
        assertEquals(mapOf("lat" to 23.0, "lon" to 72.5, "acc" to 8.0), dart.call("audio", "getCurrentLocation").value)
    }

    @Test
    fun choiceOfTheLastKnownFix() {
        val dart = DartSide.launch()
        fun lastKnown(vararg fixes: Location?) {
            // Fixes go to GPS, network, passive and fused in that order; providers past the given
            // fixes get null, which clears earlier ones.
            providers.forEachIndexed { i, provider -> locations.setLastKnownLocation(provider, fixes.getOrNull(i)) }
        }
        // A fresh fix within 45 m beats a more accurate one over 15 minutes old.
        lastKnown(fix(12f, 120_000), fix(5f, 20 * 60_000L))
        assertEquals(12.0, dart.accuracy())
        // Without one, the most accurate within 100 m of any age.
        lastKnown(fix(150f), fix(60f, 3_600_000))
        // 150 m fails the 100 m bound, so the hour-old 60 m fix wins.
        assertEquals(60.0, DartSide.launch().accuracy())
        // Else the most accurate of all; a fix without accuracy counts as 10 m.
        lastKnown(fix(300f), fix(200f))
        assertEquals(200.0, DartSide.launch().accuracy())
        lastKnown(fix(null))
        assertEquals(10.0, DartSide.launch().accuracy())
    }

    @Test
    fun liveFixesReplaceTheKeptOneByTheirRules() {
        val dart = DartSide.launch()
        fun live(fix: Location) {
            locations.simulateLocation(fix)
            dart.idle()
            // Clearing the last-known fixes leaves only the fix the activity kept from live
            // updates to answer.
            providers.forEach { locations.setLastKnownLocation(it, null) }
        }
        live(fix(30f, 30_000))
        // Worse and only 10 s newer: ignored.
        live(fix(60f, 20_000))
        assertEquals(30.0, dart.accuracy())
        // Worse but over 20 s newer: kept.
        live(fix(60f, 0))
        assertEquals(60.0, dart.accuracy())
        // Within 45 m: kept even though the time is older.
        live(fix(40f, 50_000))
        assertEquals(40.0, dart.accuracy())
    }

    @Test
    fun deniedPermissionsAreAskedOnceNotOnEachResume() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        val dart = DartSide.launch()
        val asked = shadowOf(dart.activity).lastRequestedPermission
        // One request asks for audio, fine location and coarse location, in that order.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        dart.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        dart.controller.pause().resume()
        // The same request object shows that the resume asked for nothing new.
        assertSame(asked, shadowOf(dart.activity).lastRequestedPermission)
    }
}
