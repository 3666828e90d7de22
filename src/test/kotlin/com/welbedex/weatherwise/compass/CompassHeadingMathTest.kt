package com.welbedex.weatherwise.compass

import org.junit.Assert.assertEquals
import org.junit.Test

class CompassHeadingMathTest {

    private fun heading(vararg matrix: Float) = CompassHeadingMath.headingFromRemappedRotationMatrix(matrix)

    @Test
    fun identityPointsNorth() {
        assertEquals(0f, heading(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f), 1e-4f)
    }

    @Test
    fun quarterTurnPointsEast() {
        // Device top along world east, device right along world south (getRotationMatrix layout).
        assertEquals(90f, heading(0f, 1f, 0f, -1f, 0f, 0f, 0f, 0f, 1f), 1e-4f)
        assertEquals(270f, heading(0f, -1f, 0f, 1f, 0f, 0f, 0f, 0f, 1f), 1e-4f)
    }

    @Test
    fun nearPoleUsesTheHorizontalProjection() {
        // Upside down about a horizontal axis: no yaw twist left, so the first column decides.
        assertEquals(90f, heading(0f, 1f, 0f, 1f, 0f, 0f, 0f, 0f, -1f), 1e-4f)
    }
}
