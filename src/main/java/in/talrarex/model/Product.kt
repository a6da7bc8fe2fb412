/*
 * Holds product and category strings, a variants list starting empty, and isHeader defaulting to
 * 0.
 */
package `in`.talrarex.model

import java.util.ArrayList

class Product {
   var id: String?=null
   var name: String?=null
   var image: String?=null
   var catId: String?=null
   var catName: String?=null
   var variants = ArrayList<ProductVariant>()
   var isHeader: Int=0
}
