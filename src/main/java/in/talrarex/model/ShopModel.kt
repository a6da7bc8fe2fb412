/*
 * Holds the same seven string fields as ShopM, each also defaulting to an empty string.
 */
package `in`.talrarex.model

class ShopModel {
    var shopId: String? = ""
    var shopName: String? = ""
    var shopImage: String? = ""
    var shopMobile: String? = ""
    var shopAddress: String? = ""
    var vendorId: String? = ""
    var balance: String? = ""
}
