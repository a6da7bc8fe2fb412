/*
 * Holds a variant's id, name and price; isSelected and qty start at 0.
 */
package `in`.talrarex.model

class ProductVariant{
    var id: String?=null
    var name: String?=null
    var price: String?=null
    var isSelected: Int?=0
    var qty: Int?=0
}
