/*
 * Widget kinds, each carrying a string code, looked up by ordinal text.
 */
package fr.brivevio.screencall.enums

enum class Widget(val value: String) {
	NONE("0"),
	ORDERS_LIST("1"),
	PHOTO_VIEW("2"),
	VIDEO_VIEW("3"),
	VIDEO_VIEW_STRETCHED("4"),
	WEB_VIEW("5"),
	CURRENT_ORDER("6"),
	MENU_BOARD("7");
	
	companion object {
		/**
		 * "7" gives MENU_BOARD; null or unknown input throws NoSuchElementException.
		 */
		fun get(value: String?) = values().first { it.ordinal.toString() == value }
	}
}
