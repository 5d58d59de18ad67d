/*
 * Stand-in for Flutter's BinaryMessenger. It plays the Dart end of the channels: the Dart side calls
 * a platform channel by name with callPlatform, which reaches the handler installed on that channel,
 * and its answer comes back through the given Result; each invokeMethod of the platform side reaches
 * the Dart handler set for that channel's name with setDartHandler. Calls are handed over as objects,
 * with no codec.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    private val platformHandlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    private val dartHandlers = HashMap<String, (MethodCall) -> Unit>()

    internal fun setPlatformHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        platformHandlers[channel] = handler
    }

    // A call for a channel with no Dart handler is dropped, as Flutter drops a message nobody listens to.
    internal fun sendToDart(channel: String, call: MethodCall) {
        dartHandlers[channel]?.invoke(call)
    }

    fun setDartHandler(channel: String, handler: (MethodCall) -> Unit) {
        dartHandlers[channel] = handler
    }

    // A channel with no platform handler answers notImplemented, like a method the handler does not know.
    fun callPlatform(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = platformHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }
}
