/*
 * Holds variant_id, quantity and variant_price as strings, all initially null.
 */
package `in`.talrarex.model

class PurchaseProductVariantRequest {
   var variant_id: String?=null
   var quantity: String?=null
   var variant_price: String?=null
}
