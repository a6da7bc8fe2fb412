/*
 * Tests the home tab of MainActivity: the shops the customer has dealt with, each with a balance
 * coloured by sign, the nearby shops, and where taps lead. home() launches and waits for one shop
 * row, so each test seeds an order or a payment first. Further tests cover reloads on the
 * in.talrarex.fragment broadcast, which take effect only while the screen is resumed. They also
 * cover the update dialog for a newer server version, the no-connection panel and a reply arriving
 * after the tab is left.
 */
package `in`.talrarex.fragment

import android.app.Dialog
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView

import `in`.talrarex.AppTest
import `in`.talrarex.R
import `in`.talrarex.activity.MainActivity
import `in`.talrarex.activity.NearByShopActivity
import `in`.talrarex.activity.OrderHistoryActivity
import `in`.talrarex.activity.PayMoneyActivity
import `in`.talrarex.activity.PurchaseActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeFragmentTest : AppTest() {

    private fun home(): Pair<MainActivity, RecyclerView> {
        val activity = launch(MainActivity::class.java)
        val shops = activity.findViewById<RecyclerView>(R.id.rvShop)
        // Tests call home() only after seeding an order or payment for vendor 101, which gives
        // this single row.
        idleUntil { shops.adapter?.itemCount == 1 }
        return activity to shops
    }

    @Test
    fun yourShopsWithBalancesNearbyShopsAndWhereTheirTapsLead() {
        val key = signIn()
        order(key, quantity = 2)
        val (activity, shops) = home()
        val row = shops.row(0)
        assertEquals("Sharma General Store", row.text(R.id.txtShopNames))
        // Two units at 90 each make a ₹ 180 debt, shown in red; the row tap then passes isPositive
        // 0 to the history screen.
        assertEquals("₹ 180", row.text(R.id.txtBalance))
        assertEquals(ContextCompat.getColor(activity, R.color.colorRed), row.findViewById<android.widget.TextView>(R.id.txtBalance).currentTextColor)
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rvNearByShop).adapter!!.itemCount)

        // Each call takes the next started activity, so each check must follow its own click in
        // order.
        val started = { shadowOf(activity).nextStartedActivity }
        row.performClick()
        started().let {
            assertEquals(OrderHistoryActivity::class.java.name, it.component!!.className)
            assertEquals(0, it.getIntExtra("isPositive", -1))
        }
        row.findViewById<android.view.View>(R.id.txtPurchaseItems).performClick()
        assertEquals(PurchaseActivity::class.java.name, started().component!!.className)
        row.findViewById<android.view.View>(R.id.txtPayMoney).performClick()
        started().let {
            assertEquals(PayMoneyActivity::class.java.name, it.component!!.className)
            assertEquals("9829000001", it.getStringExtra("mobile"))
        }
        activity.findViewById<android.view.View>(R.id.txtViewAll).performClick()
        assertEquals(NearByShopActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun aShopInCreditOpensItsHistoryInGreen() {
        val key = signIn()
        // A 500 payment with no orders leaves the customer in credit, so the row passes isPositive
        // 1 and the history screen shows the balance in green.
        pay(key, "500", "TXN_SUCCESS")
        val (activity, shops) = home()
        val row = shops.row(0)
        assertEquals("₹ 500", row.text(R.id.txtBalance))
        row.performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(1, intent.getIntExtra("isPositive", 0))
        val history = launch(OrderHistoryActivity::class.java, intent)
        val balance = history.supportFragmentManager.fragments.first { it is Purchase }.view!!.findViewById<android.widget.TextView>(R.id.balance_customer)
        assertEquals(ContextCompat.getColor(history, android.R.color.holo_green_dark), balance.currentTextColor)
    }

    @Test
    fun aPushBroadcastReloadsTheBalances() {
        val key = signIn()
        order(key)
        val (activity, shops) = home()
        assertEquals("₹ 90", shops.row(0).text(R.id.txtBalance))

        // The balance of 90 plus two more units at 90 gives 270, picked up from the broadcast
        // alone without a relaunch.
        order(key, quantity = 2)
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("in.talrarex.fragment"))
        idleUntil { shops.row(0).text(R.id.txtBalance) == "₹ 270" }
        assertEquals("₹ 270", shops.row(0).text(R.id.txtBalance))
    }

    @Test
    fun aNewerServerVersionShowsTheUpdateDialog() {
        server.stop()
        // Restarts the server with version "0.10", which the dialog shows as 0.1, so the value is
        // formatted as a number rather than copied as text.
        startServer(seed().apply { addProperty("androidVersionName", "0.10") })
        signIn()
        launch(MainActivity::class.java)

        idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertEquals("App Version 0.05 || Latest Version 0.1", dialog.findViewById<android.widget.TextView>(R.id.txtVersionDetails).text.toString())
    }

    @Test
    fun aPausedHomeDoesNotReloadUntilItIsResumed() {
        val key = signIn()
        order(key)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val shops = controller.get().findViewById<RecyclerView>(R.id.rvShop)
        idleUntil { shops.adapter?.itemCount == 1 }
        val loaded = shops.adapter

        // While paused, a broadcast after a new order must leave the loaded adapter in place;
        // after resume, the next broadcast reloads to 90 + 90 = 180.
        controller.pause()
        order(key)
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("in.talrarex.fragment"))
        idleWhileRepliesArrive()
        // assertSame checks identity, so any reload that built a new adapter would fail here.
        assertSame(loaded, shops.adapter)

        controller.resume()
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("in.talrarex.fragment"))
        idleUntil { shops.row(0).text(R.id.txtBalance) == "₹ 180" }
        assertEquals("₹ 180", shops.row(0).text(R.id.txtBalance))
    }

    @Test
    fun aFailedLoadOffersTryAgain() {
        signIn()
        serverUnreachable()
        val activity = launch(MainActivity::class.java)
        val panel = activity.findViewById<android.view.View>(R.id.linNoConnection)
        idleUntil { panel.visibility == android.view.View.VISIBLE }
        assertEquals(android.view.View.VISIBLE, panel.visibility)
    }

    @Test
    fun aReplyAfterLeavingHomeIsDropped() {
        signIn()
        // The held reply is released only after the tab has switched to settings, and no alert
        // dialog may follow from it.
        withHeldReplies("""{"status":"2"}""") {
            val activity = launch(MainActivity::class.java)
            activity.findViewById<android.support.design.widget.BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navSettings
            activity.supportFragmentManager.executePendingTransactions()
        }
        assertNull(latestAlertDialog())
    }
}
