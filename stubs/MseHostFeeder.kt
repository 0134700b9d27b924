package io.eltavan.mse

import java.nio.ByteBuffer

/**
 * Stand-in for the native media pipeline that feeds an MSE host through the function table that
 * [MseHostNative.vtable] returns: one `external` a table entry, each calling through [table].
 */
object MseHostFeeder {
    init {
        MseHostNative.vtable() // loads the native library
    }

    /** Presents one tightly packed BGRA frame of [width]x[height], in a direct buffer, to [host]. */
    @JvmStatic external fun present(table: Long, host: Long, bgra: ByteBuffer, width: Int, height: Int, positionSec: Double)

    /** Plays a block of interleaved s16 PCM (native byte order) on [host]. */
    @JvmStatic external fun playPcm(table: Long, host: Long, rate: Int, channels: Int, s16: ByteArray)
}
