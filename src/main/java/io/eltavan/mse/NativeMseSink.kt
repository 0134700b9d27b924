package io.eltavan.mse

import androidx.annotation.Keep
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * AWT sink for a native MSE host handle. Registers itself as the native sink,
 * copies each BGRA frame into one of three reused [BufferedImage]s and
 * publishes it to [surface]. PCM is dropped.
 */
class NativeMseSink(
    private val host: Long,
    /** Receives published frames; may be null. */
    private val surface: MseVideoSurface? = null,
) : MseHostSink {
    /**
     * Makes destroy run once: the native handle is destroyed at most once, even with concurrent
     * callers.
     */
    private val released = AtomicBoolean(false)
    private val bufs = arrayOfNulls<BufferedImage>(3)
    init {
        // Registration happens in the constructor, so callbacks may arrive as soon as the object
        // exists.
        MseHostNative.setSink(host, this)
    }

    /** Destroys the native host once; optionally clears [surface]. */
    fun destroy(clearSurface: Boolean) {
        if (!released.compareAndSet(false, true)) return
        MseHostNative.destroy(host)
        if (clearSurface) {
            surface?.clear()
        }
    }
    private var lastPub: BufferedImage? = null

    @Keep
    override fun onFrame(width: Int, height: Int, bgra: ByteBuffer) {
        // Reuse a buffer the UI isn't currently showing; allocate a fresh one
        // when the size changes.
        val img = grab(width, height)
        blit(img, width, height, bgra)
        lastPub = img
        surface?.publish(img)
    }

    @Keep
    override fun onPcm(rate: Int, channels: Int, s16: ByteArray) {
        // Audio is not consumed here.
    }

    @Keep
    override fun onProgress(positionSec: Double, durationSec: Double, width: Int, height: Int) {
        // Progress is not used here.
    }

    private fun grab(w: Int, h: Int): BufferedImage {
        // The image the UI is showing, or has yet to paint, is never handed back to be overwritten.
        val avoid = surface?.swingShown
        for (i in bufs.indices) {
            val cur = bufs[i]
            if (cur != null && (cur === avoid || cur === lastPub)) continue
            if (cur != null && cur.width == w && cur.height == h) return cur
            // Allocating replaces the slot, so a size change discards the old buffer held there.
            return BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).also { bufs[i] = it }
        }
        return BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).also { bufs[0] = it }
    }

    /**
     * Bulk copy of the BGRA bytes into the image's int pixels: read as
     * little-endian ints, [B,G,R,A] becomes 0xAARRGGBB.
     */
    private fun blit(img: BufferedImage, w: Int, h: Int, bgra: ByteBuffer) {
        val pixels = (img.raster.dataBuffer as DataBufferInt).data
        // Copies at most the image's pixel count. Example: 640x360 is 230,400 ints, read from
        // 921,600 bytes.
        val n = minOf(pixels.size, w * h)
        // Bytes 10 20 30 FF read as 0xFF302010, which shows as R=0x30, G=0x20, B=0x10.
        // TYPE_INT_RGB ignores the top byte.
        bgra.order(ByteOrder.LITTLE_ENDIAN)
        // Position and limit are reset on every frame instead of being taken as the native side
        // left them.
        bgra.position(0)
        bgra.limit((n * 4).coerceAtMost(bgra.capacity()))
        bgra.asIntBuffer().get(pixels, 0, n)
    }
}
