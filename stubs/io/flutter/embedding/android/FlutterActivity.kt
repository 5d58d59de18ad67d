/*
 * Stand-in for the Flutter embedding's FlutterActivity: the Flutter engine that runs the Dart UI is a
 * host program, not rebuilt here. It is a plain Activity that creates a FlutterEngine in onCreate and
 * hands it to configureFlutterEngine, as the real embedding does once its engine is attached.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    // The engine of this activity; its messenger is where the Dart side calls in and listens.
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
