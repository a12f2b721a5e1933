/*
 * Drives MainActivity under Robolectric through clicks and permission results. A back camera is
 * registered with the CameraManager shadow so CameraX can bind, and a scripted ShadowAudioRecord
 * source supplies microphone samples. Camera and recording work finish on other threads and post
 * back to the main looper, so waitFor polls while idling that looper. Frames are pushed straight
 * into the activity's RepAnalyzer with feedFrames.
 */
package com.ellemex.videorepcounter

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * Permissions are granted before the activity is built, so hasPermission sees them on the
     * first click.
     */
    private fun launch(vararg granted: String): MainActivity {
        shadowOf(app).grantPermissions(*granted)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Idling runs whatever the click posted to the main looper.
     */
    private fun MainActivity.click(id: Int) {
        findViewById<TextView>(id)!!.performClick()
        looper.idle()
    }

    /**
     * Checks up to 1001 times, 10 ms apart, idling the main looper each time so posted callbacks
     * run; fails the test if the condition never holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        for (i in 0..1000) {
            if (condition()) return
            Thread.sleep(10)
            looper.idle()
        }
        fail()
    }

    /**
     * The provider future completes off the main thread, so it is waited for before get.
     */
    private fun cameraProvider() = ProcessCameraProvider.getInstance(app).also { waitFor(it::isDone) }.get()

    /** The camera provider outlives the activity: each test starts with none. */
    @After
    fun shutDownCamera() {
        // Blocking on the shutdown keeps the next test from seeing this test's camera.
        cameraProvider().shutdownAsync().get()
    }

    @Test
    fun launchShowsMainScreenAndAbout() {
        val activity = launch()
        val ids = listOf(R.id.rep_count_text, R.id.debug_text, R.id.start_button, R.id.stop_button, R.id.record_button)
        // Initial labels: zero reps, the prompt, and the three button texts.
        assertEquals(listOf("0", "Press Start to count reps", "Start", "Stop", "Start recording"), ids.map { activity.text(it) })
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)!!
        val navigation = activity.findViewById<NavigationView>(R.id.navigation_view)!!
        // Opened without animation, so it is open at once.
        drawer.openDrawer(navigation, false)
        navigation.menu.performIdentifierAction(R.id.nav_about, 0)
        // A second of looper time plus one scroll step lets the drawer finish closing before
        // isDrawerOpen is checked.
        looper.idleFor(Duration.ofSeconds(1))
        drawer.computeScroll()
        looper.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The message joins the version name, build time and revision from BuildConfig, so it must
        // match the test build's values.
        assertEquals("Version 1.0\nBuilt 2026-05-12 22:50 UTC\nRevision 1a7ede3e", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(drawer.isDrawerOpen(navigation))
    }

    @Test
    fun startCountsRepsOnceCameraIsGrantedAndStopUnbinds() {
        // One 320x240 output size per format is enough for CameraX to bind preview and analysis.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val sizes = StreamConfigurationMapBuilder.newBuilder()
        for (format in intArrayOf(0x23, 0x22, 0x21)) // YUV_420_888, PRIVATE, BLOB
            sizes.addOutputSize(format, Size(320, 240))
        with(shadowOf(characteristics)) {
            set(LENS_FACING, LENS_FACING_BACK)
            set(SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
            set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 320, 240))
            set(SENSOR_ORIENTATION, 90)
            set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        val activity = launch()
        // Stop before any Start has no provider to unbind and must not crash.
        activity.click(R.id.stop_button)
        // Camera is not yet granted, so this only requests it.
        activity.click(R.id.start_button)
        val request = shadowOf(activity).lastRequestedPermission
        // A denied result (-1) creates no analyzer.
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(CAMERA), intArrayOf(-1))
        assertNull(activity.repAnalyzer)
        shadowOf(app).grantPermissions(CAMERA)
        // The grant goes through the shadow first, then result 0 (granted) resumes startCamera.
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(CAMERA), intArrayOf(0))
        val cameraState = cameraProvider().getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA).cameraState
        waitFor { cameraState.value?.type == CameraState.Type.OPEN }
        // Ten seconds of reps every 30 frames; the texts are read right after, with no looper
        // idle.
        feedFrames(activity.repAnalyzer!!, 10, 30)
        assertTrue(activity.text(R.id.rep_count_text).toInt() > 0)
        assertTrue(activity.text(R.id.debug_text).startsWith("locked: true"))
        activity.click(R.id.stop_button)
        // Stop unbinds every use case, which closes the camera.
        waitFor { cameraState.value?.type == CameraState.Type.CLOSED }
    }

    /** Records clicks 2 s apart in quiet, then returns the running analyzer's period for 1 s reps. */
    private fun periodAfterRecording(clicks: Int, labelWhileRecording: String): Int {
        // Counts samples across reads, so the clicks land at fixed times however the reads are
        // split.
        val samples = AtomicLong()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in offset until offset + size) {
                    val t = samples.getAndIncrement()
                    // A click is 40 samples of 20000 at the start of each 32000-sample (2 s) span
                    // numbered 1 to clicks, so two clicks give cues at 2.02 s and 4.02 s.
                    data[i] = if (t % 32_000 < 40 && t / 32_000 in 1..clicks) 20_000 else 0
                }
                return size
            }
        })
        val activity = launch(CAMERA, RECORD_AUDIO)
        activity.click(R.id.start_button)
        activity.click(R.id.record_button)
        // Waits one span past the last click so every click has been read.
        waitFor { samples.get() > 32_000L * (clicks + 1) }
        assertEquals(labelWhileRecording, activity.text(R.id.record_button))
        activity.click(R.id.record_button)
        // The label returns to Start recording only once the posted result has run.
        waitFor { activity.text(R.id.record_button) == "Start recording" }
        feedFrames(activity.repAnalyzer!!, 12, 30)
        return Regex("period: (\\d+)").find(activity.text(R.id.debug_text))!!.groupValues[1].toInt()
    }

    @Test
    fun recordedCuesSetTheAnalyzersTempo() {
        // Cues 2 s apart should pull the period toward 2 × 30 = 60 frames, double the 30-frame
        // motion.
        assertTrue(periodAfterRecording(2, "Stop recording") >= 57)
        // One click gives one cue, which is not kept, so the period follows the motion; the new
        // activity has no earlier cue times.
        assertEquals(30, periodAfterRecording(1, "Cancel"))
    }
}
