/*
 * Tests the OTP screen for one mobile number, where a main field fills four one-digit boxes. A
 * right code stores the auth token and opens profile setup, while a wrong code clears the boxes
 * after a shake. Resend appears only after a countdown and issues a second code that verifies.
 * open asks the server to send an OTP before launching, so otpFor(mobile) has a code to return.
 */
package `in`.talrarex.activity

import android.content.Intent
import android.view.View

import `in`.talrarex.AppTest
import `in`.talrarex.R

import kotlinx.android.synthetic.main.activity_mobile_verify.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VerifyMobileActivityTest : AppTest() {

    private val mobile = "9876543210"

    private fun open(): VerifyMobileActivity {
        api.sendOTP(mobile, "device", "android", "").execute()
        return launch(VerifyMobileActivity::class.java, Intent(context, VerifyMobileActivity::class.java).putExtra("mobile", mobile))
    }

    @Test
    fun theRightOtpSignsInAndOpensProfileSetup() {
        val activity = open()
        activity.et_main_verification.setText(otpFor(mobile))
        // substring(3) is the fourth digit, so a four-digit code lands one digit per box.
        assertEquals(otpFor(mobile).substring(3), activity.et_otp4.text.toString())

        idleUntil { prefs.getString("authToken", "")!!.isNotEmpty() }
        assertEquals("0", prefs.getString("isProfile", ""))
        assertEquals(mobile, prefs.getString("mobile", ""))
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("dialog"))
        idleFor(1000)
        assertEquals(SetupProfileActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aWrongOtpShakesAndClearsTheBoxes() {
        val activity = open()
        // Turns the right code into another four-digit code: for 1234, (1234 - 999) % 9000 + 1000
        // = 1235, and 9999 wraps to 1000. For any code from 1000 to 9999 the result differs from
        // it and keeps four digits.
        val wrong = ((otpFor(mobile).toInt() - 999) % 9000 + 1000).toString()
        activity.et_main_verification.setText(wrong)
        assertEquals(wrong.substring(0, 1), activity.et_otp1.text.toString())

        // the boxes are cleared when the shake ends
        idleUntil { activity.et_main_verification.text.isEmpty() }
        assertEquals("", activity.et_main_verification.text.toString())
        assertEquals("", activity.et_otp1.text.toString())
        assertEquals("", prefs.getString("authToken", ""))
    }

    @Test
    fun resendAfterTheCountdownIssuesANewOtpThatVerifies() {
        val activity = open()
        assertEquals(View.GONE, activity.btn_re_send.visibility)
        // 16 seconds carries the screen past the countdown, after which resend must be visible.
        idleFor(16000)
        assertEquals(View.VISIBLE, activity.btn_re_send.visibility)

        activity.btn_re_send.performClick()
        // otpCount reaching 2 confirms the resend reached the server, so otpFor now returns the
        // new code that is entered next.
        idleUntil { otpCount(mobile) == 2 }
        assertEquals(View.GONE, activity.btn_re_send.visibility)
        activity.et_main_verification.setText(otpFor(mobile))
        idleUntil { prefs.getString("authToken", "")!!.isNotEmpty() }
        assertEquals(2, otpCount(mobile))
    }

    @Test
    fun aFailedVerificationUnlocksTheScreenAndSaysWhy() {
        val activity = open()
        for (fault in listOf(::serverAnswers404, ::serverUnreachable)) {
            fault()
            activity.saysServerNotFound { activity.et_main_verification.setText(otpFor(mobile)) }
            // Clearing the field between faults lets the next setText count as a fresh entry.
            activity.et_main_verification.setText("")
        }
    }
}
