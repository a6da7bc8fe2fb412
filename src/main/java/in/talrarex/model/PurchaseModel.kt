/*
 * Holds a purchase's ids, date and total, the Int open starting at 0, and its OrderProduct lines.
 */
package `in`.talrarex.model

import java.util.ArrayList

class PurchaseModel {
    var orderId: String? = null
    var orderNo: String? = null
    var open: Int = 0
    var date: String? = null
    var total: String? = null
    var products = ArrayList<OrderProduct>()
}
