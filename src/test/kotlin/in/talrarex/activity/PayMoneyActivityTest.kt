/*
 * Tests the pay-money screen through its submit button. A submitted amount ends as a "Failed"
 * payment entry on the server with a "cancel_payment" notification. An empty amount is caught by
 * the form, and rejected or failed calls leave the screen unlocked. Each test signs in first, and
 * server state is read back through api with the returned key and the stored customerID.
 */
package `in`.talrarex.activity

import android.content.Intent

import `in`.talrarex.AppTest
import `in`.talrarex.R

import kotlinx.android.synthetic.main.activity_pay_money.*

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class PayMoneyActivityTest : AppTest() {

    /**
     * Vendor id "101" is the same id passed to getOrders below, so the order query reads back this
     * vendor's records for the signed-in customer.
     */
    private fun open() = launch(PayMoneyActivity::class.java, Intent(context, PayMoneyActivity::class.java)
        .putExtra("vendorId", "101").putExtra("mobile", "9829000001"))

    @Test
    fun anUnpaidTransactionIsReportedToTheServer() {
        val key = signIn()
        val activity = open()
        activity.etAmount.setText("250")
        activity.btnSubmit.performClick()
        // Waits until the screen finishes before querying the server, so the checks see the state
        // the submit produced.
        idleUntil { activity.isFinishing }

        val data = JSONObject(api.getOrders(key, "101", prefs.getString("customerID", "")!!, "1", "customer").execute().body()!!.string()).getJSONObject("data")
        assertEquals("Failed", data.getJSONArray("payment_data").getJSONObject(0).getString("pointtype"))
        // The balance stays "0" because the payment entry is "Failed" rather than credited.
        assertEquals("0", data.getString("balance"))
        val notifications = JSONObject(api.getNotificationList(key, prefs.getString("customerID", "")!!).execute().body()!!.string())
        assertEquals("cancel_payment", notifications.getJSONObject("data").getJSONArray("notification_data").getJSONObject(0).getString("type"))
    }

    @Test
    fun anEmptyAmountShowsTheError() {
        signIn()
        val activity = open()
        activity.btnSubmit.performClick()
        assertEquals(activity.getString(R.string.enterAmoutMsg), activity.textInputLayoutAmount.error)
    }

    @Test
    fun aCallThatFailsUnlocksTheScreenAndSaysWhy() {
        signIn()
        val activity = open()
        activity.etAmount.setText("0")
        activity.btnSubmit.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Enter a valid amount", ShadowToast.getTextOfLatestToast())
        assertFalse(locked(activity))

        activity.etAmount.setText("250")
        // The same 250 amount is resubmitted under each fault in turn, and every one must produce
        // the server-not-found message.
        for (fault in listOf(::serverAnswers404, ::serverUnreachable)) {
            fault()
            activity.saysServerNotFound { activity.btnSubmit.performClick() }
        }
    }
}
