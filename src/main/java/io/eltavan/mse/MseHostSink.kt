package io.eltavan.mse

import androidx.annotation.Keep
import java.nio.ByteBuffer

/**
 * Callbacks from the MSE host's native side ([MseHostNative.setSink]):
 *  - [onFrame]: BGRA pixels in a direct buffer.
 *  - [onPcm]: s16 PCM samples.
 */
interface MseHostSink {
    @Keep fun onFrame(width: Int, height: Int, bgra: ByteBuffer)
    @Keep fun onPcm(rate: Int, channels: Int, s16: ByteArray)
    @Keep fun onProgress(positionSec: Double, durationSec: Double, width: Int, height: Int)
}
