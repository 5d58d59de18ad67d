/*
 * Listens to the live VOX speech session that startLivePipeStt opens, through the activity's public
 * session members: partials go to the Dart side as onLiveSttPartial, final phrases are accumulated
 * and answer a pending stopLivePipeStt, and errors cycle the session while VOX is active.
 */
package com.valleto.app.walkie_talkie

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

class StartActionRecognitionListener(private val activity: MainActivity) : RecognitionListener {

    // Joined the way stopLivePipeStt joins them: accumulated phrases, then the current partial.
    private fun mergedText(): String = synchronized(activity.liveSttAccumulatedPhrases) {
        (activity.liveSttAccumulatedPhrases + activity.liveSttBestText).filter { it.isNotBlank() }.joinToString(" ").trim()
    }

    private fun firstHypothesis(results: Bundle?): String? =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.getOrNull(0)

    override fun onPartialResults(partialResults: Bundle?) {
        val text = firstHypothesis(partialResults)
        if (text.isNullOrBlank()) return
        activity.liveSttBestText = text
        val merged = mergedText()
        activity.runOnUiThread { activity.audioMethodChannel?.invokeMethod("onLiveSttPartial", merged) }
    }

    override fun onResults(results: Bundle?) {
        val text = firstHypothesis(results)
        if (!text.isNullOrBlank()) activity.liveSttAccumulatedPhrases.add(text)
        activity.liveSttBestText = ""
        activity.consecutiveSttBusyErrors = 0
        activity.liveSttFinalDelivered = true
        val pending = activity.liveSttPendingResult
        if (pending != null) {
            // Taking the pending result leaves the grace-period path nothing to answer.
            activity.liveSttPendingResult = null
            val merged = mergedText()
            activity.cleanupLivePipeStt()
            pending.success(merged)
        } else if (activity.isVoxWakeListeningActive) {
            activity.scheduleLivePipeSttRestart(300L, false)
        }
    }

    override fun onError(error: Int) {
        // A busy recognizer waits longer with each busy error in a row; any other error resets the
        // count. With a stop pending, VOX is off and the grace period answers the stop.
        val busy = error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
        activity.consecutiveSttBusyErrors = if (busy) activity.consecutiveSttBusyErrors + 1 else 0
        if (activity.isVoxWakeListeningActive) {
            activity.scheduleLivePipeSttRestart(if (busy) 1000L * activity.consecutiveSttBusyErrors else 300L, false)
        }
    }

    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
