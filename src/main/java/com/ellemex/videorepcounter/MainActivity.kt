/*
 * Counts reps from back-camera frames and lets recorded audio cues set the counting tempo. Start
 * and Record first check their permission, and if it must be requested, onRequestPermissionsResult
 * resumes the same action once it is granted. startCamera binds a preview and an analysis stage to
 * a new RepAnalyzer, whose state updates are posted to the UI thread. Record starts a background
 * thread that reads the microphone until the shared volatile recording flag is cleared. When two
 * or more cues were heard, their times are handed to the current analyzer and kept for any
 * analyzer made by a later Start.
 */
package com.ellemex.videorepcounter

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.math.sqrt

class MainActivity : AppCompatActivity() {
    private lateinit var repCountText: TextView
    private lateinit var debugText: TextView
    private lateinit var recordButton: Button
    /**
     * One thread runs the analyzer, so frames are analyzed one at a time, in order.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private var cameraProvider: ProcessCameraProvider? = null

    /**
     * Readable from tests; replaced by a new analyzer on every Start.
     */
    internal var repAnalyzer: RepAnalyzer? = null
        private set

    /** Cue times of the last recording that heard two or more. */
    private var audioSyncTimes: List<Double>? = null

    /**
     * Cleared by the UI thread (Record pressed again) and read in the recording loop, so each
     * thread must see the other's writes.
     */
    @Volatile
    private var recording = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        repCountText = findViewById(R.id.rep_count_text)!!
        debugText = findViewById(R.id.debug_text)!!
        recordButton = findViewById(R.id.record_button)!!
        findViewById<Button>(R.id.start_button)!!.setOnClickListener {
            // When permission is missing, this only requests it, and startCamera runs later from
            // onRequestPermissionsResult.
            if (hasPermission(Manifest.permission.CAMERA, REQUEST_CAMERA)) startCamera()
        }
        findViewById<Button>(R.id.stop_button)!!.setOnClickListener { cameraProvider?.unbindAll() }
        recordButton.setOnClickListener {
            // Clearing the flag is the whole cancel: the recording thread sees it after its
            // current block and finishes up.
            if (recording) {
                recording = false
            } else if (hasPermission(Manifest.permission.RECORD_AUDIO, REQUEST_AUDIO)) {
                startRecording()
            }
        }
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)!!
        findViewById<NavigationView>(R.id.navigation_view)!!.setNavigationItemSelectedListener { item ->
            if (item.itemId == R.id.nav_about) showAbout()
            drawer.closeDrawer(GravityCompat.START)
            true
        }
    }

    /**
     * Returns true only when already granted; otherwise it fires the request and the caller does
     * nothing yet.
     */
    private fun hasPermission(permission: String, requestCode: Int): Boolean {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) return true
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as from a cancelled request, counts as denied because firstOrNull
        // gives null.
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) return
        when (requestCode) {
            REQUEST_CAMERA -> startCamera()
            REQUEST_AUDIO -> startRecording()
        }
    }

    private fun startCamera() {
        // The callback runs on the analysis thread, so the views are updated through
        // runOnUiThread.
        val analyzer = RepAnalyzer { state -> runOnUiThread { showState(state) } }
        // Cues recorded before this Start are applied to the new analyzer.
        audioSyncTimes?.let(analyzer::setAudioSyncTimes)
        repAnalyzer = analyzer
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            val provider = providerFuture.get()
            cameraProvider = provider
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(findViewById<PreviewView>(R.id.preview_thumbnail)!!.surfaceProvider)
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analysis.setAnalyzer(analysisExecutor, analyzer)
            try {
                // Unbinding first lets a second Start replace the earlier use cases instead of
                // adding to them.
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (e: Exception) {
                // A failed bind is only logged; repAnalyzer is still set but receives no frames.
                Log.e(TAG, "Camera bind failed", e)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun showState(state: RepDebugState) {
        repCountText.text = state.repCount.toString()
        // Renders for example "locked: true  confidence: 0.87  period: 45 frames  fps: 30.0";
        // tests parse the "period: N" part and the "locked: true" prefix.
        debugText.text = "locked: %b  confidence: %.2f  period: %d frames  fps: %.1f".format(
            state.locked, state.confidence, state.estPeriodFrames, state.fps
        )
    }

    private fun startRecording() {
        // Set before the thread starts, so the loop does not exit at once.
        recording = true
        recordButton.setText(R.string.record_cancel_button)
        thread { recordCues() }
    }

    /**
     * Reads the microphone until Record is pressed again. A cue is a 20 ms block far louder than the
     * background, 0.3 s or more after the last cue, at samples read / sample rate seconds.
     */
    private fun recordCues() {
        // 16000 / 50 = 320 samples, one 20 ms block.
        val block = ShortArray(SAMPLE_RATE / 50)
        // Buffer of SAMPLE_RATE * 2 bytes, one second of 16-bit mono audio.
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, SAMPLE_RATE * 2
        )
        val cues = mutableListOf<Double>()
        var samplesRead = 0L
        // Background starts at 0, so the first threshold is 500.
        var background = 0.0
        record.startRecording()
        while (recording) {
            val n = record.read(block, 0, block.size)
            // A zero or negative read ends recording as if Record had been pressed.
            if (n <= 0) {
                recording = false
                break
            }
            samplesRead += n
            // RMS of the block: 40 samples of 20000 among 320 give sqrt(40 × 4e8 / 320) ≈ 7071.
            val loudness = sqrt((0 until n).sumOf { block[it].toDouble() * block[it] } / n)
            // Time at the end of the block, so the first block is at 320 / 16000 = 0.02 s.
            val seconds = samplesRead.toDouble() / SAMPLE_RATE
            // A cue block never feeds the background, so a click does not raise the threshold;
            // loud blocks within 0.3 s of a cue do feed it.
            if (loudness > 4 * background + 500 && (cues.isEmpty() || seconds - cues.last() >= 0.3)) {
                cues += seconds
                // From the second cue on, the button reads Stop instead of Cancel, since stopping
                // now will keep the cues.
                if (cues.size == 2) runOnUiThread { recordButton.setText(R.string.record_stop_button) }
            } else {
                // Moving average with weight 0.1 on the newest block.
                background = 0.9 * background + 0.1 * loudness
            }
        }
        record.stop()
        record.release()
        // Applied on the UI thread, where startCamera also reads and writes these fields; with
        // fewer than two cues, earlier cue times stay in place.
        runOnUiThread {
            recordButton.setText(R.string.record_start_button)
            if (cues.size >= 2) {
                audioSyncTimes = cues
                repAnalyzer?.setAudioSyncTimes(cues)
            }
        }
    }

    private fun showAbout() {
        AlertDialog.Builder(this)
            .setTitle(R.string.about_title)
            .setMessage(getString(R.string.about_message, BuildConfig.VERSION_NAME, BuildConfig.BUILD_DATE, BuildConfig.GIT_SHA))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private companion object {
        const val TAG = "MainActivity"
        const val REQUEST_CAMERA = 1
        const val REQUEST_AUDIO = 2
        const val SAMPLE_RATE = 16_000
    }
}
