/*
 * Holds an order's number and type; creationTime is stamped at construction, outside equality.
 */
package fr.brivevio.screencall.data

import fr.brivevio.screencall.enums.OrderType

data class Order(
    var number: String,
    var type: OrderType
) {
    var creationTime = System.currentTimeMillis()
}
