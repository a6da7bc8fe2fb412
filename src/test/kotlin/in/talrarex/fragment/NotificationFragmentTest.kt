package `in`.talrarex.fragment

import android.content.Intent
import android.support.v7.widget.RecyclerView

import `in`.talrarex.AppTest
import `in`.talrarex.R
import `in`.talrarex.activity.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationFragmentTest : AppTest() {

    @Test
    fun listsTheCustomersNotifications() {
        val key = signIn()
        order(key)
        val activity = launch(MainActivity::class.java, Intent(context, MainActivity::class.java).putExtra("type", "order"))
        val list = activity.findViewById<RecyclerView>(R.id.rvNotification)
        idleUntil { list.adapter?.itemCount == 1 }
        assertEquals("Purchase of ₹ 90 at Sharma General Store added", list.row(0).text(R.id.txtMessage))
    }
}
