/*
 * Stand-in for the host's RenderScript blur (MainActivity.blurImage), as Robolectric shadows.
 * Robolectric's own ShadowRenderScript only hands out native ids: allocations hold no pixels, the
 * blur kernel does nothing and copyTo leaves the bitmap empty, so blurred copies came out blank.
 * These shadows keep each bitmap allocation's pixels and run a box blur of the set radius.
 * Registered for all tests in src/test/resources/robolectric.properties.
 */
package com.rentevex.eepv700

import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

@Implements(Allocation::class)
class ShadowBlurAllocation {
    var pixels: IntArray = IntArray(0)
    var width = 0
    var height = 0

    @Implementation
    fun copyTo(b: Bitmap) = b.setPixels(pixels, 0, width, 0, 0, width, height)

    @ForType(Allocation::class)
    interface AllocationReflector {
        @Static @Direct
        fun createFromBitmap(rs: RenderScript, b: Bitmap, mips: Allocation.MipmapControl, usage: Int): Allocation
    }

    companion object {
        @JvmStatic @Implementation
        fun createFromBitmap(rs: RenderScript, b: Bitmap, mips: Allocation.MipmapControl, usage: Int): Allocation {
            val allocation = reflector(AllocationReflector::class.java).createFromBitmap(rs, b, mips, usage)
            Shadow.extract<ShadowBlurAllocation>(allocation).apply {
                width = b.width
                height = b.height
                pixels = IntArray(width * height).also { b.getPixels(it, 0, width, 0, 0, width, height) }
            }
            return allocation
        }
    }
}

@Implements(ScriptIntrinsicBlur::class)
class ShadowBlurScript {
    private var radius = 5
    private var input: ShadowBlurAllocation? = null

    @Implementation
    fun setRadius(r: Float) { radius = r.toInt() }

    @Implementation
    fun setInput(a: Allocation) { input = Shadow.extract(a) }

    @Implementation
    fun forEach(out: Allocation) {
        val src = input ?: return
        val dst = Shadow.extract<ShadowBlurAllocation>(out)
        val w = src.width
        val h = src.height
        // Horizontal then vertical box average per ARGB channel; near the edges over the pixels there.
        val across = blur(src.pixels, w, h, 1, w)
        dst.pixels = blur(across, h, w, w, 1)
    }

    /** Averages each line of `n` pixels (step `step`) over +-radius; `lines` lines `lineStep` apart. */
    private fun blur(p: IntArray, n: Int, lines: Int, step: Int, lineStep: Int): IntArray {
        val out = IntArray(p.size)
        val sum = IntArray(4)
        for (line in 0 until lines) {
            val base = line * lineStep
            fun add(k: Int, sign: Int) { val c = p[base + k * step]; for (ch in 0..3) sum[ch] += sign * ((c ushr (ch * 8)) and 0xFF) }
            sum.fill(0)
            for (k in 0 until minOf(n, radius)) add(k, 1)
            for (i in 0 until n) {
                if (i + radius < n) add(i + radius, 1)
                if (i - radius - 1 >= 0) add(i - radius - 1, -1)
                val count = minOf(n - 1, i + radius) - maxOf(0, i - radius) + 1
                out[base + i * step] = (0..3).fold(0) { acc, ch -> acc or ((sum[ch] / count) shl (ch * 8)) }
            }
        }
        return out
    }
}
