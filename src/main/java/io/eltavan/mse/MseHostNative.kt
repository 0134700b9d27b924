package io.eltavan.mse

import java.awt.Component
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * JNI bindings for the MSE host; the native library is loaded on first use.
 */
object MseHostNative {
    /**
     * Set before loading starts, so the load sequence runs at most once per class loader.
     */
    private val loaded = AtomicBoolean(false)

    // Copy-out scratch for copyFrame; replaced by a larger array when a frame
    // doesn't fit. Returned frames share this array, so a frame is valid only
    // until the next copyFrame call.
    private var frameScratch = ByteArray(0)
    /**
     * copyFrameBytes fills this with width, height and generation, in that order. Like
     * frameScratch, it is shared by all calls.
     */
    private val frameMeta = IntArray(3)

    init {
        // This runs when the object is first touched, which is also how FileAvNative gets the
        // library loaded.
        loadLibrary()
    }

    /** Native function-table address. */
    @JvmStatic external fun vtable(): Long

    @JvmStatic external fun create(): Long

    @JvmStatic external fun destroy(handle: Long)

    /** Presented-frame count. */
    @JvmStatic external fun frames(handle: Long): Int

    @JvmStatic external fun samplesPlayed(handle: Long): Long

    /** Copy out the latest presented frame; null if there is none or the copy failed. */
    fun copyFrame(handle: Long, afterGen: Int = -1): NativeMseFrame? {
        // A zero handle means there is no host, so return before crossing into native code.
        if (handle == 0L) return null
        // A result larger than the scratch array is the byte count needed. Grow to exactly that
        // and copy again. Example: with empty scratch, a 1280x720 frame returns 3,686,400, the
        // array is reallocated and the second call fills it.
        var n = copyFrameBytes(handle, afterGen, frameMeta, frameScratch)
        if (n <= 0) return null
        if (n > frameScratch.size) {
            frameScratch = ByteArray(n)
            n = copyFrameBytes(handle, afterGen, frameMeta, frameScratch)
            // If the frame grew again between the two calls, give up instead of looping.
            if (n <= 0 || n > frameScratch.size) return null
        }
        return NativeMseFrame(frameMeta[0], frameMeta[1], frameMeta[2], frameScratch)
    }

    /** Writes a presented frame and generation into caller scratch; returns bytes copied. */
    @JvmStatic private external fun copyFrameBytes(
        handle: Long,
        afterGen: Int,
        meta: IntArray,
        dest: ByteArray,
    ): Int

    /**
     * Register [sink] for frame, PCM and progress callbacks.
     */
    @JvmStatic external fun setSink(handle: Long, sink: MseHostSink)

    /** Intrinsic picture size (fills [outWh]). */
    @JvmStatic external fun videoSize(handle: Long, outWh: IntArray): Boolean

    /** Sets the blit size to [width]x[height]. */
    @JvmStatic external fun setBlitSize(handle: Long, width: Int, height: Int)

    /** Master volume. */
    @JvmStatic external fun setVolume(handle: Long, vol: Float)

    /**
     * Playback speed and tempo.
     */
    @JvmStatic external fun setSpeed(handle: Long, speed: Float, tempo: Float)

    /** Pitch shift. */
    @JvmStatic external fun setPitch(handle: Long, pitch: Float)

    /** Equalizer bands. */
    @JvmStatic external fun setEq(handle: Long, bands: FloatArray)

    /** Bass gain in dB. */
    @JvmStatic external fun setBass(handle: Long, db: Float)

    /** Stereo widening. */
    @JvmStatic external fun setVirtualizer(handle: Long, width: Float)

    /** Preamp gain in dB. */
    external fun setPreamp(handle: Long, db: Float)

    /** Fill [out] with recent output levels; returns the count filled. */
    @JvmStatic external fun pcmLevels(handle: Long, out: FloatArray): Int

    /** Binds video output to [component]; returns whether native presentation took hold. */
    @JvmStatic external fun setVideoComponent(handle: Long, component: Component?): Boolean

    private fun loadLibrary() {
        if (!loaded.compareAndSet(false, true)) {
            return
        }

        // Load JAWT first; a failure here is ignored.
        runCatching { System.loadLibrary("jawt") }

        val name = "mseffmpegjni"
        val libFileName = System.mapLibraryName(name)

        // 1) Explicit dir override.
        val stagedDir = System.getProperty("mse.native.dir")
        // When mse.native.dir is set, it is the only place tried. A missing file there throws
        // without any fallback.
        if (stagedDir != null) {
            System.load(File(stagedDir, libFileName).absolutePath)
            return
        }

        // 2) java.library.path.
        try {
            // An UnsatisfiedLinkError from here falls through to the bundled copy.
            System.loadLibrary(name)
            return
        } catch (libraryPathError: UnsatisfiedLinkError) {
            // 3) Bundled resource, extracted to a temp dir.
            try {
                loadBundled(name, libFileName)
            } catch (error: Throwable) {
                // Attach the library-path failure so the thrown error shows why both lookups
                // failed.
                error.addSuppressed(libraryPathError)
                throw error
            }
        }
    }

    private fun loadBundled(name: String, libFileName: String) {
        val folder = "jni/${hostJniFolder()}"
        val classLoader = MseHostNative::class.java.classLoader
            ?: throw UnsatisfiedLinkError("No classloader for $name")

        // The optional natives.txt lists every file to extract, one per line, with blank lines
        // skipped. Without it, only the main library is extracted.
        val listing = classLoader.getResourceAsStream("$folder/natives.txt")
        val names = listing?.bufferedReader()?.use { it.readLines() }
            ?.map(String::trim)
            ?.filter(String::isNotEmpty)
            ?: listOf(libFileName)

        // Each load gets a fresh temp directory. The directory and every extracted file are marked
        // for deletion at JVM exit.
        val tmpDir = Files.createTempDirectory(name).toFile()
        tmpDir.deleteOnExit()
        for (n in names) {
            val source = classLoader.getResourceAsStream("$folder/$n")
                ?: throw UnsatisfiedLinkError("No bundled $name at $folder/$n")
            source.use { input ->
                val out = File(tmpDir, n)
                out.deleteOnExit()
                Files.copy(input, out.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
        // Only the main library is loaded explicitly; the other listed files are only placed
        // beside it.
        System.load(File(tmpDir, libFileName).absolutePath)
    }

    /** Host jni/<os>_<arch> folder. */
    private fun hostJniFolder(): String {
        // Example: "Mac OS X" on "aarch64" gives macos_aarch64, and "Windows 10" on "amd64" gives
        // windows_x64.
        val os = System.getProperty("os.name").lowercase(Locale.US)
        val arch = System.getProperty("os.arch").lowercase(Locale.US)
        val osPart = when {
            os.contains("mac") || os.contains("osx") -> "macos"
            os.contains("linux") -> "linux"
            os.contains("win") -> "windows"
            else -> error("Unsupported OS: $os")
        }
        // error() throws IllegalStateException, and loadLibrary rethrows it with the library-path
        // failure attached.
        val archPart = when (arch) {
            "x86_64", "amd64" -> "x64"
            "aarch64" -> "aarch64"
            else -> error("Unsupported arch: $arch")
        }
        return "${osPart}_${archPart}"
    }
}
