/*
 * Test helper: plays the Dart side over the Flutter stand-in's messenger. It launches MainActivity as
 * Android does, records every event the activity sends, and calls the activity's channels.
 */
package com.valleto.app.walkie_talkie

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

class DartSide(val controller: ActivityController<MainActivity>, private val onEvent: (String) -> Unit = {}) {
    val activity: MainActivity get() = controller.get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val events = mutableListOf<String>()
    val eventArgs = mutableListOf<Any?>()

    // One answer of a channel call; answered counts how often the activity answered it.
    class Reply : MethodChannel.Result {
        var value: Any? = null
        var answered = 0
        override fun success(result: Any?) { value = result; answered++ }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = errorCode; answered++ }
        override fun notImplemented() { answered++ }
    }

    init {
        for (name in CHANNELS) messenger.setDartHandler(channel(name)) { call: MethodCall ->
            val event = "$name.${call.method}"
            events += event
            eventArgs += call.arguments
            onEvent("$event ${call.arguments}")
        }
    }

    fun call(name: String, method: String, vararg args: Pair<String, Any?>): Reply {
        val reply = Reply()
        messenger.callPlatform(channel(name), method, mapOf(*args), reply)
        return reply
    }

    // The arguments of the last event of that name.
    fun last(event: String): Any? = eventArgs[events.lastIndexOf(event)]

    fun idle() = ShadowLooper.idleMainLooper()

    // Waits for the activity's worker threads, running what they post to the main thread.
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    companion object {
        const val PACKAGE = "com.valleto.app.walkie_talkie"
        val CHANNELS = listOf("media_button", "audio", "call_state", "foreground_service", "pip", "battery_optimization", "app_info", "icon")
        fun channel(name: String) = if (name == "icon") "com.mobiwoki.app/icon" else "com.valleto.app/$name"

        fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE)
        fun linkIntent(link: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(PACKAGE)

        // Resolves the intent through the manifest as Android does (a launcher alias leads to its
        // target), creates the activity, sets up the Dart side, then starts and resumes it.
        fun launch(intent: Intent = launcherIntent(), onEvent: (String) -> Unit = {}): DartSide {
            val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)?.activityInfo
                ?: error("no activity of the app takes $intent")
            val target = info.targetActivity ?: info.name
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(target) as Class<MainActivity>
            val controller = Robolectric.buildActivity(cls, intent).create()
            val dart = DartSide(controller, onEvent)
            controller.start().postCreate(null).resume().visible()
            return dart
        }
    }
}

// The text view in this view tree that shows exactly [text].
fun View.find(text: String): TextView? = when {
    this is TextView && this.text == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
    else -> null
}

// PCM of [samples] 16-bit little-endian samples of one value.
fun pcm(value: Int, samples: Int = 800) = ByteArray(samples * 2) { if (it % 2 == 0) (value and 0xFF).toByte() else (value shr 8).toByte() }
