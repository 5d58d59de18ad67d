package com.valleto.app.walkie_talkie

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder.AudioSource
import android.media.session.MediaSession
import android.telephony.TelephonyManager
import android.view.KeyEvent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val written: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())

    private fun sampleAt(bytes: ByteArray, i: Int) = (bytes[2 * i].toInt() and 0xFF) or (bytes[2 * i + 1].toInt() shl 8)

    private fun launchForPlayback(): DartSide {
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written += data }
        return DartSide.launch()
    }

    // The first written block that is not the trailing silence.
    private fun DartSide.played(): ByteArray {
        waitFor { written.any { b -> b.any { it.toInt() != 0 } } }
        return written.first { b -> b.any { it.toInt() != 0 } }
    }

    @Test
    fun playbackWritesBoostedPcmToTheAudioTrack() {
        val dart = launchForPlayback()
        assertEquals(true, dart.call("audio", "initAudioTrack", "sampleRate" to 16000).value)
        assertEquals(true, dart.call("audio", "writePcm", "data" to pcm(10_000)).value)
        // Gain 2.85 takes 10000 to 28500, softened above 24000 to about 28142.
        assertEquals(28_142.0, sampleAt(dart.played(), 0).toDouble(), 2.0)
        assertEquals(false, dart.call("audio", "writePcm", "data" to ByteArray(0)).value)
    }

    @Test
    fun speakerBoostRules() {
        val dart = launchForPlayback()
        // Near-silence is not raised.
        dart.call("audio", "writePcm", "data" to pcm(100))
        assertEquals(100, sampleAt(dart.played(), 0))
        written.clear()
        // A loud chunk gets at least 1.35x and never passes 32767.
        dart.call("audio", "writePcm", "data" to pcm(30_000))
        assertEquals(32_369.0, sampleAt(dart.played(), 0).toDouble(), 2.0)
        written.clear()
        // A negative peak is boosted like a positive one.
        dart.call("audio", "writePcm", "data" to pcm(-10_000))
        assertEquals(-28_142.0, (sampleAt(dart.played(), 0).toShort()).toDouble(), 2.0)
        written.clear()
        // The earpiece route plays the chunk as it is.
        dart.call("audio", "setEarpieceMode", "enabled" to true)
        dart.call("audio", "writePcm", "data" to pcm(10_000))
        assertEquals(10_000, sampleAt(dart.played(), 0))
    }

    @Test
    fun stopAudioTrackDropsWhatIsQueued() {
        val dart = launchForPlayback()
        dart.call("audio", "initAudioTrack")
        // Holding the activity's lock stalls the route rebuild on the audio thread, so the chunks wait in the queue.
        synchronized(dart.activity) {
            dart.call("audio", "setEarpieceMode", "enabled" to false)
            dart.call("audio", "writePcm", "data" to pcm(5_000))
            dart.call("audio", "stopAudioTrack")
        }
        dart.call("audio", "writePcm", "data" to pcm(7_000))
        val played = dart.played()
        assertTrue(sampleAt(played, 0) > 7_000)
        assertEquals(1, written.count { b -> b.any { it.toInt() != 0 } })
    }

    @Test
    fun phoneCallsAreSentAndARingDropsQueuedPlayback() {
        val dart = launchForPlayback()
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        dart.call("audio", "initAudioTrack")
        synchronized(dart.activity) {
            dart.call("audio", "setEarpieceMode", "enabled" to false)
            dart.call("audio", "writePcm", "data" to pcm(5_000))
            telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        }
        dart.idle()
        assertEquals("RINGING", dart.last("call_state.onPhoneStateChanged"))
        dart.call("audio", "writePcm", "data" to pcm(6_000))
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        dart.idle()
        assertEquals("OFFHOOK", dart.last("call_state.onPhoneStateChanged"))
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        dart.idle()
        assertEquals("IDLE", dart.last("call_state.onPhoneStateChanged"))
        dart.call("audio", "writePcm", "data" to pcm(7_000))
        assertTrue(sampleAt(dart.played(), 0) > 7_000)
        assertEquals(1, written.count { b -> b.any { it.toInt() != 0 } })
    }

    @Test
    fun proximityAndManualEarpieceChooseTheRoute() {
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        ReflectionHelpers.setField(sensor, "mMaxRange", 5f)
        sensors.addSensor(sensor)
        val dart = DartSide.launch()
        fun proximity(distance: Float) = sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(distance)).build())

        proximity(0f)
        assertEquals(true, dart.last("audio.onProximityEarChanged"))
        assertEquals(mapOf("isNear" to true, "distance" to 0.0), dart.last("audio.onProximityStateChanged"))
        assertEquals(mapOf("isNear" to true, "distance" to 0.0), dart.call("audio", "getProximityState").value)
        dart.waitFor { audioManager.mode == AudioManager.MODE_IN_COMMUNICATION }
        // The same reading again changes nothing.
        val count = dart.events.size
        proximity(1f)
        assertEquals(count, dart.events.size)

        proximity(5f)
        assertEquals(false, dart.last("audio.onProximityEarChanged"))
        dart.waitFor { audioManager.mode == AudioManager.MODE_NORMAL }

        // Manual earpiece mode holds whatever the sensor reads.
        assertEquals(true, dart.call("audio", "setEarpieceMode", "enabled" to true).value)
        proximity(0f)
        proximity(5f)
        assertEquals(true, dart.last("audio.onProximityEarChanged"))
        assertEquals(false, dart.call("audio", "setEarpieceMode", "enabled" to false).value)

        // During a call the route is left alone and readings are ignored.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        assertEquals(false, dart.call("audio", "setEarpieceMode", "enabled" to true).value)
        assertTrue(sensors.listeners.isEmpty())
    }

    @Test
    fun headsetChangesAreSentAndAnswered() {
        val dart = DartSide.launch()
        val shadowAudio = shadowOf(audioManager)
        assertEquals(mapOf("connected" to false, "name" to ""), dart.call("audio", "getHeadsetState").value)
        val wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        shadowAudio.addOutputDevice(wired, true)
        dart.idle()
        assertEquals(mapOf("connected" to true, "name" to "Wired Earphones"), dart.last("audio.onHeadsetStateChanged"))
        assertEquals(mapOf("connected" to true, "name" to "Wired Earphones"), dart.call("audio", "getHeadsetState").value)
        // A device that is no headset changes nothing, so nothing is sent.
        val count = dart.events.size
        shadowAudio.addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(), true)
        dart.idle()
        assertEquals(count, dart.events.size)
        shadowAudio.removeOutputDevice(wired, true)
        dart.idle()
        assertEquals(mapOf("connected" to false, "name" to ""), dart.last("audio.onHeadsetStateChanged"))
        // A Bluetooth headset goes by its product name.
        val bluetooth = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
        shadowAudio.addOutputDevice(bluetooth, true)
        dart.idle()
        assertEquals(mapOf("connected" to true, "name" to bluetooth.productName.toString()), dart.last("audio.onHeadsetStateChanged"))
    }

    @Test
    fun microphoneSendsPcmIn3200ByteChunks() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(5)
                audioData.fill(3, offsetInBytes, offsetInBytes + 1000)
                return 1000
            }
        })
        val dart = DartSide.launch()
        assertEquals(true, dart.call("audio", "startNativeMic").value)
        dart.waitFor { dart.events.count { it == "audio.onNativeMicPcm" } >= 2 }
        dart.call("audio", "stopNativeMic")
        val chunks = dart.events.indices.filter { dart.events[it] == "audio.onNativeMicPcm" }.map { dart.eventArgs[it] as ByteArray }
        assertTrue(chunks.dropLast(1).all { it.size == 3200 })
        assertTrue(chunks.all { c -> c.all { it.toInt() == 3 } })
    }

    @Test
    fun aSilentMicrophoneSourceIsSwitchedOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSourceProvider { record ->
            val value: Byte = if (record.audioSource == AudioSource.VOICE_COMMUNICATION) 5 else 0
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    Thread.sleep(5)
                    audioData.fill(value, offsetInBytes, offsetInBytes + sizeInBytes)
                    return sizeInBytes
                }
            }
        }
        val dart = DartSide.launch()
        dart.call("audio", "startNativeMic")
        fun chunks() = dart.events.indices.filter { dart.events[it] == "audio.onNativeMicPcm" }.map { dart.eventArgs[it] as ByteArray }
        dart.waitFor { chunks().any { it[0].toInt() == 5 } }
        dart.call("audio", "stopNativeMic")
        // Two silent reads were sent; the third, which switched the source, was dropped.
        assertEquals(2, chunks().indexOfFirst { it[0].toInt() == 5 })
        assertArrayEquals(ByteArray(3200), chunks()[1])
    }

    @Test
    fun microphoneWithoutPermissionAnswersFalseAndAsks() {
        val dart = DartSide.launch()
        assertEquals(false, dart.call("audio", "startNativeMic").value)
        assertTrue(shadowOf(dart.activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
    }

    @Test
    fun mediaKeysReachDart() {
        val dart = DartSide.launch()
        val session = ReflectionHelpers.getField<MediaSession>(dart.activity, "mediaSession")
        val callback = ReflectionHelpers.getField<MediaSession.Callback>(ReflectionHelpers.getField(session, "mCallback"), "mCallback")
        fun button(action: Int, code: Int) = callback.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, code)))
        assertTrue(button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
        button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)
        assertEquals(1, dart.events.count { it == "media_button.onMediaButtonClicked" })

        val activity = dart.activity
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertEquals(2, dart.events.count { it == "media_button.onMediaButtonClicked" })
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.changeTimeRepeat(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN), 0, 1))
        assertEquals(1, dart.events.count { it == "media_button.onVolumeDownPressed" })
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertTrue(dart.events.contains("media_button.onVolumeDownReleased"))
    }
}
