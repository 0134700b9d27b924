/*
 * Feeds an MSE host through MseHostFeeder, as a media pipeline would, and checks what
 * MseVideoSurface and MseHostNative produce from it. These checks cover how frames are routed
 * between the Swing blit and the surface's frame value, copyFrame's generation counter, how a
 * later host binding replays earlier surface settings, and audio levels. Each test gets its own
 * host and surface.
 */
package io.eltavan.mse

import java.awt.Canvas
import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class MseHostTest {
    private val host = MseHostNative.create()
    private val surface = MseVideoSurface()

    /** Feeds a [w]x[h] frame of the pixel [bgra] through the table, as a pipeline would. */
    private fun feed(w: Int, h: Int, vararg bgra: Byte = byteArrayOf(0x10, 0x20, 0x30, -1)) {
        // present takes a direct buffer of width*height*4 bytes, filled here with one repeated
        // pixel.
        val frame = ByteBuffer.allocateDirect(w * h * 4)
        repeat(w * h) { frame.put(bgra) }
        MseHostFeeder.present(MseHostNative.vtable(), host, frame, w, h, 0.5)
    }

    @Test
    fun `frames reach the blit, never into the shown or pending buffer, or the flow`() {
        val published = mutableListOf<BufferedImage>()
        surface.swingBlit = { published += it!! }
        val sink = NativeMseSink(host, surface)
        feed(4, 2)
        // Marking the first image as shown forces the next two frames into other buffers, so three
        // distinct images are published.
        surface.swingShown = published[0]
        feed(4, 2, 1, 2, 3, -1)
        feed(4, 2, 4, 5, 6, -1)
        assertEquals(3, published.distinct().size)
        assertEquals(listOf(0x302010, 0x030201, 0x060504), published.map { it.getRGB(3, 1) and 0xFFFFFF })
        // With no blit set, frames are delivered through surface.frame instead.
        surface.swingBlit = null
        feed(4, 2)
        assertEquals(0x302010, surface.frame.value!!.getRGB(0, 0) and 0xFFFFFF)
        sink.destroy(true)
        // A second destroy is accepted, and destroy clears the frame value.
        sink.destroy(true)
        assertNull(surface.frame.value)
    }

    @Test
    fun `copyFrame gives the latest newer frame and grows its scratch`() = with(MseHostNative) {
        // Both a zero handle and a host that has received no frame give null.
        assertNull(copyFrame(0L) ?: copyFrame(host))
        feed(2, 2)
        val small = copyFrame(host)!!
        assertEquals(listOf(2, 2, 1, 16), listOf(small.width, small.height, small.gen, small.bgra.size))
        // afterGen returns a frame only when its generation is newer, so generation 1 is not
        // returned again.
        assertNull(copyFrame(host, afterGen = 1))
        feed(8, 4, 7, 8, 9, -1)
        val big = copyFrame(host, afterGen = 1)!!
        // The buffer grows from 16 to 8*4*4 = 128 bytes, and byte 124 is the blue byte of the last
        // pixel, 7.
        assertEquals(listOf(8, 4, 2, 128, 7), listOf(big.width, big.height, big.gen, big.bgra.size, big.bgra[124].toInt()))
    }

    @Test
    fun `binding replays blit size and peer, counts frames and reports each bind`() {
        val reports = LinkedBlockingQueue<Boolean>()
        surface.onNativePresent = { reports += it }
        // Off the Swing thread and with no host, attach returns false and nothing is reported.
        assertEquals(listOf(false, false, 0), listOf(surface.attach(Canvas()), reports.poll(), surface.presentedFrames()))
        surface.setBlitSize(6, 4)
        surface.nativePeer = Canvas()
        // Binding the host replays the blit size and peer set earlier and reports true.
        surface.host = host
        assertEquals(true, reports.poll(5, SECONDS))
        NativeMseSink(host, surface)
        feed(2, 2)
        feed(2, 2)
        // Both 2x2 frames are scaled to the 6x4 blit size, and each is counted.
        assertEquals(listOf(6, 4, 2), surface.frame.value!!.let { listOf(it.width, it.height, surface.presentedFrames()) })
        var onEdt = false
        // On the event dispatch thread attach returns true, and the bind is reported again.
        SwingUtilities.invokeAndWait { onEdt = surface.attach(Canvas()) }
        assertEquals(listOf(true, true), listOf(onEdt, reports.poll()))
    }

    @Test
    fun `levels follow the fed PCM, volume and preamp, dropped while unbound`() = with(MseHostNative) {
        surface.setVolume(0.1f)
        // With no host bound there are no levels, and the 0.1 volume is not carried over.
        assertEquals(0, surface.pcmLevels(FloatArray(2)))
        surface.host = host
        surface.setVolume(0.5f)
        surface.setAudioEffect(floatArrayOf(1f, -2f), 3f, 0.5f, 6.0206f) // preamp gain x2
        setSpeed(host, 1.5f, 1f)
        setPitch(host, 0.8f)
        val pcm = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder())
        // Two stereo frames: channel 0 peaks at |-16384| and channel 1 at |-16384|, each 0.5 of
        // full scale.
        pcm.asShortBuffer().put(shortArrayOf(8192, -16384, -16384, 4096))
        MseHostFeeder.playPcm(vtable(), host, 48000, 2, pcm.array())
        val levels = FloatArray(3)
        assertEquals(2, surface.pcmLevels(levels))
        // Volume 0.5 and the x2 preamp cancel, so the expected levels are the raw peaks despite
        // the speed, pitch and effect settings.
        assertArrayEquals(floatArrayOf(0.5f, 0.5f, 0f), levels, 1e-3f)
        feed(3, 2)
        val size = IntArray(2)
        assertTrue(videoSize(host, size) && size.contentEquals(intArrayOf(3, 2)))
        // Two frames of two channels count as two samples played.
        assertEquals(2L, samplesPlayed(host))
    }
}
