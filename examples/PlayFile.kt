/*
 * Plays the file named by the first argument: it opens it with FileAvNative, prints its streams,
 * duration, size and any subtitle cues, then plays it and pushes every decoded frame into an MSE
 * host through MseHostFeeder. A sink object ties the two together, presenting frames to the host
 * and releasing a latch when playback ends or fails. The main thread waits on that latch, then
 * reads back the host's last frame and the audio levels, and tears down the player before the
 * sink.
 */
package io.eltavan.mse.example

import io.eltavan.mse.*
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import kotlin.system.exitProcess

/** Plays a file and hands each frame, through the feeder, to an MSE host that shows it on a surface. */
fun main(args: Array<String>) = with(FileAvNative) {
    val host = MseHostNative.create()
    val surface = MseVideoSurface()
    // Binding the surface to the host comes before the NativeMseSink is built on both of them.
    surface.host = host
    // A window would paint the image; while shown, the sink fills another buffer.
    surface.swingBlit = { image -> surface.swingShown = image }
    val hostSink = NativeMseSink(host, surface)
    val player = create()
    val done = CountDownLatch(1)
    var delivered = 0
    // The sink's callbacks carry every frame and the final event.
    setSink(player, object : FileAvSink {
        override fun onFrame(width: Int, height: Int, bgra: ByteBuffer) {
            delivered++
            MseHostFeeder.present(MseHostNative.vtable(), host, bgra, width, height, position(player))
        }
        override fun onProgress(positionSec: Double, durationSec: Double, width: Int, height: Int) {}
        override fun onEvent(ended: Boolean, error: String?) {
            error?.let { println("playback error: $it") }
            // Both ending and an error release the latch, so the wait at the end of main returns
            // in either case.
            done.countDown()
        }
    })
    // A negative result means the open failed, and lastError holds the reason, for example
    // "/no/such.mkv: No such file or directory".
    if (open(player, args[0]) < 0) {
        println("cannot open ${lastError(player)}")
        exitProcess(1)
    }
    val streams = streams(player)
    streams.forEach { println("stream $it") }
    val size = IntArray(2)
    videoSize(player, size)
    println("duration %.2f s, video size %dx%d".format(duration(player), size[0], size[1]))
    // The stream index is the text before the first space, so "2 subtitle subrip" gives 2.
    streams.firstOrNull { " subtitle " in it }?.let { dumpCaptions(player, it.substringBefore(' ').toInt()).forEach { println("cue $it") } }
    play(player)
    done.await()
    // This is null when the host never received a frame, so the print below uses safe calls.
    val copy = MseHostNative.copyFrame(host)
    // pcmLevels returns how many entries it filled, and copyOf trims the array to that count, for
    // example to 2 for stereo.
    val levels = FloatArray(8).let { it.copyOf(pcmLevels(player, it)) }
    println("frames delivered $delivered, presented ${surface.presentedFrames()}")
    println("host frame copy ${copy?.width}x${copy?.height}, generation ${copy?.gen}")
    println("pcm levels " + levels.joinToString(" ") { "%.3f".format(it) })
    destroy(player)
    hostSink.destroy(true)
}
