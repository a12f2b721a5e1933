/*
 * Counts exercise repetitions from camera frames by turning changes in sampled brightness into a
 * normalized motion signal, finding the signal's repeat period by autocorrelation, and counting
 * peaks once that period is locked. Each analyze call runs estimateLumaMotion, updateSignal and
 * pushSignal in that order. Once 60 samples exist, it also runs updateLockFromAutocorrelation and,
 * while locked, detectRepFromCycles. All of this state lives in mutable fields carried across
 * calls. setAudioSyncTimes can supply an outside period that biases which lag is chosen and sets a
 * floor on the period, and every frame reports a RepDebugState through onState.
 */
package com.ellemex.videorepcounter

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class RepAnalyzer(
    private val onState: (RepDebugState) -> Unit
) : ImageAnalysis.Analyzer {
    private var repCount = 0

    /**
     * Running average of frame mean brightness; a frame's motion is its mean's distance from this
     * value.
     */
    private var ema = 0.0
    private var emaInitialized = false
    /**
     * Slow average of raw motion, starting at 0, that the signal is divided by.
     */
    private var noiseFloor = 0.0
    /**
     * prev and prevDiff hold the last signal value and its slope, so a peak is seen when the slope
     * turns from positive to non-positive.
     */
    private var prev = 0.0
    private var prevDiff = 0.0

    private val signalWindow = ArrayDeque<Double>()
    /**
     * At 30 fps this keeps about 8 seconds of samples.
     */
    private val maxWindow = 240

    private var estPeriod = 0
    private var locked = false
    private var lockFrames = 0

    /**
     * Starts far negative so the first peak always clears the minimum gap.
     */
    private var lastRepFrame = -10_000
    private var frameIndex = 0
    private var frameCount = 0L
    private var firstTimestampNs = 0L
    private var lastTimestampNs = 0L

    private var lastBestScore = 0.0
    /**
     * Zero means no audio reference is set.
     */
    private var audioSyncPeriodFrames = 0
    private var pauseRunFrames = 0
    /**
     * Set after a sustained low-signal run; while set, new lags barely move estPeriod, and the
     * next counted rep clears it.
     */
    private var pauseHold = false

    fun setAudioSyncTimes(timesSec: List<Double>) {
        if (timesSec.size < 2) return
        val intervals = timesSec.zipWithNext { a, b -> b - a }
            .filter { it in 0.7..6.0 }
        if (intervals.isEmpty()) return
        // Upper median for even counts, e.g. 1.0, 1.2, 1.4, 2.0 gives 1.4.
        val med = intervals.sorted()[intervals.size / 2]
        // Falls back to 30 fps below 5, including the 0 returned before two frames; 1.4 s then
        // gives 42 frames.
        val fpsNow = estimateFps().takeIf { it >= 5.0 } ?: 30.0
        audioSyncPeriodFrames = (med * fpsNow).toInt().coerceAtLeast(1)
    }

    override fun analyze(image: ImageProxy) {
        frameCount++
        frameIndex++
        val ts = image.imageInfo.timestamp
        // A zero timestamp is treated as unset.
        if (firstTimestampNs == 0L) {
            firstTimestampNs = ts
        }
        lastTimestampNs = ts

        val rawMotion = estimateLumaMotion(image)
        // CameraX delivers no further frames until the proxy is closed, so it is closed right
        // after reading the pixels.
        image.close()

        val signal = updateSignal(rawMotion)
        pushSignal(signal)

        // Before 60 samples, prev and prevDiff are not updated at all.
        if (signalWindow.size >= 60) {
            updateLockFromAutocorrelation()
            if (locked) {
                detectRepFromCycles(signal)
            } else {
                // Keeps the slope current while unlocked, so peak detection starts from valid
                // values when lock arrives.
                prevDiff = signal - prev
                prev = signal
            }
        }

        onState(
            RepDebugState(
                repCount = repCount,
                locked = locked,
                confidence = lastBestScore,
                estPeriodFrames = estPeriod,
                fps = estimateFps()
            )
        )
    }

    private fun estimateFps(): Double {
        if (firstTimestampNs == 0L || lastTimestampNs <= firstTimestampNs || frameCount < 2L) return 0.0
        val seconds = (lastTimestampNs - firstTimestampNs) / 1_000_000_000.0
        if (seconds <= 0.0) return 0.0
        // frameCount includes the first frame, so N frames spanning N-1 intervals read slightly
        // high.
        return frameCount / seconds
    }

    private fun estimateLumaMotion(image: ImageProxy): Double {
        val plane = image.planes[0]
        val buffer = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val width = image.width
        val height = image.height
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)

        // Samples a grid of roughly 48 by 27 points at least 8 pixels apart; 640x480 gives steps
        // 13 and 17, about 50 by 29 samples.
        val stepX = max(8, width / 48)
        val stepY = max(8, height / 27)

        var sum = 0.0
        var n = 0
        var y = 0
        while (y < height) {
            val rowBase = y * rowStride
            var x = 0
            while (x < width) {
                val idx = rowBase + x * pixelStride
                // Skips offsets past the buffer, where the last row can be shorter than rowStride.
                if (idx in bytes.indices) {
                    val value = bytes[idx].toInt() and 0xFF
                    sum += value.toDouble()
                    n++
                }
                x += stepX
            }
            y += stepY
        }

        if (n == 0) return 0.0
        val mean = sum / n
        // The first frame seeds the average, so its motion is 0.
        if (!emaInitialized) {
            ema = mean
            emaInitialized = true
        }
        // Distance is measured before the average absorbs this frame.
        val delta = abs(mean - ema)
        ema = 0.92 * ema + 0.08 * mean
        return delta
    }

    private fun updateSignal(rawMotion: Double): Double {
        // Adapts faster during the first 45 frames.
        val alphaNoise = if (frameCount < 45) 0.15 else 0.03
        noiseFloor = (1.0 - alphaNoise) * noiseFloor + alphaNoise * rawMotion
        // Expresses motion as a multiple of the noise floor, e.g. raw 3 over floor 1.5 gives about
        // 2, then clips it to 0..8.
        val normalized = if (noiseFloor > 1e-6) rawMotion / (noiseFloor + 1e-6) else rawMotion
        return normalized.coerceIn(0.0, 8.0)
    }

    private fun pushSignal(v: Double) {
        signalWindow.addLast(v)
        while (signalWindow.size > maxWindow) {
            signalWindow.removeFirst()
        }
    }

    private fun updateLockFromAutocorrelation() {
        val arr = signalWindow.toDoubleArray()
        val n = arr.size
        if (n < 60) return

        val fpsNow = estimateFps().takeIf { it >= 5.0 } ?: 30.0
        // Searches periods of 1 to 6 seconds, capped at half the window; at 30 fps with 240
        // samples that is lags 30..120.
        val minLag = max(1, (fpsNow * 1.0).toInt()) // cycle-level rep periods
        val maxLag = min((fpsNow * 6.0).toInt(), n / 2)
        if (maxLag <= minLag) return

        val mean = arr.average()
        val centered = DoubleArray(n) { arr[it] - mean }

        var bestLag = -1
        var bestScore = 0.0
        val lagScores = mutableListOf<Pair<Int, Double>>()
        for (lag in minLag..maxLag) {
            var num = 0.0
            var denA = 0.0
            var denB = 0.0
            // Normalized correlation of the centered series with itself shifted by lag, over the
            // overlapping part.
            for (i in 0 until (n - lag)) {
                val a = centered[i]
                val b = centered[i + lag]
                num += a * b
                denA += a * a
                denB += b * b
            }
            val den = sqrt(denA * denB)
            // Lags where either side is flat are skipped.
            if (den > 1e-9) {
                val corr = num / den
                lagScores += lag to corr
                if (corr > bestScore) {
                    bestScore = corr
                    bestLag = lag
                }
            }
        }
        // Stays 0 when no lag correlates positively, and is reported as confidence.
        lastBestScore = bestScore

        var correctedLag = bestLag
        if (bestLag > 0) {
            // Candidates are lags scoring within 5% of the best.
            val near = lagScores.filter { it.second >= bestScore * 0.95 }.map { it.first }
            if (near.isNotEmpty()) {
                if (audioSyncPeriodFrames > 0) {
                    correctedLag = near.minBy { lag ->
                        val baseErr = abs(lag - audioSyncPeriodFrames).toDouble() / audioSyncPeriodFrames.toDouble().coerceAtLeast(1.0)
                        val harmonicErr = min(abs(lag - audioSyncPeriodFrames * 0.5), abs(lag - audioSyncPeriodFrames * 2.0)) / audioSyncPeriodFrames.toDouble().coerceAtLeast(1.0)
                        // Lowest cost wins; with audio period 40, lag 40 costs 0.1 (harmonic
                        // distance 20 of 40) while lag 20 costs 0.3.
                        0.2 * baseErr + 0.2 * (1.0 - harmonicErr)
                    }
                } else if (estPeriod > 0) {
                    // Band of 0.75 to 1.35 times the previous period, clipped to the search range.
                    val prevBand = max(minLag, (estPeriod * 0.75).toInt())..min(maxLag, (estPeriod * 1.35).toInt())
                    val inBand = near.filter { it in prevBand }
                    correctedLag = if (inBand.isNotEmpty()) inBand.minBy { abs(it - estPeriod) } else bestLag
                } else {
                    // Without audio reference or period history, prefer the shortest lag.
                    correctedLag = near.minOrNull() ?: bestLag
                }
            }
        }

        // Lock is only built when the best correlation exceeds 0.16.
        if (bestScore > 0.16 && correctedLag > 0) {
            lockFrames = min(lockFrames + 1, 4)
            if (pauseHold && estPeriod > 0) {
                // During a pause, the new lag contributes only 15%.
                correctedLag = (estPeriod * 0.85 + correctedLag * 0.15).toInt()
            }
            // Never allow a period much shorter than the audio tempo.
            val minAllowed = if (audioSyncPeriodFrames > 0) (audioSyncPeriodFrames * 0.95).toInt() else 0
            if (minAllowed > 0 && correctedLag < minAllowed) {
                correctedLag = minAllowed
            }
            // The first estimate is taken directly; after that, e.g. period 40 with lag 50 gives
            // 0.75*40 + 0.25*50 = 42.
            estPeriod = if (estPeriod == 0) {
                correctedLag
            } else {
                // Adapt slightly faster when the period grows.
                val alpha = if (correctedLag > estPeriod) 0.25 else 0.2
                ((1.0 - alpha) * estPeriod + alpha * correctedLag).toInt()
            }
            // Truncating the blend can drop below the floor, so the floor is applied again.
            if (minAllowed > 0 && estPeriod < minAllowed) {
                estPeriod = minAllowed
            }
            // Lock needs four qualifying windows, and at most four are kept. Each failing window
            // takes one away, and lock drops only at zero.
            if (lockFrames >= 4) {
                locked = true
            }
        } else {
            lockFrames = max(0, lockFrames - 1)
            if (lockFrames == 0) {
                locked = false
            }
        }
    }

    private fun detectRepFromCycles(current: Double) {
        val diff = current - prev
        val justPeaked = prevDiff > 0.0 && diff <= 0.0

        val fpsNow = estimateFps().takeIf { it >= 5.0 } ?: 30.0
        val minPeriod = max(1, (fpsNow * 1.0).toInt())
        // The period used is never shorter than one second of frames.
        val period = estPeriod.coerceAtLeast(minPeriod)
        // Peaks must be at least 82% of a period apart, e.g. 32 frames for 40.
        val minGap = (period * 0.82).toInt()

        val lowThreshold = run {
            val arr = signalWindow.sorted()
            // Low threshold is 45% of the 20th-percentile signal, but never below 0.18.
            if (arr.isEmpty()) 0.18 else max(0.18, arr[((arr.size - 1) * 0.20).toInt()] * 0.45)
        }
        pauseRunFrames = if (current <= lowThreshold) pauseRunFrames + 1 else 0
        // About 0.8 seconds of consecutive low frames (24 at 30 fps) sets the pause hold.
        if (pauseRunFrames >= (fpsNow * 0.8).toInt()) {
            pauseHold = true
        }

        val peakThreshold = run {
            val arr = signalWindow.sorted()
            if (arr.isEmpty()) 1.0 else {
                // Linearly interpolated 72nd percentile, floored at 1.0; 240 samples give index
                // 172.08.
                val idx = (arr.size - 1) * 0.72
                val lo = floor(idx).toInt()
                val hi = ceil(idx).toInt()
                val p = if (lo == hi) arr[lo] else {
                    val t = idx - lo
                    arr[lo] * (1.0 - t) + arr[hi] * t
                }
                max(1.0, p)
            }
        }

        // prev is the local maximum here, so its value is checked against the threshold, alongside
        // confidence and spacing.
        if (justPeaked && prev > peakThreshold && lastBestScore >= 0.20 && frameIndex - lastRepFrame >= minGap) {
            repCount++
            lastRepFrame = frameIndex
            pauseHold = false
        }

        prevDiff = diff
        prev = current
    }
}
