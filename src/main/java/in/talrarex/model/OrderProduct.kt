/*
 * Holds a purchase line's name, varName, quantity and price, all initially null.
 */
package `in`.talrarex.model

class OrderProduct {
   var name: String?=null
   var varName: String?=null
   var quantity: String?=null
   var price: String?=null
}
