/*
 * Order-start triggers, each shown through a French label from toString.
 */
package fr.brivevio.screencall.enums

enum class NewOrderTrigger {
  NON_NUMERIC_KEY,
  TWO_DIGITS,
  THREE_DIGITS;

  override fun toString(): String = when (this) {
    NON_NUMERIC_KEY -> "Touche non-numérique"
    TWO_DIGITS -> "2 chiffres"
    THREE_DIGITS -> "3 chiffres"
  }

  companion object {
    /**
     * Matches the ordinal as text, so "1" gives TWO_DIGITS; null or unknown input throws
     * NoSuchElementException.
     */
    fun get(value: String?) = values().first { it.ordinal.toString() == value }
  }
}
