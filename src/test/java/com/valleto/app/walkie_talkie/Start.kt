/*
 * The README's start: launches MainActivity under Robolectric as Android does, from the launcher or
 * from the join link given as -Dlink=..., while the stand-in's Dart end prints every event the
 * activity sends. It then asks what the Dart side asks at start, prints both answers and destroys
 * the activity. Run alone with -Dtest=Start.
 */
package com.valleto.app.walkie_talkie

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val link = System.getProperty("link")
        val intent = if (link.isNullOrBlank()) DartSide.launcherIntent() else DartSide.linkIntent(link)
        val dart = DartSide.launch(intent) { println("event: $it") }
        println("app_info.getPackageInfo -> " + dart.call("app_info", "getPackageInfo").value)
        println("audio.getInitialJoinLink -> " + dart.call("audio", "getInitialJoinLink").value)
        dart.idle()
        dart.controller.pause().stop().destroy()
        println("destroyed")
    }
}
