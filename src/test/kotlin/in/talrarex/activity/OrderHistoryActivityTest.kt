/*
 * Opens OrderHistoryActivity for shop 101 after orders and payments made through the API, and
 * checks its two tabs. Purchase shows orders with their totals and the balance, and Payments shows
 * payments with their status. Other cases cover a comma-decimal locale, a failed load on both
 * tabs, and a reply that arrives after the screen is destroyed. Each tab fragment is found in the
 * activity's fragment manager and read through its own view.
 */
package `in`.talrarex.activity

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import `in`.talrarex.AppTest
import `in`.talrarex.R
import `in`.talrarex.fragment.Payments
import `in`.talrarex.fragment.Purchase

import kotlinx.android.synthetic.main.activity_order_history.*
import kotlinx.android.synthetic.main.frag_purchases.view.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric

import java.util.Locale

class OrderHistoryActivityTest : AppTest() {

    /**
     * The extras the screen opens with: the shop name for the title, vendorId, and the balance
     * with isPositive.
     */
    private fun intent() = Intent(context, OrderHistoryActivity::class.java)
        .putExtra("name", "Sharma General Store").putExtra("vendorId", "101").putExtra("balance", "0").putExtra("isPositive", 1)

    @Test
    fun purchasesAndPaymentsTabsListTheShopsHistory() {
        val key = signIn()
        // Two of variant 111 at ₹ 90 plus an other amount of 15 give 2 × 90 + 15 = 195, the order
        // total checked below.
        order(key, quantity = 2, other = "15")
        // The gateway reports this payment as failed. It is still listed under Payments, yet that
        // tab's total stays ₹ 0.
        pay(key, "100", "TXN_FAILURE")
        val activity = launch(OrderHistoryActivity::class.java, Intent(context, OrderHistoryActivity::class.java)
            .putExtra("name", "Sharma General Store").putExtra("vendorId", "101").putExtra("balance", "-195").putExtra("isPositive", 0))
        assertEquals("Sharma General Store", activity.toolbar_title.text.toString())
        assertEquals(activity.getString(R.string.purchases), activity.tabs.getTabAt(0)!!.text)
        assertEquals(activity.getString(R.string.payments), activity.tabs.getTabAt(1)!!.text)

        val purchases = activity.supportFragmentManager.fragments.first { it is Purchase }.view!!
        idleUntil { purchases.rv_purchases.adapter?.itemCount == 1 }
        assertEquals("₹ 195", purchases.total_purchase.text.toString())
        assertEquals("₹ 195", purchases.balance_customer.text.toString())
        assertEquals(ContextCompat.getColor(activity, android.R.color.holo_red_dark), purchases.balance_customer.currentTextColor)

        val order = purchases.rv_purchases.row(0)
        val products = order.findViewById<LinearLayout>(R.id.layout_order_products)
        // Product row 0 shows 2 × 90 = ₹ 180, row 1 shows the other amount, and row 2 carries the
        // order total 180 + 15 = 195.
        assertEquals("Basmati Rice (1 kg)", products.getChildAt(0).text(R.id.row_purchase_product_name))
        assertEquals("₹ 180", products.getChildAt(0).text(R.id.row_purchase_product_price))
        assertEquals("Other amount", products.getChildAt(1).text(R.id.row_purchase_product_name))
        assertEquals("₹ 195", products.getChildAt(2).text(R.id.row_purchase_product_price))

        val details = order.findViewById<View>(R.id.layout_order_product_data)
        // The details panel is visible straight after the tap, before any animation frame has run.
        order.findViewById<TextView>(R.id.row_purchase_items).performClick()
        assertEquals(View.VISIBLE, details.visibility)
        order.findViewById<TextView>(R.id.row_purchase_items).performClick()
        // the row is not drawn here, so the collapse animation is stepped by hand: its start, then its end
        details.animation.getTransformation(0, android.view.animation.Transformation())
        // Any time past the 250 ms duration gives an interpolated time of 1, where collapse sets
        // the panel to GONE.
        details.animation.getTransformation(1000, android.view.animation.Transformation())
        assertEquals(View.GONE, details.visibility)

        val payments = activity.supportFragmentManager.fragments.first { it is Payments }.view!!
        idleUntil { payments.rv_purchases.adapter?.itemCount == 1 }
        assertEquals("Failed", payments.rv_purchases.row(0).text(R.id.row_payment_type))
        assertEquals("₹ 100", payments.rv_purchases.row(0).text(R.id.row_payment_total))
        assertEquals("₹ 0", payments.total_purchase.text.toString())
    }

    @Test
    fun aCommaDecimalLocaleShowsOrderTotals() {
        val key = signIn()
        // One of variant 111 plus 0.5 gives 90 + 0.5 = 90.5, which must show with the default
        // locale's decimal comma.
        order(key, other = "0.5")
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            val activity = launch(OrderHistoryActivity::class.java, intent())
            val purchases = activity.supportFragmentManager.fragments.first { it is Purchase }.view!!
            idleUntil { purchases.rv_purchases.adapter?.itemCount == 1 }
            assertEquals("₹ 90,5", purchases.rv_purchases.row(0).text(R.id.row_purchase_order_total_top))
        } finally {
            // The default locale is process-wide, so it is put back even when the test fails.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun aFailedLoadOffersTryAgainOnBothTabs() {
        signIn()
        serverUnreachable()
        val activity = launch(OrderHistoryActivity::class.java, intent())
        // Both tab fragments exist right after launch, and each one shows its own no-connection
        // panel.
        val tabs = activity.supportFragmentManager.fragments.filter { it is Purchase || it is Payments }
        assertEquals(2, tabs.size)
        for (tab in tabs) {
            idleUntil { tab.view!!.linNoConnection.visibility == View.VISIBLE }
            assertEquals(View.VISIBLE, tab.view!!.linNoConnection.visibility)
        }
    }

    @Test
    fun aReplyAfterTheScreenHasClosedIsDropped() {
        signIn()
        // The held server releases a status 2 reply only after the activity is destroyed, and no
        // access-denied dialog may follow.
        withHeldReplies("""{"status":"2"}""") { Robolectric.buildActivity(OrderHistoryActivity::class.java, intent()).setup().destroy() }
        assertNull(latestAlertDialog())
    }
}
