/*
 * Stand-in for Flutter's FlutterEngine, a host program not rebuilt here: it holds only the Dart
 * executor with the messenger that the activity's channels are created on.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
