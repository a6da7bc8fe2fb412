/*
 * Loads shops near the user's last saved location and lists them in a RecyclerView that shows a
 * shimmer placeholder while loading. init sets up toolbar back navigation and reads the auth token
 * and customer id from the "Auth" preferences. It then starts the shimmer and calls
 * getNearByShopList, which the Try Again button also calls. A successful response rebuilds
 * nearByShopList from the JSON array, and bindNearByShopData attaches a new NearByShopAdapter over
 * that list. The adapter shows the name, address and image of each ShopModel.
 */
package `in`.talrarex.activity

import android.content.Context
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.cooltechworks.views.shimmer.ShimmerRecyclerView
import com.versatiletechno.talrarex.common.Utils

import de.hdodenhof.circleimageview.CircleImageView

import `in`.talrarex.R
import `in`.talrarex.api.ServerInterface
import `in`.talrarex.model.ShopModel

import kotlinx.android.synthetic.main.activity_near_by_shop.*

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NearByShopActivity : AppCompatActivity() {

    private var rvNearByShop: ShimmerRecyclerView? = null
    private val TAG = "NearByShop"
    private var authToken: String? = ""
    private var customerId: String? = ""
    /**
     * Shared by response parsing and the adapter, which holds this same list; each successful load
     * clears and refills it in place.
     */
    private var nearByShopList: ArrayList<ShopModel> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_near_by_shop)
        init()
    }

    private fun init() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar: ActionBar? = supportActionBar
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // Both values are read once here; a missing key gives an empty string, and that is what
        // the request then sends.
        authToken = getSharedPreferences("Auth", Context.MODE_PRIVATE)?.getString("authToken", "")
        customerId = getSharedPreferences("Auth", Context.MODE_PRIVATE)?.getString("customerID", "")
        rvNearByShop = findViewById(R.id.rvNearByShop)
        rvNearByShop!!.showShimmerAdapter()

        btnTryAgain.setOnClickListener {
            getNearByShopList()
        }

        getNearByShopList()
    }

    /**
     * Offline, only the no-connection panel is shown and the shimmer keeps running. Online, the
     * panel is hidden and the request sends the last saved coordinates, which default to "0.0"
     * when none were stored.
     */
    private fun getNearByShopList() {
        if (Utils().checkInternetConnection(this@NearByShopActivity)) {
            linNoConnection.visibility = View.GONE
            val retrofit = ServerInterface.create()
            retrofit.getNearByShop(
                authToken!!,
                customerId!!,
                getSharedPreferences("Auth", Context.MODE_PRIVATE).getString(
                    "lastLat", "0.0"
                )!!, getSharedPreferences("Auth", Context.MODE_PRIVATE).getString(
                    "lastLng", "0.0"
                )!!
            ).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.code() == 200) {
                        val jsonResponse = JSONObject(response.body()?.string())
                        Log.e(TAG, "ResShopList : $jsonResponse")
                        val status = jsonResponse.optString("status")
                        val message = jsonResponse.optString("message")
                        // The list is emptied before parsing, so repeated loads replace shops
                        // rather than append them. The shimmer is hidden even when "data" is
                        // missing; in that case the not-found text is shown.
                        if (status == "1") {
                            nearByShopList.clear()
                            val jsonArray = jsonResponse.optJSONArray("data")
                            rvNearByShop!!.hideShimmerAdapter()
                            if (jsonArray != null) {
                                txtNearByShopNotFound.visibility = View.GONE
                                // Each array element becomes one ShopModel; optString gives an
                                // empty string for a missing field rather than throwing.
                                for (i in 0 until jsonArray.length()) {
                                    val jsonObject = jsonArray.getJSONObject(i)
                                    val shopModel = ShopModel()
                                    shopModel.shopId = jsonObject.optString("shopId")
                                    shopModel.shopName = jsonObject.optString("shopName")
                                    shopModel.shopImage = (jsonObject.optString("shopImage"))
                                    shopModel.shopMobile = jsonObject.optString("shopMobile")
                                    shopModel.shopAddress = jsonObject.optString("shopAddress")
                                    shopModel.vendorId = jsonObject.optString("vendorid")
                                    shopModel.balance = jsonObject.optString("balance")
                                    nearByShopList.add(shopModel)
                                }
                                bindNearByShopData()
                            } else {
                                txtNearByShopNotFound.visibility = View.VISIBLE
                            }
                        } else if (status == "2") {
                            // Neither this branch nor the toast branch hides the shimmer
                            // placeholder.
                            Utils().dialogAccessDenied(this@NearByShopActivity)
                        } else {
                            Toast.makeText(this@NearByShopActivity, message, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Utils().dialogServerNotFound(this@NearByShopActivity)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    // Try Again is offered as when there is no connection.
                    linNoConnection.visibility = View.VISIBLE
                }
            })
        } else {
            linNoConnection.visibility = View.VISIBLE
        }
    }

    /**
     * Sets the layout manager and a new adapter on every call. setHasFixedSize(true) means changes
     * to the items do not change the list's own size. With nested scrolling off, the list scrolls
     * with its parent.
     */
    private fun bindNearByShopData() {

        rvNearByShop?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvNearByShop?.setHasFixedSize(true)
        rvNearByShop?.isNestedScrollingEnabled = false

        rvNearByShop?.adapter = NearByShopAdapter(this, nearByShopList)
    }

    /**
     * Binds each ShopModel to item_near_by_shop_all; only the name, address and image are shown,
     * and the other parsed fields go unused here.
     */
    private class NearByShopAdapter(val mContext: Context, val nearByShopList: ArrayList<ShopModel>) :
        RecyclerView.Adapter<NearByShopAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val inflater = LayoutInflater.from(mContext)
            return Holder(inflater.inflate(R.layout.item_near_by_shop_all, parent, false))
        }

        override fun getItemCount(): Int {
            return nearByShopList.size
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.txtShopName.text = nearByShopList[position].shopName

            holder.txtAddress.text = nearByShopList[position].shopAddress

            // Glide loads the image into the circular view and shows the placeholder drawable if
            // loading fails.
            Glide.with(mContext).load(nearByShopList[position].shopImage)
                .apply(RequestOptions().error(R.drawable.placeholder)).into(holder.imgProfile)

        }

        /**
         * Looks up the three views once per holder, so binding does not repeat findViewById.
         */
        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val txtShopName: TextView = itemView.findViewById(R.id.txtShopNames)
            val txtAddress: TextView = itemView.findViewById(R.id.txtAddress)
            val imgProfile: CircleImageView = itemView.findViewById(R.id.imgProfiles)
        }
    }

}
