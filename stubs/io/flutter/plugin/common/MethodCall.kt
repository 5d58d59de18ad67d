/*
 * Stand-in for Flutter's MethodCall: a method name with its arguments, which are a map when
 * argument(key) is used.
 */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
