package fr.brivevio.screencall.events

/**
 * Event yielded when the advert video finishes playing.
 */

class VideoAdFinished
