/*
 * Starts child JVMs that run LoadProbe under different system properties and compares the library
 * path it prints, followed by the exit code, with the expected one. Each run needs a fresh JVM
 * because the library loads once per process. The child's stderr is merged into the output, so
 * load errors and stack traces can be matched as text.
 */
package io.eltavan.mse

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** Touches FileAvNative first, as a fresh program would, and prints the library file loaded. */
object LoadProbe {
    @JvmStatic fun main(args: Array<String>) {
        // Creating a player makes FileAvNative load the native library before the memory map is
        // read.
        FileAvNative.destroy(FileAvNative.create())
        // On Linux each maps line ends with the mapped file's path; substringAfter drops the
        // leading slash, so it is added back.
        println("/" + File("/proc/self/maps").readLines().first { "mseffmpegjni" in it }.substringAfter(" /"))
    }
}

/** Each load runs in a JVM of its own, since a JVM loads the library once. */
class NativeLoadTest {
    /**
     * single() requires exactly one subdirectory under target/classes/jni and throws otherwise.
     */
    private val built = File("target/classes/jni").listFiles()!!.single().resolve("libmseffmpegjni.so")

    private fun probe(vararg options: String): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, *options, "-cp", System.getProperty("java.class.path"), LoadProbe::class.java.name)
            .redirectErrorStream(true).start()
        return process.inputStream.bufferedReader().readText().trim() + " exit ${process.waitFor()}"
    }

    @Test
    fun `loads from mse native dir, java library path or the bundled copy`() {
        val staged = built.copyTo(File(Files.createTempDirectory("staged").toFile(), built.name))
        assertEquals("$staged exit 0", probe("-Dmse.native.dir=${staged.parent}"))
        assertEquals("$staged exit 0", probe("-Djava.library.path=${staged.parent}"))
        // With neither property set, the library comes from a copy extracted into a temporary
        // directory named mseffmpegjni plus digits.
        assertTrue(Regex(".*/mseffmpegjni\\d+/libmseffmpegjni.so exit 0").matches(probe()))
    }

    @Test
    fun `a missing file in mse native dir throws, and a failed lookup carries both failures`() {
        // The bad mse.native.dir fails even though java.library.path points at a working copy.
        val missing = probe("-Dmse.native.dir=/nonexistent", "-Djava.library.path=${built.parent}")
        assertTrue("Can't load library: /nonexistent/libmseffmpegjni.so" in missing, missing)
        // An unsupported arch fails the bundled lookup, and the error carries the link failure as
        // a suppressed exception.
        val failed = probe("-Dos.arch=sparc")
        assertTrue("Unsupported arch: sparc" in failed && "Suppressed: java.lang.UnsatisfiedLinkError" in failed, failed)
    }
}
