/*
 * Takes an amount from the user and runs a payment through three server calls and the Paytm SDK.
 * Pressing submit asks the server to create a payment, sends the returned payment id back for a
 * checksum, and then opens the SDK's staging service with an order built from both. The SDK
 * callback that reports an outcome stores the result in the shared fields, and verifyPayTmPayment
 * posts them to the server, closing the screen on success. Each server step shows the progress bar
 * and blocks touches until its reply, and every failure goes through callFailed to unlock the
 * screen.
 */
package `in`.talrarex.activity

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.paytm.pgsdk.PaytmOrder
import com.paytm.pgsdk.PaytmPGService
import com.paytm.pgsdk.PaytmPaymentTransactionCallback
import com.versatiletechno.talrarex.common.Utils
import `in`.talrarex.R
import `in`.talrarex.api.ServerInterface
import kotlinx.android.synthetic.main.activity_pay_money.*
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PayMoneyActivity : AppCompatActivity() {

    private val TAG = "PayMoneyActivity"
    /**
     * The fields from authToken to responseMessage carry state between the asynchronous steps,
     * each reading what an earlier callback stored, so the steps only work in their chained order.
     * Every one is asserted non-null with !! where it is sent, so a null left in any of them
     * throws at that point.
     */
    private var authToken: String? = ""
    private var customerId: String? = ""
    private var amount: String? = ""
    private var paymentId: String? = ""
    private var vendorId: String? = ""
    private var mobile: String? = ""
    private var email: String? = ""
    private var paytmChecksum: String? = ""
    private var paymentStatus: String? = ""
    private var payTmTXNID: String? = ""
    private var bankName: String? = ""
    private var responseCode: String? = ""
    private var bankTXNID: String? = ""
    private var payTmMode: String? = ""
    private var currency: String? = ""
    private var gatewayName: String? = ""
    private var responseMessage: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_money)

        init()
    }

    private fun init() {

        setSupportActionBar(toolbar)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // Token, customer id and email come from the "Auth" preferences, and a missing key gives
        // an empty string here rather than null.
        val preferences = getSharedPreferences("Auth", Context.MODE_PRIVATE)
        authToken = preferences.getString("authToken", "")
        customerId = preferences.getString("customerID", "")
        email = preferences.getString("email", "")

        // getStringExtra returns null when the extra is absent; vendorId is asserted when submit
        // is pressed and mobile when the checksum request is built, so a missing extra throws at
        // those points.
        vendorId = intent.getStringExtra("vendorId")

        mobile = intent.getStringExtra("mobile")


        etAmount.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Clears the error set by the empty-amount check as soon as the user edits the field.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                textInputLayoutAmount.isErrorEnabled = false
            }
        })

        btnSubmit.setOnClickListener {
            // Only emptiness is checked, so any non-empty text, such as "0" or "12.50", is sent
            // unchanged as the amount string.
            amount = etAmount.text.toString()
            if (!TextUtils.isEmpty(amount)) {
                addPayTmMoney(vendorId!!)
            } else {
                textInputLayoutAmount.error = resources.getString(R.string.enterAmoutMsg)
            }
        }
    }

    private fun addPayTmMoney(vendorId: String) {

        // The spinner is shown and touches are blocked so that submit can't start a second request
        // while this one runs. Every reply path must clear the flag again, either on success or
        // inside callFailed.
        progressBar?.visibility = View.VISIBLE
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        ServerInterface.Factory.create()
            .addPayTmMoney(authToken!!, customerId!!, vendorId, amount!!)
            .enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    callFailed(null, null)
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    // Any HTTP code other than 200, including other 2xx codes, is handled like a
                    // failed call, so the user sees the server-not-found dialog.
                    if (response.code() != 200) return callFailed(null, null)
                    val res = JSONObject(response.body()!!.string())

                    Log.e(TAG, "Res : $res")

                    // The status is compared with "1" as a string. Any other value is passed raw
                    // to callFailed, so "2" opens the access-denied dialog and, for example, "0"
                    // shows the server's message in a toast.
                    if (res.get("status") == "1") {

                        // The screen is unlocked before chaining, and the next step locks it again
                        // at once.
                        progressBar?.visibility = View.GONE
                        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                        val data = res.optJSONObject("data")
                        // This payment id becomes the order id for the checksum request, the SDK
                        // order and the final verification.
                        paymentId = data.optString("payment_id")

                        generatePayTmCheckSum()
                    } else callFailed(res.get("status"), res.optString("message"))
                }

            })
    }

    private fun generatePayTmCheckSum() {

        progressBar?.visibility = View.VISIBLE
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        // The checksum returned for these values goes into the SDK order as CHECKSUMHASH next to
        // the same id, mobile, email and amount, so those fields must not change between this call
        // and the order.
        ServerInterface.Factory.create().generatePayTmCheckSum(
            authToken!!,
            customerId!!,
            paymentId!!,
            mobile!!,
            email!!,
            amount!!
        )
            .enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    callFailed(null, null)
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {

                    if (response.code() != 200) return callFailed(null, null)
                    val res = JSONObject(response.body()!!.string())

                    Log.e("Generate Checksum", "Res : $res")

                    // Same status handling as the payment step: "1" continues, any other value
                    // goes to callFailed.
                    if (res.get("status") == "1") {

                        progressBar?.visibility = View.GONE
                        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                        val data = res.optJSONObject("data")
                        paytmChecksum = data.optString("paytmChecksum")

                        initPayTmPayment()
                    } else callFailed(res.get("status"), res.optString("message"))
                }

            })

    }

    private fun initPayTmPayment() {
        // The order is built entirely from fields stored by the two server steps and from fixed
        // values. The outcome arrives later through the callback methods below, each of which may
        // trigger verification.
        val paramMap = HashMap<String, String>()
        paramMap["MID"] = "YOUR_PAYTM_MERCHANT_ID"
        paramMap["ORDER_ID"] = paymentId!!
        paramMap["CUST_ID"] = customerId!!
        paramMap["MOBILE_NO"] = mobile!!
        paramMap["EMAIL"] = email!!
        paramMap["CHANNEL_ID"] = "WAP"
        paramMap["TXN_AMOUNT"] = amount!!
        paramMap["WEBSITE"] = "WEBSTAGING"
        paramMap["INDUSTRY_TYPE_ID"] = "Retail"
        paramMap["CALLBACK_URL"] =
            "https://securegw-stage.paytm.in/theia/paytmCallback?ORDER_ID=$paymentId"
        paramMap["CHECKSUMHASH"] = paytmChecksum!!

        val order = PaytmOrder(paramMap)
        val service = PaytmPGService.getStagingService()
        service.initialize(order, null)
        service.startPaymentTransaction(
            this,
            true,
            true,
            object : PaytmPaymentTransactionCallback {
                // Network loss only logs. It stores no result and does not call
                // verifyPayTmPayment, so the server gets no report in this case.
                override fun networkNotAvailable() {
                    Log.e(TAG, "networkNotAvailable : ")
                }

                override fun clientAuthenticationFailed(inErrorMessage: String?) {
                    Log.e(TAG, "clientAuthenticationFailed : $inErrorMessage")

                    // The status is fixed and the transaction fields are set to blank strings
                    // instead of null, so that the verification request can still be built. Only
                    // the SDK's message is kept.
                    paymentStatus = "AUTH_FAILED"
                    payTmTXNID = ""
                    bankName = ""
                    responseCode = ""
                    bankTXNID = ""
                    payTmMode = ""
                    currency = ""
                    gatewayName = ""
                    responseMessage = inErrorMessage

                    verifyPayTmPayment()

                }

                override fun onErrorLoadingWebPage(
                    iniErrorCode: Int,
                    inErrorMessage: String?,
                    inFailingUrl: String?
                ) {
                    // A web page load error is only logged; no result is stored and no
                    // verification runs.
                    Log.e(TAG, "clientAuthenticationFailed : iniErrorCode : $iniErrorCode")
                    Log.e(TAG, "clientAuthenticationFailed : inErrorMessage : $inErrorMessage")
                    Log.e(TAG, "clientAuthenticationFailed : inFailingUrl : $inFailingUrl")
                }

                override fun onTransactionResponse(inResponse: Bundle?) {
                    Log.e(TAG, "onTransactionResponse : $inResponse")

                    // Each key falls back to "" when it is absent, so a partial bundle still gives
                    // strings. A null bundle leaves every field null through the safe calls.
                    paymentStatus = inResponse?.getString("STATUS", "")
                    payTmTXNID = inResponse?.getString("TXNID", "")
                    bankName = inResponse?.getString("BANKNAME", "")
                    responseCode = inResponse?.getString("RESPCODE", "")
                    bankTXNID = inResponse?.getString("BANKTXNID", "")
                    payTmMode = inResponse?.getString("PAYMENTMODE", "")
                    currency = inResponse?.getString("CURRENCY", "")
                    gatewayName = inResponse?.getString("GATEWAYNAME", "")
                    responseMessage = inResponse?.getString("RESPMSG", "")

                    verifyPayTmPayment()

                }

                override fun someUIErrorOccurred(inErrorMessage: String?) {
                    Log.e(TAG, "clientAuthenticationFailed : $inErrorMessage")
                    // Handled in the same way as authentication failure, with the status
                    // "UI_ERROR".
                    paymentStatus = "UI_ERROR"
                    payTmTXNID = ""
                    bankName = ""
                    responseCode = ""
                    bankTXNID = ""
                    payTmMode = ""
                    currency = ""
                    gatewayName = ""
                    responseMessage = inErrorMessage

                    verifyPayTmPayment()
                }

                override fun onBackPressedCancelTransaction() {
                    // Backing out of the SDK screen only logs, without verification;
                    // onTransactionCancel is the path that reports a cancel.
                    Log.e(TAG, "onbackPressCall")
                }

                override fun onTransactionCancel(inErrorMessage: String?, inResponse: Bundle?) {

                    Log.e(TAG, "onTransactionCancel:inErrorMessage : $inErrorMessage")
                    Log.e(TAG, "onTransactionCancel:inResponse : $inResponse")

                    // The bundle is asserted non-null. STATUS falls back to "TXN_CANCEL" when it
                    // is missing. The other keys overwrite a field only when present, so a field
                    // missing from the bundle keeps its earlier value, or the initial "". For
                    // example, if only STATUS and RESPMSG arrive, payTmTXNID stays as it was.
                    if (inResponse!!.containsKey("STATUS")) {
                        paymentStatus = inResponse.getString("STATUS")
                    } else {
                        paymentStatus = "TXN_CANCEL"
                    }

                    if (inResponse.containsKey("TXNID")) {
                        payTmTXNID = inResponse.getString("TXNID")
                    }
                    if (inResponse.containsKey("BANKNAME")) {
                        bankName = inResponse.getString("BANKNAME")
                    }
                    if (inResponse.containsKey("RESPCODE")) {
                        responseCode = inResponse.getString("RESPCODE")
                    }
                    if (inResponse.containsKey("BANKTXNID")) {
                        bankTXNID = inResponse.getString("BANKTXNID")
                    }
                    if (inResponse.containsKey("PAYMENTMODE")) {
                        payTmMode = inResponse.getString("PAYMENTMODE")
                    }
                    if (inResponse.containsKey("CURRENCY")) {
                        currency = inResponse.getString("CURRENCY")
                    }
                    if (inResponse.containsKey("GATEWAYNAME")) {
                        gatewayName = inResponse.getString("GATEWAYNAME")
                    }
                    if (inResponse.containsKey("RESPMSG")) {
                        responseMessage = inResponse.getString("RESPMSG")
                    }

                    verifyPayTmPayment()
                }
            })
    }

    /**
     * Unlocks the screen after a call that did not succeed: no reply (status null) shows the
     * server-not-found dialog, status "2" the access-denied dialog, any other the server's message.
     */
    private fun callFailed(status: Any?, message: String?) {
        progressBar?.visibility = View.GONE
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // The status comes from JSONObject.get as an object, so only the string "2" matches that
        // branch; a numeric 2 in the JSON reply falls through to the toast.
        when (status) {
            null -> Utils().dialogServerNotFound(this)
            "2" -> Utils().dialogAccessDenied(this)
            else -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Posts the stored outcome with the payment id and the customer's token. Because every value
     * is asserted with !!, a field that no callback set, or one set to null, throws before the
     * request is sent.
     */
    private fun verifyPayTmPayment() {

        progressBar?.visibility = View.VISIBLE
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        ServerInterface.Factory.create().verifyPayTmPayment(
            authToken!!,
            paymentStatus!!,
            customerId!!,
            paymentId!!,
            payTmTXNID!!,
            bankName!!,
            responseCode!!,
            bankTXNID!!,
            payTmMode!!,
            currency!!,
            gatewayName!!,
            responseMessage!!
        )
            .enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    callFailed(null, null)
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    if (response.code() != 200) return callFailed(null, null)
                    val res = JSONObject(response.body()!!.string())

                    Log.e(TAG, "Res : $res")

                    // "1" means the server accepted the result. Any other status goes to
                    // callFailed and leaves the user on this screen.
                    if (res.get("status") == "1") {

                        progressBar?.visibility = View.GONE
                        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                        // Closes this screen as the back key would, returning to the previous one
                        // once the payment is recorded.
                        onBackPressed()
                    } else callFailed(res.get("status"), res.optString("message"))
                }

            })
    }

}
