/*
 * Shows one vendor's payment history for the signed-in customer. onCreateView reads vendorId,
 * balance and isPositive from the arguments, shows that balance in green or red and wires Try
 * Again; onViewCreated then calls getPayments, which checks the connection, reads the customer ID
 * and token from the "Auth" preferences and enqueues the getOrders request. A reply with status
 * "1" replaces the total and balance and fills the list through PaymentAdapter, while other
 * statuses, HTTP errors and failures lead to a dialog, a toast or the no-connection panel.
 * vendorId is the state shared between view creation and every request.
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
import android.widget.TextView
import android.widget.Toast

import com.versatiletechno.talrarex.common.Utils

import `in`.talrarex.R
import `in`.talrarex.api.ServerInterface
import `in`.talrarex.model.PaymentModel

import java.text.DecimalFormat
import java.util.ArrayList

import kotlinx.android.synthetic.main.frag_purchases.view.*

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Payments:Fragment()
{
    /**
     * Set in onCreateView and read with !! on every getPayments call, so no request may start
     * before onCreateView has run.
     */
    var vendorId:String?=null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.frag_purchases, container, false)
        vendorId=arguments!!.getString("vendorId")

        val balance=arguments!!.getString("balance")
        val isPositive=arguments!!.getInt("isPositive")

        // "##.##" keeps at most two decimals and drops trailing zeros, so "1250.50" shows as
        // 1250.5 and "3.456" as 3.46.
        val decimalFormat=DecimalFormat("##.##")

        // Shown only until a successful reply overwrites it with the server's balance.
        view.balance_customer.text="₹ ${decimalFormat.format(balance?.toDouble())}"
        // Only exactly 1 gives green; any other value, including the 0 that getInt returns for a
        // missing key, gives red.
        if(isPositive==1)
        {
            view.balance_customer.setTextColor(ContextCompat.getColor(activity!!.applicationContext,android.R.color.holo_green_dark))
        }
        else
        {
            view.balance_customer.setTextColor(ContextCompat.getColor(activity!!.applicationContext,android.R.color.holo_red_dark))
        }

        view.total_type.text=activity?.getString(R.string.total_payments)

        view.rv_purchases.layoutManager=LinearLayoutManager(activity)

        view.txt_noPurchase.text=resources.getString(R.string.paymentNotFound)

        // Retrying repeats the whole request with the same vendorId.
        view.btnTryAgain.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?)
            {
                getPayments()
            }
        })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // Requesting here rather than in onCreateView means the fragment's view, which getPayments
        // reaches through view?, is already set.
        getPayments()
    }

    private fun getPayments()
    {
        // activity!! requires the fragment to be attached whenever this runs, including from Try
        // Again.
        if(Utils().checkInternetConnection(activity!!))
        {
            view?.linNoConnection?.visibility=View.GONE
            val sharedPrefAuth=activity!!.getSharedPreferences("Auth",Context.MODE_PRIVATE)
            // Missing preference values become empty strings sent to the server, not nulls.
            val customerId = sharedPrefAuth.getString("customerID", "")
            val authToken = sharedPrefAuth.getString("authToken", "")
            val si = ServerInterface.create()
            val call = si.getOrders(authToken!!, vendorId!!, customerId!!, "1","customer")
            // enqueue runs the call in the background, and Retrofit on Android delivers both
            // callbacks on the main thread, so they may touch views directly.
            call.enqueue(object :Callback<ResponseBody>{
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>)
                {
                    // A reply that comes after the fragment has left its activity has no screen
                    // to show on.
                    if(activity==null) return
                    // Only HTTP 200 is parsed; any other code, even another 2xx, shows the
                    // server-not-found dialog instead.
                    if(response.code()==200)
                    {
                        // The body can be read only once, so it is turned into a string and parsed
                        // in one step.
                        val json=JSONObject(response.body()?.string())
                        Log.e("PaymentJson",json.toString())
                        val status=json.getString("status")
                        val message=json.optString("message")
                        // The loading placeholder goes away for every parsed reply, whatever its
                        // status.
                        view?.rv_purchases?.hideShimmerAdapter()
                        if(status=="1")
                        {
                            val dataObj=json.getJSONObject("data")
                            var balance=dataObj.getString("balance")
                            val total=dataObj.getString("total_payment_amount")
                            val decimalFormat=DecimalFormat("##.##")
                            view?.total_purchase?.text="₹ ${decimalFormat.format(total.toDouble())}"

                            // A minus sign marks a negative balance: shown in red, without the sign
                            if(balance.contains("-"))
                            {
                                view?.balance_customer?.setTextColor(ContextCompat.getColor(activity!!,android.R.color.holo_red_dark))
                                balance = balance.replace("-", "")
                            }
                            else
                            {
                                view?.balance_customer?.setTextColor(ContextCompat.getColor(activity!!,android.R.color.holo_green_dark))
                            }
                            view?.balance_customer?.text="₹ ${decimalFormat.format(balance.toDouble())}"

                            val paymentArray=dataObj.getJSONArray("payment_data")

                            // With an empty array the adapter set by any earlier request stays in
                            // place; only the not-found text is shown.
                            if(paymentArray.length()>0)
                            {
                                view?.txt_noPurchase?.visibility=View.GONE
                                val list=ArrayList<PaymentModel>()
                                // Covers each index from 0 to length-1; the loop is reached only
                                // when the array has entries.
                                for(i in 0..paymentArray.length()-1)
                                {
                                    val obj=paymentArray.getJSONObject(i)
                                    val model=PaymentModel()
                                    model.paymentId = obj.getString("id")
                                    model.type = obj.getString("pointtype")
                                    model.total = obj.getString("balance")
                                    model.date = obj.getString("createdate")
                                    list.add(model)
                                }
                                // A fresh adapter replaces the old one, so a retry shows the new
                                // list rather than appending to it.
                                view?.rv_purchases?.adapter= PaymentAdapter(this@Payments,list)
                                view?.rv_purchases?.setHasFixedSize(true)
                            }
                            else
                            {
                                view?.txt_noPurchase?.visibility=View.VISIBLE
                            }
                        }
                        else if(status=="2")
                        {
                            // Status "2" gets its own dialog, separate from the toast that shows
                            // the server's message for other statuses.
                            Utils().dialogAccessDenied(activity!!)
                        }
                        else
                        {
                            Toast.makeText(activity,message,Toast.LENGTH_SHORT).show()
                        }
                    }
                    else
                    {
                        Utils().dialogServerNotFound(activity!!)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable)
                {
                    // Try Again is offered as when there is no connection.
                    view?.linNoConnection?.visibility=View.VISIBLE
                }

            })
        }
        else
        {
            view?.linNoConnection?.visibility=View.VISIBLE
        }
    }

    /**
     * Binds one row_payment row per PaymentModel; the fragment is used only as the context for
     * inflating rows.
     */
    class PaymentAdapter(payments: Payments, list: ArrayList<PaymentModel>):
        RecyclerView.Adapter<PaymentAdapter.Holder>()
    {
        var list=ArrayList<PaymentModel>()
        /**
         * This placeholder is always replaced by the passed fragment in init.
         */
        var frag=Payments()

        init {
            this.list=list
            this.frag=payments
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder
        {
            val v=LayoutInflater.from(frag.context).inflate(R.layout.row_payment,parent,false)
            return Holder(v)
        }

        override fun getItemCount(): Int
        {
            return list.size
        }

        override fun onBindViewHolder(holder: Holder, position: Int)
        {
            val model=list[position]
            val decimalFormat=DecimalFormat("##.##")
            // total holds the entry's "balance" field and is formatted with the same pattern as
            // the header amounts.
            holder.total.text="₹ ${decimalFormat.format(model.total?.toDouble())}"
            holder.date.text=model.date
            holder.type.text=model.type
        }

        /**
         * Returning the position gives every row its own view type, so RecyclerView never reuses a
         * holder across positions; onCreateViewHolder ignores viewType, so all rows still use
         * row_payment.
         */
        override fun getItemViewType(position: Int): Int
        {
            return position
        }

        /**
         * Looks up the three TextViews once per row so onBindViewHolder only sets their text.
         */
        class Holder(itemView: View): RecyclerView.ViewHolder(itemView)
        {
            val total=itemView.findViewById(R.id.row_payment_total) as TextView
            val type=itemView.findViewById(R.id.row_payment_type) as TextView
            val date=itemView.findViewById(R.id.row_payment_date) as TextView
        }
    }
}
