/*
 * Tests the messaging service. A new token is saved to prefs, and each message type posts a
 * notification whose title depends on the type, whose text is the message and whose tap intent
 * carries the type. Four of the five types also send the in.talrarex.fragment local broadcast with
 * the message's balance.
 */
package `in`.talrarex.fcm

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager

import com.google.firebase.messaging.RemoteMessage

import `in`.talrarex.AppTest
import `in`.talrarex.R

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MyFirebaseMessagingServiceTest : AppTest() {

    /**
     * A getter, so each access sets up a fresh service instance.
     */
    private val service get() = Robolectric.setupService(MyFirebaseMessagingService::class.java)

    @Test
    fun aNewTokenIsStored() {
        service.onNewToken("token-2")
        assertEquals("token-2", prefs.getString("fcmToken", ""))
    }

    @Test
    fun eachMessageTypePostsItsNotificationAndFourOfThemReloadHome() {
        val reloads = ArrayList<String?>()
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { reloads.add(intent?.getStringExtra("balance")) }
        }, IntentFilter("in.talrarex.fragment"))
        val titles = mapOf("add_payment" to R.string.paymentAdded, "cancel_order" to R.string.purchaedRemoved,
            "order" to R.string.purchaedAdded, "cancel_payment" to R.string.paymentRemoved, "payment_reminder" to R.string.paymentReminder)
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        for ((type, title) in titles) {
            service.onMessageReceived(RemoteMessage(mapOf("type" to type, "message" to "about $type", "balance" to "-90")))
            val posted = notifications.getNotification(0)
            assertEquals(context.getString(title), shadowOf(posted).contentTitle)
            assertEquals("about $type", shadowOf(posted).contentText)
            assertEquals(type, shadowOf(posted.contentIntent).savedIntent.getStringExtra("type"))
        }
        idleFor(100)
        // Five messages give only four broadcasts, so one type sends none; idling first lets the
        // queued local broadcasts be delivered.
        assertEquals(listOf("-90", "-90", "-90", "-90"), reloads)
    }
}
