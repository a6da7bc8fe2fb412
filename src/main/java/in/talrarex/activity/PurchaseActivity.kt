/*
 * Lets a customer build a purchase from a vendor's products and submit it. getPurchaseProducts
 * loads categories and products from the server and flattens them into one list of header and
 * product rows for ProductsAdapter. Each plus or minus tap in the adapter edits the adapter's list
 * of PurchaseProductRequest entries and calls back getRequestArray. getRequestArray recomputes
 * total and stores that list as the JsonArray that addPurchaseItems sends. The amount typed in
 * et_other_amount is kept in other, added to total in the shown figure, and sent as its own field.
 * Both server calls read authToken and customerID from the "Auth" preferences and need vendorId
 * from the starting intent.
 */
package `in`.talrarex.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.versatiletechno.talrarex.common.Utils

import `in`.talrarex.R
import `in`.talrarex.api.ServerInterface
import `in`.talrarex.model.Product
import `in`.talrarex.model.ProductVariant
import `in`.talrarex.model.PurchaseProductRequest
import `in`.talrarex.model.PurchaseProductVariantRequest

import java.text.DecimalFormat
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_purchase.*

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reads the intent extras name, vendorId, balance and isPositive, and finishes with RESULT_OK
 * after a successful submit.
 */
class PurchaseActivity : AppCompatActivity() {

    /**
     * Set each time a non-empty product list arrives; the new adapter replaces the old one
     * together with the request entries it held.
     */
    var adapter: ProductsAdapter? = null
    /**
     * Flattened rows: a header item (isHeader = 1) for each category, followed by that category's
     * products (isHeader = 0).
     */
    var productList = ArrayList<Product>()
    var vendorId: String? = null
    /**
     * JSON form of the adapter's request list, rebuilt by getRequestArray after each quantity
     * change and sent as text by addPurchaseItems; it stays empty until the first change.
     */
    var requestList = JsonArray()
    /**
     * Sum of price times quantity over all requested variants; other is kept apart and only added
     * for display, and it is sent as its own field on submit.
     */
    var total = 0.0
    /**
     * Amount typed in et_other_amount, 0.0 when the field is empty or not a number.
     */
    var other = 0.0

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)

        // The RestrictedApi suppression on onCreate covers this support-library call.
        supportActionBar?.setDefaultDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar_title.text = intent.getStringExtra("name")

        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })

        // Must be present: both server calls use vendorId!!, which throws when the extra is
        // missing.
        vendorId = intent.getStringExtra("vendorId")
        val balance = intent.getStringExtra("balance")
        // 1 marks a positive balance; any other value, including the default 0, turns the text
        // red.
        val isPositive = intent.getIntExtra("isPositive", 0)
        val format = DecimalFormat("##.##")
        // The minus sign is stripped, so only the colour shows the sign; balance must be a
        // non-null number string or parseDouble throws. Example: "-1234.567" becomes 1234.567 and
        // prints as 1234.57 after the currency prefix, since "##" does not cap the integer digits.
        toolbar_balance.text = "\u20B9 " + format.format(java.lang.Double.parseDouble(balance.replace("-", "")))
        if (isPositive == 1) {
            toolbar_balance.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark))

        } else {
            toolbar_balance.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))

        }

        /*setTextWatcher*/
        et_other_amount.addTextChangedListener(object : TextWatcher {
            // Only onTextChanged is used; this and afterTextChanged stay empty.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty())
                    // A lone "." or "-" is no amount yet.
                    other = s.toString().toDoubleOrNull() ?: 0.0
                else
                    other = 0.0
                // Example: other 30 and total 120.5 give "150.5"; a whole 100.0 prints as "100",
                // because "#" drops trailing zeros.
                val format = DecimalFormat("###.#")
                txt_total_purchase.text = "\u20B9 " + format.format(other + total)
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        /*setClickListener*/
        btn_submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addPurchaseItems(btn_submit)
            }
        })

        rv_purchase_products.setLayoutManager(LinearLayoutManager(this))

        // Loading starts here; the list has no adapter until the first successful reply.
        getPurchaseProducts()

        // The button sits inside linNoConnection, which getPurchaseProducts reveals when offline
        // or when its call fails.
        btnTryAgain.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                getPurchaseProducts()
            }
        })

    }

    /**
     * Submits the purchase when there is a connection and either a variant has a quantity or other
     * is positive; otherwise it shows a snackbar or the no-internet toast. While the call runs,
     * the progress bar shows and the window ignores touches, so a second tap cannot send the order
     * again until a callback undoes both.
     */
    private fun addPurchaseItems(btn_submit: Button) {
        val utils = Utils()
        if (utils.checkInternetConnection(this)) {
            // requestList here is the activity's JsonArray, not the adapter's list; a product
            // whose quantities all went back to zero has been removed from it, so it does not
            // count.
            if (other > 0 || requestList.size() > 0) {

                val bar = findViewById(R.id.progress) as ProgressBar
                bar.visibility = View.VISIBLE
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                val userDetails = getSharedPreferences("Auth", Context.MODE_PRIVATE)
                val authToken = userDetails.getString("authToken", "")
                val customerID = userDetails.getString("customerID", "")

                var si = ServerInterface.Factory.create()
                // The order goes as the JSON text of requestList, and other goes as a Double
                // string such as "25.0"; "customer" is passed as the last argument.
                var call: Call<ResponseBody> = si.addPurchases(authToken, vendorId!!, customerID, requestList.toString(), other.toString(), "customer")
                call.enqueue(object : Callback<ResponseBody> {
                    // A failed call removes the progress bar and the touch lock just as a reply
                    // does.
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        (findViewById(R.id.progress) as ProgressBar).visibility = View.GONE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        Utils().dialogServerNotFound(this@PurchaseActivity)
                    }

                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        val bar = findViewById(R.id.progress) as ProgressBar
                        bar.visibility = View.GONE
                        // Every reply lifts the touch lock set before the call.
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        if (response.code() == 200) {

                            // Expects a 200 reply whose body is a JSON object with a status field;
                            // getString throws when status is missing, while optString gives an
                            // empty message.
                            val responseJson = JSONObject(response.body()?.string())
                            val status = responseJson.getString("status")
                            val message = responseJson.optString("message")

                            // Status "1" means success and returns RESULT_OK to the caller. Status
                            // "2" shows the access-denied dialog, and any other status shows the
                            // server message.
                            if (status == "1") {
                                val intent = Intent()
                                setResult(RESULT_OK, intent)
                                finish()
                            } else if (status == "2") {
                                val utils = Utils()
                                utils.dialogAccessDenied(this@PurchaseActivity)
                            } else {
                                Toast.makeText(this@PurchaseActivity, message, Toast.LENGTH_SHORT).show()
                            }

                        } else {

                            // Non-200 codes get the same dialog as a failed call; the touch lock
                            // was already lifted above.
                            Utils().dialogServerNotFound(this@PurchaseActivity)
                        }
                    }
                })
            } else {
                Snackbar.make(btn_submit, getString(R.string.no_purchase_added_msg), Snackbar.LENGTH_SHORT).show()
            }
        } else {
            val toast = Toast.makeText(this, resources.getString(R.string.noInternetMsg), Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result for request code 111 with RESULT_OK reloads the products, which builds a fresh
        // adapter.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            getPurchaseProducts()
        }
    }

    /**
     * Fetches the vendor's products and, on status "1", rebuilds productList and a new
     * ProductsAdapter. Offline, the Try Again panel appears and no call is made; online, the panel
     * is hidden first.
     */
    private fun getPurchaseProducts() {
        if (Utils().checkInternetConnection(this)) {
            val lincheckConnection = findViewById(R.id.linNoConnection) as LinearLayout
            lincheckConnection.visibility = View.GONE
            val userDetails = getSharedPreferences("Auth", Context.MODE_PRIVATE)
            val authToken = userDetails.getString("authToken", "")
            val customerID = userDetails.getString("customerID", "")

            var si = ServerInterface.Factory.create()
            var call: Call<ResponseBody> = si.getProducts(authToken, vendorId!!, customerID)
            call.enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    // Try Again is offered as when there is no connection.
                    (findViewById(R.id.linNoConnection) as LinearLayout).visibility = View.VISIBLE
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.code() == 200) {

                        val responseJson = JSONObject(response.body()?.string())
                        Log.e("PurchaseList", " : " + responseJson)
                        val status = responseJson.getString("status")
                        val message = responseJson.optString("message")

                        // Status "2" gives the access-denied dialog, and other statuses show the
                        // message in a toast, as in addPurchaseItems.
                        if (status == "1") {
                            val data = responseJson.getJSONArray("data")
                            // An empty data array shows empty_layout and leaves productList and
                            // any existing adapter as they were.
                            if (data.length() > 0) {
                                productList = ArrayList()

                                for (i in 0 until data.length()) {
                                    val dataObject = data.getJSONObject(i)
                                    val catId = dataObject.getString("cat_id")
                                    val catName = dataObject.getString("cat_name")

                                    //CategoryHeader
                                    var header = Product()
                                    header.catId = catId
                                    header.catName = catName
                                    header.isHeader = 1
                                    productList.add(header)


                                    // Example: two categories with two products and one product
                                    // give five rows: header, product, product, header, product.
                                    val products = dataObject.getJSONArray("product")
                                    for (j in 0 until products.length()) {
                                        val productObject = products.getJSONObject(j)
                                        val productId = productObject.getString("productid")
                                        val productName = productObject.getString("product_name")
                                        val productImage = productObject.getString("product_image")

                                        val product = Product()
                                        product.catId = catId
                                        product.catName = catName
                                        product.id = productId
                                        product.name = productName
                                        product.image = productImage
                                        // A product is added only when product_variant is a JSON
                                        // array; any other value skips the product, though its
                                        // category header has already been added.
                                        if (productObject.get("product_variant") is JSONArray) {
                                            val pVariants = productObject.optJSONArray("product_variant")
                                            val variants = ArrayList<ProductVariant>()
                                            for (k in 0 until pVariants.length()) {
                                                val variant = pVariants.getJSONObject(k)
                                                val id = variant.getString("id")
                                                val name = variant.getString("variant_name")
                                                val price = variant.getString("variant_price")
                                                val productVariant = ProductVariant()
                                                productVariant.id = id
                                                productVariant.name = name
                                                productVariant.price = price
                                                variants.add(productVariant)
                                            }
                                            product.variants = variants
                                            product.isHeader = 0
                                            productList.add(product)
                                        }
                                    }

                                }
                                empty_layout.visibility = View.GONE
                                rv_purchase_products.visibility = View.VISIBLE
                                // The shimmer placeholder is hidden before the real adapter is
                                // set.
                                rv_purchase_products.hideShimmerAdapter()
                                adapter = ProductsAdapter(this@PurchaseActivity, productList)
                                rv_purchase_products.setAdapter(adapter)
                                rv_purchase_products.setHasFixedSize(true)
                            } else {
                                empty_layout.visibility = View.VISIBLE
                                rv_purchase_products.visibility = View.GONE
                            }
                        } else if (status == "2") {
                            val utils = Utils()
                            utils.dialogAccessDenied(this@PurchaseActivity)
                        } else {
                            Toast.makeText(this@PurchaseActivity, message, Toast.LENGTH_SHORT).show()
                        }

                    } else {

                        Utils().dialogServerNotFound(this@PurchaseActivity)
                    }
                }
            })
        } else {
            val lincheckConnection = findViewById(R.id.linNoConnection) as LinearLayout
            lincheckConnection.visibility = View.VISIBLE

        }
    }

    fun getRequestArray(requestList: ArrayList<PurchaseProductRequest>) {
        val format = DecimalFormat("###.#")

        // Reset first, so each call sums from scratch instead of adding to the last figure.
        total = 0.0
        for (productRequest in requestList) {
            val variant_data = productRequest.variant_data
            for (variantRequest in variant_data) {
                val quantityStr = variantRequest.quantity
                val quantity = Integer.parseInt(quantityStr!!)
                val varPriceStr = variantRequest.variant_price
                val price = varPriceStr!!.toDouble()
                total += (price * quantity)
            }
        }
        txt_total_purchase.text = "\u20B9 " + format.format(total + other)

        val gson = GsonBuilder().create()
        // Gson builds the tree from each request object's fields, nested variant lists included.
        val listArray = gson.toJsonTree(requestList)
        this.requestList = listArray.getAsJsonArray()
    }

    /**
     * Shows header rows and product cards and keeps the purchase being built in requestList. It
     * holds one PurchaseProductRequest per product, with only the variants whose count was raised
     * and not yet brought back to zero.
     */
    class ProductsAdapter(purchaseActivity: PurchaseActivity, productList: ArrayList<Product>) :
            RecyclerView.Adapter<ProductsAdapter.Holder>() {
        var list = ArrayList<Product>()
        var activity: PurchaseActivity? = null
        /**
         * Adapter-side record of the order; every change reaches the activity through
         * getRequestArray.
         */
        val requestList = ArrayList<PurchaseProductRequest>()

        init {
            this.activity = purchaseActivity
            // The list is held by reference, not copied.
            this.list = productList
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val itemView = LayoutInflater.from(activity).inflate(R.layout.row_purchase_product, parent, false)
            return Holder(itemView)
        }

        /**
         * Product rows get one inflated variant row per variant, each with plus and minus buttons
         * whose listeners capture this item, variant, productRequest and variantRequest.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = list[position]
            if (item.isHeader == 0) {
                holder.txtHeader.setVisibility(View.GONE)
                holder.mainCard.setVisibility(View.VISIBLE)
                Glide.with(activity!!).load(item.image).apply(RequestOptions().placeholder(R.drawable.placeholder)).into(holder.image)
                holder.name.text = item.name
                val variants = item.variants

                // The holder may be bound again, so earlier variant rows are cleared before new
                // ones are added.
                holder.varLayout.removeAllViews()
                // A rebind takes up this product's entry in requestList, so the checks below find
                // it; otherwise the request object is created fresh.
                val productRequest = requestList.find { it.product_id == item.id } ?: PurchaseProductRequest()
                productRequest.product_id = item.id
                for (variant in variants) {

                    val variantRequest = productRequest.variant_data.find { it.variant_id == variant.id } ?: PurchaseProductVariantRequest()
                    variantRequest.variant_id = variant.id
                    // The price copied here is the one getRequestArray multiplies by the quantity.
                    variantRequest.variant_price = variant.price

                    val linearLayout = LayoutInflater.from(activity).inflate(R.layout.row_purchase_product_variant, null)
                    (linearLayout.findViewById(R.id.txt_var_name) as TextView).text = variant.name
                    (linearLayout.findViewById(R.id.txt_var_price) as TextView).text = "\u20B9" + variant.price

                    (linearLayout.findViewById(R.id.txt_var_quantity) as TextView).text = variant.qty.toString()
                    (linearLayout.findViewById(R.id.var_plus) as AppCompatImageView).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // The count is read back from the row's text view, so each tap starts
                            // from what is displayed.
                            var qty = (linearLayout.findViewById(R.id.txt_var_quantity) as TextView).text.toString().toInt()
                            qty++
                            (linearLayout.findViewById(R.id.txt_var_quantity) as TextView).text = qty.toString()
                            // Kept on the variant so a rebind of this row shows the same number.
                            variant.qty = qty
                            // The request stores the quantity as text, which getRequestArray later
                            // parses.
                            variantRequest.quantity = (linearLayout.findViewById(R.id.txt_var_quantity) as TextView).text.toString()
                            // contains relies on PurchaseProductRequest's equals. When the product
                            // already has an entry, the variant is replaced at its index if
                            // present or appended; otherwise the product is added with this
                            // variant alone. Example: a first tap on variant A adds the product
                            // with [A:1], and a tap on variant B makes it [A:1, B:1].
                            if (requestList.contains(productRequest)) {
                                for (j in requestList.indices) {
                                    val setRequest = requestList[j]
                                    if (setRequest.product_id == item.id) {
                                        val data = setRequest.variant_data
                                        if (data.contains(variantRequest)) {
                                            for (k in data.indices) {
                                                val dataVariant = data[k]
                                                if (dataVariant.variant_id == variant.id) {
                                                    data[k] = variantRequest
                                                    setRequest.variant_data = data
                                                    requestList[j] = setRequest
                                                    activity!!.getRequestArray(requestList)
                                                }
                                            }
                                        } else {
                                            data.add(variantRequest)
                                            setRequest.variant_data = data
                                            requestList[j] = setRequest
                                            activity!!.getRequestArray(requestList)
                                        }
                                    }
                                }
                            } else {
                                val variants = ArrayList<PurchaseProductVariantRequest>()
                                variants.add(variantRequest)
                                productRequest.variant_data = variants
                                requestList.add(productRequest)
                                activity!!.getRequestArray(requestList)
                            }
                        }
                    })
                    (linearLayout.findViewById(R.id.var_minus) as AppCompatImageView).setOnClickListener(object : View.OnClickListener {
                        // Nothing happens at zero, so counts never go negative.
                        override fun onClick(v: View) {
                            var qty = (linearLayout.findViewById(R.id.txt_var_quantity) as TextView).text.toString().toInt()
                            if (qty > 0) {
                                qty--
                                (linearLayout.findViewById(R.id.txt_var_quantity) as TextView).text = qty.toString()
                                variant.qty = qty
                                // First the stored quantity is lowered to match the row.
                                if (requestList.contains(productRequest)) {
                                    for (i in requestList.indices) {
                                        val setRequest = requestList[i]
                                        if (setRequest.product_id == item.id) {
                                            val productVariants = setRequest.variant_data
                                            if (productVariants.size > 0) {
                                                for (j in productVariants.indices) {
                                                    val dataVariant = productVariants[j]
                                                    if (dataVariant.variant_id == variant.id) {
                                                        variantRequest.quantity = (linearLayout.findViewById(R.id.txt_var_quantity) as TextView).text.toString()
                                                        productVariants[j] = variantRequest
                                                        setRequest.variant_data = productVariants
                                                        requestList[i] = setRequest
                                                        activity!!.getRequestArray(requestList)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // At zero the variant leaves its product's list, and a product
                                // with no variants left leaves requestList, so submit no longer
                                // counts it. Example: with [A:1, B:2], minus on A removes A and
                                // keeps the product with [B:2]; two more taps on B remove the
                                // product.
                                if (qty == 0) {
                                    if (requestList.contains(productRequest)) {
                                        if (requestList.size - 1 >= 0) {
                                            // The entry of this product, wherever it stands in the list.
                                            val index = requestList.indexOfFirst { it.product_id == item.id }
                                            val setRequest = requestList[index]
                                            if (setRequest.product_id == item.id) {
                                                val productVariants = setRequest.variant_data
                                                if (productVariants.size > 0) {
                                                    for (j in productVariants.indices) {
                                                        val dataVariant = productVariants[j]
                                                        if (dataVariant.variant_id == variant.id) {
                                                            // remove matches the captured variantRequest through
                                                            // equals, not by the index j.
                                                            productVariants.remove(variantRequest)
                                                            if (productVariants.size > 0) {
                                                                setRequest.variant_data = productVariants
                                                                requestList[index] = setRequest
                                                                activity!!.getRequestArray(requestList)
                                                            } else {
                                                                requestList.remove(setRequest)
                                                                activity!!.getRequestArray(requestList)
                                                            }
                                                            // The loop stops here because the list it walks has
                                                            // just shrunk.
                                                            break
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    })

                    // Adding Layout Row to the linear layout.
                    holder.varLayout.addView(linearLayout)
                }
            } else {
                // Header rows hide the card and show only the category name.
                holder.txtHeader.setVisibility(View.VISIBLE)
                holder.mainCard.setVisibility(View.GONE)
                holder.txtHeader.text = item.catName
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * Views are looked up once when a row is inflated; header rows and product rows share this
         * layout.
         */
        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val image: AppCompatImageView = itemView.findViewById(R.id.img_product)
            val name: TextView = itemView.findViewById(R.id.txt_product_name)
            val varLayout: LinearLayout = itemView.findViewById(R.id.var_layout)
            val txtHeader: TextView = itemView.findViewById(R.id.txt_header)
            val mainCard: CardView = itemView.findViewById(R.id.main_card)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Each position reports its own view type, so RecyclerView never reuses a holder made for
         * one row at another position, and every row is inflated separately.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }
    }
}
