/*
 * Holds a shop's id, name, image, mobile, address, vendorId and balance, each defaulting to an
 * empty string.
 */
package `in`.talrarex.model

class ShopM {
    var shopId: String? = ""
    var shopName: String? = ""
    var shopImage: String? = ""
    var shopMobile: String? = ""
    var shopAddress: String? = ""
    var vendorId: String? = ""
    var balance: String? = ""
}
