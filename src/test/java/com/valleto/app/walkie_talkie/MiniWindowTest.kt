/*
 * Exercises the floating window that MainActivity adds to the window manager as an overlay, and
 * the system picture-in-picture used when overlays are not allowed. Tests drive it through
 * DartSide's pip and audio channels, find the window among the shadow window manager's views,
 * press its controls by their text, and check the events that reach Dart. Other tests cover when
 * back, home and resume show or hide the window, how updateFloatingWindowState changes its labels,
 * and the one-time overlay permission prompt kept in shared preferences.
 */
package com.valleto.app.walkie_talkie

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MiniWindowTest {
    /**
     * The overlay is any window-manager view other than the activity's own decor view; null means
     * no floating window is shown.
     */
    private fun DartSide.overlay(): View? =
        Shadow.extract<ShadowWindowManagerImpl>(activity.getSystemService(Context.WINDOW_SERVICE)).views.firstOrNull { it !== activity.window.decorView }

    private fun View.text(text: String): TextView = find(text)!!

    private fun View.touch(action: Int, x: Float = 0f, y: Float = 0f) {
        // Builds one touch event at (x, y) with zero times and meta state, and dispatches it
        // straight to the view.
        dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    private fun launchWithOverlay(): DartSide {
        ShadowSettings.setCanDrawOverlays(true)
        return DartSide.launch()
    }

    @Test
    fun enterPiPShowsTheFloatingWindowAndItsControlsReachDart() {
        val dart = launchWithOverlay()
        assertEquals(true, dart.call("pip", "isPiPSupported").value)
        dart.call("pip", "enterPiP")
        val window = dart.overlay()!!
        assertTrue(shadowOf(dart.activity).isTaskMovedToBack)

        // The label's parent is the touchable hold button; its child at index 1 is that label.
        val ptt = window.text("HOLD TO\nTALK").parent as View
        ptt.touch(MotionEvent.ACTION_DOWN)
        // A down sends true on onFloatingPttHold and at once turns the button to the talking look,
        // with no state from Dart.
        assertEquals(true, dart.last("audio.onFloatingPttHold"))
        assertEquals("TALKING\nLIVE", (ptt as ViewGroup).getChildAt(1).let { (it as TextView).text })
        ptt.touch(MotionEvent.ACTION_UP)
        assertEquals(false, dart.last("audio.onFloatingPttHold"))

        window.text("○ VOX OFF").performClick()
        assertTrue(dart.events.contains("audio.onFloatingToggleVox"))
        assertNotNull(window.find("● VOX ON"))
        window.text("○ Speaker").performClick()
        assertTrue(dart.events.contains("audio.onFloatingToggleEarpiece"))

        // Dragging the window moves it by the finger's travel.
        val params = window.layoutParams as WindowManager.LayoutParams
        val x = params.x
        // Down at (400, 320), then move to (450, 300): x grows by 450 − 400 = 50; y is not
        // checked.
        window.touch(MotionEvent.ACTION_DOWN, 400f, 320f)
        window.touch(MotionEvent.ACTION_MOVE, 450f, 300f)
        assertEquals(x + 50, params.x)

        // The expand button removes the window and starts MainActivity again.
        window.text("⤢").performClick()
        assertNull(dart.overlay())
        assertEquals(MainActivity::class.java.name, shadowOf(dart.activity).nextStartedActivity.component!!.className)

        dart.call("pip", "enterPiP")
        dart.overlay()!!.text("✕").performClick()
        assertNull(dart.overlay())
    }

    @Test
    fun closingMidTransmissionEndsTheHold() {
        val dart = launchWithOverlay()
        dart.call("pip", "enterPiP")
        val window = dart.overlay()!!
        (window.text("HOLD TO\nTALK").parent as View).touch(MotionEvent.ACTION_DOWN)
        // Closing while the hold is still down sends false, so Dart sees the hold end.
        window.text("✕").performClick()
        assertEquals(false, dart.last("audio.onFloatingPttHold"))
    }

    @Test
    fun backAndHomeShowTheWindowUnlessAnExternalScreenIsOpening() {
        val dart = launchWithOverlay()
        dart.activity.onBackPressed()
        assertNotNull(dart.overlay())
        assertTrue(shadowOf(dart.activity).isTaskMovedToBack)

        // A resume right after showing keeps the window; a later one hides it.
        dart.controller.pause().resume()
        assertNotNull(dart.overlay())
        // Thread.sleep waits in real time, not looper time, before the second resume.
        Thread.sleep(850)
        dart.controller.pause().resume()
        assertNull(dart.overlay())

        // The account picker holds the window back when the user leaves.
        dart.call("audio", "pickGoogleAccount")
        // userLeaving plays the home key; while the account picker started for result is open, no
        // window appears.
        dart.controller.pause().userLeaving()
        assertNull(dart.overlay())
        // Its result ends the hold.
        shadowOf(dart.activity).receiveResult(shadowOf(dart.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        dart.controller.userLeaving()
        assertNotNull(dart.overlay())
    }

    @Test
    fun floatingWindowLooks() {
        val dart = launchWithOverlay()
        dart.call("pip", "enterPiP")
        val window = dart.overlay()!!
        fun state(vararg args: Pair<String, Any?>) = dart.call("audio", "updateFloatingWindowState", *args)

        // Talking and busy together show the talking look, and the channel label goes into the
        // title.
        state("isTalking" to true, "isBusy" to true, "channelLabel" to "CH 07")
        assertNotNull(window.find("TALKING\nLIVE"))
        assertNotNull(window.find("● TRANSMITTING LIVE"))
        assertNotNull(window.find("MobiWoki • CH 07"))

        state("isBusy" to true, "statusLabel" to "Asha is speaking")
        assertNotNull(window.find("CHANNEL\nBUSY"))
        assertNotNull(window.find("Asha is speaking"))
        // A hold while busy shows no talking look, but Dart still hears it.
        (window.text("CHANNEL\nBUSY").parent as View).touch(MotionEvent.ACTION_DOWN)
        assertEquals(true, dart.last("audio.onFloatingPttHold"))
        assertNotNull(window.find("CHANNEL\nBUSY"))
        state("isBusy" to true)
        assertNotNull(window.find("● Member Speaking..."))

        // The blank channel label keeps CH 07 in the title, and the ready look returns even though
        // the earlier hold was never released, so the state from Dart decides the look.
        state("isVoxEnabled" to true, "isEarpieceMode" to true, "channelLabel" to " ")
        assertNotNull(window.find("HOLD TO\nTALK"))
        assertNotNull(window.find("● READY • VOX: \"Start MobiWoki\""))
        assertNotNull(window.find("● VOX ON"))
        assertNotNull(window.find("● Ear Mode"))
        assertNotNull(window.find("MobiWoki • CH 07"))
        // The VOX and earpiece flags stay unless given.
        state()
        assertNotNull(window.find("● VOX ON"))
    }

    @Test
    fun withoutOverlayPermissionSystemPiPWithATalkAction() {
        val dart = DartSide.launch()
        dart.call("pip", "enterPiP")
        // Without overlay permission, no window is added and the activity enters system
        // picture-in-picture instead.
        assertNull(dart.overlay())
        assertTrue(dart.activity.isInPictureInPictureMode)
        // The talk action is a broadcast; once idle() delivers it, it reaches Dart as a media
        // button click.
        dart.activity.sendBroadcast(Intent("com.valleto.app.PIP_TOGGLE_TALK").setPackage(DartSide.PACKAGE))
        dart.idle()
        assertTrue(dart.events.contains("media_button.onMediaButtonClicked"))
        dart.activity.onPictureInPictureModeChanged(true, Configuration())
        assertEquals(true, dart.last("pip.onPiPChanged"))

        // Back from the overlay permission screen with the permission granted: the window shows.
        ShadowSettings.setCanDrawOverlays(true)
        // A RESULT_OK under request code 9813 with the permission now granted shows the window and
        // moves the task back.
        shadowOf(dart.activity).callOnActivityResult(9813, Activity.RESULT_OK, null)
        assertNotNull(dart.overlay())
        assertTrue(shadowOf(dart.activity).isTaskMovedToBack)
    }

    @Test
    fun overlayPromptIsOfferedOnceAndTheDecisionIsKept() {
        // Decisions live in this preferences file, which outlasts each activity, so later launches
        // in the same test see them.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mobiwoki_prefs", Context.MODE_PRIVATE)
        val first = DartSide.launch()
        // The prompt is read only after one second of looper time has run after launch.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Accepting records a decision, leaves prefer_standard_pip false and opens the overlay
        // settings screen for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        first.idle()
        assertTrue(prefs.getBoolean("has_decided_overlay_permission", false))
        assertFalse(prefs.getBoolean("prefer_standard_pip", false))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(first.activity).nextStartedActivityForResult.intent.action)

        // Resuming again in this run, or a later run, asks no more.
        ShadowAlertDialog.reset()
        first.controller.pause().resume()
        DartSide.launch()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Dismissing the dialog counts as a decision too.
        prefs.edit().clear().commit()
        DartSide.launch()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        first.idle()
        assertTrue(prefs.getBoolean("has_decided_overlay_permission", false))
    }

    @Test
    fun noOverlayPromptWhenOverlaysAreAllowed() {
        launchWithOverlay()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
