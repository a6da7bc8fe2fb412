/*
 * Verifies a phone number with a four-digit code. The number arrives as the intent extra "mobile",
 * and the code is typed into one hidden field that is mirrored into four single-character boxes;
 * the fourth character triggers a network check. A 16-second countdown hides the resend button
 * until it runs out. On a status of "1", the server's key and customer data are written to the
 * "Auth" preferences, a full-screen dialog is shown, and a second later the task is replaced by
 * the main or profile-setup screen. Any other status shakes and reddens the boxes, then clears the
 * entry so the user can retry.
 */
package `in`.talrarex.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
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
import android.widget.TextView
import android.widget.Toast

import com.versatiletechno.talrarex.common.Constant
import com.versatiletechno.talrarex.common.Utils

import `in`.talrarex.R
import `in`.talrarex.api.ServerInterface

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_mobile_verify.*

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VerifyMobileActivity : AppCompatActivity() {
    /**
     * Holds the four-character code; it is assigned only when the hidden field reaches exactly
     * four characters, just before verify() sends it.
     */
    var otp: String = ""
    /**
     * Push token read from the "Auth" preferences in onCreate; when no entry exists, the
     * empty-string default is what gets sent.
     */
    private var fcmToken: String? = ""
    private var timer: CountDownTimer? = null
    /**
     * Set true when the permission is already held or is granted in the dialog result; reset to
     * false at the start of every permission result.
     */
    var mSmsPermissionGranted: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_verify)

        // The same "Auth" file that verify() later fills with the login result supplies the push
        // token here.
        val prefs = getSharedPreferences("Auth", Context.MODE_PRIVATE)
        fcmToken = prefs.getString("fcmToken", "")

        // The extras must be present, because the !! throws if the activity was started without
        // them; the displayed text is also what verify() later sends and stores as the mobile
        // number.
        txt_mobile.text = intent.extras!!.get("mobile").toString()
        // Tapping the number leaves the screen the same way the back button does.
        txt_mobile.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        // The input listeners are attached first, and the countdown starts right away so the
        // resend button begins hidden.
        otpLogic()
        countDown()
        // Resend asks the server for a new OTP for the shown number, as MobileLoginActivity does,
        // and restarts the countdown.
        btn_re_send.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                resendOTP()
                countDown()
            }
        })

        // Runtime permission checks apply from Android M onward, so older versions skip the
        // request entirely.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            checkSmsPermission()
            if(mSmsPermissionGranted){

            }
        }

    }

    private fun resendOTP() {
        val dId: String = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        ServerInterface.create().sendOTP(txt_mobile.text.toString(), dId, Constant().getDevicesType(), fcmToken!!)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.code() == 200) {
                        val jsonResponse = JSONObject(response.body()?.string())
                        val status = jsonResponse.optString("status")
                        if (status == "2") {
                            Utils().dialogAccessDenied(this@VerifyMobileActivity)
                        } else if (status != "1") {
                            Toast.makeText(this@VerifyMobileActivity, jsonResponse.optString("message"), Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Utils().dialogServerNotFound(this@VerifyMobileActivity)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                }
            })
    }

    private fun checkSmsPermission() {
        // When not yet granted, the system dialog is shown, and the answer comes back through
        // onRequestPermissionsResult with request code 250.
        if(ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.RECEIVE_SMS)==PackageManager.PERMISSION_GRANTED)
        {
            mSmsPermissionGranted = true
        }
        else{
            ActivityCompat.requestPermissions(this,  arrayOf(Manifest.permission.RECEIVE_SMS), 250)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Starting from false means an unknown request code or a denial both leave the flag
        // cleared.
        mSmsPermissionGranted = false

        when (requestCode) {
            250 ->
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mSmsPermissionGranted = true
                }

        }
    }

    /**
     * Each call builds and starts a fresh timer of 16000 ms that ticks every 10 ms.
     */
    private fun countDown() {

        btn_re_send.visibility = View.GONE
        txt_countdown.visibility = View.VISIBLE
        timer = object: CountDownTimer(16000,10){
            override fun onTick(millisUntilFinished: Long) {

                // Within the last 100 ms the finish handler runs early, so the resend button
                // reappears without waiting for the final callback. The real onFinish may then run
                // again, which only repeats the same visibility change.
                if (millisUntilFinished <= 100) {
                    onFinish()
                } else {
                    // Minutes and seconds are each taken within their larger unit: for 15420 ms,
                    // toMinutes gives 0 and toSeconds gives 15, so the label reads 00:15.
                    val text = String.format(
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(
                            TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                        ),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                        )
                    )
                    txt_countdown.text = text
                }

            }

            override fun onFinish() {
                txt_countdown.visibility = View.GONE
                btn_re_send.visibility = View.VISIBLE
            }

        }

        timer?.start()
    }

    override fun onDestroy() {
        // A countdown still running must not outlive the screen it updates.
        timer?.cancel()
        super.onDestroy()
    }

    private fun otpLogic() {
        et_main_verification.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, key: Int, event: KeyEvent?): Boolean {

                // Only the Next action submits; any other action returns false so the default
                // handling still runs.
                if (key == EditorInfo.IME_ACTION_NEXT) {
                    verify()
                    return true
                }
                return false
            }
        })

        et_main_verification.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                // The whole field is re-read rather than using s, then split into characters so
                // each box shows one digit.
                val rawtext = et_main_verification.text.toString()
                val final: MutableList<Char> = ArrayList()
                for (k in rawtext.toCharArray()) {
                    final.add(k)
                }

                // Each length from 0 to 4 fills that many boxes and clears the rest. For "12", the
                // first box shows 1, the second shows 2, and the last two are emptied. Longer
                // input matches no branch and leaves the boxes as they were.
                if (final.size == 0) {
                    et_otp1.setText(null)

                    et_otp2.setText(null)

                    et_otp3.setText(null)

                    et_otp4.setText(null)
                } else if (final.size == 1) {
                    et_otp1.setText(final[0].toString())


                    et_otp2.setText(null)

                    et_otp3.setText(null)

                    et_otp4.setText(null)

                } else if (final.size == 2) {
                    et_otp1.setText(final[0].toString())


                    et_otp2.setText(final[1].toString())

                    et_otp3.setText(null)

                    et_otp4.setText(null)

                } else if (final.size == 3) {
                    et_otp1.setText(final[0].toString())


                    et_otp2.setText(final[1].toString())


                    et_otp3.setText(final[2].toString())

                    et_otp4.setText(null)

                } else if (final.size == 4) {
                    et_otp1.setText(final[0].toString())

                    et_otp2.setText(final[1].toString())

                    et_otp3.setText(final[2].toString())

                    et_otp4.setText(final[3].toString())

                    // The code is rebuilt from the four boxes rather than the raw field, and
                    // verification starts automatically on the fourth character.
                    this@VerifyMobileActivity.otp =
                            et_otp1.text.toString() + et_otp2.text.toString() + et_otp3.text.toString() + et_otp4.text.toString()

                    verify()
                }
            }

        })

    }

    private fun verify() {
        // Without a connection no request is made and only a toast is shown.
        if (Utils().checkInternetConnection(this)) {
            progress_verify.visibility = View.VISIBLE
            // Touch input is blocked for the whole window while the request runs; every path below
            // clears this flag when it hides the progress bar.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            val apiService = ServerInterface.create()

            // The request sends the code, the displayed mobile number, the device type from
            // Constant and the push token; the token's !! throws if the stored value is null.
            apiService.verifyOTP(
                    this@VerifyMobileActivity.otp,
                    txt_mobile.text.toString(),
                    Constant().getDevicesType(),
                fcmToken!!).enqueue(object : Callback<ResponseBody> {
                @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                    // A reply other than 200 has no body to parse and is handled as a failure.
                    if (response.code() != 200) return onFailure(call, Throwable("HTTP ${response.code()}"))
                    val res = JSONObject(response.body()?.string())
                    // the response carries the auth key, so only the status is logged
                    Log.e("VerifyMobileActivity","Res : " + res.opt("status"))
                    // Kotlin's == here calls equals on the raw value, so only a status sent as the
                    // string "1" counts as success; a numeric 1 falls to the rejection branch.
                    if (res.get("status") == "1") {
                        val token = res.getString("key")
                        val checkProfileData = res.getJSONObject("data")
                        // id, is_profile and email are read with getString, which throws when the
                        // key is missing. The remaining profile fields use optString and store an
                        // empty string instead.
                        val custId = checkProfileData.getString("id")
                        val custProfile = checkProfileData.getString("is_profile")
                        val custEmail = checkProfileData.getString("email")

                        // Everything saved here is what later screens read from "Auth". apply()
                        // updates the in-memory values at once and writes to disk in the
                        // background, so the values are available before the delayed navigation
                        // runs.
                        var editor =
                                getSharedPreferences("Auth", Context.MODE_PRIVATE).edit()
                        editor.putString("authToken", token)
                        editor.putString("customerID", custId)
                        editor.putString("isProfile", custProfile)
                        editor.putString("mobile", txt_mobile.text.toString())
                        editor.putString("firstName", checkProfileData.optString("firstname"))
                        editor.putString("lastName", checkProfileData.optString("lastname"))
                        editor.putString("email", checkProfileData.optString("email"))
                        editor.putString("profileImage", checkProfileData.optString("image"))
                        editor.apply()

                        var ft: FragmentTransaction = supportFragmentManager.beginTransaction()
                        var dialog: FullScreenDialog = FullScreenDialog().newInstance()
                        dialog.show(ft, "dialog")

                        progress_verify.visibility = View.GONE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        // The one-second delay lets the success dialog show before navigation. An
                        // is_profile of "1" goes to MainActivity; anything else goes to
                        // SetupProfileActivity.
                        var handle = Handler()
                        handle.postDelayed(object : Runnable {
                            override fun run() {

                                if (custProfile == "1") {
                                    var i = Intent(
                                            this@VerifyMobileActivity,
                                            MainActivity::class.java
                                    )
                                    i.flags =
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(i)
                                    // finishAffinity closes this activity and the ones below it in
                                    // the task, so back does not return to verification.
                                    finishAffinity()
                                } else {
                                    var i = Intent(
                                            this@VerifyMobileActivity,
                                            SetupProfileActivity::class.java
                                    )
                                    i.flags =
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(i)
                                    finishAffinity()
                                }
                            }
                        }, 1000)


                    } else {
                        Log.e("rr", "rr")
                        progress_verify.visibility = View.GONE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        // One animation instance drives all four boxes, and the listener attached
                        // below fires once it ends.
                        var animshake = AnimationUtils.loadAnimation(this@VerifyMobileActivity, R.anim.shake)

                        et_otp1.startAnimation(animshake)
                        et_otp2.startAnimation(animshake)
                        et_otp3.startAnimation(animshake)
                        et_otp4.startAnimation(animshake)
                        et_otp1.setBackgroundTintList(ContextCompat.getColorStateList(this@VerifyMobileActivity, R.color.colorRed))
                        et_otp2.setBackgroundTintList(ContextCompat.getColorStateList(this@VerifyMobileActivity, R.color.colorRed))
                        et_otp3.setBackgroundTintList(ContextCompat.getColorStateList(this@VerifyMobileActivity, R.color.colorRed))
                        et_otp4.setBackgroundTintList(ContextCompat.getColorStateList(this@VerifyMobileActivity, R.color.colorRed))

                        animshake.setAnimationListener(object : Animation.AnimationListener {

                            override fun onAnimationStart(animation: Animation) {

                            }

                            override fun onAnimationEnd(animation: Animation) {
                                // Clearing the hidden field triggers onTextChanged with length 0,
                                // which empties all four boxes so the user starts the code over;
                                // the tint then returns to the line color.
                                et_main_verification.setText("")
                                et_otp1.setBackgroundTintList(ContextCompat.getColorStateList(this@VerifyMobileActivity, R.color.colorLine))
                                et_otp2.setBackgroundTintList(ContextCompat.getColorStateList(this@VerifyMobileActivity, R.color.colorLine))
                                et_otp3.setBackgroundTintList(ContextCompat.getColorStateList(this@VerifyMobileActivity, R.color.colorLine))
                                et_otp4.setBackgroundTintList(ContextCompat.getColorStateList(this@VerifyMobileActivity, R.color.colorLine))
                            }

                            override fun onAnimationRepeat(animation: Animation) {

                            }

                        })
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    progress_verify.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    Utils().dialogServerNotFound(this@VerifyMobileActivity)
                }
            })

        } else {
            // This no-connection message is the only feedback, and the entered code stays in place
            // for another attempt.
            Toast.makeText(this, getResources().getString(R.string.noInternetMsg), Toast.LENGTH_SHORT)
                .show()
        }
    }

}
