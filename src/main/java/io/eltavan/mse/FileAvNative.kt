package io.eltavan.mse

import androidx.annotation.Keep
import java.awt.Component
import java.awt.Window
import java.nio.ByteBuffer

/**
 * JNI bindings for the file player. The native library is loaded through
 * [MseHostNative] before any of these entry points is used.
 */
object FileAvNative {
    init {
        // Touching MseHostNative runs its initializer, which loads the shared native library.
        // Without it, the external functions below would fail to link on first call.
        MseHostNative.vtable() // ensure MseHostNative.loadLibrary() ran
    }

    /** Called from native when the overlay enters or leaves fullscreen. */
    @Volatile @JvmStatic var onFullScreen: ((Boolean) -> Unit)? = null

    interface OverlayMouse
    @Volatile @JvmStatic var overlayMouse: OverlayMouse? = null

    @Keep @JvmStatic
    fun onFullScreenChanged(on: Boolean) { onFullScreen?.invoke(on) }

    /** Snapshot of the overlay as BGRA bytes, or null. ([wh] receives the bitmap size.) */
    @JvmStatic external fun snapshotOverlay(wh: IntArray): ByteArray?

    /** Copies [n] BGRA pixels from [bgra] into [rgb]. */
    @JvmStatic external fun copyBgra(bgra: ByteBuffer, rgb: IntArray, n: Int)

    /**
     * The handle from create is the first argument of the per-player calls below and is released
     * by destroy.
     */
    @JvmStatic external fun create(): Long
    @JvmStatic external fun destroy(handle: Long)
    @JvmStatic external fun open(handle: Long, path: String): Int
    @JvmStatic external fun close(handle: Long)
    @JvmStatic external fun play(handle: Long)
    @JvmStatic external fun pause(handle: Long)
    @JvmStatic external fun seek(handle: Long, seconds: Double)
    @JvmStatic external fun step(handle: Long): Int
    @JvmStatic external fun setSpeed(handle: Long, speed: Double)
    @JvmStatic external fun setVolume(handle: Long, volume: Double)
    @JvmStatic external fun pcmLevels(handle: Long, out: FloatArray): Int
    @JvmStatic external fun setPitch(handle: Long, pitch: Double)
    @JvmStatic external fun setEq(handle: Long, bands: FloatArray)
    @JvmStatic external fun setBass(handle: Long, db: Float)
    @JvmStatic external fun setVirtualizer(handle: Long, width: Float)
    @JvmStatic external fun setPreamp(handle: Long, db: Float)
    @JvmStatic external fun setAudioIndex(handle: Long, index: Int)
    @JvmStatic external fun setSubtitleIndex(handle: Long, index: Int)
    @JvmStatic external fun dumpCaptions(handle: Long, index: Int): Array<String>

    @JvmStatic external fun setVideoEnabled(handle: Long, on: Boolean)
    @JvmStatic external fun setBlitMax(handle: Long, maxHeight: Int)
    @JvmStatic external fun setBlitSize(handle: Long, w: Int, h: Int)
    @JvmStatic external fun setVideoComponent(handle: Long, component: Component?): Boolean
    @JvmStatic external fun layoutVideo(x: Int, y: Int, w: Int, h: Int)
    /** Hide/show the overlay window. */
    @JvmStatic external fun setOverlayHidden(hidden: Boolean)
    /** Orders [below] directly beneath [above]. */
    @JvmStatic external fun orderWindowBelow(below: Window?, above: Window?)
    /** Prepares the overlay before [primary] goes fullscreen. */
    @JvmStatic external fun prepareFullscreen(primary: Window?)
    /** Toggles fullscreen for [primary]. */
    @JvmStatic external fun toggleFullScreen(primary: Window?)
    @JvmStatic external fun duration(handle: Long): Double
    @JvmStatic external fun position(handle: Long): Double
    @JvmStatic external fun ended(handle: Long): Boolean
    @JvmStatic external fun videoSize(handle: Long, outWh: IntArray): Boolean
    @JvmStatic external fun lastError(handle: Long): String?
    @JvmStatic external fun streams(handle: Long): Array<String>

    /**
     * Registers the object that native code calls with frames, progress, end/error events and
     * caption cues.
     */
    @JvmStatic external fun setSink(handle: Long, sink: FileAvSink)
}
