/*
 * Tests the notifications tab, reached by launching MainActivity with a "type" extra of "order".
 * The tab lists the customer's notifications, and Try Again reloads with a new adapter. A failed
 * load shows the no-connection panel, and an empty reply body gives the server-not-found alert. A
 * reply arriving after the tab is left is dropped.
 */
package `in`.talrarex.fragment

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View

import `in`.talrarex.AppTest
import `in`.talrarex.R
import `in`.talrarex.activity.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NotificationFragmentTest : AppTest() {

    @Test
    fun listsTheCustomersNotifications() {
        val key = signIn()
        order(key)
        val activity = notifications()
        val list = activity.findViewById<RecyclerView>(R.id.rvNotification)
        idleUntil { list.adapter?.itemCount == 1 }
        // One order of a 90 item at vendor 101 produces this single notification.
        assertEquals("Purchase of ₹ 90 at Sharma General Store added", list.row(0).text(R.id.txtMessage))

        val loaded = list.adapter
        activity.findViewById<View>(R.id.btnTryAgain).performClick()
        // A different adapter instance shows the reload happened; the count stays 1.
        idleUntil { list.adapter !== loaded }
        assertEquals(1, list.adapter!!.itemCount)
    }

    private fun notifications() = launch(MainActivity::class.java, Intent(context, MainActivity::class.java).putExtra("type", "order"))

    @Test
    fun aFailedLoadOffersTryAgainAndAnEmptyReplyIsNoAnswer() {
        signIn()
        serverUnreachable()
        val activity = notifications()
        val panel = activity.findViewById<View>(R.id.linNoConnection)
        idleUntil { panel.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, panel.visibility)

        // An empty body, held and then released for a second launch, must raise the
        // server-not-found alert.
        withHeldReplies("") { notifications() }
        assertEquals(activity.getString(R.string.serverNotFoundMsg), alertMessage(latestAlertDialog()!!))
    }

    @Test
    fun aReplyAfterLeavingTheNotificationsIsDropped() {
        signIn()
        withHeldReplies("""{"status":"2"}""") {
            val activity = notifications()
            activity.findViewById<android.support.design.widget.BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navSettings
            activity.supportFragmentManager.executePendingTransactions()
        }
        assertNull(latestAlertDialog())
    }
}
