/*
 * Tests MainActivity's speech recognition over Android's SpeechRecognizer, which reads PCM through
 * a pipe passed as its audio source. A recognition service is registered so a shadow recognizer
 * can be created. Tests then fire partial, final and error callbacks on the latest recognizer and
 * advance the main looper to run timed restarts and grace periods. The live pipe tests cover VOX
 * streaming, phrase joining, stop, cancel and error backoff. The transcription tests check the PCM
 * the recognizer gets: leading silence, loudness normalisation, silence compaction and splitting
 * of long audio.
 */
package com.valleto.app.walkie_talkie

import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    @Before
    fun installRecognizer() {
        val app = RuntimeEnvironment.getApplication()
        val service = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /**
     * Each restart creates a new recognizer, so comparing this value before and after shows
     * whether a session restarted.
     */
    private fun recognizer() = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
    private fun results(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
    private fun partial(text: String) = shadowOf(recognizer()).triggerOnPartialResults(results(text))
    private fun final(text: String) = shadowOf(recognizer()).triggerOnResults(results(text))
    private fun later(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    // Reads [count] bytes of the PCM that the latest recognizer gets through its pipe.
    private fun DartSide.heard(count: Int): ByteArray {
        // The read end of the pipe comes in the recognizer intent as EXTRA_AUDIO_SOURCE.
        val fd = shadowOf(recognizer()).lastRecognizerIntent.getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, ParcelFileDescriptor::class.java)!!
        val input = ParcelFileDescriptor.AutoCloseInputStream(fd)
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(count)
        waitFor {
            // Reads at most the bytes still missing, so anything beyond count stays in the pipe
            // for the next call.
            val n = input.read(buffer, 0, count - out.size())
            if (n > 0) out.write(buffer, 0, n)
            out.size() == count
        }
        return out.toByteArray()
    }

    @Test
    fun voxSendsPartialsAndStopAnswersThePhrases() {
        val dart = DartSide.launch()
        assertEquals(true, dart.call("audio", "startLivePipeStt", "locale" to "gu-IN").value)
        dart.call("audio", "feedLivePipePcm", "data" to pcm(7, 160))
        // 150 ms of silence first, then what the Dart side fed.
        assertArrayEquals(ByteArray(4800) + pcm(7, 160), dart.heard(4800 + 320))
        partial("start")
        assertEquals("start", dart.last("audio.onLiveSttPartial"))
        final("start mobiwoki")
        val stop = dart.call("audio", "stopLivePipeStt")
        assertEquals("start mobiwoki", stop.value)
    }

    @Test
    fun phrasesAccumulateAcrossCycles() {
        val dart = DartSide.launch()
        dart.call("audio", "startLivePipeStt")
        val first = recognizer()
        final("hello")
        // 300 ms after a final result, a new recognizer is running.
        later(300)
        assertNotSame(first, recognizer())
        partial("wor")
        // Partials of the new cycle come prefixed by the phrases already heard, joined with a
        // space.
        assertEquals("hello wor", dart.last("audio.onLiveSttPartial"))
        final("world")
        assertEquals("hello world", dart.call("audio", "stopLivePipeStt").value)
    }

    @Test
    fun aFinalResultWithinTheGracePeriodAnswersTheStopOnce() {
        val dart = DartSide.launch()
        dart.call("audio", "startLivePipeStt")
        partial("over")
        val stop = dart.call("audio", "stopLivePipeStt")
        assertEquals(0, stop.answered)
        final("over and out")
        assertEquals("over and out", stop.value)
        later(2_000)
        assertEquals(1, stop.answered)
        assertEquals(true, shadowOf(recognizer()).isDestroyed)
    }

    @Test
    fun withoutAFinalResultTheGracePeriodAnswersWithThePartial() {
        val dart = DartSide.launch()
        dart.call("audio", "startLivePipeStt")
        partial("over")
        val stop = dart.call("audio", "stopLivePipeStt")
        // An error during the grace period does not end it early.
        shadowOf(recognizer()).triggerOnError(SpeechRecognizer.ERROR_CLIENT)
        later(1_700)
        assertEquals(0, stop.answered)
        // The answer comes between 1.7 s and 1.9 s after stop and carries the last partial.
        later(200)
        assertEquals("over", stop.value)
        assertEquals(1, stop.answered)
    }

    // Triggers [error] on the current recognizer and checks that a new one starts [ms] later, not sooner.
    private fun restartsAfter(error: Int, ms: Long) {
        val before = recognizer()
        shadowOf(before).triggerOnError(error)
        // One millisecond short of ms, the old recognizer is still the latest; one more
        // millisecond and a new one exists.
        later(ms - 1)
        assertSame(before, recognizer())
        later(1)
        assertNotSame(before, recognizer())
    }

    @Test
    fun errorsRestartTheSessionBusyOnesLater() {
        val dart = DartSide.launch()
        dart.call("audio", "startLivePipeStt")
        restartsAfter(SpeechRecognizer.ERROR_RECOGNIZER_BUSY, 1_000)
        // A second busy error in a row waits twice as long.
        restartsAfter(SpeechRecognizer.ERROR_RECOGNIZER_BUSY, 2_000)
        // Any other error restarts soon, and the busy count starts again.
        restartsAfter(SpeechRecognizer.ERROR_NO_MATCH, 300)
        restartsAfter(SpeechRecognizer.ERROR_RECOGNIZER_BUSY, 1_000)

        // Cancelled, nothing restarts.
        dart.call("audio", "cancelLivePipeStt")
        val last = recognizer()
        assertEquals(true, shadowOf(last).isDestroyed)
        shadowOf(last).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        later(2_000)
        assertSame(last, recognizer())
    }

    @Test
    fun transcriptionRecognisesTheAudioAndAnswersTheText() {
        val dart = DartSide.launch()
        assertEquals("", dart.call("audio", "transcribePcmFromPipe", "pcmData" to ByteArray(0)).value)
        val reply = dart.call("audio", "transcribePcmFromPipe", "pcmData" to pcm(6_000, 16_000), "locale" to "hi-IN")
        assertEquals("hi-IN", shadowOf(recognizer()).lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        shadowOf(recognizer()).triggerOnReadyForSpeech(Bundle())
        // Loudness is normalised toward a peak of 24000: 6000 gets a gain of 4.
        assertArrayEquals(ByteArray(4800 + 6400) + pcm(24_000, 1600), dart.heard(4800 + 6400 + 3200))
        partial("namaste")
        assertEquals("namaste", dart.last("audio.onLiveSttPartial"))
        final("namaste dosto")
        later(60)
        assertEquals("namaste dosto", reply.value)
    }

    @Test
    fun normalisationLimits() {
        val dart = DartSide.launch()
        // A quiet peak gets at most 6x; a loud one, or near silence, is left as it is.
        for ((input, heard) in listOf(1_000 to 6_000, 23_000 to 23_000, 250 to 250)) {
            val reply = dart.call("audio", "transcribePcmFromPipe", "pcmData" to pcm(input, 16_000))
            shadowOf(recognizer()).triggerOnReadyForSpeech(Bundle())
            // Bytes 11200 to 14400 skip the 350 ms of lead silence and hold the first 1600
            // samples.
            assertArrayEquals(pcm(heard, 1600), dart.heard(4800 + 6400 + 3200).copyOfRange(11_200, 14_400))
            shadowOf(recognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
            later(60)
            assertEquals("", reply.value)
        }
    }

    @Test
    fun silenceIsCompactedAroundSpeech() {
        val dart = DartSide.launch()
        // 2 s of silence, 1 s of speech, 3 s of silence: 0.4 s, 1 s and 1 s are kept, then 0.6 s of trailing silence.
        dart.call("audio", "transcribePcmFromPipe", "pcmData" to ByteArray(64_000) + pcm(24_000, 16_000) + ByteArray(96_000))
        shadowOf(recognizer()).triggerOnReadyForSpeech(Bundle())
        // After the 11200-byte lead come 12800 bytes (0.4 s), the 1 s tone, 32000 bytes (1 s) and
        // 19200 bytes (0.6 s); the tone already peaks at 24000, so it passes unchanged.
        val expected = ByteArray(11_200 + 12_800) + pcm(24_000, 16_000) + ByteArray(32_000 + 19_200)
        assertArrayEquals(expected, dart.heard(expected.size))
    }

    @Test
    fun longAudioIsSplitAtAQuietFrameAndEachSegmentRecognised() {
        val dart = DartSide.launch()
        // 25 s: a quiet gap of three frames at 14.08 s, inside the window around the 16 s target.
        val pcm = pcm(6_000, 225_280) + ByteArray(1_920) + pcm(12_000, 173_760)
        val reply = dart.call("audio", "transcribePcmFromPipe", "pcmData" to pcm)
        shadowOf(recognizer()).triggerOnReadyForSpeech(Bundle())
        // Normalised by 2, the first segment starts with the first tone.
        assertArrayEquals(ByteArray(11_200) + pcm(12_000, 1_600), dart.heard(11_200 + 3_200))
        final("one")
        later(60)
        // The second segment starts at the quiet gap.
        shadowOf(recognizer()).triggerOnReadyForSpeech(Bundle())
        // The second segment opens with the 1920-byte gap, then the 12000 tone doubled to 24000;
        // 640 samples fill the 1280 bytes compared.
        assertArrayEquals(ByteArray(11_200 + 1_920) + pcm(24_000, 640), dart.heard(11_200 + 3_200))
        final("two")
        later(60)
        assertEquals("one two", reply.value)
    }
}
