/*
 * Screen positions looked up by integer ordinal.
 */
package fr.brivevio.screencall.enums

enum class WidgetLocation {
  MAIN,
  LEFT,
  RIGHT,
  BOTTOM;

  companion object {
    /**
     * 3 gives BOTTOM; other values outside 0..3 throw.
     */
    fun get(value: Int) = values().first { it.ordinal == value }
  }
}
