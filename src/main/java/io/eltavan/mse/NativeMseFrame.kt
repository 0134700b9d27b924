package io.eltavan.mse

/**
 * Copy of a presented frame from [MseHostNative.copyFrame]. [bgra] is the shared
 * scratch array holding the BGRA pixels; [gen] is the frame generation.
 */
class NativeMseFrame(val width: Int, val height: Int, val gen: Int, val bgra: ByteArray)
