package fr.brivevio.screencall.events

/**
 * Event yielded when the app settings are changed.
 */

class SettingsChangedEvent
