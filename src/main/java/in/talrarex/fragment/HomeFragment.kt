/*
 * Shows a home screen with two shop lists loaded from the server: a horizontal strip of nearby
 * shops and a vertical list of all shops with their balances. onCreateView reads the token,
 * customer id and last location from the "Auth" preferences and sets up both lists with shimmer
 * placeholders. onViewCreated then calls getShopList, which checks connectivity and posts the
 * request. On status "1" it parses the data object into ShopModel and ShopM lists and installs the
 * two private adapters. The same load runs again from Try Again, from a local broadcast received
 * while resumed, and when the purchase screen started with request code 11 returns RESULT_OK.
 */
package `in`.talrarex.fragment

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.cooltechworks.views.shimmer.ShimmerRecyclerView
import com.versatiletechno.talrarex.common.Utils

import de.hdodenhof.circleimageview.CircleImageView

import `in`.talrarex.R
import `in`.talrarex.activity.NearByShopActivity
import `in`.talrarex.activity.OrderHistoryActivity
import `in`.talrarex.activity.PayMoneyActivity
import `in`.talrarex.activity.PurchaseActivity
import `in`.talrarex.api.ServerInterface
import `in`.talrarex.model.ShopM
import `in`.talrarex.model.ShopModel

import kotlinx.android.synthetic.main.fragment_home.view.*

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeFragment : Fragment() {

    /**
     * Tag for the Log.e calls in onCreateView and in the shop-list response handler.
     */
    private val TAG = "HomeFragment"

    /**
     * Looked up in the host activity's layout, not in this fragment's view, and hidden when the
     * view is created; nothing in this class shows it again.
     */
    private var imgEdit: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Set in onCreateView and sent with every shop-list request. getShopList asserts them with !!,
     * so they are null only if activity was null when onCreateView read them.
     */
    private var authToken: String? = ""
    private var customerId: String? = ""
    private var shopId: String? = ""
    private var vendorId: String? = ""
    private var balance: String? = ""
    /**
     * Coordinates are kept as strings and passed to the server unchanged; "0.0" is the default
     * when no last location was saved.
     */
    private var lat: String? = ""
    private var lng: String? = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var view = inflater.inflate(R.layout.fragment_home, container, false)

        // All four values come from the same "Auth" preferences file. Missing credentials read as
        // "" and missing coordinates as "0.0".
        authToken = activity?.getSharedPreferences("Auth", Context.MODE_PRIVATE)?.getString("authToken", "")
        customerId = activity?.getSharedPreferences("Auth", Context.MODE_PRIVATE)?.getString("customerID", "")
        lat = activity?.getSharedPreferences("Auth", Context.MODE_PRIVATE)?.getString("lastLat", "0.0")
        lng = activity?.getSharedPreferences("Auth", Context.MODE_PRIVATE)?.getString("lastLng", "0.0")

        Log.e(TAG, "CustomerId : $customerId : $lat : $lng")

        // Searches the activity's view hierarchy, so this works only once the host layout with
        // imgEdit is inflated.
        imgEdit = activity?.findViewById(R.id.imgEdit)
        imgEdit?.visibility = View.GONE

        // Nearby shops scroll sideways, and nested scrolling is turned off for both lists.
        view.rvNearByShop?.layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        view.rvNearByShop?.setHasFixedSize(true)
        view.rvNearByShop?.isNestedScrollingEnabled = false
        // Placeholder rows stay until a status "1" reply calls hideShimmerAdapter. On failure, on
        // a non-200 code or on any other status they remain on screen.
        view.rvNearByShop?.showShimmerAdapter()
        view.rvShop?.layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        view.rvShop?.setHasFixedSize(true)
        view.rvShop?.isNestedScrollingEnabled = false
        view.rvShop?.showShimmerAdapter()

        // Opens the full nearby-shop screen with no extras.
        view.txtViewAll?.setOnClickListener {
            var intent = Intent(activity!!, NearByShopActivity::class.java)
            startActivity(intent)

        }

        // Reruns the whole load. linNoConnection is hidden again only if the connectivity check
        // passes.
        view.btnTryAgain?.setOnClickListener {
            getShopList()
        }


        return view
    }

    /**
     * Loading starts here rather than in onCreateView because the offline branch shows
     * linNoConnection synchronously through view, and view is set only once onCreateView has
     * returned.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getShopList()
    }

    override fun onResume() {
        super.onResume()

        // The filter action is the same string that onReceive checks, and the registration pairs
        // with the unregister in onPause.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(
            broadCastReceiver,
            IntentFilter("in.talrarex.fragment")
        )
    }

    override fun onPause() {
        super.onPause()

        // Registered again on the next resume, so a paused screen does not reload.
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadCastReceiver)
    }

    /**
     * Registered in onResume and unregistered in onPause; a broadcast stores the shop, vendor and
     * balance extras, then reloads the list.
     */
    private val broadCastReceiver = object : BroadcastReceiver() {
        // Extras that are absent read as null, which the nullable fields accept.
        override fun onReceive(contxt: Context?, intent: Intent?) {
            // For a null intent the safe call yields a null action, which compares unequal, so
            // nothing happens.
            if (intent?.action.equals("in.talrarex.fragment")) {
                // The action check has passed, so intent is non-null here.
                shopId = intent!!.getStringExtra("shopId")
                vendorId = intent.getStringExtra("vendor_id")
                balance = intent.getStringExtra("balance")

                getShopList()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadCastReceiver)
    }

    /**
     * Loads both shop lists and rebuilds their adapters. It is called from onViewCreated, Try
     * Again, the broadcast receiver and onActivityResult, and each call sends a new request.
     */
    private fun getShopList() {
        val utils = Utils()
        if (utils.checkInternetConnection(activity!!)) {
            // Hiding the panel first clears a failure shown by an earlier attempt before this
            // retry.
            view?.findViewById<LinearLayout>(R.id.linNoConnection)?.visibility = View.GONE

            // Every result handler below reads view and activity; a reply that arrives after the
            // fragment has been detached is dropped.
            ServerInterface.Factory.create().apply {
                // The request runs asynchronously; the callbacks below run after this method has
                // returned.
                getShopList(authToken!!, customerId!!, lat!!, lng!!).enqueue(object :
                    Callback<ResponseBody> {
                    // A failed request offers Try Again, as when there is no connection.
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        view?.findViewById<LinearLayout>(R.id.linNoConnection)?.visibility = View.VISIBLE
                    }

                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        // A reply that comes after the fragment has left its activity has no
                        // screen to show on.
                        if (activity == null) return
                        // Only HTTP 200 is parsed. Any other code, for example 401 or 500, shows
                        // the server-not-found dialog instead.
                        when (response.code()) {
                            200 -> {
                                // string() consumes the body, so it is read only this once and
                                // kept as resJson.
                                val resJson = JSONObject(response.body()?.string())
                                Log.e(TAG, "ResShopList : $resJson")

                                // optString returns "" for a missing key, so a reply without
                                // status falls to the toast branch.
                                val status = resJson.optString("status")
                                val message = resJson.optString("message")

                                // Status "1" fills the lists, "2" shows the access-denied dialog,
                                // and any other value toasts the server message.
                                if (status == "1") {
                                    val nearShopList = ArrayList<ShopModel>()
                                    val shopList = ArrayList<ShopM>()

                                    val json_data = resJson.optJSONObject("data")

                                    // Ask the user to update when the server reports a newer app version
                                    val androidVersionName = json_data.optString("androidVersionName")
                                    if (androidVersionName != null && !androidVersionName.isNullOrEmpty()) {
                                        // Both sides are compared as floats. Server "0.06" gives
                                        // 0.05 < 0.06 and shows the dialog, while "0.05" gives
                                        // equal values and shows nothing. "0.1" and "0.10" both
                                        // parse as 0.1.
                                        val version = "0.05"
                                        if (version.toFloat() < androidVersionName.toFloat()) {
                                                // The dialog does not stop parsing, so the lists
                                                // below are still filled behind it.
                                                dialogNewAppVersion(version.toFloat(), androidVersionName.toFloat())
                                        }
                                    }

                                    // shop_list feeds the vertical list and near_shop the
                                    // horizontal strip.
                                    val allShops = json_data.optJSONArray("shop_list")
                                    val nearByShops = json_data.optJSONArray("near_shop")

                                    // The two lists toggle independently. With 3 shops and 0
                                    // nearby shops, rvShop is shown along with
                                    // txtNearByShopNotFound.
                                    if(allShops.length() > 0){
                                        view?.findViewById<ShimmerRecyclerView>(R.id.rvShop)?.visibility = View.VISIBLE
                                        view?.findViewById<TextView>(R.id.txtShopNotFound)?.visibility = View.GONE
                                    } else {
                                        view?.findViewById<ShimmerRecyclerView>(R.id.rvShop)?.visibility = View.GONE
                                        view?.findViewById<TextView>(R.id.txtShopNotFound)?.visibility = View.VISIBLE
                                    }

                                    if(nearByShops.length() > 0){
                                        view?.findViewById<ShimmerRecyclerView>(R.id.rvNearByShop)?.visibility = View.VISIBLE
                                        view?.findViewById<TextView>(R.id.txtNearByShopNotFound)?.visibility = View.GONE
                                    } else {
                                        view?.findViewById<ShimmerRecyclerView>(R.id.rvNearByShop)?.visibility = View.GONE
                                        view?.findViewById<TextView>(R.id.txtNearByShopNotFound)?.visibility = View.VISIBLE
                                    }

                                    // With length 0 the range 0..-1 is empty and the loop body
                                    // never runs.
                                    for (position in 0..allShops.length() - 1) {
                                        val jsonObject = allShops.getJSONObject(position)

                                        val shop = ShopM()
                                        shop.shopId = jsonObject.optString("shopId")
                                        shop.shopName = jsonObject.optString("shopName")
                                        shop.shopImage = jsonObject.optString("shopImage")
                                        shop.shopMobile = jsonObject.optString("shopMobile")
                                        shop.shopAddress = jsonObject.optString("shopAddress")
                                        // The key here is "venderId", while the near_shop loop
                                        // reads "vendorid"; both end up in vendorId.
                                        shop.vendorId = jsonObject.optString("venderId")
                                        // The balance stays a string, and its sign is later read
                                        // only from whether it contains "-".
                                        shop.balance = jsonObject.optString("balance")

                                        shopList.add(shop)
                                    }

                                    for (position in 0..nearByShops.length() - 1) {
                                        val jsonObjectSlider = nearByShops.getJSONObject(position)

                                        val shopModel = ShopModel()
                                        shopModel.shopId = jsonObjectSlider.optString("shopId")
                                        shopModel.shopName = jsonObjectSlider.optString("shopName")
                                        shopModel.shopImage = jsonObjectSlider.optString("shopImage")
                                        shopModel.shopMobile =
                                            jsonObjectSlider.optString("shopMobile")
                                        shopModel.shopAddress =
                                            jsonObjectSlider.optString("shopAddress")
                                        shopModel.vendorId = jsonObjectSlider.optString("vendorid")
                                        shopModel.balance = jsonObjectSlider.optString("balance")

                                        nearShopList.add(shopModel)
                                    }

                                    // Each successful load builds new lists and new adapters, so a
                                    // reload replaces the rows rather than appending to them.
                                    view?.rvNearByShop?.hideShimmerAdapter()
                                    view?.rvShop?.hideShimmerAdapter()

                                    view?.rvNearByShop?.adapter =
                                        NearByShopAdapter(activity!!, nearShopList)
                                    // The fragment is passed in so that purchase taps go through
                                    // changeActivity, and their result comes back to
                                    // onActivityResult here.
                                    view?.rvShop?.adapter =
                                        ShopAdapter(activity!!, shopList, this@HomeFragment)
                                } else if (status == "2") {
                                    // Status "2" leaves the shimmer placeholders in place behind
                                    // the dialog.
                                    Utils().dialogAccessDenied(activity!!)
                                } else {
                                    // Uses the server's message text, which is "" when the key is
                                    // missing.
                                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                                }
                            }

                            else -> Utils().dialogServerNotFound(activity!!)
                        }
                    }
                })
            }
        } else {
            view?.findViewById<LinearLayout>(R.id.linNoConnection)?.visibility = View.VISIBLE
        }
    }

    /**
     * Shows a full-screen update prompt with both version numbers. setCancelable(false) means Back
     * and outside taps do not close it, and tapping btn_retry opens the store without dismissing
     * it.
     */
    fun dialogNewAppVersion(appVersion: Float, latestVersion: Float) {
        val dialog: Dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // A white decor background together with MATCH_PARENT layout makes the dialog cover the
        // whole screen.
        dialog.window.decorView.setBackgroundColor(Color.parseColor("#FFFFFF"))
        dialog.setContentView(R.layout.new_app_version)
        dialog.setCancelable(false)
        dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        var txtVersionDetails = dialog.findViewById(R.id.txtVersionDetails) as TextView

        var btnRetry = dialog.findViewById(R.id.btn_retry) as TextView

        // Floats print in their shortest form, e.g. "App Version 0.05 || Latest Version 0.06".
        txtVersionDetails.text = "App Version $appVersion || Latest Version $latestVersion"


        btnRetry.setOnClickListener {
            val appPackageName = activity?.packageName

            // The market scheme is tried first. If no app can handle it, startActivity throws
            // ActivityNotFoundException and the same package id is opened as a Play Store web
            // page.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
            } catch (anfe: android.content.ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
            }
        }

        dialog.show()
    }


    /**
     * Only a RESULT_OK from request code 11, which changeActivity uses, triggers a reload; a
     * cancelled purchase leaves the lists as they are.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            getShopList()
        }
    }

    /**
     * Any balance containing "-" counts as negative: "-150" gives isPositive 0 and "150" gives 1.
     * isPositive is an Int here, as in the row click in ShopAdapter.
     */
    fun changeActivity(name: String, vendorId: String, balance: String) {
        var intent = Intent(activity, PurchaseActivity::class.java)
        intent.putExtra("name", name)
        intent.putExtra("vendorId", vendorId)
        intent.putExtra("balance", balance)

        if (balance.contains("-")) {
            intent.putExtra("isPositive", 0)
        } else {
            intent.putExtra("isPositive", 1)
        }

        // Request code 11 is what onActivityResult matches to reload balances after a purchase.
        startActivityForResult(intent, 11)
    }

    /**
     * Binds the nearby-shop strip, showing only a name and an image per item; rows have no click
     * handling.
     */
    private class NearByShopAdapter(val mContext: Context, val nearByShopList: ArrayList<ShopModel>) :
        RecyclerView.Adapter<NearByShopAdapter.Holder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(
                LayoutInflater.from(mContext).inflate(R.layout.item_near_by_shop, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return nearByShopList.size
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.txtShopName.text = nearByShopList[position].shopName

            // Glide shows the placeholder drawable only if loading fails; nothing is shown while
            // the image is still loading.
            Glide.with(mContext)
                .load(nearByShopList[position].shopImage)
                .apply(RequestOptions().error(R.drawable.placeholder))
                .into(holder.imgProfile)

            // Only the first item gets extra start padding of 16dp and 10dp top and bottom, which
            // offsets the strip from the screen edge.
            if (position == 0) {
                holder.itemView.setPadding(
                    Utils().dpToPx(mContext, 16), Utils().dpToPx(
                        mContext,
                        10
                    ), 0, Utils().dpToPx(mContext, 10)
                )
            }
        }

        /**
         * View lookups happen once per inflated row and are reused on every bind.
         */
        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imgProfile = itemView.findViewById<CircleImageView>(R.id.imgProfile)
            val txtShopName = itemView.findViewById<TextView>(R.id.txtShopName)
        }
    }

    /**
     * Binds the vertical shop list. Each row can open the payment screen, the purchase screen via
     * the fragment, or order history on a plain row tap.
     */
    private class ShopAdapter(
        val mContext: Context,
        val shopList: ArrayList<ShopM>,
        val fragment: HomeFragment
    ) : RecyclerView.Adapter<ShopAdapter.Holder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(
                LayoutInflater.from(mContext).inflate(R.layout.item_shop, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return shopList.size
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.txtShopNames.text = shopList[position].shopName
            holder.txtAddress.text = shopList[position].shopAddress
            // The minus sign is stripped for display and the sign is shown by colour instead:
            // "-150" shows as "₹ 150" in red, and "150" shows as "₹ 150" in green.
            holder.txtBalance.text = "\u20B9 ${shopList[position].balance?.replace("-", "")}"

            // balance comes from optString, so a missing key gives "" rather than null; ""
            // contains no "-" and shows in green.
            if (shopList[position].balance!!.contains("-")) {
                holder.txtBalance.setTextColor(ContextCompat.getColor(mContext, R.color.colorRed))
            } else {
                holder.txtBalance.setTextColor(ContextCompat.getColor(mContext, R.color.colorGreen))
            }

            // Rows with an image show it; rows without one show the name's first letter in its
            // place.
            if (!shopList[position].shopImage.isNullOrEmpty()) {
                holder.imgProfiles.visibility = View.VISIBLE
                holder.txtFirstCharacter.visibility = View.INVISIBLE

                Glide.with(mContext)
                    .load(shopList[position].shopImage)
                    .apply(RequestOptions().error(R.drawable.placeholder))
                    .into(holder.imgProfiles)
            } else {
                holder.imgProfiles.visibility = View.INVISIBLE
                holder.txtFirstCharacter.visibility = View.VISIBLE

                // The emptiness check ensures substring(0, 1) has at least one character to take.
                if (!shopList[position].shopName.isNullOrEmpty())
                    holder.txtFirstCharacter.text = shopList[position].shopName?.substring(0, 1)
            }

            // Started from mContext with no request code, so returning from payment does not
            // reload this list.
            holder.txtPayMoney.setOnClickListener {
                var intent = Intent(mContext, PayMoneyActivity::class.java)
                intent.putExtra("vendorId", shopList[position].vendorId)
                intent.putExtra("mobile", shopList[position].shopMobile)

                mContext.startActivity(intent)
            }

            // Goes through the fragment rather than mContext so that the purchase result returns
            // to onActivityResult with request code 11.
            holder.txtPurchaseItems.setOnClickListener {
                fragment.changeActivity(
                    shopList[position].shopName!!,
                    shopList[position].vendorId!!,
                    shopList[position].balance!!
                )
            }

            // Opens order history with the same name, vendorId and balance extras as the purchase
            // screen; no result is awaited.
            holder.itemView.setOnClickListener {
                var intent = Intent(mContext, OrderHistoryActivity::class.java)
                intent.putExtra("name", shopList[position].shopName)
                intent.putExtra("vendorId", shopList[position].vendorId)
                intent.putExtra("balance", shopList[position].balance)

                // isPositive is an Int, as changeActivity sends it and OrderHistoryActivity reads it.
                if (shopList[position].balance!!.contains("-")) {
                    intent.putExtra("isPositive", 0)
                } else {
                    intent.putExtra("isPositive", 1)
                }

                mContext.startActivity(intent)
            }

            // Hides the divider under the last row only; other rows show it, also in a recycled
            // last-row holder.
            if (shopList.size > 0 && position == shopList.size - 1) {
                holder.viewDivider.visibility = View.INVISIBLE
            } else {
                holder.viewDivider.visibility = View.VISIBLE
            }
        }

        /**
         * Holds the row views that onBindViewHolder fills and whose visibility it toggles.
         */
        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imgProfiles = itemView.findViewById<CircleImageView>(R.id.imgProfiles)
            val txtShopNames = itemView.findViewById<TextView>(R.id.txtShopNames)
            val txtAddress = itemView.findViewById<TextView>(R.id.txtAddress)
            val txtBalance = itemView.findViewById<TextView>(R.id.txtBalance)
            val txtPurchaseItems = itemView.findViewById<TextView>(R.id.txtPurchaseItems)
            val txtPayMoney = itemView.findViewById<TextView>(R.id.txtPayMoney)
            val viewDivider = itemView.findViewById<View>(R.id.viewDivider)
            val txtFirstCharacter = itemView.findViewById<TextView>(R.id.txtFirstCharacter)
        }
    }
}
