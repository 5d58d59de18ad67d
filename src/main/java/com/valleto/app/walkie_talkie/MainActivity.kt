/*
 * Hosts the Flutter UI and carries out the native work it asks for over several method channels.
 * That work covers push-to-talk microphone capture and PCM playback, speech recognition fed
 * through a file-descriptor pipe, earpiece or speaker routing from a proximity sensor and headset
 * detection, phone-call interruption, location fixes, a draggable overlay mini window or system
 * picture-in-picture, sharing, and media keys. Flutter drives it with method calls, and native
 * events go back through invokeMethod on the UI thread. configureFlutterEngine must run first,
 * because it creates the channels and starts the sensors, locks and receivers that onDestroy later
 * releases. Playback and recognizer-pipe writes each run on their own single-thread executor,
 * which keeps them ordered and off the main thread.
 */
package com.valleto.app.walkie_talkie

import android.Manifest
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.Icon
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder.AudioSource
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.NoiseSuppressor
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Rational
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.absoluteValue

class MainActivity : FlutterActivity() {
    
    /**
     * Channel names are matched as exact strings against the Dart side, so renaming one here
     * breaks that channel's calls in both directions.
     */
    private val MEDIA_CHANNEL = "com.valleto.app/media_button"
    private val AUDIO_CHANNEL = "com.valleto.app/audio"
    private val CALL_CHANNEL = "com.valleto.app/call_state"
    private val FOREGROUND_CHANNEL = "com.valleto.app/foreground_service"
    private val PIP_CHANNEL = "com.valleto.app/pip"
    private val BATTERY_CHANNEL = "com.valleto.app/battery_optimization"
    private val APP_INFO_CHANNEL = "com.valleto.app/app_info"
    
    private var mediaMethodChannel: MethodChannel? = null
    /**
     * Carries most native-to-Flutter events: mic PCM chunks, STT partials, proximity and headset
     * changes, and the overlay's PTT, VOX and earpiece actions.
     */
    var audioMethodChannel: MethodChannel? = null
    private var callMethodChannel: MethodChannel? = null
    private var foregroundMethodChannel: MethodChannel? = null
    private var pipMethodChannel: MethodChannel? = null
    private var batteryMethodChannel: MethodChannel? = null
    private var appInfoMethodChannel: MethodChannel? = null
    private var mediaSession: MediaSession? = null
    /**
     * Held as Any and cast back in onDestroy. On API 31+ setupCallStateChannel stores a
     * TelephonyCallback here; below that it stores a PhoneStateListener in phoneStateListener
     * instead, so only one of the two is ever set.
     */
    private var telephonyCallback: Any? = null
    private var phoneStateListener: Any? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * Runs playback writes, route rebuilds and stop requests in submission order on one thread, so
     * an AudioTrack release in applyAudioRoute never overlaps a write from writePcmAudio. It is
     * shut down with shutdownNow in onDestroy.
     */
    private val audioExecutor = Executors.newSingleThreadExecutor()
    // Single worker for all PCM→STT pipe writes; shut down with shutdownNow in onDestroy.
    private val pipeSttExecutor = Executors.newSingleThreadExecutor()

    @Volatile private var audioTrack: AudioTrack? = null
    /**
     * Bumped by stopAudioTrack. Each writePcmAudio task captures the value when it is queued and
     * returns as soon as the current value differs, so audio queued before a stop is dropped.
     * Example: a task captures 3, stop raises the value to 4, and the task sees 3 != 4 and writes
     * nothing more.
     */
    @Volatile private var audioPlaybackGeneration = 0
    private var loudnessEnhancer: LoudnessEnhancer? = null
    private var sensorManager: SensorManager? = null
    private var proximitySensor: Sensor? = null
    private var proximityListener: SensorEventListener? = null
    // Whether the proximity listener is currently registered with the SensorManager.
    private var isProximityRegistered = false
    /**
     * True while the sensor reads below 5 and below its maximum range. onPause and handleCallState
     * clear it, so earpiece routing from proximity never lasts past leaving the app or the start
     * of a call.
     */
    @Volatile private var isProximityNearEar = false
    /**
     * Reported by getProximityState; stays at 999 until the first sensor event arrives.
     */
    @Volatile private var lastProximityDistance = 999f
    @Volatile private var isInPhoneCall = false
    /**
     * Starts true because configureFlutterEngine runs before the first onResume. It gates
     * permission dialogs, proximity registration and proximity-based earpiece routing.
     */
    @Volatile private var isActivityResumed = true
    // Set once startLiveLocationUpdates has raised its permission dialog.
    private var hasRequestedLivePermissions = false
    @Volatile private var isNativeMicRecording = false
    @Volatile var consecutiveSttBusyErrors = 0
    private var nativeMicThread: Thread? = null
    private var nativeMicWakeLock: PowerManager.WakeLock? = null
    /**
     * Gates the live pipe STT session. startLivePipeStt sets it, while the stop and cancel calls
     * and onDestroy clear it. The delayed start block and the restart runnable both re-check it
     * and do nothing when it has become false.
     */
    @Volatile var isVoxWakeListeningActive = false
    
    /**
     * The route most recently chosen by applyAudioRoute or initAudioTrack. It is returned by
     * setEarpieceMode, sent with onProximityEarChanged, and used by boostPcmPlayback to skip
     * boosting when the earpiece is in use.
     */
    @Volatile private var currentEarpieceActive = false
    /**
     * The overlay's views are non-null only while the window is attached; hideFloatingWalkieWindow
     * nulls every one of them.
     */
    private var floatingWindowView: View? = null
    private var floatingPttCircle: LinearLayout? = null
    private var floatingPttIconText: TextView? = null
    private var floatingPttLabelText: TextView? = null
    private var floatingStatusText: TextView? = null
    private var floatingChannelText: TextView? = null
    private var floatingVoxBtn: TextView? = null
    private var floatingEarBtn: TextView? = null
    /**
     * The floating* flags are the overlay's model. Flutter sets them through
     * updateFloatingWindowState, the overlay buttons flip them locally, and
     * refreshFloatingWindowAppearance renders them.
     */
    @Volatile private var floatingIsTalking = false
    @Volatile private var floatingIsBusy = false
    @Volatile private var floatingIsVoxEnabled = false
    @Volatile private var floatingIsEarpieceMode = false
    @Volatile private var floatingChannelLabel = "CH 01 • Walkie-Talkie"
    @Volatile private var floatingSpeakerName = ""
    private var floatingWindowParams: WindowManager.LayoutParams? = null
    /**
     * onResume hides the overlay only if more than 800 ms have passed since this time, so a resume
     * that lands just as the window is shown leaves it in place.
     */
    @Volatile private var lastFloatingWindowShownAtMs: Long = 0L

    /**
     * Set by Flutter through setEarpieceMode. When true it forces the earpiece route whatever the
     * proximity sensor reads.
     */
    @Volatile private var isManualEarpieceMode = false
    
    private var audioDeviceCallback: Any? = null
    @Volatile private var isHeadsetConnected = false
    @Volatile private var connectedHeadsetName = ""
    private var headsetPlugReceiver: BroadcastReceiver? = null
    private var pipTalkReceiver: BroadcastReceiver? = null
    
    private var liveLocationListener: LocationListener? = null
    /**
     * Best fix kept by the live location listener. getBestDeviceLocation also overwrites it with
     * whatever fix it picks.
     */
    @Volatile private var latestAccurateLocation: Location? = null
    private var isLocationUpdatesActive = false
    private val ACTION_PIP_TOGGLE_TALK = "com.valleto.app.PIP_TOGGLE_TALK"
    /**
     * onActivityResult and onRequestPermissionsResult branch on these codes.
     * REQUEST_CODE_LOCATION_PERMISSION is also used for the microphone request made by
     * startNativeMicRecording and startLiveLocationUpdates.
     */
    private val REQUEST_CODE_PICK_GOOGLE_ACCOUNT = 9812
    private val REQUEST_CODE_OVERLAY_PERMISSION = 9813
    private val REQUEST_CODE_LOCATION_PERMISSION = 9814
    private val REQUEST_CODE_STARTUP_OVERLAY_PERMISSION = 9815
    /**
     * At most one account-picker call is outstanding; launchGoogleAccountPicker answers any
     * earlier one with null before replacing it.
     */
    private var pendingGoogleAccountResult: MethodChannel.Result? = null
    /**
     * Guards against a second prompt within this process. The saved preference
     * has_decided_overlay_permission guards across runs.
     */
    private var hasPromptedOverlayPermissionOnce = false
    /**
     * onUserLeaveHint skips the mini window while the current time is before this deadline or
     * while isWaitingForActivityResult is set. onResume and onActivityResult reset both.
     */
    @Volatile private var suppressUserLeaveMiniWindowUntilMs: Long = 0L
    @Volatile private var isWaitingForActivityResult = false
    // Deep-link join link held until Flutter pulls it via getInitialJoinLink.
    @Volatile private var pendingJoinLink: String? = null

    /**
     * Runs when the engine attaches. It captures a cold-start link, installs all channel handlers,
     * and then starts the long-lived native services in a fixed order.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Capture a cold-start deep link for Flutter to pull via getInitialJoinLink.
        intent?.dataString?.let { d ->
            if (d.contains("/join") || d.contains("/j/") ||
                d.startsWith("walkietalkie://") || d.startsWith("mobiwoki://") ||
                d.contains("walkie-invite.example")) {
                // Only stored here; Flutter reads and clears it through getInitialJoinLink. The
                // same link test appears in onNewIntent, so a change to the accepted patterns must
                // be made in both places.
                pendingJoinLink = d
            }
        }

        // The media, audio, call and PiP channels are created here, while their handlers are
        // installed by the setup calls at the end of this method.
        mediaMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, MEDIA_CHANNEL)
        audioMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, AUDIO_CHANNEL)
        callMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CALL_CHANNEL)
        foregroundMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, FOREGROUND_CHANNEL)
        pipMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PIP_CHANNEL)
        
        // Lets Flutter start or stop the foreground service directly. Both calls always answer
        // true, even if starting the service threw.
        foregroundMethodChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "startService" -> {
                    startWalkieForegroundService()
                    result.success(true)
                }
                "stopService" -> {
                    stopWalkieForegroundService()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
        
        // enterPiP goes through enterInteractiveMiniWindow, which shows the overlay when allowed
        // and otherwise tries system PiP.
        pipMethodChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "enterPiP" -> {
                    enterInteractiveMiniWindow(true)
                    result.success(true)
                }
                "isPiPSupported" -> {
                    // Always answers true, whatever the device supports.
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
        
        batteryMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, BATTERY_CHANNEL).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "isIgnoringBatteryOptimizations" -> {
                        try {
                            // Reports whether the app is exempt from battery optimization.
                            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                            result.success(pm.isIgnoringBatteryOptimizations(packageName))
                        } catch (e: Exception) {
                            // A failing check reports true (exempt) rather than an error.
                            result.success(true)
                        }
                    }
                    "requestIgnoreBatteryOptimizations" -> {
                        try {
                            // Tries the direct exemption request first. If no activity can handle
                            // it, it opens the general optimization list, and it answers false
                            // only when both fail.
                            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            intent.data = Uri.parse("package:" + packageName)
                            startActivity(intent)
                            result.success(true)
                        } catch (e: Exception) {
                            try {
                                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                                startActivity(intent)
                                result.success(true)
                            } catch (ex: Exception) {
                                result.success(false)
                            }
                        }
                    }
                    "isBatteryOptimizationDismissed" -> {
                        // Uses the same preferences file as the overlay prompt. The flag stays
                        // false until dismissBatteryOptimizationPrompt sets it.
                        val prefs = getSharedPreferences("mobiwoki_prefs", Context.MODE_PRIVATE)
                        result.success(prefs.getBoolean("battery_optimization_prompt_dismissed", false))
                    }
                    "dismissBatteryOptimizationPrompt" -> {
                        val prefs = getSharedPreferences("mobiwoki_prefs", Context.MODE_PRIVATE)
                        prefs.edit().putBoolean("battery_optimization_prompt_dismissed", true).apply()
                        result.success(true)
                    }
                    "getDeviceManufacturer" -> {
                        // Lowercased so Flutter can compare manufacturer names without caring
                        // about case; falls back to "android" if the value is null.
                        result.success(Build.MANUFACTURER?.lowercase() ?: "android")
                    }
                    "openAppSettings" -> {
                        try {
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.data = Uri.parse("package:" + packageName)
                            startActivity(intent)
                            result.success(true)
                        } catch (e: Exception) {
                            result.success(false)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }

        appInfoMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, APP_INFO_CHANNEL).apply {
            setMethodCallHandler { call, result ->
                if (call.method == "getPackageInfo") {
                    try {
                        // API 33+ must use the PackageInfoFlags overload; older levels use the
                        // int-flag call.
                        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
                        } else {
                            @Suppress("DEPRECATION")
                            packageManager.getPackageInfo(packageName, 0)
                        }
                        // longVersionCode exists from API 28; older levels widen the int
                        // versionCode.
                        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            packageInfo.longVersionCode
                        } else {
                            @Suppress("DEPRECATION")
                            packageInfo.versionCode.toLong()
                        }
                        // versionName can be null for a package, hence the fixed fallback string.
                        result.success(mapOf(
                            "versionName" to (packageInfo.versionName ?: "2.0.3"),
                            "versionCode" to versionCode
                        ))
                    } catch (e: Exception) {
                        result.error("ERROR", e.message, null)
                    }
                } else {
                    result.notImplemented()
                }
            }
        }

        // Launcher icon state requests from Flutter; see setAppIconActive.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.mobiwoki.app/icon").setMethodCallHandler { call, result ->
            if (call.method == "setActiveIcon") {
                // A missing argument means inactive. setAppIconActive is called, and the answer is
                // true either way.
                val active = call.argument<Boolean>("active") ?: false
                setAppIconActive(active)
                result.success(true)
            } else {
                result.notImplemented()
            }
        }

        // Setup order: media session, Wi-Fi locks, the audio handler on the channel created above,
        // call-state tracking, proximity, headset detection, the PiP action receiver, and finally
        // location. Location may raise the mic and location permission dialog, because
        // isActivityResumed starts true.
        setupMediaSession()
        acquireMulticastLock()
        acquireWifiLock()
        setupAudioChannel()
        setupCallStateChannel()
        setupProximitySensor()
        setupHeadsetDetector()
        setupPipTalkReceiver()
        startLiveLocationUpdates()
    }

    private fun setupPipTalkReceiver() {
        // Registers only once. The PiP Talk action broadcasts ACTION_PIP_TOGGLE_TALK to this
        // package, and this receiver forwards it as the same onMediaButtonClicked event a headset
        // button sends, so Flutter handles both alike.
        if (pipTalkReceiver == null) {
            pipTalkReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action == ACTION_PIP_TOGGLE_TALK) {
                        runOnUiThread {
                            mediaMethodChannel?.invokeMethod("onMediaButtonClicked", null)
                        }
                    }
                }
            }
            try {
                val filter = IntentFilter(ACTION_PIP_TOGGLE_TALK)
                // Not exported on API 33+. The PendingIntent built in buildSystemPiPParams names
                // this package, so it still arrives.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(pipTalkReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    registerReceiver(pipTalkReceiver, filter)
                }
            } catch (e: Exception) { }
        }
    }

    /**
     * Result is truncated toward zero. Example: 246 dp at density 2.75 gives 676.5, which becomes
     * 676 px.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Stops onUserLeaveHint from opening the mini window while one of the app's own external
     * screens (picker, settings, share sheet) opens. It sets the waiting flag and a deadline, 25 s
     * by default. Example: called at t, the user leaves at t+3 s, now is before the deadline, and
     * no window appears.
     */
    private fun suppressMiniWindowTemporarily(durationMs: Long = 25_000L) {
        isWaitingForActivityResult = true
        suppressUserLeaveMiniWindowUntilMs = System.currentTimeMillis() + durationMs
        // Temporarily disable auto-PiP while an external picker/settings screen is opening.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // autoEnter=false so that API 31+ does not slip into PiP on its own while the
                // external screen is in front.
                val resumedParams = buildSystemPiPParams(false)
                resumedParams?.let { setPictureInPictureParams(it) }
            } catch (e: Exception) { }
        }
    }

    private fun promptOverlayPermissionIfNeededOnce() {
        // The saved decision flag blocks the prompt for good once any choice is made, including
        // dismissing the dialog.
        val prefs = getSharedPreferences("mobiwoki_prefs", Context.MODE_PRIVATE)
        val hasDecided = prefs.getBoolean("has_decided_overlay_permission", false)
        if (hasDecided || hasPromptedOverlayPermissionOnce) return
        
        // Nothing to ask when overlay permission is already granted.
        if (Settings.canDrawOverlays(this)) {
            return
        }
        // Set before the delayed post, so repeated onResume calls within the 900 ms cannot queue
        // more than one dialog.
        hasPromptedOverlayPermissionOnce = true
        
        Handler(Looper.getMainLooper()).postDelayed({
            // Re-checked after the delay, because the activity may be finishing or the permission
            // may have been granted in the meantime.
            if (isFinishing || Settings.canDrawOverlays(this)) return@postDelayed
            try {
                val freshPrefs = getSharedPreferences("mobiwoki_prefs", Context.MODE_PRIVATE)
                // Re-read from preferences because a choice may have been saved since the first
                // check.
                if (freshPrefs.getBoolean("has_decided_overlay_permission", false)) return@postDelayed
                
                AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("📱 Enable Small Walkie-Talkie Window")
                    .setMessage("Turn ON 'Allow display over other apps' once so when you press Back or Home, the app opens in a Small Walkie-Talkie Window with direct Hold-to-Talk (no maximize icon).")
                    .setPositiveButton("ENABLE ONCE") { _, _ ->
                        val p = getSharedPreferences("mobiwoki_prefs", Context.MODE_PRIVATE)
                        // The decision is stored before settings opens, so the dialog does not
                        // come back even if the user leaves the permission off there.
                        p.edit().putBoolean("has_decided_overlay_permission", true).apply()
                        try {
                            // Keeps the settings screen from triggering the mini window. The
                            // return arrives in onActivityResult under the startup code.
                            suppressMiniWindowTemporarily()
                            val intent = Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:$packageName")
                            )
                            startActivityForResult(intent, REQUEST_CODE_STARTUP_OVERLAY_PERMISSION)
                        } catch (e: Exception) {}
                    }
                    .setNegativeButton("USE STANDARD SMALL WINDOW") { _, _ ->
                        val p = getSharedPreferences("mobiwoki_prefs", Context.MODE_PRIVATE)
                        // Records the decision together with prefer_standard_pip.
                        p.edit()
                            .putBoolean("has_decided_overlay_permission", true)
                            .putBoolean("prefer_standard_pip", true)
                            .apply()
                    }
                    .setOnCancelListener {
                        // Dismissing the dialog also counts as a decision.
                        val p = getSharedPreferences("mobiwoki_prefs", Context.MODE_PRIVATE)
                        p.edit().putBoolean("has_decided_overlay_permission", true).apply()
                    }
                    .show()
            } catch (e: Exception) {}
        }, 900L)
    }

    private fun minimizeActivityToHome() {
        try {
            // Moves the whole task back, whether or not this activity is its root.
            val moved = moveTaskToBack(true)
            // If the task could not be moved, launching the home screen still takes the user out
            // of the app.
            if (!moved) {
                val home = Intent(Intent.ACTION_MAIN)
                home.addCategory(Intent.CATEGORY_HOME)
                home.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(home)
            }
        } catch (e: Exception) { }
    }

    private fun buildSystemPiPParams(autoEnter: Boolean): PictureInPictureParams? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        // setPackage keeps the broadcast inside this app, where the not-exported receiver from
        // setupPipTalkReceiver picks it up.
        val intent = Intent(ACTION_PIP_TOGGLE_TALK).setPackage(packageName)
        // Request code 101 with FLAG_UPDATE_CURRENT means every build reuses one PendingIntent.
        // FLAG_IMMUTABLE keeps its intent from being changed by whoever fires it.
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            101,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val icon = Icon.createWithResource(this, android.R.drawable.ic_btn_speak_now)
        val action = RemoteAction(icon, "Talk / Stop", "Toggle Walkie-Talkie Talk", pendingIntent)

        // Portrait 9:16 window with one Talk/Stop remote action, which appears as a button on the
        // PiP window.
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(9, 16))
            .setActions(listOf(action))

        // Auto-enter exists only on API 31+; on older levels the flag is ignored and PiP starts
        // only through enterSystemPiPMode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(autoEnter)
        }
        return builder.build()
    }

    private fun syncSystemPiPParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Auto-enter is on only while overlay permission is missing. With the permission,
                // onUserLeaveHint shows the overlay instead, so leaving the app produces one mini
                // window rather than both.
                val shouldAutoEnter = !Settings.canDrawOverlays(this)
                val params = buildSystemPiPParams(shouldAutoEnter)
                params?.let { setPictureInPictureParams(it) }
            } catch (e: Exception) { }
        }
    }

    private fun enterSystemPiPMode(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            // Returns false below API 26 and whenever entering PiP throws; the caller then decides
            // on a fallback.
            val params = buildSystemPiPParams(true) ?: return false
            enterPictureInPictureMode(params)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun enterInteractiveMiniWindow(fromExplicitButton: Boolean) {
        // Read once at the start, so the whole call follows one branch even if the permission
        // changes part-way.
        val canOverlay = Settings.canDrawOverlays(this)
        // The foreground service is started before any window, so the process keeps running once
        // the activity goes to the background.
        startWalkieForegroundService()
        if (canOverlay) {
            // Timestamp set before showing, so an onResume that follows right after does not hide
            // the new window.
            lastFloatingWindowShownAtMs = System.currentTimeMillis()
            showFloatingWalkieWindow()
            if (fromExplicitButton) {
                // Only explicit requests (Back, enterPiP) move the task home. From onUserLeaveHint
                // the user is already leaving.
                minimizeActivityToHome()
            }
        } else {
            // Without overlay permission the system PiP window is the fallback.
            val entered = enterSystemPiPMode()
            // If PiP also fails on an explicit request, the user is sent to grant overlay
            // permission. A failure from onUserLeaveHint just leaves nothing shown.
            if (!entered && fromExplicitButton) {
                try {
                    Toast.makeText(this, "Allow 'Display over other apps' once to use Small Walkie-Talkie Window", Toast.LENGTH_LONG).show()
                    suppressMiniWindowTemporarily()
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                    // On return, onActivityResult shows the overlay and minimizes if permission
                    // was granted, which finishes the action the user started.
                    startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun showFloatingWalkieWindow() {
        // Set outside the UI post so the time counts from the request, not from when the view is
        // built.
        lastFloatingWindowShownAtMs = System.currentTimeMillis()
        startWalkieForegroundService()
        runOnUiThread {
            // An attached window is reused and only repainted; two overlays are never stacked.
            if (floatingWindowView != null) {
                refreshFloatingWindowAppearance()
                return@runOnUiThread
            }
            try {
                // If no WindowManager is returned, nothing is shown and floatingWindowView stays
                // null.
                val wm = getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return@runOnUiThread
                // TYPE_APPLICATION_OVERLAY is the overlay type required from API 26; older levels
                // use the legacy phone type.
                val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    @Suppress("DEPRECATION")
                    WindowManager.LayoutParams.TYPE_PHONE
                }
                // 246 x 188 dp. FLAG_NOT_FOCUSABLE sends key input to whatever is underneath, and
                // FLAG_KEEP_SCREEN_ON keeps the display on while the window is attached.
                val params = WindowManager.LayoutParams(
                    dpToPx(246),
                    dpToPx(188),
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    android.graphics.PixelFormat.TRANSLUCENT
                ).apply {
                    // TOP|START gravity makes x and y plain offsets from the top-left corner,
                    // which the drag code relies on.
                    gravity = Gravity.TOP or Gravity.START
                    val metrics = resources.displayMetrics
                    // Starts near the right edge: screen width minus 260 dp, but never less than
                    // 16 px. Example: 1080 px wide at density 2.75 gives 1080 - 715 = 365 px.
                    x = maxOf(metrics.widthPixels - dpToPx(260), 16)
                    y = dpToPx(110)
                }
                // Kept so refreshes and drags update the same params object that was passed to
                // addView.
                floatingWindowParams = params

                // The whole view tree is built in code; the root is a vertical stack of header,
                // status line, controls row and footer.
                val root = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8))
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = dpToPx(18).toFloat()
                        setColor(Color.parseColor("#F512161F"))
                        setStroke(dpToPx(2), Color.parseColor("#00E676"))
                    }
                    elevation = dpToPx(14).toFloat()
                }

                val header = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }

                // Kept in floatingChannelText so refreshFloatingWindowAppearance can update the
                // label later.
                val channelText = TextView(this).apply {
                    text = "MobiWoki • $floatingChannelLabel"
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f)
                    setTypeface(null, Typeface.BOLD)
                    maxLines = 1
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }
                floatingChannelText = channelText

                val expandBtn = TextView(this).apply {
                    text = "⤢"
                    setTextColor(Color.parseColor("#00E5FF"))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    setTypeface(null, Typeface.BOLD)
                    setPadding(dpToPx(6), dpToPx(1), dpToPx(6), dpToPx(1))
                    // Removes the overlay first, then brings the existing activity back to the
                    // front instead of creating a second instance.
                    setOnClickListener {
                        hideFloatingWalkieWindow()
                        val intent = Intent(this@MainActivity, MainActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        }
                        startActivity(intent)
                    }
                }

                val closeBtn = TextView(this).apply {
                    text = "✕"
                    setTextColor(Color.parseColor("#FF5252"))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                    setTypeface(null, Typeface.BOLD)
                    setPadding(dpToPx(6), dpToPx(1), dpToPx(4), dpToPx(1))
                    setOnClickListener {
                        // If the window is closed mid-transmission, Flutter is told the hold
                        // ended. Once the view is removed, the PTT circle can no longer deliver
                        // its own ACTION_UP.
                        if (floatingIsTalking) {
                            floatingIsTalking = false
                            runOnUiThread {
                                audioMethodChannel?.invokeMethod("onFloatingPttHold", false)
                            }
                        }
                        hideFloatingWalkieWindow()
                    }
                }

                header.addView(channelText)
                header.addView(expandBtn)
                header.addView(closeBtn)

                // Drag whole mini-window from header and root
                var downX = 0
                // Together with downX, these capture the window origin and the raw finger position
                // at ACTION_DOWN. Each move then sets the origin plus the finger's delta, so the
                // window follows the finger in screen coordinates.
                var downY = 0
                var downRawX = 0f
                var downRawY = 0f
                val dragTouch = View.OnTouchListener { _, event ->
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            downX = params.x
                            downY = params.y
                            downRawX = event.rawX
                            downRawY = event.rawY
                            true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // Example: at down the origin is (365, 302) and the finger is at (400,
                            // 320); a move to (450, 300) places the window at (415, 282).
                            params.x = downX + (event.rawX - downRawX).toInt()
                            params.y = downY + (event.rawY - downRawY).toInt()
                            // An update can fail once the view is gone; it is ignored so a late
                            // move event cannot throw.
                            try { wm.updateViewLayout(root, params) } catch (_: Exception) {}
                            true
                        }
                        else -> false
                    }
                }
                header.setOnTouchListener(dragTouch)
                // The root gets the same listener, so empty areas also drag. Buttons and the PTT
                // circle consume their own touches and do not start this drag.
                root.setOnTouchListener(dragTouch)

                val statusText = TextView(this).apply {
                    // Placeholder text; refreshFloatingWindowAppearance replaces it right after
                    // the window is attached.
                    text = "● READY TO TALK"
                    setTextColor(Color.parseColor("#00E676"))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                    setTypeface(null, Typeface.BOLD)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(4))
                }
                floatingStatusText = statusText

                val controlsRow = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    // Height 0 with weight 1 lets the controls row take all the vertical space the
                    // header, status line and footer leave.
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                    )
                }

                val leftToggles = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    // The toggle column takes the width the fixed 106 dp PTT circle leaves.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                        marginEnd = dpToPx(8)
                    }
                }

                val voxBtn = TextView(this).apply {
                    text = "○ VOX OFF"
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                    setTypeface(null, Typeface.BOLD)
                    gravity = Gravity.CENTER
                    setPadding(dpToPx(6), dpToPx(8), dpToPx(6), dpToPx(8))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = dpToPx(6) }
                    setOnClickListener {
                        // The local flag flips at once for visual feedback, then Flutter is told.
                        // Flutter can push its own value back through updateFloatingWindowState.
                        floatingIsVoxEnabled = !floatingIsVoxEnabled
                        refreshFloatingWindowAppearance()
                        runOnUiThread {
                            audioMethodChannel?.invokeMethod("onFloatingToggleVox", null)
                        }
                    }
                }
                floatingVoxBtn = voxBtn

                val earBtn = TextView(this).apply {
                    text = "○ Speaker"
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                    setTypeface(null, Typeface.BOLD)
                    gravity = Gravity.CENTER
                    setPadding(dpToPx(6), dpToPx(8), dpToPx(6), dpToPx(8))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    setOnClickListener {
                        // Only the overlay's display state changes here. The audio route itself
                        // changes when Flutter acts on onFloatingToggleEarpiece.
                        floatingIsEarpieceMode = !floatingIsEarpieceMode
                        refreshFloatingWindowAppearance()
                        runOnUiThread {
                            audioMethodChannel?.invokeMethod("onFloatingToggleEarpiece", null)
                        }
                    }
                }
                floatingEarBtn = earBtn

                leftToggles.addView(voxBtn)
                leftToggles.addView(earBtn)

                // Fixed 106 x 106 dp. The oval background painted in
                // refreshFloatingWindowAppearance makes it a circle.
                val pttCircle = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(dpToPx(106), dpToPx(106))
                }
                floatingPttCircle = pttCircle

                val pttTopDots = TextView(this).apply {
                    text = "• • • • •\n• • • • • •"
                    setTextColor(Color.parseColor("#66FFFFFF"))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 6.5f)
                    gravity = Gravity.CENTER
                    setLineSpacing(0f, 0.8f)
                }
                floatingPttIconText = pttTopDots

                val pttLabel = TextView(this).apply {
                    text = "HOLD TO\nTALK"
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
                    setTypeface(null, Typeface.BOLD)
                    gravity = Gravity.CENTER
                    setPadding(0, dpToPx(3), 0, dpToPx(3))
                }
                floatingPttLabelText = pttLabel

                val pttBottomDots = TextView(this).apply {
                    text = "• • • • • •\n• • • • •"
                    setTextColor(Color.parseColor("#66FFFFFF"))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 6.5f)
                    gravity = Gravity.CENTER
                    setLineSpacing(0f, 0.8f)
                }

                pttCircle.addView(pttTopDots)
                pttCircle.addView(pttLabel)
                pttCircle.addView(pttBottomDots)

                var pDownRawX = 0f
                var pDownRawY = 0f
                var pDownParamX = 0
                // pDown* record the finger and window origin at press time, so a long drag on the
                // PTT circle can move the window without ending the hold.
                var pDownParamY = 0
                pttCircle.setOnTouchListener { v, event ->
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            pDownRawX = event.rawX
                            pDownRawY = event.rawY
                            pDownParamX = params.x
                            pDownParamY = params.y
                            // Haptic failures are ignored so the hold still gets through to
                            // Flutter.
                            try { v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) } catch (_: Exception) {}
                            // The talking look appears only when the channel is not busy, but the
                            // hold event goes to Flutter in every case and Flutter decides whether
                            // to transmit.
                            if (!floatingIsBusy) {
                                floatingIsTalking = true
                                refreshFloatingWindowAppearance()
                            }
                            runOnUiThread {
                                audioMethodChannel?.invokeMethod("onFloatingPttHold", true)
                            }
                            true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val moveX = event.rawX - pDownRawX
                            val moveY = event.rawY - pDownRawY
                            // Small wobbles are ignored: the window moves only once the finger
                            // travels more than 18 dp on either axis. Example: at density 2.75
                            // that is 49 px, so a 30 px shake leaves the window still. The hold
                            // stays active during a drag.
                            if (kotlin.math.abs(moveX) > dpToPx(18) || kotlin.math.abs(moveY) > dpToPx(18)) {
                                params.x = pDownParamX + moveX.toInt()
                                params.y = pDownParamY + moveY.toInt()
                                try { wm.updateViewLayout(root, params) } catch (_: Exception) {}
                            }
                            true
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            // The talking look is cleared only if it was shown, but a release
                            // always goes to Flutter, to pair with the hold sent at ACTION_DOWN.
                            if (floatingIsTalking) {
                                floatingIsTalking = false
                                refreshFloatingWindowAppearance()
                            }
                            runOnUiThread {
                                audioMethodChannel?.invokeMethod("onFloatingPttHold", false)
                            }
                            true
                        }
                        else -> false
                    }
                }

                controlsRow.addView(leftToggles)
                controlsRow.addView(pttCircle)

                val footer = TextView(this).apply {
                    text = "Drag header to move • Tap ⤢ for full screen"
                    setTextColor(Color.parseColor("#8A95A5"))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 8f)
                    gravity = Gravity.CENTER
                    setPadding(0, dpToPx(4), 0, 0)
                }

                root.addView(header)
                root.addView(statusText)
                root.addView(controlsRow)
                root.addView(footer)

                // floatingWindowView is set only after addView succeeds. If adding throws, the
                // field stays null and the next show builds the window again.
                wm.addView(root, params)
                floatingWindowView = root
                // Paints the current flags at once, so a window opened mid-transmission or while
                // the channel is busy shows that state instead of the placeholders.
                refreshFloatingWindowAppearance()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun refreshFloatingWindowAppearance() {
        runOnUiThread {
            // Does nothing while the window is not attached; all view updates run on the UI thread
            // whatever thread calls this.
            val circle = floatingPttCircle ?: return@runOnUiThread
            floatingChannelText?.text = "MobiWoki • $floatingChannelLabel"

            floatingVoxBtn?.let { vBtn ->
                vBtn.text = if (floatingIsVoxEnabled) "● VOX ON" else "○ VOX OFF"
                vBtn.setTextColor(if (floatingIsVoxEnabled) Color.parseColor("#00E676") else Color.parseColor("#C7D0DE"))
                vBtn.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dpToPx(10).toFloat()
                    setColor(if (floatingIsVoxEnabled) Color.parseColor("#2E00E676") else Color.parseColor("#252B3B"))
                    setStroke(dpToPx(if (floatingIsVoxEnabled) 2 else 1), if (floatingIsVoxEnabled) Color.parseColor("#00E676") else Color.parseColor("#384152"))
                }
            }

            floatingEarBtn?.let { eBtn ->
                eBtn.text = if (floatingIsEarpieceMode) "● Ear Mode" else "○ Speaker"
                eBtn.setTextColor(if (floatingIsEarpieceMode) Color.parseColor("#00E5FF") else Color.parseColor("#C7D0DE"))
                eBtn.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dpToPx(10).toFloat()
                    setColor(if (floatingIsEarpieceMode) Color.parseColor("#2E00E5FF") else Color.parseColor("#252B3B"))
                    setStroke(dpToPx(if (floatingIsEarpieceMode) 2 else 1), if (floatingIsEarpieceMode) Color.parseColor("#00E5FF") else Color.parseColor("#384152"))
                }
            }

            when {
                // Precedence is talking, then busy, then idle. If Flutter reports both isTalking
                // and isBusy, the talking look wins.
                floatingIsTalking -> {
                    circle.background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.parseColor("#2A1218"))
                        setStroke(dpToPx(4), Color.parseColor("#FF1744"))
                    }
                    floatingPttLabelText?.text = "TALKING\nLIVE"
                    floatingPttLabelText?.setTextColor(Color.parseColor("#FF5252"))
                    floatingStatusText?.text = "● TRANSMITTING LIVE"
                    floatingStatusText?.setTextColor(Color.parseColor("#FF5252"))
                }
                floatingIsBusy -> {
                    circle.background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.parseColor("#261E12"))
                        setStroke(dpToPx(3), Color.parseColor("#FF9100"))
                    }
                    floatingPttLabelText?.text = "CHANNEL\nBUSY"
                    floatingPttLabelText?.setTextColor(Color.parseColor("#FFD740"))
                    // Shows Flutter's status or speaker label when one is set, and generic text
                    // otherwise.
                    floatingStatusText?.text = if (floatingSpeakerName.isNotEmpty()) floatingSpeakerName else "● Member Speaking..."
                    floatingStatusText?.setTextColor(Color.parseColor("#FFD740"))
                }
                else -> {
                    circle.background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.parseColor("#181E29"))
                        setStroke(dpToPx(3), Color.parseColor("#00E676"))
                    }
                    floatingPttLabelText?.text = "HOLD TO\nTALK"
                    floatingPttLabelText?.setTextColor(Color.WHITE)
                    // With VOX on, the idle text shows the spoken phrase that starts a
                    // transmission.
                    val readyStr = if (floatingIsVoxEnabled) "● READY • VOX: \"Start MobiWoki\"" else "● READY TO TALK"
                    floatingStatusText?.text = readyStr
                    floatingStatusText?.setTextColor(Color.parseColor("#00E676"))
                }
            }
        }
    }

    private fun hideFloatingWalkieWindow() {
        runOnUiThread {
            val view = floatingWindowView ?: return@runOnUiThread
            // Every reference is cleared before removeView, so a later show builds a fresh window
            // even if removal throws.
            floatingWindowView = null
            floatingPttCircle = null
            floatingPttIconText = null
            floatingPttLabelText = null
            floatingStatusText = null
            floatingChannelText = null
            floatingVoxBtn = null
            floatingEarBtn = null
            try {
                val wm = getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                wm?.removeView(view)
            } catch (_: Exception) { }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent() calls return this link rather than the launch intent.
        setIntent(intent)
        val dataString = intent.dataString
        // Same link test as in configureFlutterEngine.
        if (dataString != null && (dataString.contains("/join") || dataString.contains("/j/") || dataString.startsWith("walkietalkie://") || dataString.startsWith("mobiwoki://") || dataString.contains("walkie-invite.example"))) {
            // The overlay is removed because following a link brings the full app forward.
            hideFloatingWalkieWindow()
            pendingJoinLink = dataString
            // The link is both stored and pushed: the push reaches a running Flutter side, and the
            // stored copy serves a side that asks through getInitialJoinLink.
            runOnUiThread { audioMethodChannel?.invokeMethod("onIncomingJoinLink", dataString) }
        }
    }

    /**
     * Returns true as soon as some share activity starts. The image comes from qrBytes when given,
     * otherwise from filePath, and is exposed through the FileProvider authority
     * "<package>.fileprovider". Any failure while preparing the image leaves fileUri null and a
     * text-only share follows.
     */
    private fun shareQrImageAndText(filePath: String?, qrBytes: ByteArray?, text: String, whatsappOnly: Boolean): Boolean {
        // A failure while preparing the image falls back to a text-only share.
        val fileUri: Uri? = try {
            // One fixed cache file, overwritten on each share, so only the most recent QR image is
            // kept.
            val cacheFile = File(applicationContext.cacheDir, "ddpi_operator_qr_invite.png")
            // qrBytes take priority over filePath when both are given.
            if (qrBytes != null && qrBytes.isNotEmpty()) {
                cacheFile.writeBytes(qrBytes)
            } else if (!filePath.isNullOrEmpty()) {
                val sourceFile = File(filePath)
                // copyTo with overwrite deletes the target first, which here would be the source
                // itself.
                if (sourceFile.exists() && sourceFile.absolutePath != cacheFile.absolutePath) {
                    sourceFile.copyTo(cacheFile, overwrite = true)
                }
            }
            // A missing or zero-length file gives a null Uri, which turns every later step into a
            // text-only share.
            if (cacheFile.exists() && cacheFile.length() > 0) {
                FileProvider.getUriForFile(
                    this,
                    "${applicationContext.packageName}.fileprovider",
                    cacheFile
                )
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        return try {
            // The share sheet takes the user out of the app, so the mini window is held back for
            // 60 s.
            suppressMiniWindowTemporarily(60_000L)

            if (whatsappOnly) {
                // Up to four steps, each returning true on the first start that works: image with
                // caption to each listed package, text only to each package, the messaging app's
                // URI scheme, and finally the general chooser below.
                val waPackages = listOf("com.whatsapp", "com.whatsapp.w4b")
                // First attempt: share the image with the text as caption to WhatsApp
                if (fileUri != null) {
                    for (pkg in waPackages) {
                        try {
                            // Read access is granted to each package by name before sending. The
                            // ClipData and FLAG_GRANT_READ_URI_PERMISSION also carry the grant
                            // with the intent.
                            grantUriPermission(pkg, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            val waIntent = Intent(Intent.ACTION_SEND).apply {
                                type = "image/png"
                                setPackage(pkg)
                                putExtra(Intent.EXTRA_STREAM, fileUri)
                                putExtra(Intent.EXTRA_TEXT, text)
                                clipData = ClipData.newRawUri("Walkie-Talkie QR Invite", fileUri)
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            startActivity(waIntent)
                            // startActivity throws when the package is missing or rejects the
                            // intent, which is how the loop moves on to the next package.
                            return true
                        } catch (e: Exception) {
                            // Moves next if this package is not installed or rejects image share
                        }
                    }
                }

                // Fallback: text-only share to any installed WhatsApp package
                for (pkg in waPackages) {
                    try {
                        val waFallback = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            setPackage(pkg)
                            putExtra(Intent.EXTRA_TEXT, text)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(waFallback)
                        return true
                    } catch (e: Exception) {
                        // Continue
                    }
                }

                // Then try the whatsapp:// link; if that fails too, use the system chooser below
                try {
                    // Uri.encode keeps the whole text as one query value, so spaces and ampersands
                    // cannot split it.
                    val waDirectIntent = Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send?text=${Uri.encode(text)}"))
                    waDirectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(waDirectIntent)
                    return true
                } catch (ignored: Exception) {}
            }

            // Standard System Share Chooser (all apps)
            val sendIntent = Intent(Intent.ACTION_SEND)
            // With an image the intent is typed image/png and carries the stream with a read
            // grant; without one it falls back to text/plain. Text is attached either way.
            if (fileUri != null) {
                sendIntent.type = "image/png"
                sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
                sendIntent.clipData = ClipData.newRawUri("Walkie-Talkie QR Invite", fileUri)
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                sendIntent.type = "text/plain"
            }
            sendIntent.putExtra(Intent.EXTRA_TEXT, text)
            // The chooser lists every app that accepts the intent; NEW_TASK is added to the
            // chooser intent, which is the one started.
            val shareIntent = Intent.createChooser(sendIntent, "Share Walkie-Talkie QR & Invite Link")
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(shareIntent)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun onResume() {
        super.onResume()
        // Being back in front ends any pending external-screen suppression, so Home presses open
        // the mini window again.
        isActivityResumed = true
        isWaitingForActivityResult = false
        suppressUserLeaveMiniWindowUntilMs = 0L
        try {
            // Hide the floating window when returning to the app, unless it was shown moments ago
            if (System.currentTimeMillis() - lastFloatingWindowShownAtMs > 800L) {
                // Example: overlay shown at t and resume at t+500 ms; 500 is not above 800, so the
                // window stays.
                hideFloatingWalkieWindow()
            }
            // Refreshes auto-enter in case overlay permission changed while away.
            syncSystemPiPParams()
            startLiveLocationUpdates()
            promptOverlayPermissionIfNeededOnce()
            // Proximity listening resumes only outside a call; handleCallState re-registers it
            // when the call ends.
            if (!isInPhoneCall) {
                registerProximityListenerIfNeeded()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        // Cleared before the proximity listener goes, so no later route decision sees stale
        // near-ear state while the app is hidden.
        isActivityResumed = false
        // With this false, the next applyAudioRoute chooses the earpiece only in manual mode.
        isProximityNearEar = false
        try {
            // Stop proximity monitoring while the app is not in the foreground
            unregisterProximityListener()
            // Release any call-privacy audio routing when leaving the app
            releaseCommunicationModeForCallPrivacy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onPause()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        try {
            val now = System.currentTimeMillis()
            // The mini window is held back while one of the app's own external screens (picker,
            // settings, share) is opening, detected by the waiting flag or the deadline.
            val shouldSuppress = isWaitingForActivityResult || now < suppressUserLeaveMiniWindowUntilMs
            if (!shouldSuppress) {
                // Passes false: the user is already leaving, so the task is not moved again.
                enterInteractiveMiniWindow(false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super is never called, so Back never finishes the activity; it always goes to the mini
        // window.
        enterInteractiveMiniWindow(true)
    }
    
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        runOnUiThread {
            // Forwards PiP entry and exit to Flutter as a single boolean.
            pipMethodChannel?.invokeMethod("onPiPChanged", isInPictureInPictureMode)
        }
    }
    
    /**
     * Drops speakerphone and in-communication audio routing left over while
     * no phone call is in progress.
     */
    private fun releaseCommunicationModeForCallPrivacy() {
        try {
            // Any failure is swallowed, so onPause and stopAudioTrack carry on even if routing
            // cannot be changed.
            val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audioManager != null) {
                // If speakerphone is on and we are not in a call, switch it off.
                if (audioManager.isSpeakerphoneOn && !isInPhoneCall && audioManager.mode != AudioManager.MODE_IN_CALL) {
                    audioManager.isSpeakerphoneOn = false
                }

                // If mode was leftover as MODE_IN_COMMUNICATION and we are NOT inside an active phone call,
                // restore it to MODE_NORMAL.
                if (audioManager.mode == AudioManager.MODE_IN_COMMUNICATION && !isInPhoneCall) {
                    audioManager.mode = AudioManager.MODE_NORMAL
                }
            }
        } catch (e: Exception) {
            // Silently ignore if audio manager or permissions restrict routing config
        }
    }
    
    private fun startWalkieForegroundService(withMicrophone: Boolean = false) {
        try {
            val serviceIntent = Intent(this, WalkieForegroundService::class.java)
            // Each call sends a new intent to the service. Callers pass true only from
            // startNativeMicRecording and from the setMicrophoneForegroundService call.
            serviceIntent.putExtra("withMicrophone", withMicrophone)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26+ a service started this way has to call startForeground soon after
                // starting.
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        } catch (e: Exception) { e.printStackTrace() }
    }
    
    private fun stopWalkieForegroundService() {
        try {
            val serviceIntent = Intent(this, WalkieForegroundService::class.java)
            // Also called from onDestroy, which stops the service directly.
            stopService(serviceIntent)
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun setupCallStateChannel() {
        try {
            // No TelephonyManager means no call tracking; isInPhoneCall then stays false.
            val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Declared locally because TelephonyCallback needs a subclass that also implements
                // the call-state interface; the callback runs on mainExecutor.
                class CallStateCallback : TelephonyCallback(), TelephonyCallback.CallStateListener {
                    override fun onCallStateChanged(state: Int) {
                        handleCallState(state)
                    }
                }
                val callback = CallStateCallback()
                telephonyCallback = callback
                try {
                    // A SecurityException here leaves the app without call detection. It is
                    // printed and setup carries on.
                    telephonyManager.registerTelephonyCallback(mainExecutor, callback)
                } catch (e: SecurityException) {
                    e.printStackTrace()
                }
            } else {
                // Used below API 31, where PhoneStateListener is the available mechanism.
                val listener = object : PhoneStateListener() {
                    @Deprecated("Deprecated in Java")
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                        handleCallState(state)
                    }
                }
                phoneStateListener = listener
                try {
                    telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
                } catch (e: SecurityException) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun handleCallState(state: Int) {
        // Any state not listed is reported as IDLE and takes the idle branch below.
        val stateStr = when (state) {
            TelephonyManager.CALL_STATE_IDLE -> "IDLE"
            TelephonyManager.CALL_STATE_OFFHOOK -> "OFFHOOK"
            TelephonyManager.CALL_STATE_RINGING -> "RINGING"
            else -> "IDLE"
        }
        
        // Ringing counts as a call as well, so playback stops before the user answers.
        if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
            isInPhoneCall = true
            isProximityNearEar = false
            unregisterProximityListener()
            // Bumps the playback generation so queued audio is dropped, then pauses and flushes
            // the track.
            stopAudioTrack()
            try {
                val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                // Speakerphone left on by earlier routing would otherwise carry the call audio.
                if (audioManager?.isSpeakerphoneOn == true) {
                    audioManager.isSpeakerphoneOn = false
                }
            } catch (_: Exception) {}
        } else {
            // When the call ends, proximity comes back only if the app is in front; otherwise
            // onResume restores it later.
            isInPhoneCall = false
            // Re-register proximity listening when app is open and not in a call
            if (isActivityResumed) {
                registerProximityListenerIfNeeded()
            }
        }
        // Every call-state change reaches Flutter, including repeated IDLE reports.
        runOnUiThread { callMethodChannel?.invokeMethod("onPhoneStateChanged", stateStr) }
    }

    private fun acquireMulticastLock() {
        try {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // A lock that is already held is kept rather than replaced.
            if (multicastLock?.isHeld == true) return
            multicastLock = wifiManager.createMulticastLock("WalkieTalkieMulticastLock").apply {
                // Not reference-counted, so the single release in onDestroy frees it however many
                // times acquire ran.
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun acquireWifiLock() {
        try {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (wifiLock?.isHeld == true) return
            // On API 29+ the lock uses the low-latency mode; older levels use the
            // high-performance mode.
            val lockMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                WifiManager.WIFI_MODE_FULL_LOW_LATENCY
            } else {
                @Suppress("DEPRECATION")
                WifiManager.WIFI_MODE_FULL_HIGH_PERF
            }
            wifiLock = wifiManager.createWifiLock(lockMode, "WalkieTalkieWifiLock").apply {
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun setupAudioChannel() {
        // Dispatches Flutter's audio calls. Each branch answers its result once, except
        // pickGoogleAccount, stopLivePipeStt and transcribePcmFromPipe, which hand the result to
        // code that answers it later.
        audioMethodChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "initAudioTrack" -> { 
                    // The rate applies only if no track exists yet, because initAudioTrack returns
                    // early otherwise. Route changes rebuild the track at 16000 whatever rate was
                    // asked for.
                    val sampleRate = call.argument<Int>("sampleRate") ?: 16000
                    initAudioTrack(sampleRate)
                    result.success(true) 
                }
                "getProximityState" -> {
                    result.success(mapOf("isNear" to isProximityNearEar, "distance" to lastProximityDistance.toDouble()))
                }
                "startNativeMic" -> {
                    // Answers false when the microphone permission is missing; the permission
                    // dialog may be showing at that point.
                    result.success(startNativeMicRecording())
                }
                "stopNativeMic" -> {
                    stopNativeMicRecording()
                    result.success(true)
                }
                "feedLivePipePcm" -> {
                    val data = call.argument<ByteArray>("data")
                    // Empty chunks are dropped but still answered true.
                    if (data != null && data.isNotEmpty()) {
                        feedLivePipePcm(data)
                    }
                    result.success(true)
                }
                "cancelLivePipeStt" -> {
                    // Hard cancel of the VOX wake-word session without producing a phrase.
                    isVoxWakeListeningActive = false
                    // Cancelling a pending restart first keeps a scheduled restart from opening a
                    // new session after this teardown.
                    cancelPendingLiveSttRestart()
                    cleanupLivePipeStt()
                    result.success(true)
                }
                "startLivePipeStt" -> {
                    val locale = call.argument<String>("locale") ?: "gu-IN"
                    // Answers false below API 33, when no recognizer is available, or when a stop
                    // result is still pending.
                    result.success(startLivePipeStt(locale))
                }
                "stopLivePipeStt" -> {
                    stopLivePipeStt(result)
                }
                "transcribePcmFromPipe" -> {
                    val pcm = call.argument<ByteArray>("pcmData")
                    val locale = call.argument<String>("locale") ?: "gu-IN"
                    // Empty audio answers an empty string without starting a recognizer.
                    if (pcm == null || pcm.isEmpty()) {
                        result.success("")
                    } else {
                        transcribePcmFromPipe(pcm, locale, result)
                    }
                }
                "writePcm" -> { 
                    val data = call.argument<ByteArray>("data")
                    // true means the chunk was queued on the audio executor, not that it was
                    // played.
                    if (data != null && data.isNotEmpty()) { writePcmAudio(data) ; result.success(true) } else result.success(false)
                }
                "pickGoogleAccount" -> {
                    launchGoogleAccountPicker(result)
                }
                "getInitialJoinLink" -> {
                    // Read-and-clear: a second call answers null until a new link arrives.
                    val link = pendingJoinLink
                    pendingJoinLink = null
                    result.success(link)
                }
                "stopAudioTrack" -> { stopAudioTrack() ; result.success(true) }
                "setEarpieceMode" -> {
                    // A missing argument turns manual earpiece mode off.
                    isManualEarpieceMode = call.argument<Boolean>("enabled") ?: false
                    // applyAudioRoute sets currentEarpieceActive before queuing the rebuild, so
                    // the answer below already reflects the new choice. During a phone call it
                    // returns early and the previous value is answered.
                    applyAudioRoute(true)
                    result.success(currentEarpieceActive)
                }
                "getHeadsetState" -> {
                    // Refreshes the cached state without sending onHeadsetStateChanged, since the
                    // answer carries it anyway.
                    updateHeadsetState(false)
                    result.success(mapOf("connected" to isHeadsetConnected, "name" to connectedHeadsetName))
                }
                "getCurrentLocation" -> {
                    result.success(getBestDeviceLocation())
                }
                "setMicrophoneForegroundService" -> {
                    val active = call.argument<Boolean>("enabled") ?: false
                    startWalkieForegroundService(active)
                    result.success(true)
                }
                "extractVideoThumbnail" -> {
                    // Accepts either argument name; a blank path gives null.
                    val path = call.argument<String>("path") ?: call.argument<String>("videoPath") ?: ""
                    result.success(extractVideoThumbnailBytes(path))
                }
                "updateFloatingWindowState" -> {
                    // isTalking and isBusy reset to false when missing. The VOX and earpiece flags
                    // change only when given, and the channel label changes only when non-blank.
                    floatingIsTalking = call.argument<Boolean>("isTalking") ?: false
                    floatingIsBusy = call.argument<Boolean>("isBusy") ?: false
                    val isVoxEn = call.argument<Boolean>("isVoxEnabled")
                    if (isVoxEn != null) floatingIsVoxEnabled = isVoxEn
                    val isEarpieceEn = call.argument<Boolean>("isEarpieceMode")
                    if (isEarpieceEn != null) floatingIsEarpieceMode = isEarpieceEn
                    // An absent status label clears the busy text back to the generic message.
                    val sName = call.argument<String>("statusLabel") ?: call.argument<String>("speakerName") ?: ""
                    floatingSpeakerName = sName
                    val cName = call.argument<String>("channelLabel") ?: call.argument<String>("channelName")
                    if (!cName.isNullOrBlank()) floatingChannelLabel = cName
                    refreshFloatingWindowAppearance()
                    result.success(true)
                }
                "shareQrAndLink" -> {
                    val path = call.argument<String>("filePath")
                    val qrBytes = call.argument<ByteArray>("qrBytes")
                    val text = call.argument<String>("text") ?: ""
                    val whatsappOnly = call.argument<Boolean>("whatsappOnly") ?: false
                    // Runs on the main thread, including the image file write and copy.
                    result.success(shareQrImageAndText(path, qrBytes, text, whatsappOnly))
                }
                "playVideoDialog" -> {
                    val path = call.argument<String>("path") ?: call.argument<String>("videoPath") ?: ""
                    val senderName = call.argument<String>("title") ?: "Video Message"
                    // true means the dialog was queued. Only a blank path or a missing file gives
                    // false.
                    val played = showNativeVideoPlayerDialog(path, senderName)
                    result.success(played)
                }
                "openHotspotSettings" -> {
                    try {
                        // The tether-settings action is a plain string rather than a public
                        // constant. The general wireless screen is the fallback, and an error is
                        // answered only when both fail.
                        val intent = Intent("android.settings.TETHER_SETTINGS").apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        try {
                            val fallback = Intent("android.settings.WIRELESS_SETTINGS").apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            startActivity(fallback)
                            result.success(true)
                        } catch (ex: Exception) {
                            result.error("ERR", ex.message, null)
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * AudioSource preference chain, tried in order; the first source that
     * initializes is used.
     */
    private fun createBestAudioRecord(sampleRate: Int, minBufferBytes: Int): AudioRecord? {
        val sources = intArrayOf(
            AudioSource.MIC,
            AudioSource.VOICE_RECOGNITION,
            AudioSource.VOICE_COMMUNICATION,
            AudioSource.DEFAULT,
        )
        for (source in sources) {
            try {
                val record = AudioRecord(
                    source,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferBytes
                )
                // Construction can succeed and still leave the recorder uninitialized, so the
                // state is checked and failed instances are released before the next source is
                // tried.
                if (record.state == AudioRecord.STATE_INITIALIZED) return record
                record.release()
            } catch (_: Exception) { }
        }
        return null
    }

    /** True if any sample in [buf] is non-zero — used to detect a silently-muted AudioSource. */
    private fun hasNonZeroSamples(buf: ByteArray, len: Int): Boolean {
        // Works on bytes, not samples, so any non-zero byte counts. Example: the sample 0x0100 has
        // a zero low byte but a non-zero high byte.
        var i = 0
        while (i < len) {
            if (buf[i].toInt() != 0) return true
            i++
        }
        return false
    }

    @Synchronized
    private fun startNativeMicRecording(): Boolean {
        // A second start while recording is a no-op that still reports success.
        if (isNativeMicRecording) return true
        // Without RECORD_AUDIO, permission is requested only while the activity is in front, and
        // false is returned. onRequestPermissionsResult does not start recording, so Flutter has
        // to call again after the grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (isActivityResumed) { try { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_CODE_LOCATION_PERMISSION) } catch (_: Exception) { } }
            return false
        }
        // Promote to microphone FGS while recording.
        startWalkieForegroundService(true)
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
            // A new wake lock is taken only if none is held. acquire(40_000) releases itself after
            // 40 s even if recording continues, and stopNativeMicRecording releases it earlier.
            if (nativeMicWakeLock?.isHeld != true) {
                nativeMicWakeLock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WalkieTalkie::NativeMicWakeLock")?.apply { setReferenceCounted(false); acquire(40_000L) }
            }
        } catch (_: Exception) { }
        // Set before the thread starts so its loop sees true. The thread clears it if no audio
        // source initializes.
        isNativeMicRecording = true
        nativeMicThread = Thread {
            // Set real-time audio thread priority so Android won't preempt it.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            val sampleRate = 16000
            // bufSize then becomes max(minBuf, 6400) x 2. Example: a minBuf of 1280 gives 12800
            // bytes, 400 ms at 32000 bytes per second.
            val minBuf = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // Use a large buffer so we never xrun / send tiny chunks.
            val bufSize = maxOf(minBuf, 6400) * 2
            var audioRecord: AudioRecord? = null
            var gainControl: AutomaticGainControl? = null
            var noise: NoiseSuppressor? = null
            try {
                audioRecord = createBestAudioRecord(sampleRate, bufSize)
                // nativeMicThread stays non-null after this early exit; stopNativeMicRecording
                // checks both fields, so it still clears up.
                if (audioRecord == null) { isNativeMicRecording = false; return@Thread }

                try {
                    if (AutomaticGainControl.isAvailable()) {
                        // Gain control and noise suppression attach to the recorder's session when
                        // available; failures are ignored and recording goes on without them.
                        gainControl = AutomaticGainControl.create(audioRecord.audioSessionId)?.apply { enabled = true }
                    }
                } catch (_: Exception) { }

                try {
                    if (NoiseSuppressor.isAvailable()) {
                        noise = NoiseSuppressor.create(audioRecord.audioSessionId)?.apply { enabled = true }
                    }
                } catch (_: Exception) { }

                audioRecord.startRecording()

                val readBuf = ByteArray(3200) // 100 ms @ 16 kHz 16-bit mono
                // Coalescing buffer; grows if a read would overflow it.
                var sendBuf = ByteArray(6400)
                // Number of valid bytes at the start of sendBuf.
                var sendPos = 0
                // PCM is sent to Flutter in 3200-byte (100 ms) chunks.
                val chunkSize = 3200
                // Silent-channel watchdog: if the selected AudioSource delivers all-zero PCM
                // for 3 consecutive reads (~300ms at 100ms/read), switch source once.
                var silentReadCount = 0
                // Example: three all-zero 100 ms reads in a row, about 300 ms, trigger the one
                // switch.
                val silentThreshold = 3
                // The source is switched at most once per recording, so a truly silent room does
                // not make it switch over and over.
                var switchedSource = false

                while (isNativeMicRecording) {
                    val read = audioRecord!!.read(readBuf, 0, readBuf.size)
                    if (read > 0) {
                        if (!hasNonZeroSamples(readBuf, read)) {
                            // Any read with a non-zero byte resets the count in the else branch,
                            // so only consecutive silent reads count.
                            silentReadCount++
                            if (silentReadCount >= silentThreshold && !switchedSource) {
                                // Sound stopped coming - switch to another microphone source once.
                                try {
                                    // The old recorder is stopped and released before the
                                    // replacement is built.
                                    audioRecord!!.stop()
                                    audioRecord!!.release()
                                } catch (_: Exception) {}
                                switchedSource = true
                                try {
                                    val altRecord = AudioRecord(AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
                                    if (altRecord.state == AudioRecord.STATE_INITIALIZED) {
                                        altRecord.startRecording()
                                        audioRecord = altRecord
                                        // continue skips appending this silent read, so the 100 ms
                                        // of zeros that caused the switch is dropped.
                                        continue
                                    }
                                    altRecord.release()
                                } catch (_: Exception) {}
                            }
                        } else {
                            silentReadCount = 0
                        }
                        // Coalesce reads into the send buffer, growing it if needed.
                        val newPos = sendPos + read
                        // Grows to twice the needed size. Example: 6200 bytes pending plus a
                        // 3200-byte read needs 9400, so a 18800-byte buffer is allocated.
                        if (newPos > sendBuf.size) {
                            val grown = ByteArray(newPos * 2)
                            System.arraycopy(sendBuf, 0, grown, 0, sendPos)
                            sendBuf = grown
                        }
                        // Reads are packed end to end, so chunk edges do not depend on how much
                        // each read returned.
                        System.arraycopy(readBuf, 0, sendBuf, sendPos, read); sendPos = newPos
                        // Dispatch every full chunk and shift the remainder to the front.
                        while (sendPos >= chunkSize) {
                            // Each chunk gets its own array because sendBuf is reused and shifted
                            // while the UI post is still pending.
                            val chunk = ByteArray(chunkSize); System.arraycopy(sendBuf, 0, chunk, 0, chunkSize)
                            sendPos -= chunkSize
                            if (sendPos > 0) System.arraycopy(sendBuf, chunkSize, sendBuf, 0, sendPos)
                            // Method-channel calls must be made on the platform (main) thread, so
                            // each chunk is posted there.
                            runOnUiThread { audioMethodChannel?.invokeMethod("onNativeMicPcm", chunk) }
                        }
                    } else {
                        try {
                            // read() returns 0 or a negative error code here; the short sleep
                            // keeps the loop from spinning, and an interrupt ends it.
                            Thread.sleep(5) // tiny yield to avoid spinning
                        } catch (_: InterruptedException) {
                            break
                        }
                    }
                }
                // Flush any leftover bytes (short final chunk)
                val alignedSendPos = if ((sendPos and 1) != 0) { sendPos and 1.inv() } else sendPos
                // Trims to whole 16-bit samples and sends only if at least 4 bytes remain.
                // Example: 1203 bytes left becomes 1202; 3 bytes left are dropped.
                if (alignedSendPos >= 4) { val chunk = ByteArray(alignedSendPos); System.arraycopy(sendBuf, 0, chunk, 0, alignedSendPos); runOnUiThread { audioMethodChannel?.invokeMethod("onNativeMicPcm", chunk) } }
            } catch (e: Exception) { e.printStackTrace() }
            finally { try { gainControl?.release() } catch (_: Exception) { } ; try { noise?.release() } catch (_: Exception) { } ; try { audioRecord?.stop() } catch (_: Exception) { } ; try { audioRecord?.release() } catch (_: Exception) { } }
        }.apply { name = "WalkieNativeMicThread" ; start() }
        return true
    }

    @Synchronized
    private fun stopNativeMicRecording() {
        if (!isNativeMicRecording && nativeMicThread == null) return
        // The worker's loop checks this flag after each read and exits.
        isNativeMicRecording = false
        // The thread reference is cleared before the wait, so a start arriving after this call
        // creates a fresh thread.
        val worker = nativeMicThread
        nativeMicThread = null
        // Give the recording thread a moment to stop and release the recorder.
        try { worker?.join(260) } catch (_: Exception) { }
        // Release the recording wake lock.
        try { nativeMicWakeLock?.takeIf { it.isHeld }?.release() } catch (_: Exception) { }
    }

    private fun extractVideoThumbnailBytes(videoPath: String): ByteArray? {
        if (videoPath.isBlank()) return null
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(videoPath)
            // Tries the sync frame nearest 0.2 s first, then any frame the retriever picks; null
            // if neither exists.
            val frame = retriever.getFrameAtTime(200_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: retriever.frameAtTime
                ?: return null
            val maxDimension = 360f
            val width = frame.width.coerceAtLeast(1)
            val height = frame.height.coerceAtLeast(1)
            // Scales so the longer side is at most 360 px and never scales up. Example: 1920 x
            // 1080 gives a scale of 0.1875 and a 360 x 202 thumbnail.
            val scale = minOf(maxDimension / maxOf(width, height), 1f)
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(frame, (width * scale).toInt().coerceAtLeast(1), (height * scale).toInt().coerceAtLeast(1), true)
            } else {
                frame
            }
            val out = ByteArrayOutputStream()
            // JPEG at quality 78; the bytes go straight back to Flutter.
            scaled.compress(Bitmap.CompressFormat.JPEG, 78, out)
            out.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            try { retriever.release() } catch (_: Exception) { }
        }
    }

    private fun showNativeVideoPlayerDialog(videoPath: String, title: String): Boolean {
        if (videoPath.isBlank()) return false
        val file = File(videoPath)
        if (!file.exists()) return false

        // The dialog is built on the UI thread after this method has already returned true.
        runOnUiThread {
            try {
                val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                val container = FrameLayout(this).apply {
                    setBackgroundColor(Color.BLACK)
                }
                val videoView = VideoView(this).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER
                    )
                }
                videoView.setVideoURI(Uri.fromFile(file))
                val controller = MediaController(this).apply { setAnchorView(videoView) }
                videoView.setMediaController(controller)
                container.addView(videoView)

                val header = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setBackgroundColor(Color.parseColor("#99000000"))
                    setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12))
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP
                    )
                }
                val titleText = TextView(this).apply {
                    text = "🎥 $title"
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                    setTypeface(typeface, Typeface.BOLD)
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }
                val closeButton = TextView(this).apply {
                    text = "✕ CLOSE"
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                    setTypeface(typeface, Typeface.BOLD)
                    setPadding(dpToPx(14), dpToPx(6), dpToPx(14), dpToPx(6))
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = dpToPx(8).toFloat()
                        setColor(Color.parseColor("#FF1744"))
                    }
                    setOnClickListener {
                        try { videoView.stopPlayback() } catch (_: Exception) {}
                        dialog.dismiss()
                    }
                }
                header.addView(titleText)
                header.addView(closeButton)
                container.addView(header)

                dialog.setContentView(container)
                // Playback starts only once the dialog is shown, so the VideoView is attached
                // before start().
                dialog.setOnShowListener { videoView.start() }
                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return true
    }
    private fun launchGoogleAccountPicker(result: MethodChannel.Result) {
        try {
            // Any earlier unanswered pick is answered null, so its caller on the Dart side does
            // not wait forever.
            pendingGoogleAccountResult?.success(null)
            pendingGoogleAccountResult = result
            // The account chooser takes the user out of the app, so the mini window is held back
            // for 30 s.
            suppressMiniWindowTemporarily(30_000L)
            val intent = AccountManager.newChooseAccountIntent(
                null,
                null,
                arrayOf("com.google"),
                null,
                null,
                null,
                null
            )
            // The chooser is limited to accounts of the single listed type. The answer comes back
            // in onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_PICK_GOOGLE_ACCOUNT)
        } catch (e: Exception) {
            e.printStackTrace()
            // If the chooser cannot open, suppression is lifted at once and the caller gets null.
            isWaitingForActivityResult = false
            suppressUserLeaveMiniWindowUntilMs = 0L
            val pending = pendingGoogleAccountResult
            pendingGoogleAccountResult = null
            pending?.success(null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result means the external screen has closed, so suppression ends before the request
        // codes are checked.
        isWaitingForActivityResult = false
        suppressUserLeaveMiniWindowUntilMs = 0L
        super.onActivityResult(requestCode, resultCode, data)
        // Startup prompt: resync auto-enter with the new permission state and confirm with a toast
        // if it was granted.
        if (requestCode == REQUEST_CODE_STARTUP_OVERLAY_PERMISSION) {
            syncSystemPiPParams()
            if (Settings.canDrawOverlays(this)) {
                Toast.makeText(
                    this,
                    "✅ Small Walkie-Talkie Window enabled! Press Back or Home anytime for small window.",
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }
        // Explicit mini-window request: if permission was granted, finish what the user asked for
        // by showing the overlay and going home.
        if (requestCode == REQUEST_CODE_OVERLAY_PERMISSION) {
            syncSystemPiPParams()
            if (Settings.canDrawOverlays(this)) {
                lastFloatingWindowShownAtMs = System.currentTimeMillis()
                showFloatingWalkieWindow()
                minimizeActivityToHome()
            }
            return
        }
        // Unknown request codes stop here after the super call.
        if (requestCode != REQUEST_CODE_PICK_GOOGLE_ACCOUNT) return
        val pending = pendingGoogleAccountResult
        pendingGoogleAccountResult = null
        // A cancelled or empty pick answers null rather than an error.
        if (resultCode != RESULT_OK || data == null) {
            pending?.success(null)
            return
        }
        // The chosen account's name, which is its email for accounts of this type.
        val email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        pending?.success(email)
    }

    /**
     * The recognizer of the live VOX session; cleanupLivePipeStt nulls it and destroys it on the
     * main thread.
     */
    private var liveSttRecognizer: SpeechRecognizer? = null
    /**
     * Write end of the live pipe; feedLivePipePcm and stopLivePipeStt write PCM into it.
     */
    private var livePipeWriteStream: ParcelFileDescriptor.AutoCloseOutputStream? = null
    /**
     * Read end handed to the recognizer as its audio source.
     */
    private var livePipeReadFd: ParcelFileDescriptor? = null
    val liveSttAccumulatedPhrases: MutableList<String> = Collections.synchronizedList(ArrayList<String>()) // accumulates every recognized phrase across sessions
    @Volatile var liveSttBestText = "" // latest partial text for current session
    var liveSttPendingResult: MethodChannel.Result? = null // pending stopLivePipeStt result
    /**
     * Reset to false by each startLivePipeStt. While true, stopLivePipeStt answers at once instead
     * of waiting.
     */
    @Volatile var liveSttFinalDelivered = false
    // Main-thread handler for recognizer setup, teardown and delayed restarts.
    private val liveSttMainHandler = Handler(Looper.getMainLooper())
    private var liveSttRestartRunnable: Runnable? = null
    /**
     * Re-read by the restart runnable, so a restart uses the locale of the last successful start.
     */
    @Volatile private var activeVoxLocale = "en-IN"

    /** Cancel any pending auto-restart (session is ending intentionally). */
    private fun cancelPendingLiveSttRestart() {
        liveSttRestartRunnable?.let { liveSttMainHandler.removeCallbacks(it) }
        liveSttRestartRunnable = null
    }

    /**
     * Schedules a restart of the live VOX session. The locale is re-read from
     * activeVoxLocale when the restart runs.
     */
    fun scheduleLivePipeSttRestart(delayMs: Long, clearAccumulated: Boolean) {
        // Only one restart can be pending. The runnable starts a session only if VOX is still
        // active and no stop result is waiting, so a stop during the delay prevents the restart.
        cancelPendingLiveSttRestart()
        val r = Runnable {
            if (isVoxWakeListeningActive && liveSttPendingResult == null) {
                startLivePipeStt(activeVoxLocale, clearAccumulated)
            }
        }
        liveSttRestartRunnable = r
        liveSttMainHandler.postDelayed(r, delayMs)
    }

    fun cleanupLivePipeStt() {
        // Cleanup also drops any pending restart, so a teardown is never undone by a queued
        // restart.
        cancelPendingLiveSttRestart()
        // Closing both pipe ends ends the recognizer's audio input; pending executor writes to the
        // old stream then fail and are ignored.
        try { livePipeWriteStream?.close() } catch (_: Exception) {}
        livePipeWriteStream = null
        try { livePipeReadFd?.close() } catch (_: Exception) {}
        livePipeReadFd = null
        // Cancel + destroy recognizer on the main thread.
        val recognizer = liveSttRecognizer
        liveSttRecognizer = null
        if (recognizer != null) {
            val destroyTask = Runnable {
                try {
                    recognizer.cancel()
                    recognizer.destroy()
                } catch (_: Exception) {}
            }
            // SpeechRecognizer methods must be called on the main thread: run inline when already
            // there, otherwise post.
            if (Looper.myLooper() == Looper.getMainLooper()) destroyTask.run()
            else liveSttMainHandler.post(destroyTask)
        }
    }

    /**
     * Opens a fresh pipe-STT session and records [locale] as activeVoxLocale.
     * Pass clearAccumulated=false to keep phrases across session cycling.
     */
    private fun startLivePipeStt(locale: String, clearAccumulated: Boolean = true): Boolean {
        // Reading audio from a pipe needs API 33+; on older levels, or with no recognizer, it
        // answers false and nothing changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !SpeechRecognizer.isRecognitionAvailable(this)) return false

        // Cancel any pending restart so only this call creates a session.
        cancelPendingLiveSttRestart()

        // Never overwrite a pending stopLivePipeStt result.
        if (liveSttPendingResult != null) return false

        // Set before cleanup and before the start block, which checks it again before creating the
        // recognizer.
        isVoxWakeListeningActive = true
        activeVoxLocale = locale

        if (clearAccumulated) {
            // With clearAccumulated=false, as the retry path passes, phrases from earlier sessions
            // are kept for the final answer.
            liveSttAccumulatedPhrases.clear()
        }
        liveSttBestText = ""
        liveSttFinalDelivered = false

        // Tear down any previous session before opening a new one.
        cleanupLivePipeStt()

        try {
            // createPipe returns the read end at index 0 and the write end at index 1.
            val pipe = ParcelFileDescriptor.createPipe()
            val readFd = pipe[0]
            val writeStream = ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])
            livePipeReadFd = readFd
            livePipeWriteStream = writeStream

            // Write the initial silence on the pipe executor so it never blocks the main thread.
            pipeSttExecutor.execute {
                try {
                    // 4800 bytes is 150 ms of silence at 16 kHz mono 16-bit (32000 bytes per
                    // second).
                    writeStream.write(ByteArray(4800))
                    writeStream.flush()
                } catch (_: Exception) {}
            }

            val startBlock = Runnable {
                try {
                    // The block may run later from a post, and VOX may have stopped by then; it
                    // closes only this session's own pipe ends.
                    if (!isVoxWakeListeningActive) {
                        try { readFd.close() } catch (_: Exception) {}
                        try { writeStream.close() } catch (_: Exception) {}
                        return@Runnable
                    }
                    val recognizer = SpeechRecognizer.createSpeechRecognizer(applicationContext)
                    // Published before startListening so cleanupLivePipeStt and stopLivePipeStt
                    // can find it.
                    liveSttRecognizer = recognizer

                    // The listener is given this activity and reads and writes the public session
                    // fields above.
                    recognizer.setRecognitionListener(StartActionRecognitionListener(this))

                    // Underscore tags become hyphen tags; for example gu_IN becomes gu-IN.
                    val requestedLang = locale.replace('_', '-')
                    val currentLang = if (isVoxWakeListeningActive) "en-IN" else requestedLang

                    // The chosen language goes first in the list when it is not already one of the
                    // four.
                    val langList = arrayListOf("en-IN", "hi-IN", "gu-IN", "mr-IN")
                    if (!langList.contains(currentLang)) {
                        langList.add(0, currentLang)
                    }

                    // Free-form model with partial results, long silence limits, and the pipe read
                    // end as a raw PCM audio source.
                    val recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE, currentLang)
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, currentLang)
                        putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, false)
                        putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", langList)
                        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                        // Long pipe timeouts for continuous dictation or longer pauses
                        putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 10000L)
                        putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 8000L)
                        putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 30000L)
                        putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, readFd)
                        // Tell the recognizer the pipe delivers raw 16kHz mono PCM-16
                        putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                        putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                        putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000)
                    }
                    // From here the recognizer reads PCM from the pipe until the write end closes.
                    recognizer.startListening(recognizerIntent)
                } catch (_: Exception) {
                    // If the recognizer fails to start, the session is torn down and retried after
                    // 1.5 s, keeping accumulated phrases, as long as VOX is still active.
                    cleanupLivePipeStt()
                    if (isVoxWakeListeningActive) {
                        scheduleLivePipeSttRestart(1500L, false)
                    }
                }
            }
            // Runs inline on the main thread, otherwise posted, because the recognizer must be
            // created on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) startBlock.run()
            else liveSttMainHandler.post(startBlock)
            // true means the pipe exists; a recognizer failure after this point shows up only as a
            // scheduled retry.
            return true
        } catch (_: Exception) {
            cleanupLivePipeStt()
            return false
        }
    }

    private fun feedLivePipePcm(pcmChunk: ByteArray) {
        // With no live session, chunks are dropped silently.
        val stream = livePipeWriteStream ?: return
        // Submit to the serial STT executor — never create a new thread per chunk.
        pipeSttExecutor.execute {
            try {
                // The stream was captured when the chunk was queued, so a chunk queued before a
                // restart goes to the old stream; if that stream is closed, the write fails and is
                // ignored.
                stream.write(pcmChunk)
                stream.flush()
            } catch (_: Exception) {}
        }
    }

    private fun stopLivePipeStt(result: MethodChannel.Result) {
        // Cleared first so no restart or delayed start block can open a new session after this
        // stop.
        isVoxWakeListeningActive = false
        cancelPendingLiveSttRestart()

        // Taking the stream out of the field makes later feeds drop their chunks at once.
        val stream = livePipeWriteStream
        livePipeWriteStream = null

        // Push trailing silence, flush and close the pipe off the main thread.
        pipeSttExecutor.execute {
            try {
                // 16000 bytes is 0.5 s of trailing silence. Closing afterwards ends the
                // recognizer's input. The executor is serial, so this runs after every chunk
                // already queued.
                stream?.write(ByteArray(16000))
                stream?.flush()
                stream?.close()
            } catch (_: Exception) {}
        }

        runOnUiThread {
            // Already finalized or recognizer torn down: resolve immediately with
            // everything accumulated.
            if (liveSttFinalDelivered || liveSttRecognizer == null) {
                // Example: accumulated phrases ["hello", "there"] plus best text "friend" give
                // "hello there friend"; blank parts are dropped before joining.
                val mergedFinal = synchronized(liveSttAccumulatedPhrases) {
                    val parts = mutableListOf<String>()
                    parts.addAll(liveSttAccumulatedPhrases)
                    if (liveSttBestText.isNotBlank()) parts.add(liveSttBestText)
                    parts.filter { it.isNotBlank() }.joinToString(" ").trim()
                }
                cleanupLivePipeStt()
                result.success(mergedFinal)
                return@runOnUiThread
            }
            // Give the recognizer a bounded grace period to deliver its final result.
            liveSttPendingResult = result
            // 1.8 s grace period. Only the path that finds liveSttPendingResult non-null and
            // clears it answers, so the result is answered once.
            Handler(Looper.getMainLooper()).postDelayed({
                // No-op if the recognizer already consumed liveSttPendingResult.
                val pending = liveSttPendingResult
                if (pending != null) {
                    liveSttPendingResult = null
                    val mergedPartial = synchronized(liveSttAccumulatedPhrases) {
                        val parts = mutableListOf<String>()
                        parts.addAll(liveSttAccumulatedPhrases)
                        if (liveSttBestText.isNotBlank()) parts.add(liveSttBestText)
                        parts.filter { it.isNotBlank() }.joinToString(" ").trim()
                    }
                    cleanupLivePipeStt()
                    pending.success(mergedPartial)
                }
            }, 1_800L)
        }
    }

    private fun normalizePcm16(input: ByteArray): ByteArray {
        // Inputs shorter than 4 bytes are returned unchanged.
        if (input.size < 4) return input
        var peak = 0
        var i = 0
        while (i + 1 < input.size) {
            // Little-endian signed 16-bit: the low byte is masked to 0..255 and the sign-extended
            // high byte is shifted up. Example: bytes 0x18, 0xFC give -1000, and its absolute
            // value is 1000.
            val sample = ((input[i].toInt() and 0xFF) or (input[i + 1].toInt() shl 8)).absoluteValue
            if (sample > peak) peak = sample
            i += 2
        }
        // Left unchanged when the peak is under 300, which is near silence, or over 22000, which
        // is already loud.
        if (peak !in 300..22_000) return input

        val target = 24_000.0
        // Gain brings the peak to 24000, clamped to 1x..6x. Example: peak 6000 gives gain 4.0;
        // peak 2000 would need 12 and gets 6, for a new peak of 12000.
        val gain = (target / peak.toDouble()).coerceIn(1.0, 6.0)
        val boosted = ByteArray(input.size)
        i = 0
        while (i + 1 < input.size) {
            val raw = ((input[i].toInt() and 0xFF) or (input[i + 1].toInt() shl 8)).toFloat()
            // Clamped to +-32767 so scaled samples cannot wrap around.
            val scaled = (raw * gain).toInt().coerceIn(-32767, 32767)
            boosted[i] = (scaled and 0xFF).toByte()
            boosted[i + 1] = ((scaled shr 8) and 0xFF).toByte()
            i += 2
        }
        return boosted
    }

    private fun compactSilencePcm16(input: ByteArray): ByteArray {
        if (input.size < 640) return input
        // 640 bytes = 20ms frames; quiet detection uses each frame's peak.
        val chunkBytes = 640
        // Output keeps whole 640-byte frames only; a tail shorter than one frame is dropped.
        val output = ByteArrayOutputStream(input.size)
        var heardSpeech = false
        var quietRun = 0
        var offset = 0
        // A frame counts as speech when its peak is at least 240.
        val activePeakThreshold = 240

        while (offset + chunkBytes <= input.size) {
            var framePeak = 0
            var i = offset
            while (i + 1 < offset + chunkBytes) {
                val sample = ((input[i].toInt() and 0xFF) or (input[i + 1].toInt() shl 8)).absoluteValue
                if (sample > framePeak) framePeak = sample
                i += 2
            }

            // Keep up to 1s of quiet after speech, 0.4s before any speech.
            val maxQuietRun = if (heardSpeech) 50 else 20
            // A loud frame resets the quiet run. After speech, up to 50 quiet frames (1 s) are
            // kept; before any speech, only 20 (0.4 s).
            if (framePeak >= activePeakThreshold) {
                heardSpeech = true
                quietRun = 0
                output.write(input, offset, chunkBytes)
            } else {
                // quietRun keeps counting past the limit, so everything after the limit is dropped
                // until the next loud frame.
                quietRun++
                if (quietRun <= maxQuietRun) {
                    output.write(input, offset, chunkBytes)
                }
            }
            offset += chunkBytes
        }

        val compacted = output.toByteArray()
        // Example: 2 s quiet, 1 s speech, 3 s quiet keeps 0.4 + 1 + 1 = 2.4 s. Without speech, or
        // if less than 3200 bytes (100 ms) remain, the original input is returned.
        return if (compacted.size >= 3_200 && heardSpeech) compacted else input
    }

    private fun findSilenceCutPoint(data: ByteArray, targetOffset: Int, searchWindow: Int): Int {
        // Searches from targetOffset minus searchWindow (not below 640) to targetOffset plus
        // searchWindow (not past size minus 640), stepping one 640-byte frame at a time.
        val start = maxOf(targetOffset - searchWindow, 640)
        val end = minOf(targetOffset + searchWindow, data.size - 640)
        val chunkSize = 640
        var bestOffset = targetOffset
        var bestPeak = Int.MAX_VALUE
        var pos = start

        while (pos + chunkSize <= end) {
            var peak = 0
            var i = pos
            while (i + 1 < pos + chunkSize) {
                val sample = ((data[i].toInt() and 0xFF) or (data[i + 1].toInt() shl 8)).absoluteValue
                if (sample > peak) peak = sample
                i += 2
            }
            if (peak < bestPeak) {
                bestPeak = peak
                bestOffset = pos
                // The first frame with a peak below 350 wins at once; otherwise the quietest frame
                // in the range is used, and an empty range returns targetOffset itself.
                if (peak < 350) return pos
            }
            pos += chunkSize
        }
        return bestOffset
    }

    private fun splitPcmIntoNaturalSegments(data: ByteArray): List<ByteArray> {
        // 640000 bytes is 20 s at 32000 bytes per second; anything up to that stays one segment.
        val maxSegmentBytes = 640_000
        if (data.size <= maxSegmentBytes) return listOf(data)

        val segments = mutableListOf<ByteArray>()
        var offset = 0
        val targetSegmentBytes = 512_000
        // Cuts are searched within +-96000 bytes (+-3 s) of every 512000 bytes (16 s). The range
        // always starts at least 416000 bytes past the offset, so each step moves forward.
        val searchWindow = 96_000

        while (offset < data.size) {
            val remaining = data.size - offset
            if (remaining <= maxSegmentBytes) {
                segments.add(data.copyOfRange(offset, offset + remaining))
                break
            }
            // Example: with 1,500,000 bytes, the first cut is searched between 416000 and 608000.
            // If it lands at 450560, 1,049,440 bytes remain, which is over the limit, so another
            // cut follows, and then the rest fits in a last segment.
            val naturalCut = findSilenceCutPoint(data, offset + targetSegmentBytes, searchWindow)
            segments.add(data.copyOfRange(offset, naturalCut))
            offset = naturalCut
        }
        return segments
    }

    private fun transcribePcmFromPipe(pcmBytes: ByteArray, locale: String, result: MethodChannel.Result) {
        // One-shot transcription. Below API 33, or with no recognizer, it answers an empty string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !SpeechRecognizer.isRecognitionAvailable(this)) {
            result.success(""); return
        }
        try {
            // A live VOX session and this transcription cannot share the recognizer, so the live
            // one is torn down first.
            cleanupLivePipeStt()  // tear down any live session first

            // Order: normalize loudness, compact silences, then split into segments. Segments are
            // recognized one after another, each with its own pipe, writer thread and recognizer.
            val normalized = normalizePcm16(pcmBytes)
            val segments = splitPcmIntoNaturalSegments(compactSilencePcm16(normalized))
            val accumulatedTexts = mutableListOf<String>()
            val finished = AtomicBoolean(false)
            // Shared index. processNextSegment advances it before starting a segment.
            val currentSegmentIdx = intArrayOf(0)

            fun finishAll() {
                // Answers the result once, with the segment texts joined by spaces.
                if (finished.compareAndSet(false, true)) {
                    result.success(accumulatedTexts.filter { it.isNotBlank() }.joinToString(" ").trim())
                }
            }

            fun processNextSegment() {
                // Past the last segment, the joined text is answered.
                if (currentSegmentIdx[0] >= segments.size) {
                    finishAll()
                    return
                }
                val segmentBytes = segments[currentSegmentIdx[0]]
                currentSegmentIdx[0]++

                val pipe = ParcelFileDescriptor.createPipe()
                // A fresh pipe per segment; finishSegment closes the read end and the writer
                // thread closes the write end.
                val readFd = pipe[0]
                val writeFd = pipe[1]

                // Writer thread: primes the pipe with silence, waits up to 800ms for the
                // recognizer, then streams the segment in 3200-byte (100ms) packets
                // followed by trailing silence.
                val recognizerReady = CountDownLatch(1)
                // Plain thread because the writes block, and the pacing sleeps below would hold up
                // the serial STT executor.
                Thread {
                    try {
                        ParcelFileDescriptor.AutoCloseOutputStream(writeFd).use { ps ->
                            // Phase 1: Keep pipe quiet but alive while engine warms up (up to 800ms)
                            ps.write(ByteArray(4800)); ps.flush()
                            // Returns after onReadyForSpeech or 800 ms, whichever comes first;
                            // finishSegment also releases it.
                            recognizerReady.await(800, TimeUnit.MILLISECONDS)
                            // 6400 bytes adds another 200 ms of silence after the recognizer is
                            // ready.
                            ps.write(ByteArray(6400)); ps.flush()

                            // Phase 2: Actual audio in 100ms chunks with 40ms pauses.
                            val targetChunkSize = 3200
                            // 3200-byte chunks with 40 ms sleeps feed audio faster than real time.
                            // Example: a 16 s segment is 160 chunks, about 6.4 s of sleeping.
                            var offset = 0
                            while (offset < segmentBytes.size) {
                                val end = minOf(offset + targetChunkSize, segmentBytes.size)
                                ps.write(segmentBytes, offset, end - offset)
                                ps.flush()
                                offset = end
                                Thread.sleep(40)
                            }
                            // Phase 3: 600ms of trailing silence.
                            ps.write(ByteArray(19200)); ps.flush()
                        }
                    } catch (_: Exception) {}
                }.start()

                // The recognizer for this segment is created and driven on the main thread.
                runOnUiThread {
                    val segmentFinished = AtomicBoolean(false)
                    var segmentRecognizer: SpeechRecognizer? = null
                    // Best text seen for this segment; used on timeout or error.
                    var bestSegmentText = ""
                    val mainLoop = Handler(Looper.getMainLooper())
                    // Timeout is segment bytes divided by 32, which is the audio length in ms,
                    // plus 5 s, clamped to 6..25 s. Example: 512000 bytes gives 21 s, 64000 gives
                    // 7 s, and 640000 hits the 25 s cap.
                    val timeoutMs = (segmentBytes.size / 32 + 5000L).coerceIn(6000L, 25000L)

                    fun finishSegment(text: String) {
                        // Only the first of result, error or timeout finishes a segment.
                        if (!segmentFinished.compareAndSet(false, true)) return
                        // Release the writer thread if it is still waiting.
                        recognizerReady.countDown()
                        // Closing the read end ends any remaining pipe I/O for this segment.
                        try { readFd.close() } catch (_: Exception) {}
                        try { segmentRecognizer?.cancel() ; segmentRecognizer?.destroy() } catch (_: Exception) {}
                        val trimmed = text.trim()
                        if (trimmed.isNotEmpty()) {
                            accumulatedTexts.add(trimmed)
                            val liveMergedSoFar = accumulatedTexts.joinToString(" ").trim()
                            audioMethodChannel?.invokeMethod("onLiveSttPartial", liveMergedSoFar)
                        }
                        // The next segment starts 60 ms later, after this recognizer has been
                        // destroyed.
                        mainLoop.postDelayed({ processNextSegment() }, 60)
                    }

                    // On timeout the best partial text is used, so a recognizer that stalls still
                    // adds what it heard.
                    val timeoutTask = Runnable { finishSegment(bestSegmentText) }
                    mainLoop.postDelayed(timeoutTask, timeoutMs)

                    try {
                        segmentRecognizer = SpeechRecognizer.createSpeechRecognizer(this@MainActivity)
                        segmentRecognizer?.setRecognitionListener(object : RecognitionListener {
                            override fun onReadyForSpeech(params: Bundle?) {
                                // The writer may start sending real audio once the recognizer is
                                // listening.
                                recognizerReady.countDown()
                            }
                            override fun onBeginningOfSpeech() {}
                            override fun onRmsChanged(rmsdB: Float) {}
                            override fun onBufferReceived(buffer: ByteArray?) {}
                            override fun onEndOfSpeech() {}
                            override fun onError(error: Int) {
                                // An error also adds the best partial text and moves on, so one
                                // failed segment does not fail the whole transcription.
                                mainLoop.removeCallbacks(timeoutTask)
                                finishSegment(bestSegmentText)
                            }
                            override fun onResults(results: Bundle?) {
                                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                                    ?.getOrNull(0)
                                mainLoop.removeCallbacks(timeoutTask)
                                // An empty final result falls back to the best partial text seen.
                                finishSegment(if (text.isNullOrBlank()) bestSegmentText else text)
                            }
                            override fun onPartialResults(partialResults: Bundle?) {
                                val text = partialResults
                                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                                    ?.getOrNull(0)
                                if (!text.isNullOrBlank()) {
                                    // Kept so a timeout or error can still use the latest partial
                                    // text.
                                    bestSegmentText = text
                                    val alreadyMerged = accumulatedTexts.filter { it.isNotBlank() }.joinToString(" ").trim()
                                    // Flutter sees running text: the finished segments plus this
                                    // segment's partial.
                                    val combined = if (alreadyMerged.isBlank()) text.trim() else "$alreadyMerged $text".trim()
                                    audioMethodChannel?.invokeMethod("onLiveSttPartial", combined)
                                }
                            }
                            override fun onEvent(eventType: Int, params: Bundle?) {}
                        })
                        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                            val targetLang = locale.replace('_', '-')
                            // The target language goes first in the list when it is not already
                            // one of the four.
                            val langList = arrayListOf("gu-IN", "hi-IN", "en-IN", "mr-IN")
                            if (!langList.contains(targetLang)) {
                                langList.add(0, targetLang)
                            }
                            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                            putExtra(RecognizerIntent.EXTRA_LANGUAGE, targetLang)
                            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, targetLang)
                            putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, false)
                            putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", langList)
                            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                            // A segmented session reports results in pieces rather than stopping
                            // at the first pause.
                            putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, true)
                            putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 15000L)
                            putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 12000L)
                            putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 30000L)
                            // Pass the pipe read-side directly as the audio source.
                            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, readFd)
                            // Pipe format: 16 kHz mono 16-bit PCM, matching what the writer thread
                            // sends.
                            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000)
                        }
                        segmentRecognizer?.startListening(intent)
                    } catch (e: Exception) {
                        mainLoop.removeCallbacks(timeoutTask)
                        // If the recognizer cannot be created or started, the segment finishes
                        // with whatever text it has, which is empty at that point.
                        finishSegment(bestSegmentText)
                    }
                }
            }
            // Starts the first segment on the calling thread; later segments start from
            // main-thread posts.
            processNextSegment()
        } catch (_: Exception) { result.success("") }
    }

    private fun setupProximitySensor() {
        try {
            sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            proximitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
            // Devices without a proximity sensor skip proximity routing entirely.
            val sensor = proximitySensor ?: return
            // Read once; near means a reading below both this range and 5.0.
            val maxRange = sensor.maximumRange
            proximityListener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent?) {
                    // Readings are ignored while paused or in a call, so the state stays as
                    // onPause or handleCallState left it.
                    if (!isActivityResumed || isInPhoneCall) return
                    val e = event ?: return
                    if (e.values.isEmpty()) return
                    val distance = e.values[0]
                    lastProximityDistance = distance
                    // Example: with a maximum range of 5.0, a reading of 0 is near and 5.0 is far;
                    // with a maximum of 8, a reading of 3 is near.
                    val isNear = distance < maxRange && distance < 5.0f
                    // Only changes between near and far rebuild the route and notify Flutter.
                    if (isNear != isProximityNearEar) {
                        isProximityNearEar = isNear
                        // Forces a track rebuild so playback switches between earpiece and
                        // speaker.
                        applyAudioRoute(true)
                        runOnUiThread {
                            audioMethodChannel?.invokeMethod("onProximityEarChanged", currentEarpieceActive)
                            audioMethodChannel?.invokeMethod("onProximityStateChanged", mapOf(
                                "isNear" to isProximityNearEar,
                                "distance" to distance.toDouble()
                            ))
                        }
                    }
                }
                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            }
            registerProximityListenerIfNeeded()
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Registers the proximity listener once, unless a phone call is in progress.
     */
    private fun registerProximityListenerIfNeeded() {
        try {
            // isProximityRegistered prevents a second registration from repeated onResume calls or
            // from call-state changes.
            if (!isProximityRegistered && proximitySensor != null && proximityListener != null && !isInPhoneCall) {
                sensorManager?.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
                isProximityRegistered = true
            }
        } catch (_: Exception) { }
    }

    /**
     * Unregisters the proximity listener if it is registered.
     */
    private fun unregisterProximityListener() {
        try {
            // Clears the registered flag so the next onResume registers again.
            if (isProximityRegistered && proximityListener != null) {
                sensorManager?.unregisterListener(proximityListener)
                isProximityRegistered = false
            }
        } catch (_: Exception) { }
    }

    private fun setupHeadsetDetector() {
        try {
            // Reads the initial state without notifying Flutter.
            updateHeadsetState(false)
            val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            audioDeviceCallback = object : AudioDeviceCallback() {
                // Every device added or removed triggers a full re-scan of the outputs.
                override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) { updateHeadsetState(true) }
                override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) { updateHeadsetState(true) }
            }
            // Callbacks are delivered on the main thread.
            audioManager?.registerAudioDeviceCallback(audioDeviceCallback as AudioDeviceCallback, Handler(Looper.getMainLooper()))
            headsetPlugReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action == Intent.ACTION_HEADSET_PLUG) updateHeadsetState(true)
                }
            }
            val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The wired plug broadcast is also handled, alongside the device callback.
                registerReceiver(headsetPlugReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                registerReceiver(headsetPlugReceiver, filter)
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun updateHeadsetState(notifyFlutter: Boolean = true) {
        try {
            val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // No AudioManager means no update at all; the cached state stays as it was.
            val devices = audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS) ?: return
            var connected = false
            var name = ""
            for (device in devices) {
                val type = device.type
                // The BLE types are checked only on API 31+, where they exist.
                val isHeadsetType = type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                    type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER)) ||
                    type == AudioDeviceInfo.TYPE_HEARING_AID
                if (isHeadsetType) {
                    connected = true
                    // The product name is read first on API 28+; wired and USB types then replace
                    // it with fixed labels.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) name = device.productName?.toString() ?: ""
                    name = when (type) {
                        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Wired Earphones"
                        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB-C Headset"
                        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> name.ifEmpty { "Bluetooth Headset" }
                        else -> name.ifEmpty { "Headset" }
                    }
                    // The first matching output wins, so with several headsets connected only one
                    // name is reported.
                    break
                }
            }
            val previousConnected = isHeadsetConnected
            val previousName = connectedHeadsetName
            // Flutter is told only when the connected flag or the name actually changes.
            val changed = connected != previousConnected || name != previousName
            isHeadsetConnected = connected
            connectedHeadsetName = name
            if (notifyFlutter && changed) {
                runOnUiThread {
                    audioMethodChannel?.invokeMethod("onHeadsetStateChanged", mapOf(
                        "connected" to isHeadsetConnected,
                        "name" to connectedHeadsetName
                    ))
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    @SuppressLint("MissingPermission")
    private fun startLiveLocationUpdates() {
        try {
            val hasFineLoc = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            val hasCoarseLoc = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            val hasAudio = ContextCompat.checkSelfPermission(
                this, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED

            // Microphone and location permissions are requested together.
            val needsAudio = !hasAudio
            // Fine or coarse location is enough; only when both are missing are both requested.
            val needsLocation = !hasFineLoc && !hasCoarseLoc

            if (needsAudio || needsLocation) {
                val toRequest = mutableListOf<String>()
                if (needsAudio) toRequest.add(Manifest.permission.RECORD_AUDIO)
                if (needsLocation) {
                    toRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
                    toRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                }
                // Permission dialogs are raised only while the activity is in front, and once per
                // activity, so a denial is not asked again on every resume.
                // onRequestPermissionsResult calls this method again after any grant.
                if (toRequest.isNotEmpty() && isActivityResumed && !hasRequestedLivePermissions) {
                    hasRequestedLivePermissions = true
                    requestPermissions(toRequest.toTypedArray(), REQUEST_CODE_LOCATION_PERMISSION)
                }
                // Location isn't yet granted — cannot start the GPS listener.
                if (!hasFineLoc && !hasCoarseLoc) return
            }

            // A single listener is registered for the life of the activity;
            // stopLiveLocationUpdates clears it in onDestroy.
            if (liveLocationListener != null) return

            val manager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return

            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    val current = latestAccurateLocation
                    // A new fix replaces the stored one if there is none yet, if it is within 45
                    // m, if it is at least as accurate, or if it is over 20 s newer. Example:
                    // stored 30 m, then a 60 m fix 10 s later is ignored, but the same fix 25 s
                    // later is kept.
                    if (current == null ||
                        location.accuracy <= 45f ||
                        location.accuracy <= current.accuracy ||
                        location.time - current.time > 20_000L
                    ) {
                        latestAccurateLocation = location
                    }
                }

                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }
            liveLocationListener = listener

            // Fused is added on API 31+, where it exists.
            val providers = mutableListOf<String>()
            providers.add(LocationManager.GPS_PROVIDER)
            providers.add(LocationManager.NETWORK_PROVIDER)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                providers.add(LocationManager.FUSED_PROVIDER)
            }
            for (provider in providers) {
                try {
                    if (manager.isProviderEnabled(provider)) {
                        // Every 2 s or 1 m on the main looper. Providers turned on later are not
                        // added while this listener exists.
                        manager.requestLocationUpdates(provider, 2_000L, 1f, listener, Looper.getMainLooper())
                    }
                } catch (_: Exception) { }
            }
        } catch (_: Exception) { }
    }

    private fun stopLiveLocationUpdates() {
        try {
            // Clears the field first, so startLiveLocationUpdates can register a new listener
            // afterwards.
            val listener = liveLocationListener ?: return
            liveLocationListener = null
            val manager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
            manager.removeUpdates(listener)
        } catch (_: Exception) { }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CODE_LOCATION_PERMISSION) return
        // Any one grant, including the microphone alone, restarts the foreground service and
        // retries location.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            startWalkieForegroundService()
            startLiveLocationUpdates()
        }
    }

    @SuppressLint("MissingPermission")
    private fun getBestDeviceLocation(): Map<String, Double>? {
        return try {
            // Also makes sure the live listener is running, for later calls.
            startLiveLocationUpdates()
            val manager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return null
            // Candidates are the live listener's best fix plus each provider's last known fix.
            val candidates = mutableListOf<Location>()
            latestAccurateLocation?.let { candidates.add(it) }

            val providers = mutableListOf<String>()
            providers.add(LocationManager.GPS_PROVIDER)
            providers.add(LocationManager.NETWORK_PROVIDER)
            // Passive is read here for last-known fixes, though the live listener never registers
            // it.
            providers.add(LocationManager.PASSIVE_PROVIDER)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Fused goes first on API 31+. Order only matters for ties, since choosing is by
                // accuracy.
                providers.add(0, LocationManager.FUSED_PROVIDER)
            }

            for (provider in providers) {
                try {
                    manager.getLastKnownLocation(provider)?.let { candidates.add(it) }
                } catch (_: Exception) { }
            }

            if (candidates.isEmpty()) return null
            val now = System.currentTimeMillis()
            // First choice: the most accurate fix within 45 m that is less than 15 minutes old.
            val freshAccurate = candidates.filter { candidate ->
                candidate.hasAccuracy() &&
                    candidate.accuracy <= 45f &&
                    (now - candidate.time) < 15 * 60 * 1000L
            }.minByOrNull { it.accuracy }

            // Second: the most accurate within 100 m of any age. Last: the most accurate overall,
            // counting a missing accuracy as 9999. Example: a 2-minute-old 12 m fix beats a fresh
            // 60 m one.
            val best = freshAccurate
                ?: candidates.filter { it.hasAccuracy() && it.accuracy <= 100f }.minByOrNull { it.accuracy }
                ?: candidates.minByOrNull { if (it.hasAccuracy()) it.accuracy else 9999f }
                ?: return null

            // The chosen fix becomes the listener's baseline, so a worse live update will not
            // replace it unless the listener's rules allow.
            latestAccurateLocation = best
            // A fix with no accuracy is reported with an accuracy of 10 m.
            mapOf(
                "lat" to best.latitude,
                "lon" to best.longitude,
                "acc" to if (best.hasAccuracy()) best.accuracy.toDouble() else 10.0
            )
        } catch (_: Exception) { null }
    }

    private fun applyAudioRoute(forceRecreate: Boolean = false) {
        if (isInPhoneCall) return
        // The earpiece is used when manual mode is on, or when the app is in front and the phone
        // is near the ear.
        val shouldUseEarpiece = isManualEarpieceMode || (isActivityResumed && isProximityNearEar)
        // The track is rebuilt only when forced, when the route changed, or when no track exists.
        if (forceRecreate || shouldUseEarpiece != currentEarpieceActive || audioTrack == null) {
            currentEarpieceActive = shouldUseEarpiece
            // The rebuild is queued on the audio executor, so it runs after writes already queued
            // and never overlaps one.
            audioExecutor.execute {
                try { loudnessEnhancer?.release() } catch (_: Exception) {}
                try {
                    loudnessEnhancer = null
                    audioTrack?.pause(); audioTrack?.flush(); audioTrack?.release(); audioTrack = null
                    // Recreated at 16000 Hz whatever rate the previous track used.
                    if (!isInPhoneCall) initAudioTrack(16000)
                } catch (e: Exception) { e.printStackTrace() }
            }
        }
    }

    @Synchronized
    private fun initAudioTrack(sampleRate: Int = 16000) {
        // Synchronized, so calls from the channel handler and the audio executor cannot create two
        // tracks.
        if (audioTrack != null || isInPhoneCall) return
        try {
            val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // No track is created while the system is in call or ringtone mode; writePcmAudio
            // tries again on the next chunk.
            if (audioManager.mode == AudioManager.MODE_IN_CALL || audioManager.mode == AudioManager.MODE_RINGTONE) return

            val shouldUseEarpiece = isManualEarpieceMode || (isActivityResumed && isProximityNearEar)
            currentEarpieceActive = shouldUseEarpiece
            
            // Earpiece: communication mode with speakerphone off sends audio to the earpiece.
            if (shouldUseEarpiece) {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioManager.isSpeakerphoneOn = false
            } else {
                // Speaker: communication mode left behind by the earpiece route is undone first.
                if (audioManager.mode == AudioManager.MODE_IN_COMMUNICATION) audioManager.mode = AudioManager.MODE_NORMAL
                if (audioManager.isSpeakerphoneOn) audioManager.isSpeakerphoneOn = false
                
                // Raise media volume to 85% when it is below 70%
                val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                val currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                // Example: a maximum of 15 gives a threshold of 10; a current volume of 8 is
                // raised to 12. Volumes at or above the threshold are left alone.
                val minAudible = (maxVol * 0.70).toInt()
                if (currentVol < minAudible) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (maxVol * 0.85).toInt(), 0)
                }
            }

            // Sizes are for mono 16-bit PCM at the requested rate.
            val minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)

            // Increase buffer to prevent underruns (robotic choppiness).
            // At 16kHz mono 16-bit, 1 second uses 32,000 bytes; a 4KB-8KB buffer
            // holds roughly 128ms-256ms of audio.
            val bufferSize = if (minBufferSize > 0) minBufferSize * 2 else 4096
            // Example: a minimum of 1280 doubles to 2560 and is raised to 4096; a minimum of 6000
            // doubles to 12000 and is cut to 8192.
            val constrainedBufferSize = bufferSize.coerceIn(4096, 8192)

            // The track's usage follows the route: voice communication for the earpiece, media for
            // the speaker.
            val streamUsage = if (shouldUseEarpiece) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(streamUsage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(constrainedBufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()

            // Start threshold: a quarter of the buffer size, in frames, clamped to 256..1024.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Example: 4096 bytes gives 1024, within the range; 8192 gives 2048, which is cut
                // to 1024 frames, 64 ms at 16 kHz.
                try { track.setStartThresholdInFrames((constrainedBufferSize / 4).coerceIn(256, 1024)) } catch (_: Exception) {}
            }
            
            // Fixed track volume of 1.0f.
            track.setVolume(1.0f)

            // The loudness enhancer is attached only on the speaker route. Its target gain is in
            // millibels, so 1200 means 12 dB.
            if (!shouldUseEarpiece) {
                try {
                    loudnessEnhancer?.release()
                    loudnessEnhancer = LoudnessEnhancer(track.audioSessionId).apply { 
                        setTargetGain(1200)
                        setEnabled(true) 
                    }
                } catch (_: Exception) { }
            }
            // audioTrack is published only after play(), so writers never see a track that has not
            // started.
            track.play(); audioTrack = track
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun boostPcmPlayback(pcm: ByteArray): ByteArray {
        // No boost on the earpiece route, or for chunks under 4 bytes.
        if (pcm.size < 4 || currentEarpieceActive) return pcm
        var peak = 1
        var i = 0
        while (i + 1 < pcm.size) {
            val sample = ((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)).absoluteValue
            if (sample > peak) peak = sample
            i += 2
        }
        // Near-silent chunks with a peak under 120 pass through unchanged, so background noise is
        // not raised.
        if (peak < 120) return pcm
        // Normalize each chunk toward a fixed peak, with soft (tanh) saturation
        // above the ceiling; output stays within 16-bit range.
        val targetPeak = 28_500.0
        // Samples above the ceiling bend toward ceiling plus shoulder, 24000 + 8767 = 32767, and
        // never go past it.
        val ceiling = 24_000.0
        val shoulder = 8_767.0
        // Example: peak 10000 gives gain 2.85. That sample becomes 28500, 4500 over the ceiling,
        // and softens to about 24000 + 8767 x tanh(0.513), roughly 28140.
        val gain = (targetPeak / peak.toDouble()).coerceIn(1.35, 3.6)
        val out = ByteArray(pcm.size)
        i = 0
        while (i + 1 < pcm.size) {
            val raw = ((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)).toDouble()
            var sample = raw * gain
            // The negative side is mirrored, so the curve is the same for both signs.
            if (sample > ceiling) sample = ceiling + (shoulder * kotlin.math.tanh((sample - ceiling) / shoulder))
            else if (sample < -ceiling) sample = -ceiling - (shoulder * kotlin.math.tanh((-sample - ceiling) / shoulder))
            val scaled = sample.toInt().coerceIn(-32767, 32767)
            out[i] = (scaled and 0xFF).toByte(); out[i + 1] = ((scaled shr 8) and 0xFF).toByte()
            i += 2
        }
        return out
    }

    private fun writePcmAudio(pcm: ByteArray) {
        if (isInPhoneCall) return
        // Captured when the chunk is queued; a stopAudioTrack after this point makes the whole
        // chunk skip.
        val generation = audioPlaybackGeneration
        audioExecutor.execute {
            try {
                // Re-checked on the executor, because a call or stop may have come while the task
                // waited.
                if (isInPhoneCall || generation != audioPlaybackGeneration) return@execute
                val am = applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                if (am?.mode == AudioManager.MODE_IN_CALL || am?.mode == AudioManager.MODE_RINGTONE) return@execute
                // A track is created on demand, for instance after applyAudioRoute released one or
                // before Flutter calls initAudioTrack.
                if (audioTrack == null) initAudioTrack()
                val track = audioTrack ?: return@execute
                
                // stopAudioTrack only pauses the track, so the next chunk starts it again here.
                try { if (track.playState != AudioTrack.PLAYSTATE_PLAYING) track.play() } catch (_: Exception) { }
                
                // Write in small chunks so playback can be cut off quickly
                // when the generation changes or a call starts.
                val playbackPcm = boostPcmPlayback(pcm)
                // The generation and call state are checked between 3200-byte (100 ms) blocking
                // writes.
                var offset = 0
                val chunkSize = 3200 // 100ms at 16kHz 16-bit mono
                while (offset < playbackPcm.size) {
                    if (isInPhoneCall || generation != audioPlaybackGeneration) return@execute
                    val toWrite = minOf(playbackPcm.size - offset, chunkSize)
                    val written = track.write(playbackPcm, offset, toWrite, AudioTrack.WRITE_BLOCKING)
                    // Zero or a negative error code ends this chunk; the trailing silence is still
                    // written.
                    if (written <= 0) break
                    offset += written
                }
                // Trailing 50ms of silence after each chunk.
                if (!isInPhoneCall && generation == audioPlaybackGeneration) track.write(ByteArray(1600), 0, 1600, AudioTrack.WRITE_BLOCKING)
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    private fun stopAudioTrack() {
        // Bumped right away, not on the executor, so tasks already queued see the change before
        // this one runs.
        audioPlaybackGeneration++
        audioExecutor.execute { 
            try { 
                // Pause and flush playback immediately
                audioTrack?.pause()
                // The track is kept, only paused and flushed; writePcmAudio starts it again.
                audioTrack?.flush()
                
                // Release communication routing unless earpiece mode or proximity keeps it in use
                if (!isManualEarpieceMode && !isProximityNearEar) {
                    // Communication routing is kept while manual earpiece mode or proximity still
                    // need it.
                    releaseCommunicationModeForCallPrivacy()
                }
            } catch (e: Exception) { e.printStackTrace() } 
        }
    }

    private fun setupMediaSession() {
        if (mediaSession == null) {
            // Created once and kept active in the playing state, which makes it a target for
            // hardware media-button events.
            mediaSession = MediaSession(this, "WalkieTalkieMediaSession").apply {
                setCallback(object : MediaSession.Callback() {
                    override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                        val keyEvent = mediaButtonIntent.getParcelableExtra<KeyEvent>("android.intent.extra.KEY_EVENT")
                        // Only key-down is forwarded, so one press sends one onMediaButtonClicked;
                        // every other event goes to the default handling.
                        if (keyEvent != null && keyEvent.action == KeyEvent.ACTION_DOWN) {
                            when (keyEvent.keyCode) {
                                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                                    runOnUiThread { mediaMethodChannel?.invokeMethod("onMediaButtonClicked", null) }
                                    return true
                                }
                            }
                        }
                        return super.onMediaButtonEvent(mediaButtonIntent)
                    }
                })
                // The state is fixed at playing and never updated.
                val playbackState = PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE)
                    .setState(PlaybackState.STATE_PLAYING, 0L, 1.0f)
                    .build()
                setPlaybackState(playbackState)
                isActive = true
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // Volume-down is always consumed, so it never changes the volume while the
                // activity has focus. Only the first key-down is forwarded, and auto-repeats are
                // ignored.
                if (event != null && event.repeatCount == 0) {
                    mediaMethodChannel?.invokeMethod("onVolumeDownPressed", null)
                }
                return true
            }
            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                mediaMethodChannel?.invokeMethod("onMediaButtonClicked", null)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // Paired with onVolumeDownPressed, so holding volume-down works like a
                // hold-to-talk button.
                mediaMethodChannel?.invokeMethod("onVolumeDownReleased", null)
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onDestroy() {
        // VOX is turned off and restarts cancelled before the recognizer teardown, so nothing
        // starts a new session during destruction.
        isVoxWakeListeningActive = false
        cancelPendingLiveSttRestart()
        cleanupLivePipeStt()
        stopNativeMicRecording()
        hideFloatingWalkieWindow()
        stopLiveLocationUpdates()
        // Each release is wrapped on its own, so one failure does not skip the rest.
        try { loudnessEnhancer?.release(); loudnessEnhancer = null } catch (_: Exception) {}
        try { pipTalkReceiver?.let { unregisterReceiver(it) } ; pipTalkReceiver = null } catch (_: Exception) {}
        try { proximityListener?.let { sensorManager?.unregisterListener(it) } ; proximityListener = null } catch (_: Exception) {}
        try { headsetPlugReceiver?.let { unregisterReceiver(it) } ; headsetPlugReceiver = null } catch (_: Exception) {}
        try { audioDeviceCallback?.let { (applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.unregisterAudioDeviceCallback(it as AudioDeviceCallback) } ; audioDeviceCallback = null } catch (_: Exception) {}
        mediaSession?.release(); mediaSession = null
        try {
            val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val callback = telephonyCallback as? TelephonyCallback
                if (callback != null) tm?.unregisterTelephonyCallback(callback)
            } else {
                val listener = phoneStateListener as? PhoneStateListener
                if (listener != null) tm?.listen(listener, PhoneStateListener.LISTEN_NONE)
            }
        } catch (_: Exception) { }
        telephonyCallback = null; phoneStateListener = null
        try { multicastLock?.release(); multicastLock = null } catch (_: Exception) {}
        try { wifiLock?.release(); wifiLock = null } catch (_: Exception) {}
        // shutdownNow drops queued playback tasks and interrupts the one that is running.
        try { audioExecutor.shutdownNow() } catch (_: Exception) {}
        try { pipeSttExecutor.shutdownNow() } catch (_: Exception) {}
        // Released after the executor shutdown so no queued task creates a new track afterwards.
        try { audioTrack?.release(); audioTrack = null } catch (_: Exception) {}
        // The foreground service stops together with the activity.
        try { stopService(Intent(this, WalkieForegroundService::class.java)) } catch (_: Exception) {}
        super.onDestroy()
    }
    
    /**
     * Launcher icon switching: the manifest's two launcher aliases carry the normal and the active
     * icon, and the one matching [active] is enabled before the other is disabled.
     */
    private fun setAppIconActive(active: Boolean) {
        fun setAlias(name: String, enabled: Boolean) = packageManager.setComponentEnabledSetting(
            ComponentName(this, "$packageName.$name"),
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        setAlias(if (active) "LauncherIconActive" else "LauncherIcon", true)
        setAlias(if (active) "LauncherIcon" else "LauncherIconActive", false)
    }
}
