/*
 * Order sources, each carrying a string code.
 */
package fr.brivevio.screencall.enums

enum class OrderType(val value: String) {
	RESTAURANT("0"),
  UBER_EATS("1"),
  DELIVEROO("2");
	
	companion object {
		/**
		 * Matches the ordinal, not value: "2" gives DELIVEROO.
		 */
		fun get(value: String) = values().first { it.ordinal.toString() == value }
	}
}
