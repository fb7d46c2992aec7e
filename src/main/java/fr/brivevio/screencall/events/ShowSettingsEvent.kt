package fr.brivevio.screencall.events

/**
 * Event yielded when the settings screen is triggered.
 */

class ShowSettingsEvent
