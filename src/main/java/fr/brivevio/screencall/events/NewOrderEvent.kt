package fr.brivevio.screencall.events

import fr.brivevio.screencall.enums.OrderType

/**
 * Event yielded when a new order is received.
 */

class NewOrderEvent(val number: String, val type: OrderType) {
  /**
   * Optional details set after construction; both stay null unless assigned.
   */
  var client: String? = null
  var phone: String? = null
}
