package hydraulic.utils.hashing

/**
 * A stable colour for [key] as hue (degrees), saturation and lightness (0 to 1), dark enough for white text on it.
 */
fun hashToHSLColor(key: Any?): Triple<Int, Double, Double> {
  val hash = key.hashCode()
  val saturation = 0.5 + (hash ushr 9 and 0xFF) / 255.0 * 0.3
  val lightness = 0.25 + (hash ushr 17 and 0xFF) / 255.0 * 0.15
  return Triple(Math.floorMod(hash, 360), saturation, lightness)
}
