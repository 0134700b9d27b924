/*
 * Drives FileAvNative against a one-second test clip. The sink records each frame as its size,
 * masked first pixel and a flag, records each cue and pushes each end-or-error event into a queue,
 * while progress updates a volatile position. JUnit builds a fresh instance for each test, so init
 * opens the clip anew each time and destroy releases it afterward. The tests cover pacing by
 * speed, seek and step, stream selection with audio levels and cues, pause, and the video output
 * and overlay settings.
 */
package io.eltavan.mse

import java.awt.Canvas
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections.synchronizedList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/**
 * clip.mkv was made with Debian's ffmpeg, cues.srt holding 0.1-0.4 s "hello", 0.5-0.9 s "world":
 * ffmpeg -f lavfi -i color=c=red:s=32x24:r=10:d=1 -f lavfi -i "aevalsrc=0.5*sin(2*PI*400*t)|0.25*sin(2*PI*400*t):s=8000:d=1"
 *   -i cues.srt -c:v mpeg4 -c:a flac -c:s srt clip.mkv
 */
class FileAvTest {
    private val player = FileAvNative.create()
    private val frames = synchronizedList(mutableListOf<String>())
    private val cues = synchronizedList(mutableListOf<String>())
    private val events = LinkedBlockingQueue<String>()
    @Volatile private var position = 0.0

    init {
        FileAvNative.setSink(player, object : FileAvSink {
            override fun onFrame(width: Int, height: Int, bgra: ByteBuffer) {
                // The first pixel, by copyBgra, and whether NativeMseSink would read it the same.
                val rgb = IntArray(1)
                FileAvNative.copyBgra(bgra, rgb, 1)
                // Reading the bytes B,G,R,A as a little-endian int gives 0xAARRGGBB, so a true
                // flag means copyBgra packs the pixel the same way.
                val same = rgb[0] == bgra.order(ByteOrder.LITTLE_ENDIAN).getInt(0)
                // The mask keeps only the high nibble of each channel, so a lossily decoded red
                // near 0xFF0000, such as 0xFE0102, still records as f00000.
                frames += "${width}x$height %06x $same".format(rgb[0] and 0xF0F0F0)
            }
            override fun onProgress(positionSec: Double, durationSec: Double, width: Int, height: Int) { position = positionSec }
            override fun onEvent(ended: Boolean, error: String?) { events += "$ended $error" }
            override fun onCaption(id: Int, startSec: Double, endSec: Double, text: String) {
                cues += "$id %.3f %.3f $text".format(startSec, endSec)
            }
        })
        assertEquals(0, FileAvNative.open(player, "src/test/resources/clip.mkv"))
    }

    /** Plays to the end; returns the seconds it took. */
    private fun playToEnd(speed: Double): Double {
        val start = System.nanoTime()
        FileAvNative.setSpeed(player, speed)
        FileAvNative.play(player)
        // "true null" means the clip ended with no error; after ten seconds poll returns null, so
        // a stalled playback fails the test instead of hanging it.
        assertEquals("true null", events.poll(10, SECONDS))
        return (System.nanoTime() - start) / 1e9
    }

    @AfterEach
    fun destroy() = FileAvNative.destroy(player)

    @Test
    fun `plays paced by speed, seeks, steps, and reports a file it cannot open`() = with(FileAvNative) {
        assertEquals(listOf("0 video mpeg4 32x24", "1 audio flac 8000Hz 2ch", "2 subtitle subrip"), streams(player).toList())
        assertEquals(1.0, duration(player), 0.05)
        val size = IntArray(2)
        assertTrue(videoSize(player, size) && size.contentEquals(intArrayOf(32, 24)))
        // Ten frames at 10 fps span one second, so real-time playback cannot finish much faster
        // than that.
        assertTrue(playToEnd(1.0) > 0.8)
        // The last progress is 0.9 s, the timestamp of the tenth frame.
        assertEquals(listOf(true, 0.9), listOf(ended(player), position))
        assertEquals(List(10) { "32x24 f00000 true" }, frames)
        seek(player, 0.5)
        assertEquals(listOf(0.5, false), listOf(position(player), ended(player)))
        // A step delivers one frame, bringing the count to 11, and leaves the position at 0.5.
        assertEquals(listOf(0, 11, 0.5), listOf(step(player), frames.size, position(player)))
        // At 4x speed the remaining half second takes about 0.125 s and adds the frames at 0.6 to
        // 0.9, giving 15.
        assertTrue(playToEnd(4.0) < 0.4 && frames.size == 15)
        close(player)
        assertTrue(open(player, "/no/such.mkv") < 0)
        assertEquals("/no/such.mkv: No such file or directory", lastError(player))
    }

    @Test
    fun `levels and cues follow the chosen streams, and pause holds`() = with(FileAvNative) {
        setVolume(player, 0.5)
        setPreamp(player, 6.0206f) // gain x2
        setPitch(player, 1.2)
        setEq(player, floatArrayOf(1f, 0f, -1f))
        setBass(player, 2f)
        setVirtualizer(player, 0.3f)
        setSubtitleIndex(player, 2)
        play(player)
        // Busy-waits until the first cue, which starts at 0.1 s, so playback is well underway
        // before the pause.
        while (cues.isEmpty()) Thread.sleep(10)
        pause(player)
        val held = frames.size
        Thread.sleep(300)
        // One frame already in flight when pause was called may still arrive.
        assertTrue(frames.size <= held + 1 && !ended(player))
        val levels = FloatArray(3)
        assertEquals(2, pcmLevels(player, levels))
        // Volume 0.5 and the x2 preamp cancel, so the expected levels equal the clip's channel
        // amplitudes of 0.5 and 0.25, and the unused third entry stays 0.
        assertArrayEquals(floatArrayOf(0.5f, 0.25f, 0f), levels, 0.01f)
        playToEnd(10.0)
        assertEquals(listOf("0 0.100 0.400 hello", "1 0.500 0.900 world"), cues)
        // dumpCaptions returns each cue of stream 2 as tab-separated start, end and text.
        assertEquals(listOf("0.100\t0.400\thello", "0.500\t0.900\tworld"), dumpCaptions(player, 2).toList())
        setAudioIndex(player, 0) // a video stream: no samples
        step(player)
        assertEquals(0, pcmLevels(player, levels))
    }

    @Test
    fun `output follows enable and blit settings, and the overlay shows the last frame`() = with(FileAvNative) {
        // With video disabled this step delivers no frame, which is why the list below has three
        // entries for four steps.
        setVideoEnabled(player, false)
        step(player)
        setVideoEnabled(player, true)
        setBlitSize(player, 16, 10)
        step(player)
        setBlitSize(player, 0, 0)
        // A maximum of 12 scales 32x24 down to 16x12, halving both sides and keeping the shape;
        // zero clears each setting.
        setBlitMax(player, 12)
        step(player)
        setBlitMax(player, 0)
        step(player)
        assertEquals(listOf("16x10", "16x12", "32x24"), frames.map { it.substringBefore(' ') })
        val size = IntArray(2)
        // Before a video component is set there is no overlay to snapshot.
        assertNull(snapshotOverlay(size))
        assertTrue(setVideoComponent(player, Canvas()))
        layoutVideo(0, 0, 320, 240)
        orderWindowBelow(null, null)
        prepareFullscreen(null)
        // The snapshot holds 4 bytes per pixel of the last 32x24 frame, 3072 bytes, and writes its
        // size into the array.
        assertEquals(32 * 24 * 4, snapshotOverlay(size)!!.size)
        assertArrayEquals(intArrayOf(32, 24), size)
        setOverlayHidden(true)
        assertNull(snapshotOverlay(size))
        setOverlayHidden(false)
        val states = mutableListOf<Boolean>()
        onFullScreen = { states += it }
        // The callback receives each new state, true and then false.
        toggleFullScreen(null)
        toggleFullScreen(null)
        assertEquals(listOf(true, false), states)
    }
}
