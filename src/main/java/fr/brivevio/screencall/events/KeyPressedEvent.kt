package fr.brivevio.screencall.events

/**
 * Event yielded when a key is pressed.
 */

class KeyPressedEvent(val keycode: Int)
