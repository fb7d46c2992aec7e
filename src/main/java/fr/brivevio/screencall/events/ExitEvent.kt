package fr.brivevio.screencall.events

/**
 * Event yielded when the app exit is called.
 */

class ExitEvent
