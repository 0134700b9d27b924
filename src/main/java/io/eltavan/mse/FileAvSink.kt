package io.eltavan.mse

import androidx.annotation.Keep
import java.nio.ByteBuffer

/**
 * Callbacks from the file player's native side ([FileAvNative.setSink]).
 */
interface FileAvSink {
    /** Decoded video frame as BGRA. */
    @Keep fun onFrame(width: Int, height: Int, bgra: ByteBuffer)

    /** Progress tick: clock and output size. */
    @Keep fun onProgress(positionSec: Double, durationSec: Double, width: Int, height: Int)

    /** End of file, or a non-null error. */
    @Keep fun onEvent(ended: Boolean, error: String?)

    /**
     * A caption cue with its display window. Default no-op.
     */
    @Keep fun onCaption(id: Int, startSec: Double, endSec: Double, text: String) {}
}
