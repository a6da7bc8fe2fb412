/*
 * Holds one notification's fields as strings, each defaulting to an empty string.
 */
package `in`.talrarex.model

class NotificationModel {
    var intId: String ? =""
    var textData: String ? =""
    var createdate: String ? =""
    var customerId: String ? =""
    var vendorId: String ? =""
    var isRead: String ? =""
    var type: String ? =""
}
