/*
 * Pairs product_id with a list of variant requests that starts empty.
 */
package `in`.talrarex.model

import java.util.ArrayList

class PurchaseProductRequest {
    var product_id: String?=null
    var variant_data=ArrayList<PurchaseProductVariantRequest>()
}
