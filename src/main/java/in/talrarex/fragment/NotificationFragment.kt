/*
 * Shows the signed-in customer's notifications. When the view is created it hides the host
 * activity's edit icon, reads the auth token and customer id from the "Auth" shared preferences,
 * and requests the list through ServerInterface with Retrofit. The reply arrives asynchronously
 * and is parsed as JSON. Status "1" refills notificationList and sets a new adapter on the shimmer
 * list, status "2" opens an access-denied dialog, and any other status shows the server's message
 * as a toast. With no connection or a failed request, the no-connection panel appears, and its Try
 * Again button repeats the request.
 */
package `in`.talrarex.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import com.cooltechworks.views.shimmer.ShimmerRecyclerView
import com.versatiletechno.talrarex.common.Utils

import `in`.talrarex.R
import `in`.talrarex.api.ServerInterface
import `in`.talrarex.model.NotificationModel

import kotlinx.android.synthetic.main.fragment_notification.view.*
import kotlinx.android.synthetic.main.item_notification.view.*

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationFragment : Fragment() {
    private val TAG: String = "NotificationFragment"
    private var imgEdit: ImageView? = null
    /**
     * Both values are read in onCreateView, which must run before getNotificationList, since the
     * request unwraps them with !!.
     */
    private var authToken: String? = ""
    private var customerId: String? = ""
    /**
     * The fragment owns this list and hands the same object to each new NotificationAdapter, so
     * every load clears and refills what the adapter shows.
     */
    private var notificationList: ArrayList<NotificationModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_notification, container, false)
        // The edit icon lives in the host activity's layout, not in this fragment's view, so it is
        // looked up through the activity and stays hidden afterwards.
        imgEdit = activity?.findViewById(R.id.imgEdit)
        imgEdit?.visibility = View.GONE
        // A missing key gives the "" default here, not null.
        authToken = activity?.getSharedPreferences("Auth", Context.MODE_PRIVATE)?.getString("authToken", "")
        customerId = activity?.getSharedPreferences("Auth", Context.MODE_PRIVATE)?.getString("customerID", "")

        view?.rvNotification?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        view?.rvNotification?.setHasFixedSize(true)
        view?.rvNotification?.isNestedScrollingEnabled = false
        // A retry runs the same request again and replaces the list with its rows.
        view?.btnTryAgain?.setOnClickListener { getNotificationList() }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The request starts here rather than in onCreateView because the callbacks reach widgets
        // through the fragment's view property, which is set only after onCreateView returns.
        getNotificationList()
    }

    private fun getNotificationList() {
        // If the connectivity check fails, no request is sent and only the no-connection panel is
        // shown.
        if (Utils().checkInternetConnection(activity!!)) {
            view?.linNoConnection?.visibility = View.GONE

            val service = ServerInterface.create()
            service.getNotificationList(authToken!!, customerId!!).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // A reply that comes after the fragment has left its activity has no screen
                    // to show on.
                    if (activity == null) return
                    if (response.code() == 200) {
                        // A 200 response with an empty or non-JSON body is no answer either.
                        val responseBody = try {
                            JSONObject(response.body()?.string())
                        } catch (e: JSONException) {
                            return Utils().dialogServerNotFound(activity!!)
                        }
                        Log.e(TAG, "ResShopNotificationList : $responseBody")
                        val status = responseBody.optString("status")
                        val message = responseBody.optString("message")
                        // For example, data.notification_data holding three objects gives three
                        // rows. An empty array shows the not-found text, clears the list and sets
                        // an adapter with no rows.
                        if (status == "1") {
                            val dataObj = responseBody.optJSONObject("data")
                            val notificationArray = dataObj.optJSONArray("notification_data")

                            if (notificationArray.length() == 0) {
                                view?.txtNotificationNotFound?.visibility = View.VISIBLE
                            } else {
                                view?.txtNotificationNotFound?.visibility = View.GONE
                            }

                            // Each successful load (such as from the try-again button) replaces
                            // the rows of the one before.
                            notificationList.clear()
                            for (i in 0 until notificationArray.length()) {
                                val notificationObj = notificationArray.getJSONObject(i)

                                val notificationModel = NotificationModel()
                                // optString returns "" for a missing key, so an object lacking
                                // fields still becomes a row, with blank text.
                                notificationModel.intId = notificationObj.optString("intId")
                                notificationModel.textData = notificationObj.optString("textData")
                                notificationModel.createdate = notificationObj.optString("createdate")
                                notificationModel.customerId = notificationObj.optString("customer_id")
                                notificationModel.vendorId = notificationObj.optString("vendor_id")
                                notificationModel.isRead = notificationObj.optString("is_read")
                                notificationModel.type = notificationObj.optString("type")

                                notificationList.add(notificationModel)
                            }
                            // Hiding the shimmer placeholder only on status "1" leaves it showing
                            // after a dialog, a toast or a failure.
                            view?.rvNotification?.hideShimmerAdapter()

                            // A new adapter is built on every successful load rather than
                            // notifying the old one of changes.
                            view?.rvNotification?.adapter = NotificationAdapter(activity!!, notificationList)
                        } else if (status == "2") {
                            Utils().dialogAccessDenied(activity!!)
                        } else {
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Utils().dialogServerNotFound(activity!!)
                    }
                }

                // A failed request offers Try Again, as when there is no connection.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    // This leaves the list and any shimmer placeholder as they were; only the
                    // panel appears.
                    view?.linNoConnection?.visibility = View.VISIBLE
                }
            })
        } else {
            view?.linNoConnection?.visibility = View.VISIBLE
        }
    }

    /**
     * Only textData and createdate are shown; the other parsed fields are kept on the models but
     * not displayed.
     */
    private class NotificationAdapter(val mContext: Context, val notificationList: ArrayList<NotificationModel>) : RecyclerView.Adapter<NotificationAdapter.Holder>() {
        override fun getItemCount(): Int {
            return notificationList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationAdapter.Holder {
            return Holder(LayoutInflater.from(mContext).inflate(R.layout.item_notification, parent, false))
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.txtMessage.text = notificationList[position].textData
            holder.txtTime.text = notificationList[position].createdate
        }

        /**
         * The item's two text views are looked up once when the holder is created, and then reused
         * on every bind.
         */
        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val txtMessage = itemView.txtMessage
            val txtTime = itemView.txtTime
        }
    }
}
