package com.valleto.app.walkie_talkie

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun <T> service(name: String): T = @Suppress("UNCHECKED_CAST") (app.getSystemService(name) as T)

    @Test
    fun startInstallsEverythingAndDestroyReleasesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        val sensors = shadowOf(service<SensorManager>(Context.SENSOR_SERVICE))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY))
        val wifi = shadowOf(service<WifiManager>(Context.WIFI_SERVICE))
        val location = shadowOf(service<LocationManager>(Context.LOCATION_SERVICE))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val telephony = shadowOf(service<TelephonyManager>(Context.TELEPHONY_SERVICE))
        val dart = DartSide.launch()

        assertEquals("2.0.3", (dart.call("app_info", "getPackageInfo").value as Map<*, *>)["versionName"])
        assertEquals(2, wifi.activeLockCount)
        assertEquals(1, sensors.listeners.size)
        assertTrue(telephony.lastTelephonyCallback != null)
        assertTrue(shadowOf(app).hasReceiverForIntent(Intent(Intent.ACTION_HEADSET_PLUG)))
        assertTrue(shadowOf(app).hasReceiverForIntent(Intent("com.valleto.app.PIP_TOGGLE_TALK")))
        assertFalse(location.locationUpdateListeners.isEmpty())

        // The one-time overlay prompt; the choice is kept.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("ENABLE ONCE", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        dart.idle()
        val prefs = app.getSharedPreferences("mobiwoki_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("has_decided_overlay_permission", false))
        assertTrue(prefs.getBoolean("prefer_standard_pip", false))

        dart.controller.pause().stop().destroy()
        assertEquals(0, wifi.activeLockCount)
        assertTrue(sensors.listeners.isEmpty())
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(Intent.ACTION_HEADSET_PLUG)))
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent("com.valleto.app.PIP_TOGGLE_TALK")))
        assertTrue(location.locationUpdateListeners.isEmpty())
    }

    @Test
    fun joinLinkAtColdStartIsAnsweredOnceAndALaterOneIsSent() {
        val dart = DartSide.launch(DartSide.linkIntent("mobiwoki://join/abc"))
        assertEquals("mobiwoki://join/abc", dart.call("audio", "getInitialJoinLink").value)
        assertNull(dart.call("audio", "getInitialJoinLink").value)

        dart.controller.newIntent(DartSide.linkIntent("https://walkie-invite.example/x"))
        assertEquals("https://walkie-invite.example/x", dart.last("audio.onIncomingJoinLink"))
    }

    @Test
    fun joinLinkPatterns() {
        val accepted = listOf("https://a.example/join?c=1", "https://a.example/j/abc", "walkietalkie://c/1", "mobiwoki://c/1", "https://walkie-invite.example/x")
        for (link in accepted) {
            val dart = DartSide.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName(DartSide.PACKAGE, MainActivity::class.java.name))
            assertEquals(link, dart.call("audio", "getInitialJoinLink").value)
            dart.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            assertEquals(link, dart.last("audio.onIncomingJoinLink"))
        }
        val dart = DartSide.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://a.example/other")).setClassName(DartSide.PACKAGE, MainActivity::class.java.name))
        assertNull(dart.call("audio", "getInitialJoinLink").value)
        dart.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://a.example/jo")))
        assertFalse(dart.events.contains("audio.onIncomingJoinLink"))
    }

    @Test
    fun foregroundServiceRunsWithItsNotificationAndMicrophoneWhenAsked() {
        val dart = DartSide.launch()
        val activity = shadowOf(dart.activity)
        assertEquals(true, dart.call("foreground_service", "startService").value)
        val plain = Robolectric.buildService(WalkieForegroundService::class.java, activity.nextStartedService).create().startCommand(0, 1)
        assertTrue(shadowOf(plain.get()).lastForegroundNotification != null)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, plain.get().foregroundServiceType)

        dart.call("audio", "setMicrophoneForegroundService", "enabled" to true)
        val mic = Robolectric.buildService(WalkieForegroundService::class.java, activity.nextStartedService).create().startCommand(0, 2)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, mic.get().foregroundServiceType)

        dart.call("foreground_service", "stopService")
        assertEquals(WalkieForegroundService::class.java.name, activity.nextStoppedService.component!!.className)
        mic.destroy()
        assertTrue(shadowOf(mic.get()).isForegroundStopped)
        assertTrue(shadowOf(mic.get()).notificationShouldRemoved)
    }

    @Test
    fun batteryOptimizationMethods() {
        val dart = DartSide.launch()
        shadowOf(service<PowerManager>(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, dart.call("battery_optimization", "isIgnoringBatteryOptimizations").value)
        assertEquals(true, dart.call("battery_optimization", "requestIgnoreBatteryOptimizations").value)
        val request = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:" + app.packageName, request.dataString)
        assertEquals(false, dart.call("battery_optimization", "isBatteryOptimizationDismissed").value)
        dart.call("battery_optimization", "dismissBatteryOptimizationPrompt")
        assertEquals(true, dart.call("battery_optimization", "isBatteryOptimizationDismissed").value)
        assertEquals(android.os.Build.MANUFACTURER.lowercase(), dart.call("battery_optimization", "getDeviceManufacturer").value)
        assertEquals(true, dart.call("battery_optimization", "openAppSettings").value)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(dart.activity).nextStartedActivity.action)
    }

    @Test
    fun appInfoAnswersTheManifestVersion() {
        val info = DartSide.launch().call("app_info", "getPackageInfo").value as Map<*, *>
        assertEquals(mapOf("versionName" to "2.0.3", "versionCode" to 203L), info)
    }

    @Test
    fun setActiveIconSwitchesTheLauncherAlias() {
        val dart = DartSide.launch()
        val normal = ComponentName(app, "${DartSide.PACKAGE}.LauncherIcon")
        val active = ComponentName(app, "${DartSide.PACKAGE}.LauncherIconActive")
        assertEquals(true, dart.call("icon", "setActiveIcon", "active" to true).value)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(active))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(normal))
        dart.call("icon", "setActiveIcon", "active" to false)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(active))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(normal))
    }

    @Test
    fun pickGoogleAccountAnswersTheChosenNameOrNull() {
        val dart = DartSide.launch()
        val activity = shadowOf(dart.activity)
        val picked = dart.call("audio", "pickGoogleAccount")
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "a@example.com"))
        assertEquals("a@example.com", picked.value)

        val cancelled = dart.call("audio", "pickGoogleAccount")
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(1, cancelled.answered)
        assertNull(cancelled.value)
    }

    @Test
    fun shareSendsTheQrImageThroughTheFileProviderWithTheText() {
        val dart = DartSide.launch()
        val qr = byteArrayOf(1, 2, 3, 4)
        assertEquals(true, dart.call("audio", "shareQrAndLink", "qrBytes" to qr, "text" to "Join CH 7", "whatsappOnly" to true).value)
        val send = shadowOf(dart.activity).nextStartedActivity
        assertEquals("com.whatsapp", send.`package`)
        assertEquals("Join CH 7", send.getStringExtra(Intent.EXTRA_TEXT))
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${DartSide.PACKAGE}.fileprovider", uri.authority)
        assertArrayEquals(qr, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

        // From a file, to every app through the chooser.
        val file = java.io.File(app.filesDir, "qr.png").apply { writeBytes(byteArrayOf(9, 8)) }
        dart.call("audio", "shareQrAndLink", "filePath" to file.path, "text" to "Join")
        val chosen = shadowOf(dart.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", chosen.type)
        assertArrayEquals(byteArrayOf(9, 8), app.contentResolver.openInputStream(chosen.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!.use { it.readBytes() })

        // Text alone without an image.
        app.cacheDir.listFiles()!!.forEach { it.delete() }
        dart.call("audio", "shareQrAndLink", "filePath" to "/missing.png", "text" to "Join")
        val text = shadowOf(dart.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", text.type)
        assertEquals("Join", text.getStringExtra(Intent.EXTRA_TEXT))
        assertNull(text.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun videoThumbnailAndPlayer() {
        val dart = DartSide.launch()
        ShadowMediaMetadataRetriever.addFrame("/video.mp4", 200_000L, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888))
        val jpeg = dart.call("audio", "extractVideoThumbnail", "path" to "/video.mp4").value as ByteArray
        val thumbnail = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(360, thumbnail.width)
        assertEquals(202, thumbnail.height)
        assertNull(dart.call("audio", "extractVideoThumbnail", "videoPath" to " ").value)

        assertEquals(false, dart.call("audio", "playVideoDialog", "path" to "/missing.mp4").value)
        val video = java.io.File(app.filesDir, "v.mp4").apply { writeBytes(byteArrayOf(0)) }
        assertEquals(true, dart.call("audio", "playVideoDialog", "path" to video.path, "title" to "Asha").value)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertNotNull(dialog.window!!.decorView.find("🎥 Asha"))
    }

    @Test
    fun hotspotOpensTetheringElseWirelessSettings() {
        val dart = DartSide.launch()
        assertEquals(true, dart.call("audio", "openHotspotSettings").value)
        assertEquals("android.settings.TETHER_SETTINGS", shadowOf(dart.activity).nextStartedActivity.action)

        shadowOf(app).checkActivities(true)
        val settings = ComponentName("com.android.settings", "com.android.settings.Wireless")
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        shadowOf(app.packageManager).addIntentFilterForActivity(settings, IntentFilter("android.settings.WIRELESS_SETTINGS").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        assertEquals(true, dart.call("audio", "openHotspotSettings").value)
        assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(dart.activity).nextStartedActivity.action)
    }
}
