package com.welbedex.weatherwise.widget

import com.welbedex.weatherwise.widget.PalParser.PalStop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PalParserTest {

    @Test
    fun parsesColorLinesCommentsScaleAndOffsetIntoInterpolatedStops() {
        val pal = """
            Product: BV  # velocity
            Units: KTS
            # full-line comment
            Scale: 2
            Offset: 1
            SolidColor: 20 255 0 0
            Color: 0 0 0 0 50 50 50
            Color4: 10 100 100 100 200  // blends toward the solid red
        """.trimIndent()

        val stops = PalParser.parsePalStops(pal, "ref0")

        // Points land at 0/2+1 = 1, 10/2+1 = 6 and 20/2+1 = 11, one stop per 1.0 (REF's step).
        assertEquals(11, stops.size)
        assertEquals(PalStop(1.0, 0, 0, 0, 255), stops[0])
        // The first point has its own second colour, so it blends toward (50, 50, 50).
        assertEquals(PalStop(3.0, 20, 20, 20, 255), stops[2])
        // A stop on the next point takes that point's colour.
        assertEquals(PalStop(6.0, 100, 100, 100, 200), stops[5])
        // Color4 has no second colour, so it blends toward the next point's colour.
        assertEquals(PalStop(8.0, 162, 60, 60, 222), stops[7])
        assertEquals(PalStop(11.0, 255, 0, 0, 255), stops[10])
    }

    @Test
    fun edgeCases() {
        // Fewer than two points give nothing to interpolate.
        assertTrue(PalParser.parsePalStops("Color: 10 1 2 3\nStep: 5", "REF").isEmpty())
        assertTrue(PalParser.parsePalStops("", "REF").isEmpty())

        // CRLF lines, a negative scale that reverses the order, and the product code's step (CC0: 0.01).
        val cc = PalParser.parsePalStops("Scale: -10\r\nColor: -10 0 0 0\r\nColor: -0.5 100 100 100\r\n", "CC0")
        assertEquals(96, cc.size)
        assertEquals(0.05, cc.first().value, 1e-9)
        assertEquals(PalStop(0.05, 100, 100, 100, 255), cc.first())
        assertEquals(1.0, cc.last().value, 1e-9)

        // An unknown product steps by 1.0; an invalid number drops only its own line.
        val unknown = PalParser.parsePalStops("Color: 0 0 0 0\nColor: 2 99999999999 1 1\nColor: 4 40 40 40", "XYZ")
        assertEquals(listOf(0.0, 1.0, 2.0, 3.0, 4.0), unknown.map { it.value })
        assertEquals(PalStop(2.0, 20, 20, 20, 255), unknown[2])
    }
}
