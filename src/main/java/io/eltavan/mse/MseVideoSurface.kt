package io.eltavan.mse

import java.awt.Component
import java.awt.image.BufferedImage
import javax.swing.SwingUtilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Video output for a native host: frames go to [swingBlit] when one is set,
 * otherwise to [frame]; [attach] binds a native peer component instead.
 */
class MseVideoSurface {
    private val _frame = MutableStateFlow<BufferedImage?>(null)
    val frame: StateFlow<BufferedImage?> = _frame.asStateFlow()

    /** Bound native host handle.
     *  Rebinding replays current geometry and any attached peer. */
    @Volatile var host: Long = 0L
        set(value) {
            field = value
            // A host bound after the size or peer was set gets them replayed here. Setting zero
            // only records the unbinding.
            if (value != 0L && blitW > 0 && blitH > 0) MseHostNative.setBlitSize(value, blitW, blitH)
            if (value != 0L && nativePeer != null) attach(nativePeer)
        }
    /**
     * These are kept while unbound so a later host can receive them. A zero in either one means no
     * size is replayed.
     */
    private var blitW = 0
    private var blitH = 0

    /** Receives published frames (null clears); when unset, frames go to [frame]. */
    @Volatile var swingBlit: ((BufferedImage?) -> Unit)? = null
    /** The frame the Swing blit currently shows; the sink won't reuse its buffer. */
    @Volatile var swingShown: BufferedImage? = null
    /** Last still frame. */
    @Volatile var lastStill: BufferedImage? = null

    /** Pin the native video blit to exactly [width]x[height]. */
    fun setBlitSize(width: Int, height: Int) {
        blitW = width.coerceAtLeast(0); blitH = height.coerceAtLeast(0)
        if (host != 0L) MseHostNative.setBlitSize(host, blitW, blitH)
    }

    /** Frames presented by the host so far. */
    fun presentedFrames(): Int = if (host == 0L) 0 else MseHostNative.frames(host)

    /**
     * Master volume.
     */
    fun setVolume(volume: Float) {
        // Audio settings on an unbound surface are dropped, not queued, and binding a host does
        // not replay them.
        if (host == 0L) return
        MseHostNative.setVolume(host, volume)
    }

    /**
     * Equalizer bands, bass, virtualizer and preamp in one call.
     */
    fun setAudioEffect(bands: FloatArray, bass: Float, virtualizer: Float, preamp: Float) {
        if (host == 0L) return
        MseHostNative.setEq(host, bands)
        MseHostNative.setBass(host, bass)
        MseHostNative.setVirtualizer(host, virtualizer)
        MseHostNative.setPreamp(host, preamp)
    }

    /** Fill [out] with recent output levels; returns the count filled. */
    fun pcmLevels(out: FloatArray): Int = if (host == 0L || out.isEmpty()) 0 else MseHostNative.pcmLevels(host, out)

    fun audioSessionId(): Int = 0
    fun videoFailure(): String? = null

    internal fun publish(frame: BufferedImage) {
        // Read the volatile once so a concurrent unset can't null it between the check and the
        // call.
        val blit = swingBlit
        if (blit != null) {
            blit(frame)
        } else {
            _frame.value = frame
        }
    }

    internal fun clear() {
        // Clears both the Swing blit and the flow, and drops swingShown so no buffer stays
        // reserved.
        swingBlit?.invoke(null)
        swingShown = null
        _frame.value = null
    }

    /**
     * Binds [component] as the native video target. The bind runs on the EDT;
     * off-thread calls are posted there and return the last known state.
     */
    @Volatile var nativePeer: Component? = null
    @Volatile private var nativePresent = false
    /** Called with the result of each bind attempt. */
    @Volatile var onNativePresent: ((Boolean) -> Unit)? = null
    fun attach(component: Component?): Boolean {
        // With no host, report failure to the listener right away instead of leaving it waiting.
        if (host == 0L) {
            nativePresent = false
            onNativePresent?.invoke(false)
            return false
        }
        if (SwingUtilities.isEventDispatchThread()) return bindComponent(component)
        // Off the EDT, the returned value comes from the previous bind. This bind's result arrives
        // only through onNativePresent.
        SwingUtilities.invokeLater { bindComponent(component) }
        return nativePresent
    }
    private fun bindComponent(component: Component?): Boolean {
        // host is read when this runs, so a host changed before a posted bind runs is the one that
        // gets bound.
        nativePresent = MseHostNative.setVideoComponent(host, component)
        onNativePresent?.invoke(nativePresent)
        return nativePresent
    }
}
