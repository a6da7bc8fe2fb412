/*
 * Tests the purchase screen, which lists a vendor's products with plus and minus controls per
 * variant, an other-amount field and a running total, and submits the choices as an order. open
 * signs in, launches for vendor 101 and waits for five bound rows. It also stores the key that
 * orders() uses to read the vendor's orders back from the server. Tests check the running total,
 * the request list built from the choices, the result code, and the cases of nothing chosen, a
 * logged-out key, an unreachable server and a failed product load.
 */
package `in`.talrarex.activity

import android.app.Activity
import android.content.Intent
import android.view.View

import `in`.talrarex.AppTest
import `in`.talrarex.R

import kotlinx.android.synthetic.main.activity_purchase.*

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PurchaseActivityTest : AppTest() {

    /**
     * Set by open() or directly by a test; orders() reads it, so it must be assigned before
     * orders() is first called.
     */
    private lateinit var key: String

    private fun open(): PurchaseActivity {
        key = signIn()
        val activity = launch(PurchaseActivity::class.java, Intent(context, PurchaseActivity::class.java)
            .putExtra("name", "Sharma General Store").putExtra("vendorId", "101").putExtra("balance", "0").putExtra("isPositive", 1))
        // The five rows include header rows: row 0 carries the "Grocery" header, and the product
        // variants used below sit in rows 1 and 2.
        idleUntil { activity.rv_purchase_products.adapter?.itemCount == 5 }
        return activity
    }

    /** Variant [variant] of the product in list row [position]. */
    private fun PurchaseActivity.variant(position: Int, variant: Int = 0): View =
        rv_purchase_products.row(position).findViewById<android.widget.LinearLayout>(R.id.var_layout).getChildAt(variant)

    private fun orders() = JSONObject(api.getOrders(key, "101", prefs.getString("customerID", "")!!, "0", "customer").execute().body()!!.string())
        .getJSONObject("data")

    @Test
    fun chosenVariantsAndAnOtherAmountAreOrdered() {
        val activity = open()
        assertEquals("Grocery", activity.rv_purchase_products.row(0).text(R.id.txt_header))
        val rice = activity.variant(1)
        assertEquals("1 kg", rice.text(R.id.txt_var_name))
        rice.findViewById<View>(R.id.var_plus).performClick()
        // the row scrolled away and bound anew
        val riceAgain = activity.variant(1)
        riceAgain.findViewById<View>(R.id.var_plus).performClick()
        assertEquals("2", riceAgain.text(R.id.txt_var_quantity))
        // Two taps on the 1 kg rice variant give ₹ 180, so each step of this variant adds 90.
        assertEquals("₹ 180", activity.txt_total_purchase.text.toString())
        // A lone dot is not a number, so the total stays at the products' 180 instead of changing.
        activity.et_other_amount.setText(".")
        assertEquals("₹ 180", activity.txt_total_purchase.text.toString())
        activity.et_other_amount.setText("20")
        assertEquals("₹ 200", activity.txt_total_purchase.text.toString())

        activity.btn_submit.performClick()
        idleUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The order total 200 is the products' 180 plus the other amount 20, and the balance
        // starting at "0" becomes -200 after the purchase.
        assertEquals("200", orders().getString("total_order_amount"))
        assertEquals("-200", orders().getString("balance"))
    }

    @Test
    fun takingTheSecondProductBackToZeroLeavesOnlyTheFirst() {
        val activity = open()
        activity.variant(1).findViewById<View>(R.id.var_plus).performClick()
        val dal = activity.variant(2)
        dal.findViewById<View>(R.id.var_plus).performClick()
        // Rice at 90 plus one step of the dal variant makes 230, so that step adds 140.
        assertEquals("₹ 230", activity.txt_total_purchase.text.toString())
        dal.findViewById<View>(R.id.var_minus).performClick()

        // Taking dal back to zero removes its entry from requestList as well as from the total,
        // leaving only rice with product id 11.
        assertEquals("₹ 90", activity.txt_total_purchase.text.toString())
        assertEquals(1, activity.requestList.size())
        assertEquals("11", activity.requestList[0].asJsonObject.get("product_id").asString)
        activity.btn_submit.performClick()
        idleUntil { activity.isFinishing }
        val products = orders().getJSONArray("order_data").getJSONObject(0).getJSONArray("product_data")
        assertEquals(1, products.length())
        assertEquals("90", orders().getString("total_order_amount"))
    }

    @Test
    fun nothingChosenShowsTheSnackbarAndSendsNothing() {
        val activity = open()
        activity.btn_submit.performClick()
        // Gives any request time to go out before the server is read; the order total must still
        // be "0".
        idleFor(100)
        assertNotNull(findText(activity.window.decorView, activity.getString(R.string.no_purchase_added_msg)))
        assertTrue(!activity.isFinishing)
        assertEquals("0", orders().getString("total_order_amount"))
    }

    @Test
    fun aFailedOrderUnlocksTheScreenAndSaysWhy() {
        val activity = open()
        activity.et_other_amount.setText("20")
        // Logs the key out on the server before submitting, so the order call is refused and the
        // screen shows the access denied message.
        api.logout(key, prefs.getString("customerID", "")!!).execute()
        activity.btn_submit.performClick()
        assertEquals(activity.getString(R.string.accessDeniedMsg), nextAlertMessage(null))
        assertFalse(locked(activity))

        serverUnreachable()
        activity.saysServerNotFound { activity.btn_submit.performClick() }
    }

    @Test
    fun aFailedProductLoadOffersTryAgain() {
        key = signIn()
        serverUnreachable()
        // Launched after serverUnreachable, so the product load itself fails and the no-connection
        // panel with Try Again appears.
        val activity = launch(PurchaseActivity::class.java, Intent(context, PurchaseActivity::class.java)
            .putExtra("name", "Sharma General Store").putExtra("vendorId", "101").putExtra("balance", "0"))
        idleUntil { activity.linNoConnection.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.linNoConnection.visibility)
    }
}
