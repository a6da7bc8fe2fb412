/*
 * Exercises MobileLoginActivity against the local API server. A ten-digit number gets an OTP and
 * opens verification, a short number is rejected on the device, and a missing network stops before
 * any request. The server's SMS log, read through otpFor and otpCount, shows whether a request
 * reached it.
 */
package `in`.talrarex.activity

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.support.v4.content.ContextCompat
import android.view.inputmethod.EditorInfo

import `in`.talrarex.AppTest
import `in`.talrarex.R

import kotlinx.android.synthetic.main.activity_mobile_login.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MobileLoginActivityTest : AppTest() {

    @Test
    fun tenDigitsAndSendAskForAnOtpAndOpenVerification() {
        val activity = launch(MobileLoginActivity::class.java)
        activity.et_mobile.setText("9876543210")
        activity.btn_send.performClick()

        // The OTP request returns asynchronously, so the looper runs until the next screen has
        // been started.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(VerifyMobileActivity::class.java.name, next.component!!.className)
        assertEquals("9876543210", next.getStringExtra("mobile"))
        // The server logged an SMS for this number whose code has four characters.
        assertEquals(4, otpFor("9876543210").length)
    }

    @Test
    fun goWithTheWrongLengthShakesAndReddensWithoutARequest() {
        val activity = launch(MobileLoginActivity::class.java)
        activity.et_mobile.setText("98765")
        // Pressing Go on the keyboard with five digits starts a shake animation on the field.
        activity.et_mobile.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertNotNull(activity.et_mobile.animation)
        activity.btn_send.performClick()
        idleFor(200)

        // The underline has turned red. A zero SMS count for the number shows that no OTP request
        // reached the server.
        assertEquals(ContextCompat.getColor(activity, R.color.colorRed), (activity.line_mobile.background as ColorDrawable).color)
        assertEquals(0, otpCount("98765"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun offlineShowsTheRetryDialog() {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the tap shows the retry dialog without idling the looper.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = launch(MobileLoginActivity::class.java)
        activity.et_mobile.setText("9876543210")
        activity.btn_send.performClick()

        val dialog = latestAlertDialog()!!
        assertEquals(activity.getString(R.string.noInternetMsgTwo), alertMessage(dialog))
        assertEquals(0, otpCount("9876543210"))
    }
}
