/*
 * Feeds synthetic frames straight into a RepAnalyzer and checks the last state it reported.
 */
package com.ellemex.videorepcounter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RepAnalyzerTest {
    /**
     * The still frames continue the frame numbering, so timestamps keep rising.
     */
    private fun run(periodFrames: Int, audioSyncTimes: List<Double>? = null, seconds: Int = 12, stillSeconds: Int = 0): RepDebugState {
        var last: RepDebugState? = null
        val analyzer = RepAnalyzer { last = it }
        audioSyncTimes?.let(analyzer::setAudioSyncTimes)
        feedFrames(analyzer, seconds, periodFrames)
        feedFrames(analyzer, stillSeconds, 0, seconds * 30)
        return last!!
    }

    @Test
    fun periodicMotionLocksAndCountsReps() {
        val state = run(periodFrames = 45)
        assertTrue(state.locked)
        assertEquals(45.0, state.estPeriodFrames.toDouble(), 3.0)
        assertTrue(state.repCount >= 5)
        assertEquals(30.0, state.fps, 0.5)
    }

    @Test
    fun stillPictureCountsNothing() {
        val state = run(periodFrames = 0)
        assertFalse(state.locked)
        assertEquals(0, state.repCount)
        // Sixty seconds of reps followed by fifteen still seconds must end unlocked.
        assertFalse(run(periodFrames = 45, seconds = 60, stillSeconds = 15).locked)
    }

    @Test
    fun audioSyncWithoutTwoTimesOrAnIntervalInRangeChangesNothing() {
        val plain = run(periodFrames = 30)
        assertEquals(30, plain.estPeriodFrames)
        assertEquals(plain, run(periodFrames = 30, audioSyncTimes = listOf(2.0)))
        // Intervals of 0.5 s and 7.5 s are expected to fall outside the accepted range and be
        // ignored.
        assertEquals(plain, run(periodFrames = 30, audioSyncTimes = listOf(1.0, 1.5, 9.0)))
    }
}
