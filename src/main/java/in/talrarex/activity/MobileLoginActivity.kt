/*
 * Takes a ten-digit mobile number and asks the server to send an OTP to it. On success it opens
 * VerifyMobileActivity with the number the server returns. onCreate reads the stored fcmToken from
 * the "Auth" preferences and wires a text watcher, the send button and the keyboard Go action. The
 * button and Go action each check for exactly ten characters before calling sendOTP. While the
 * request runs, sendOTP shows a progress view and blocks touches, and every response branch
 * restores both. Without a connection it shows a dialog whose retry calls sendOTP again.
 */
package `in`.talrarex.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.versatiletechno.talrarex.common.Constant
import com.versatiletechno.talrarex.common.Utils

import `in`.talrarex.R
import `in`.talrarex.api.ServerInterface

import kotlinx.android.synthetic.main.activity_mobile_login.*

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MobileLoginActivity : AppCompatActivity() {

    /**
     * Push token read once in onCreate and sent with every OTP request; it is an empty string when
     * none has been stored.
     */
    private var fcmToken: String? = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_login)

        val sharedPreference: SharedPreferences =
            getSharedPreferences("Auth", Context.MODE_PRIVATE)
        fcmToken = sharedPreference.getString("fcmToken", "")

        // Restyles on every edit: the underline goes back to its normal colour, clearing the red
        // set by a rejected Go action. The button looks active only at exactly ten characters, so
        // nine digits stay gray and the tenth turns it to the primary colour.
        et_mobile.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                line_mobile.setBackgroundColor(ContextCompat.getColor(this@MobileLoginActivity, R.color.colorLine))
                if (s != null && s.length == 10) {
                    btn_send.setBackgroundResource(R.drawable.bg_line_radius_16)
                    btn_send.setTextColor(ContextCompat.getColor(this@MobileLoginActivity, R.color.colorPrimary))
                } else {
                    btn_send.setBackgroundResource(R.drawable.bg_line_radius_16_gray)
                    btn_send.setTextColor(ContextCompat.getColor(this@MobileLoginActivity, R.color.colorLine))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // The button styling is only visual, so the length is checked again here; a tap with fewer
        // or more than ten characters does nothing.
        btn_send.setOnClickListener {
            if (et_mobile.text.toString().length == 10) {
                sendOTP()
            }
        }

        et_mobile.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Go with the wrong length turns the underline red and shakes the field instead of
                // sending. Returning true consumes Go either way; other actions return false so
                // their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (et_mobile.text.toString().length == 10) {
                        sendOTP()
                    } else {
                        line_mobile.setBackgroundColor(ContextCompat.getColor(this@MobileLoginActivity, R.color.colorRed))
                        val animate: Animation = AnimationUtils.loadAnimation(this@MobileLoginActivity, R.anim.shake)
                        et_mobile.startAnimation(animate)
                    }
                    return true
                }
                return false
            }
        })
    }


    /**
     * Sends the mobile number, device id, device type and push token; the result is handled later,
     * in the callback.
     */
    private fun sendOTP() {

        if (Utils().checkInternetConnection(this@MobileLoginActivity)) {
            progress_mobile.visibility = View.VISIBLE
            // FLAG_NOT_TOUCHABLE stops taps from reaching the window while the request is in
            // flight, so a second send cannot start; every callback path clears it again.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )

//          Get Device Id
            val dId: String =
                Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)

            val retrofit = ServerInterface.create()
            retrofit.sendOTP(
                et_mobile.text.toString(),
                dId,
                Constant().getDevicesType(),
                fcmToken!!
            ).enqueue(object : Callback<ResponseBody> {
                // Only HTTP 200 is parsed, and its JSON "status" picks the path: "1" navigates,
                // "2" shows the access-denied dialog, anything else toasts the server's message.
                // Any other HTTP code shows the server-not-found dialog.
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.code() == 200) {
                        val jsonResponse = JSONObject(response.body()?.string())
                        Log.e("MobileLoginActivity", "Res status : ${jsonResponse.optString("status")}")

                        val status = jsonResponse.optString("status")
                        val message = jsonResponse.optString("message")

                        if (status == "1") {
                            // The number passed on is the "mobile" field of the response's data
                            // object, not the text in the field.
                            val data = jsonResponse.getJSONObject("data")

                            val mobileNo = data.getString("mobile")

                            progress_mobile.visibility = View.GONE
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            val intent =
                                Intent(this@MobileLoginActivity, VerifyMobileActivity::class.java)
                            intent.putExtra("mobile",mobileNo)
                            startActivity(intent)
                        } else if (status == "2") {
                            progress_mobile.visibility = View.GONE
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                            Utils().dialogAccessDenied(this@MobileLoginActivity)

                        } else {
                            progress_mobile.visibility = View.GONE
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            Toast.makeText(this@MobileLoginActivity, message, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        progress_mobile.visibility = View.GONE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        Utils().dialogServerNotFound(this@MobileLoginActivity)
                    }
                }

                // A transport failure only removes the progress view and the touch block; no
                // message is shown.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    progress_mobile.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
            })
        } else {
            // Offline, no request is made. Try Again dismisses the dialog and re-runs sendOTP,
            // which checks the connection again, so the dialog can reappear.
            val dialog = AlertDialog.Builder(this@MobileLoginActivity)
                .setTitle(R.string.noInternetMsg)
                .setMessage(R.string.noInternetMsgTwo)
                .setPositiveButton(R.string.tryAgain,
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        sendOTP()
                    })
                .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                })
                .create()
            // The button colours are set in the show listener because getButton returns the
            // buttons only once the dialog has been shown.
            dialog.setOnShowListener(object : DialogInterface.OnShowListener {
                override fun onShow(dialogInterface: DialogInterface?) {
                    val positiveButton: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    val negativeButton: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    positiveButton.setTextColor(
                        ContextCompat.getColor(
                            this@MobileLoginActivity,
                            R.color.colorPrimary
                        )
                    )
                    negativeButton.setTextColor(
                        ContextCompat.getColor(
                            this@MobileLoginActivity,
                            R.color.colorPrimary
                        )
                    )

                    positiveButton.invalidate()
                    negativeButton.invalidate()
                }

            })
            dialog.show()
        }
    }
}
