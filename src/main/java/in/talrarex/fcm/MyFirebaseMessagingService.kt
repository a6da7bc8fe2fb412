/*
 * Receives Firebase Cloud Messaging events for the app. It stores each refreshed registration
 * token and turns data messages into system notifications; tapping one opens MainActivity with the
 * message type as an extra. onMessageReceived dispatches on the type value of the data map; it
 * handles five types and ignores any other type or a message with no data. For every type except
 * payment_reminder, it also sends a local broadcast with the shop, customer, vendor and balance
 * values when one of the app's processes is in the foreground. sendNotification handles the
 * channel and posting, and isAppIsInBackground decides whether the broadcast goes out.
 */
package `in`.talrarex.fcm

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import `in`.talrarex.R
import `in`.talrarex.activity.MainActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Firebase calls this when the registration token is issued or rotated. The token is written
     * to the private Auth preferences under fcmToken. apply saves asynchronously, and a null token
     * removes the key.
     */
    override fun onNewToken(token: String?) {
        Log.e("FcmToken", " : $token")
        val sharedPreferences: SharedPreferences = getSharedPreferences("Auth", Context.MODE_PRIVATE)
        sharedPreferences.edit().putString("fcmToken", token).apply()
    }

    /**
     * Only the data map is read. Every branch builds the same MainActivity content intent, so the
     * types differ only in the title resource and in whether a broadcast follows.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        Log.e("Notification", " : ${remoteMessage?.data}")

        val message = remoteMessage?.data
        if (message != null) {
            when {
                // Every handled branch reads the message key with !!, so a payload of a known type
                // must include message or this call throws NullPointerException.
                message["type"] == "add_payment" -> {
                    val context = this
                    val intent = Intent(context, MainActivity::class.java)
                    intent.putExtra("type", "add_payment")
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // Every branch uses request code 0 for the same MainActivity component, and
                    // extras are not part of a PendingIntent's identity. FLAG_UPDATE_CURRENT
                    // therefore makes the notifications share one PendingIntent whose type extra
                    // comes from the latest message, and FLAG_ONE_SHOT lets it fire only once.
                    val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
                    sendNotification(message["message"]!!, resources.getString(R.string.paymentAdded), pendingIntent)
                    // With no process in the foreground the broadcast is skipped, and only the
                    // notification reports the change.
                    if (!isAppIsInBackground(context)) {
                        // This action reaches only receivers registered with LocalBroadcastManager
                        // in this process. A key missing from the data map becomes a null extra.
                        val broadcastIntent = Intent("in.talrarex.fragment")
                        broadcastIntent.putExtra("shopId", message["shopId"])
                        broadcastIntent.putExtra("customer_id", message["customer_id"])
                        broadcastIntent.putExtra("vendor_id", message["vendor_id"])
                        broadcastIntent.putExtra("balance", message["balance"])
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent)
                    }
                }
                message["type"] == "cancel_order" -> {
                    val context = this
                    val intent = Intent(context, MainActivity::class.java)
                    intent.putExtra("type", "cancel_order")
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
                    sendNotification(message["message"]!!, resources.getString(R.string.purchaedRemoved), pendingIntent)
                    if (!isAppIsInBackground(context)) {
                        val broadcastIntent = Intent("in.talrarex.fragment")
                        broadcastIntent.putExtra("shopId", message["shopId"])
                        broadcastIntent.putExtra("customer_id", message["customer_id"])
                        broadcastIntent.putExtra("vendor_id", message["vendor_id"])
                        broadcastIntent.putExtra("balance", message["balance"])
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent)
                    }
                }
                message["type"] == "order" -> {
                    val context = this
                    val intent = Intent(context, MainActivity::class.java)
                    intent.putExtra("type", "order")
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
                    sendNotification(message["message"]!!, resources.getString(R.string.purchaedAdded), pendingIntent)
                    if (!isAppIsInBackground(context)) {
                        val broadcastIntent = Intent("in.talrarex.fragment")
                        broadcastIntent.putExtra("shopId", message["shopId"])
                        broadcastIntent.putExtra("customer_id", message["customer_id"])
                        broadcastIntent.putExtra("vendor_id", message["vendor_id"])
                        broadcastIntent.putExtra("balance", message["balance"])
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent)
                    }
                }
                message["type"] == "cancel_payment" -> {
                    val context = this
                    val intent = Intent(context, MainActivity::class.java)
                    intent.putExtra("type", "cancel_payment")
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
                    sendNotification(message["message"]!!, resources.getString(R.string.paymentRemoved), pendingIntent)
                    if (!isAppIsInBackground(context)) {
                        val broadcastIntent = Intent("in.talrarex.fragment")
                        broadcastIntent.putExtra("shopId", message["shopId"])
                        broadcastIntent.putExtra("customer_id", message["customer_id"])
                        broadcastIntent.putExtra("vendor_id", message["vendor_id"])
                        broadcastIntent.putExtra("balance", message["balance"])
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent)
                    }
                }
                // A payment_reminder only posts a notification and never broadcasts.
                message["type"] == "payment_reminder" -> {
                    val context = this
                    val intent = Intent(context, MainActivity::class.java)
                    intent.putExtra("type", "payment_reminder")
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
                    sendNotification(message["message"]!!, resources.getString(R.string.paymentReminder), pendingIntent)
                }
            }
        }
    }

    /**
     * True unless one of this app's processes is in the foreground.
     */
    private fun isAppIsInBackground(context: Context): Boolean {
        // A null process list counts as background, so no broadcast is sent. Otherwise the result
        // is false only when some process has IMPORTANCE_FOREGROUND and its package list contains
        // this package. For example, a process in IMPORTANCE_VISIBLE that lists the package still
        // yields true.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = activityManager.runningAppProcesses ?: return true
        return processes.none {
            it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                it.pkgList?.contains(context.packageName) == true
        }
    }

    /**
     * Posts one notification with the default notification sound on the channel named by
     * default_notification_channel_id. setAutoCancel removes the notification when it is tapped,
     * and the tap fires the given PendingIntent.
     */
    private fun sendNotification(messageBody: String, title: String, pendingIntent: PendingIntent) {

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the channel must exist before notify, or nothing is shown.
            // Creating a channel whose ID already exists leaves its importance unchanged, so this
            // runs on every message without altering the channel's behaviour.
            val channel = NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // Because the ID is fixed at 0, each new notification replaces the one still shown, and
        // only the latest message stays visible.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }
}
