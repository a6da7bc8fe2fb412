/*
 * Loads a customer's orders from the server, shows them as expandable rows, and shows the order
 * total and balance above the list. onCreateView first shows the balance passed in the fragment
 * arguments. onViewCreated then calls getPurchases, which reads the auth token and customer id
 * from the "Auth" preferences and sends getOrders asynchronously. Its callback replaces the total
 * and balance with the server's figures and turns each order and its products into PurchaseModel
 * and OrderProduct objects. PurchasesAdapter draws one product row per OrderProduct plus a closing
 * total row, and keeps each order's open flag so its expanded state survives rebinding.
 */
package `in`.talrarex.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.cooltechworks.views.shimmer.ShimmerRecyclerView
import com.versatiletechno.talrarex.common.Utils

import `in`.talrarex.R
import `in`.talrarex.api.ServerInterface
import `in`.talrarex.model.OrderProduct
import `in`.talrarex.model.PurchaseModel

import java.text.DecimalFormat

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Purchase : Fragment() {

    /**
     * Set in onCreateView and read with !! in getPurchases, so the fetch must not run before
     * onCreateView has stored it.
     */
    var vendorId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.frag_purchases, container, false)

        // The fragment must be created with an arguments bundle; arguments!! throws if there is
        // none.
        vendorId = arguments!!.getString("vendorId")

        val balanceTotal = arguments!!.getString("balance")
        val isPositive = arguments!!.getInt("isPositive")

        // "##.##" keeps at most two decimals, drops trailing zeros and uses no grouping, so 1234.5
        // shows as "1234.5", 2.456 as "2.46" and 7.0 as "7".
        val decFormat = DecimalFormat("##.##")

        val balance = view.findViewById<TextView>(R.id.balance_customer)
        balance.text = "₹ " + decFormat.format(balanceTotal.toDouble())
        // Only a flag of exactly 1 gives green; 0, a missing key (getInt returns 0) or any other
        // value gives red.
        if (isPositive == 1) {
            balance.setTextColor(ContextCompat.getColor(activity!!.applicationContext, android.R.color.holo_green_dark))
        } else {
            balance.setTextColor(ContextCompat.getColor(activity!!.applicationContext, android.R.color.holo_red_dark))
        }

        view.findViewById<TextView>(R.id.total_type).text = activity?.getString(R.string.total_purchases)

        val recyclerPurchases = view.findViewById<ShimmerRecyclerView>(R.id.rv_purchases)
        // Only the layout manager is set here; the adapter is attached later, once getPurchases
        // has a parsed order list.
        recyclerPurchases.layoutManager = LinearLayoutManager(activity)

        // Try Again reruns the whole fetch, including the connectivity check, so it is also the
        // retry path after a failed call.
        view.findViewById<Button>(R.id.btnTryAgain).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getPurchases()
            }
        })

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fetch starts here rather than in onCreateView because getPurchases reaches its
        // widgets through view, which is null until onCreateView has returned.
        getPurchases()

    }

    private fun getPurchases() {

        // When offline nothing is sent and only the no-connection panel is shown; when online the
        // panel is hidden before the request goes out.
        if (Utils().checkInternetConnection(activity!!)) {

            view?.findViewById<LinearLayout>(R.id.linNoConnection)?.visibility = View.GONE

            val pref = activity!!.getSharedPreferences("Auth", Context.MODE_PRIVATE)
            // Missing preference keys give empty strings, which are sent to the server as they
            // are.
            val customerId = pref.getString("customerID", "")

            val authToken = pref.getString("authToken", "")

            val serverInterface = ServerInterface.Factory.create()

            // A new service and call are built on every fetch, so each Try Again sends a separate
            // request.
            val call = serverInterface.getOrders(authToken, vendorId!!, customerId!!, "0", "customer")

            call.enqueue(object : Callback<ResponseBody> {

                // A failed call leaves the shimmer placeholder in place and shows only the retry
                // panel.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    // Try Again is offered as when there is no connection.
                    view?.findViewById<LinearLayout>(R.id.linNoConnection)?.visibility = View.VISIBLE
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                    // A reply that comes after the fragment has left its activity has no screen
                    // to show on.
                    if (activity == null) return
                    // Only HTTP 200 is parsed; any other code shows the server-not-found dialog
                    // and leaves the list as it was.
                    if (response.code() == 200) {

                        // The body can be read only once, and text that is not a JSON object makes
                        // the JSONObject constructor throw.
                        val obj = JSONObject(response.body()?.string())

                        Log.e("PurchaseJson", obj.toString())

                        // status "1" means success, "2" shows the access-denied dialog, and any
                        // other value shows message as a toast; optString gives an empty string if
                        // message is missing.
                        val status = obj.getString("status")
                        val message = obj.optString("message")

                        // The placeholder is hidden for every status, so an access-denied or error
                        // reply does not leave the list shimmering.
                        view?.findViewById<ShimmerRecyclerView>(R.id.rv_purchases)?.hideShimmerAdapter()

                        if (status == "1") {

                            val purchaseList = ArrayList<PurchaseModel>()

                            val decFormat = DecimalFormat("##.##")

                            val data = obj.getJSONObject("data")
                            val total = data.getString("total_order_amount")
                            // The server's balance replaces the one from the arguments, and here
                            // the colour comes from the sign in the text, not from isPositive.
                            var balanceTotal = data.getString("balance")

                            view?.findViewById<TextView>(R.id.total_purchase)?.text = "₹ " + decFormat.format(total.toDouble())

                            // Any "-" makes the balance red and is removed before formatting, so
                            // "-250.5" shows in red as "₹ 250.5" and "300" shows in green as "₹
                            // 300".
                            if (balanceTotal.contains("-")) {
                                view?.findViewById<TextView>(R.id.balance_customer)?.setTextColor(ContextCompat.getColor(activity!!, android.R.color.holo_red_dark))
                                balanceTotal = balanceTotal.replace("-", "")

                            } else {
                                view?.findViewById<TextView>(R.id.balance_customer)?.setTextColor(ContextCompat.getColor(activity!!, android.R.color.holo_green_dark))
                            }
                            view?.findViewById<TextView>(R.id.balance_customer)?.text = "₹ " + decFormat.format(balanceTotal.toDouble())

                            // A success reply must contain order_data; getJSONArray throws
                            // JSONException if it is missing.
                            val orderDataArr = data.getJSONArray("order_data")

                            // With an empty array no adapter is attached and only the no-purchase
                            // text is shown.
                            if (orderDataArr.length() > 0) {

                                val txtNoPurchase = view!!.findViewById<TextView>(R.id.txt_noPurchase)
                                txtNoPurchase.visibility = View.GONE

                                // Each order becomes one PurchaseModel; its total stays the
                                // server's string and is formatted only when the adapter binds it.
                                for (i in 0 until orderDataArr.length()) {
                                    val orderObj = orderDataArr.getJSONObject(i)

                                    val orderId = orderObj.getString("id")
                                    val orderNo = orderObj.getString("ordernumber")
                                    val orderDate = orderObj.getString("placeddate")
                                    val orderTotal = orderObj.getString("total")

                                    val purchaseModel = PurchaseModel()
                                    purchaseModel.orderId = orderId
                                    purchaseModel.orderNo = orderNo
                                    purchaseModel.date = orderDate
                                    purchaseModel.total = orderTotal

                                    val offerProducts = ArrayList<OrderProduct>()

                                    // product_data is required on every order; one product can
                                    // give several OrderProduct rows, one per variant.
                                    val productDataArr = orderObj.getJSONArray("product_data")

                                    for (j in 0 until productDataArr.length()) {

                                        val productObj = productDataArr.getJSONObject(j)

                                        val productName = productObj.getString("productname")
                                        val price = productObj.getString("price")
                                        val quantity = productObj.getString("quantity")

                                        // variant can be something other than an array, and then
                                        // the product gives a single row with its own price and
                                        // quantity, the same as with an empty array.
                                        if (productObj.get("variant") is JSONArray) {

                                            val variantData = productObj.getJSONArray("variant")

                                            if (variantData.length() > 0) {

                                                for (k in 0 until variantData.length()) {

                                                    val varName = variantData.getJSONObject(k).getString("variant_name")
                                                    val varQuantity = variantData.getJSONObject(k).getString("quantity")
                                                    val varPrice = variantData.getJSONObject(k).getString("variant_price")

                                                    // For variants the row price is the line total:
                                                    // variant_price "40" with quantity "3" gives 120.0,
                                                    // stored as "120". The product-level price and
                                                    // quantity are not used in this case.
                                                    val variantTotal = varPrice.toDouble() * varQuantity.toDouble()

                                                    val orderProduct = OrderProduct()
                                                    orderProduct.name = productName
                                                    orderProduct.price = decFormat.format(variantTotal)
                                                    orderProduct.quantity = varQuantity
                                                    orderProduct.varName = varName

                                                    offerProducts.add(orderProduct)
                                                }

                                            } else {

                                                val orderProduct = OrderProduct()
                                                orderProduct.name = productName
                                                // Rows without variants keep the server's price
                                                // string as it is, without multiplying by the
                                                // quantity or formatting it.
                                                orderProduct.price = price
                                                orderProduct.quantity = quantity
                                                orderProduct.varName = ""

                                                offerProducts.add(orderProduct)
                                            }

                                        } else {

                                            val orderProduct = OrderProduct()
                                            orderProduct.name = productName
                                            orderProduct.price = price
                                            orderProduct.quantity = quantity
                                            orderProduct.varName = ""

                                            offerProducts.add(orderProduct)
                                        }
                                    }

                                    purchaseModel.products = offerProducts

                                    purchaseList.add(purchaseModel)
                                }


                                // Each successful fetch attaches a new adapter holding the freshly
                                // built list, which replaces whatever the list showed before.
                                view?.findViewById<ShimmerRecyclerView>(R.id.rv_purchases)?.adapter = PurchasesAdapter(this@Purchase, purchaseList)
                                view?.findViewById<ShimmerRecyclerView>(R.id.rv_purchases)?.setHasFixedSize(true)


                            } else {
                                view?.findViewById<TextView>(R.id.txt_noPurchase)?.visibility = View.VISIBLE
                            }
                        } else if (status == "2") {

                            Utils().dialogAccessDenied(activity!!)

                        } else {

                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Utils().dialogServerNotFound(activity!!)
                    }
                }

            })
        } else {
            view?.findViewById<LinearLayout>(R.id.linNoConnection)?.visibility = View.VISIBLE
        }
    }

    /**
     * Keeps the fragment to get a Context for inflating rows; list is the order list built by
     * getPurchases, and the click handlers change its items in place.
     */
    class PurchasesAdapter(purchase: Purchase, orderList: ArrayList<PurchaseModel>) : RecyclerView.Adapter<PurchasesAdapter.Holder>() {

        var frag: Purchase? = purchase

        var list: ArrayList<PurchaseModel> = orderList

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(frag!!.context).inflate(R.layout.row_order_purchase, parent, false)
            return Holder(view)
        }

        /**
         * Each position is its own view type, so a holder is only ever reused for the same
         * position and never for another order's rows.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }


        override fun onBindViewHolder(holder: Holder, position: Int) {

            val orderModel = list[position]

            holder.orderNo.text = "Order# ${orderModel.orderNo}"
            holder.orderDate.text = orderModel.date

            val decFormat = DecimalFormat("##.##")
            // total holds the server's figure, which is formatted only for display.
            holder.totalTop.text = "₹ " + decFormat.format(orderModel.total?.toDouble())

            val orderProducts = orderModel.products

            // Product rows are added by hand, so the old ones are cleared first; without this a
            // rebind would add a second copy of every product.
            holder.layoutProducts.removeAllViews()

            for (j in 0 until orderProducts.size) {

                val orderProduct = orderProducts[j]

                val productRow = LayoutInflater.from(frag?.context).inflate(R.layout.row_order_product, holder.layoutProducts, false)

                holder.layoutProducts.addView(productRow)

                // A row shows its variant in brackets only when varName is set, as in "Shirt
                // (Large)"; rows without variants have an empty varName.
                if (orderProduct.varName.isNullOrEmpty()) {
                    productRow.findViewById<TextView>(R.id.row_purchase_product_name).text = orderProduct.name
                } else {
                    productRow.findViewById<TextView>(R.id.row_purchase_product_name).text = orderProduct.name + " (" + orderProduct.varName + ")"
                }

                productRow.findViewById<TextView>(R.id.row_purchase_product_qty).text = orderProduct.quantity
                // price is shown exactly as stored, so variant rows show the formatted line total
                // and other rows show the server's text.
                productRow.findViewById<TextView>(R.id.row_purchase_product_price).text = "₹ " + orderProduct.price


                // After the last product one more row of the same layout is added as the order
                // total, with a blank quantity and larger coloured text. An order with no products
                // gets no total row.
                if (j == orderProducts.size - 1) {

                    val totalRow = LayoutInflater.from(frag?.context).inflate(R.layout.row_order_product, holder.layoutProducts, false)
                    holder.layoutProducts.addView(totalRow)

                    totalRow.findViewById<TextView>(R.id.row_purchase_product_name).setTextColor(ContextCompat.getColor(frag?.context!!, R.color.colorPrimary))
                    totalRow.findViewById<TextView>(R.id.row_purchase_product_name).textSize = 16f

                    totalRow.findViewById<TextView>(R.id.row_purchase_product_price).setTextColor(ContextCompat.getColor(frag?.context!!, R.color.colorPrimary))
                    totalRow.findViewById<TextView>(R.id.row_purchase_product_price).textSize = 16f

                    totalRow.findViewById<TextView>(R.id.row_purchase_product_name).text = frag!!.context!!.getString(R.string.total)
                    totalRow.findViewById<TextView>(R.id.row_purchase_product_qty).text = ""

                    val decFormat = DecimalFormat("##.##")
                    totalRow.findViewById<TextView>(R.id.row_purchase_product_price).text = "₹ " + decFormat.format(orderModel.total?.toDouble())
                }
            }

            // The expanded state is restored from the model when a holder is bound again.
            if (orderModel.open == 1) {
                holder.layoutProductsData.visibility = View.VISIBLE
            }

            // Tapping the items label expands or collapses the product section with Utils. A model
            // whose open flag is 0 is expanded and set to 1; any other value is collapsed and set
            // to 0.
            holder.orderItems.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    val util = Utils()

                    if (orderModel.open == 0) {
                        util.expand(holder.layoutProductsData)
                        orderModel.open = 1
                        // Writing the same model back into the list keeps the changed flag in list
                        // for the next bind.
                        list.set(position, orderModel)
                    } else {
                        util.collapse(holder.layoutProductsData)
                        orderModel.open = 0
                        list.set(position, orderModel)
                    }
                }
            })

        }

        /**
         * One row per order; products are not counted here because they are drawn inside each
         * order's row.
         */
        override fun getItemCount(): Int {
            return list.size
        }


        /**
         * Looks up the row_order_purchase views once, when the holder is created, so binding does
         * not search for them again.
         */
        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val orderNo: TextView = itemView.findViewById(R.id.row_purchase_order_no)
            val totalTop: TextView = itemView.findViewById(R.id.row_purchase_order_total_top)
            val orderDate: TextView = itemView.findViewById(R.id.row_purchase_date)
            val orderItems: TextView = itemView.findViewById(R.id.row_purchase_items)
            val layoutProductsData: LinearLayout = itemView.findViewById(R.id.layout_order_product_data)
            val layoutProducts: LinearLayout = itemView.findViewById(R.id.layout_order_products)

        }
    }

}
