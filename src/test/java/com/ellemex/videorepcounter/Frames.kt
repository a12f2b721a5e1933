package com.ellemex.videorepcounter

import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.sin

/**
 * Stands in for the camera: [seconds] of 30 fps frames from [firstFrame] on, of one brightness,
 * which swings for the first third of every [periodFrames] frames (a rep) and stays still
 * otherwise (0: always).
 */
fun feedFrames(analyzer: RepAnalyzer, seconds: Int, periodFrames: Int, firstFrame: Int = 0) {
    for (i in firstFrame until firstFrame + seconds * 30) {
        val phase = if (periodFrames == 0) 1.0 else i % periodFrames * 3.0 / periodFrames
        val luma = if (phase < 1.0) (120 + 60 * sin(2 * PI * phase)).toInt() else 120
        val buffer = ByteBuffer.wrap(ByteArray(64 * 64) { luma.toByte() })
        val plane = fake<ImageProxy.PlaneProxy> { mapOf("getBuffer" to buffer, "getRowStride" to 64, "getPixelStride" to 1)[it] }
        val info = fake<ImageInfo> { 1_000_000L + i * 33_333_333L }
        analyzer.analyze(fake { mapOf("getPlanes" to arrayOf(plane), "getWidth" to 64, "getHeight" to 64, "getImageInfo" to info)[it] })
    }
}

private inline fun <reified T> fake(crossinline answer: (String) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T
