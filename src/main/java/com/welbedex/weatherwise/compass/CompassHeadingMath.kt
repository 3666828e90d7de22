package com.welbedex.weatherwise.compass

import kotlin.math.atan2
import kotlin.math.sqrt

internal object CompassHeadingMath {
  private const val MIN_TWIST_LENGTH: Float = 0.0001f

  /**
   * The result is in the range [0, 360).
   */
  fun headingFromRemappedRotationMatrix(matrix: FloatArray): Float {
    val quaternion = quaternionFromRemappedRotationMatrix(matrix)
    val twistLength = sqrt(quaternion.w * quaternion.w + quaternion.z * quaternion.z)
    val headingDegrees =
      if (twistLength > MIN_TWIST_LENGTH) {
        // For unit quaternions, rotation around Z is atan2(z, w). Multiplying by two converts
        // the half-angle quaternion term into the full compass heading angle
        Math.toDegrees(
          atan2(quaternion.z.toDouble(), quaternion.w.toDouble())).toFloat() *
          2.0f
      } else {
        // Near the north/south pole the heading is singular: many azimuth/yaw combinations share
        // the same vertical axis, so quaternion yaw-twist becomes unstable. In that case, fall
        // back to stable horizontal-vector projection from remapped matrix components
        headingFromHorizontalProjection(matrix)
      }
    return normalizeHeading(headingDegrees)
  }

  private fun quaternionFromRemappedRotationMatrix(remappedRotationMatrix: FloatArray): Quaternion {
    // The array is read column-major, m_rc = matrix[c*3 + r], so m01 comes from index 3.
    val m00 = remappedRotationMatrix[0]
    val m01 = remappedRotationMatrix[3]
    val m02 = remappedRotationMatrix[6]
    val m10 = remappedRotationMatrix[1]
    val m11 = remappedRotationMatrix[4]
    val m12 = remappedRotationMatrix[7]
    val m20 = remappedRotationMatrix[2]
    val m21 = remappedRotationMatrix[5]
    val m22 = remappedRotationMatrix[8]

    // Standard branch-based rotation-matrix-to-quaternion conversion picks the largest diagonal
    // term to avoid division by values near zero and keep the quaternion numerically stable
    val quaternion =
      if (m00 + m11 + m22 > 0.0f) {
        // Example: for the identity matrix the trace is 3, so s = 4, w = 1 and x = y = z = 0,
        // giving a heading of 0.
        val s = sqrt(m00 + m11 + m22 + 1.0f) * 2.0f
        Quaternion(
          w = 0.25f * s,
          x = (m21 - m12) / s,
          y = (m02 - m20) / s,
          z = (m10 - m01) / s)
      } else if (m00 > m11 && m00 > m22) {
        val s = sqrt(1.0f + m00 - m11 - m22) * 2.0f
        Quaternion(
          w = (m21 - m12) / s,
          x = 0.25f * s,
          y = (m01 + m10) / s,
          z = (m02 + m20) / s)
      } else if (m11 > m22) {
        val s = sqrt(1.0f + m11 - m00 - m22) * 2.0f
        Quaternion(
          w = (m02 - m20) / s,
          x = (m01 + m10) / s,
          y = 0.25f * s,
          z = (m12 + m21) / s)
      } else {
        val s = sqrt(1.0f + m22 - m00 - m11) * 2.0f
        Quaternion(w = (m10 - m01) / s, x = (m02 + m20) / s, y = (m12 + m21) / s, z = 0.25f * s)
      }

    // Normalizing makes up for input that is not exactly orthonormal. A zero quaternion is
    // returned unchanged.
    return quaternion.normalized()
  }

  private fun headingFromHorizontalProjection(remappedRotationMatrix: FloatArray): Float {
    // Device forward maps to the first matrix column of the remapped rotation matrix. Its X/Y
    // components form a horizontal heading vector that is stable near vertical device poses
    val forwardX = remappedRotationMatrix[0]
    val forwardY = remappedRotationMatrix[1]
    return normalizeHeading(Math.toDegrees(atan2(forwardY.toDouble(), forwardX.toDouble())).toFloat())
  }

  /**
   * Kotlin's % keeps the sign of the dividend, so the +360 is needed: -90 becomes 270, and 720
   * becomes 0.
   */
  private fun normalizeHeading(heading: Float): Float = ((heading % 360f) + 360f) % 360f

  private data class Quaternion(
    val w: Float,
    val x: Float,
    val y: Float,
    val z: Float,
  ) {
    fun normalized(): Quaternion {
      val magnitude = sqrt(w * w + x * x + y * y + z * z)
      // A zero magnitude would divide by zero, so the quaternion is returned as is.
      if (magnitude == 0.0f) return this
      return Quaternion(
        w = w / magnitude,
        x = x / magnitude,
        y = y / magnitude,
        z = z / magnitude)
    }
  }
}
