package com.welbedex.weatherwise.widget

import java.util.Locale

/**
 * Parser for Level III palette (.pal) files.
 *
 * Parses .pal files into color stops for radar rendering.
 */
object PalParser {

    /**
     * A color stop with resolved RGBA values (0-255 range).
     */
    data class PalStop(
        val value: Double,
        val r: Int,
        val g: Int,
        val b: Int,
        val a: Int
    )

    /**
     * Internal data structures for palette parsing.
     */
    private data class PalData(
        var colorPoints: MutableList<PalColorPoint>,
        var scale: Double?,
        var offset: Double?,
        var step: Double?
    )

    /**
     * value is var because Scale and Offset are applied in place.
     */
    private data class PalColorPoint(
        var value: Double,
        val color1: IntArray,  // RGBA as 0-255
        val color2: IntArray?  // RGBA as 0-255, null when the color blends toward the next point
    )

    /**
     * Step map: product code -> default interpolation increment.
     */
    private val stepMap: Map<String, Double> = mapOf(
        "REF" to 1.0, "PRT" to 1.0, "VEL" to 1.0,
        "ZDR" to 0.1, "CC" to 0.01, "SW" to 0.1,
        "KDP" to 0.1, "HCA" to 1.0, "SRV" to 1.0,
        "DTA" to 0.1, "OHA" to 0.1, "EET" to 0.1,
        "VIL" to 0.1
    )

    /**
     * Parse a .pal file into a fully interpolated list of stops with RGBA values (0-255).
     *
     * The PAL file defines anchor/stop colors, and this function generates the full
     * palette by interpolating between them at the default step for the given product type.
     *
     * @param raw The raw .pal file contents
     * @param product The product code (REF, VEL, etc.)
     * @return An empty list if parsing fails; callers should fall back to defaults.
     */
    fun parsePalStops(raw: String, product: String): List<PalStop> {
        val palData = parsePalText(raw)
        /**
         * At least two points are needed to form a segment.
         */
        if (palData.colorPoints.size < 2) return emptyList()

        val step = defaultStep(product)
        if (step == 0.0) return emptyList()

        return generateMap(palData.colorPoints, step)
    }

    /**
     * Get the default step (interpolation increment) for a product.
     */
    private fun defaultStep(product: String): Double {
        // Locale.US keeps case mapping independent of the device locale. A product code maps to its
        // leading letters (at most three), so "REF0" reads "REF" and "CC0" reads "CC"; unknown codes
        // get a step of 1.0.
        val normalized = product.uppercase(Locale.US).takeWhile { it.isLetter() }.take(3)
        return stepMap[normalized] ?: 1.0
    }

    /**
     * Parse raw PAL text into PalData.
     */
    private fun parsePalText(raw: String): PalData {
        val data = PalData(mutableListOf(), null, null, null)

        // Trimming first avoids an empty last line, and the pattern accepts both LF and CRLF line
        // ends.
        val lines = raw.trim().split(Regex("\\r?\\n"))

        // Regex patterns
        val reProduct = Regex("^Product:\\s*(.+)", RegexOption.IGNORE_CASE)
        val reUnits = Regex("^Units:\\s*(.+)", RegexOption.IGNORE_CASE)
        val reScale = Regex("^Scale:\\s*(-?\\d+(?:\\.\\d+)?)", RegexOption.IGNORE_CASE)
        val reOffset = Regex("^Offset:\\s*(-?\\d+(?:\\.\\d+)?)", RegexOption.IGNORE_CASE)
        val reStep = Regex("^Step:\\s*(-?\\d+(?:\\.\\d+)?)", RegexOption.IGNORE_CASE)
        val reColor = Regex("^Color:?\\s*(-?\\d+(?:\\.\\d+)?)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)(?:\\s+(\\d+)\\s+(\\d+)\\s+(\\d+))?.*$", RegexOption.IGNORE_CASE)
        val reColor4 = Regex("^Color4:?\\s*(-?\\d+(?:\\.\\d+)?)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)(?:\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+))?.*$", RegexOption.IGNORE_CASE)
        val reSolidColor = Regex("^SolidColor:?\\s*(-?\\d+(?:\\.\\d+)?)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+).*$", RegexOption.IGNORE_CASE)
        val reSolidColor4 = Regex("^SolidColor4:?\\s*(-?\\d+(?:\\.\\d+)?)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+).*$", RegexOption.IGNORE_CASE)

        for (originalLine in lines) {
            // Remove comments (# or //) and trim
            var line = originalLine.replace(Regex("(\\s*#.*|//.*)"), "").trim()
            // Remove surrounding quotes and commas (safety)
            line = line.trim('"', ',')
            if (line.isEmpty()) continue

            // Skip comment, Product and Units lines
            if (line.startsWith("#") || reProduct.matches(line) || reUnits.matches(line)) {
                continue
            }

            // Scale
            val scaleMatch = reScale.matchEntire(line)
            if (scaleMatch != null) {
                data.scale = scaleMatch.groupValues[1].toDoubleOrNull()
                continue
            }

            // Offset
            val offsetMatch = reOffset.matchEntire(line)
            if (offsetMatch != null) {
                data.offset = offsetMatch.groupValues[1].toDoubleOrNull()
                continue
            }

            // Step
            val stepMatch = reStep.matchEntire(line)
            if (stepMatch != null) {
                data.step = stepMatch.groupValues[1].toDoubleOrNull()
                continue
            }

            // Color
            val colorMatch = reColor.matchEntire(line)
            if (colorMatch != null) {
                val m = colorMatch
                run {
                    // A number that fails conversion, such as one too large for Int, drops the
                    // whole line, and continue still skips the remaining patterns.
                    val value = m.groupValues[1].toDoubleOrNull() ?: return@run
                    val r1 = m.groupValues[2].toIntOrNull() ?: return@run
                    val g1 = m.groupValues[3].toIntOrNull() ?: return@run
                    val b1 = m.groupValues[4].toIntOrNull() ?: return@run

                    val color1 = intArrayOf(r1, g1, b1, 255)
                    // An optional group that took no part in the match yields an empty string in
                    // groupValues.
                    val color2 = if (m.groupValues[5].isNotEmpty()) {
                        val r2 = m.groupValues[5].toIntOrNull()
                        val g2 = m.groupValues[6].toIntOrNull()
                        val b2 = m.groupValues[7].toIntOrNull()
                        if (r2 != null && g2 != null && b2 != null) intArrayOf(r2, g2, b2, 255) else null
                    } else null

                    data.colorPoints.add(PalColorPoint(value, color1, color2))
                }
                continue
            }

            // Color4
            val color4Match = reColor4.matchEntire(line)
            if (color4Match != null) {
                val m = color4Match
                run {
                    val value = m.groupValues[1].toDoubleOrNull() ?: return@run
                    val r1 = m.groupValues[2].toIntOrNull() ?: return@run
                    val g1 = m.groupValues[3].toIntOrNull() ?: return@run
                    val b1 = m.groupValues[4].toIntOrNull() ?: return@run
                    val a1 = m.groupValues[5].toIntOrNull() ?: return@run

                    val color1 = intArrayOf(r1, g1, b1, a1)
                    val color2 = if (m.groupValues[6].isNotEmpty()) {
                        val r2 = m.groupValues[6].toIntOrNull()
                        val g2 = m.groupValues[7].toIntOrNull()
                        val b2 = m.groupValues[8].toIntOrNull()
                        val a2 = m.groupValues[9].toIntOrNull()
                        if (r2 != null && g2 != null && b2 != null && a2 != null) intArrayOf(r2, g2, b2, a2) else null
                    } else null

                    data.colorPoints.add(PalColorPoint(value, color1, color2))
                }
                continue
            }

            // SolidColor
            val solidMatch = reSolidColor.matchEntire(line)
            if (solidMatch != null) {
                val m = solidMatch
                run {
                    val value = m.groupValues[1].toDoubleOrNull() ?: return@run
                    val r = m.groupValues[2].toIntOrNull() ?: return@run
                    val g = m.groupValues[3].toIntOrNull() ?: return@run
                    val b = m.groupValues[4].toIntOrNull() ?: return@run

                    val color = intArrayOf(r, g, b, 255)
                    data.colorPoints.add(PalColorPoint(value, color, color))
                }
                continue
            }

            // SolidColor4
            val solid4Match = reSolidColor4.matchEntire(line)
            if (solid4Match != null) {
                val m = solid4Match
                run {
                    val value = m.groupValues[1].toDoubleOrNull() ?: return@run
                    val r = m.groupValues[2].toIntOrNull() ?: return@run
                    val g = m.groupValues[3].toIntOrNull() ?: return@run
                    val b = m.groupValues[4].toIntOrNull() ?: return@run
                    val a = m.groupValues[5].toIntOrNull() ?: return@run

                    val color = intArrayOf(r, g, b, a)
                    data.colorPoints.add(PalColorPoint(value, color, color))
                }
                continue
            }
        }

        // With no points, Scale and Offset are never applied.
        if (data.colorPoints.isEmpty()) return data

        // Apply Scale & Offset then sort by value ascending
        data.colorPoints = data.colorPoints.map { cp ->
            data.scale?.let { s ->
                cp.value = (1.0 / s) * cp.value
            }
            data.offset?.let { o ->
                cp.value += o
            }
            cp
        }.toMutableList()

        if (data.colorPoints.size > 1) {
            // Sorting comes after scaling because a negative Scale reverses the order. sortBy is
            // stable, so equal values keep their file order.
            data.colorPoints.sortBy { it.value }
        }

        return data
    }

    /**
     * Internal worker function that generates the palette map from resolved PalData.
     *
     * @param colorPoints Must be scaled, offset and sorted.
     * @param step Interpolation increment
     * @return List of PalStop
     */
    private fun generateMap(colorPoints: List<PalColorPoint>, step: Double): List<PalStop> {
        if (colorPoints.isEmpty()) return emptyList()

        val startVal = colorPoints.first().value
        val endVal = colorPoints.last().value

        // Truncates toward zero, so the last stop can fall short of the last point. Example:
        // points at -30 and 75 with step 1 give total 105 and 106 stops; a span of 0.95 with step
        // 0.1 gives 9, so the stops end at 0.9.
        val total = ((endVal - startVal) / step).toInt()
        if (total < 0) return emptyList()

        val result = mutableListOf<PalStop>()

        for (i in 0..total) {
            // Multiplying i by step, rather than adding step on each pass, keeps rounding error
            // from accumulating.
            val currentVal = startVal + (i * step)

            // Find segment
            for (j in 0 until colorPoints.size - 1) {
                val cp1 = colorPoints[j]
                val cp2 = colorPoints[j + 1]

                // A value on a shared boundary matches the earlier segment first, and the break
                // keeps it to one stop per value.
                if (currentVal >= cp1.value && currentVal <= cp2.value) {
                    var segLen = cp2.value - cp1.value
                    // Two points with the same value would divide by zero here; with the tiny
                    // length, t is 0 at that value, so the earlier point's color is used.
                    if (segLen == 0.0) segLen = 0.00001

                    val t = (currentVal - cp1.value) / segLen

                    // When a point has color2, the segment blends between that point's own two
                    // colors and the next point's colors are ignored. SolidColor sets both colors
                    // equal, so its band is flat. A value exactly on the next point takes that
                    // point's color1, where its own band starts.
                    val interpolated: IntArray = if (cp1.color2 == null || currentVal == cp2.value) {
                        // Blend from this point's color1 to the next point's color1
                        interpolateColor(cp1.color1, cp2.color1, t)
                    } else {
                        // Blend from color1 to color2 within the same point
                        interpolateColor(cp1.color1, cp1.color2, t)
                    }

                    result.add(
                        PalStop(
                            value = currentVal,
                            r = interpolated[0],
                            g = interpolated[1],
                            b = interpolated[2],
                            a = interpolated[3]
                        )
                    )
                    break
                }
            }
        }

        return result
    }

    /**
     * Linear interpolation between two RGBA color arrays.
     */
    private fun interpolateColor(c1: IntArray, c2: IntArray, t: Double): IntArray {
        // toInt truncates, so 0 to 255 at t = 0.5 gives 127. Channels are not clamped here.
        return intArrayOf(
            (c1[0] + (c2[0] - c1[0]) * t).toInt(),
            (c1[1] + (c2[1] - c1[1]) * t).toInt(),
            (c1[2] + (c2[2] - c1[2]) * t).toInt(),
            (c1[3] + (c2[3] - c1[3]) * t).toInt()
        )
    }
}
