/*
 * Per-frame snapshot of the analyzer's count, lock, confidence, period and rate.
 */
package com.ellemex.videorepcounter

data class RepDebugState(
    val repCount: Int,
    val locked: Boolean,
    val confidence: Double,
    val estPeriodFrames: Int,
    val fps: Double
)
