/*
 * Holds a payment's id, date, total and type, all initially null.
 */
package `in`.talrarex.model

class PaymentModel {
    var paymentId: String? = null
    var date: String? = null
    var total: String? = null
    var type: String? = null
}
