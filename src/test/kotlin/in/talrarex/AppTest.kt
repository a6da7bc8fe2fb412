package `in`.talrarex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import apiserver.ApiServer

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer

import `in`.talrarex.api.ServerInterface

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** Starts the API server replacement for each test and points the app at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var server: ApiServer
    private val log = ArrayList<String>()

    val context: Context get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = context.getSharedPreferences("Auth", Context.MODE_PRIVATE)
    val api: ServerInterface get() = ServerInterface.create()

    fun seed(): JsonObject = ApiServer.readSeed("stubs/apiserver/seed.json")

    @Before
    fun setUp() {
        android.provider.Settings.Secure.putString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        startServer(seed())
    }

    fun startServer(seed: JsonObject) {
        server = ApiServer(seed, log = { synchronized(log) { log.add(it) } })
        server.start()
        System.setProperty("talrarex.api.url", server.baseUrl)
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until [done] holds: Retrofit calls back on it. */
    fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper for a second, time enough for the local server's replies to come. */
    fun idleWhileRepliesArrive() = idleUntil(1000) { false }

    /** The last OTP that the server "sent" to [mobile]. */
    fun otpFor(mobile: String): String = synchronized(log) { log.last { it.startsWith("SMS to $mobile") }.substringAfter("OTP ") }

    fun otpCount(mobile: String): Int = synchronized(log) { log.count { it.startsWith("SMS to $mobile") } }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(context, type)).setup().get()

    /** Signs [mobile] in on the server and stores what VerifyMobileActivity stores; returns the key. */
    fun signIn(mobile: String = "9876543210", profile: Boolean = true): String {
        api.sendOTP(mobile, "device", "android", "").execute()
        val verified = JSONObject(api.verifyOTP(otpFor(mobile), mobile, "android", "").execute().body()!!.string())
        val key = verified.getString("key")
        val id = verified.getJSONObject("data").getString("id")
        if (profile) api.setupProfile(key, id, "Asha", "Verma", "").execute()
        prefs.edit().putString("authToken", key).putString("customerID", id).putString("mobile", mobile)
            .putString("isProfile", if (profile) "1" else "0").putString("lastLat", "26.9124").putString("lastLng", "75.7873").commit()
        return key
    }

    /** The signed-in customer's profile as the server holds it. */
    fun profile(key: String): JSONObject =
        JSONObject(api.getProfile(key, prefs.getString("customerID", "")!!).execute().body()!!.string()).getJSONObject("data")

    /** Places an order at shop 101 through the API: [quantity] of variant 111 (₹ 90 each). */
    fun order(key: String, quantity: Int = 1, other: String = "0") = JSONObject(api.addPurchases(key, "101", prefs.getString("customerID", ""),
        """[{"product_id":"11","variant_data":[{"variant_id":"111","quantity":"$quantity","variant_price":"90"}]}]""", other, "customer")
        .execute().body()!!.string())

    /** A payment of [amount] at shop 101 that the gateway reports as [status]. */
    fun pay(key: String, amount: String, status: String) {
        val id = prefs.getString("customerID", "")!!
        val paymentId = JSONObject(api.addPayTmMoney(key, id, "101", amount).execute().body()!!.string()).getJSONObject("data").getString("payment_id")
        api.verifyPayTmPayment(key, status, id, paymentId, "", "", "", "", "", "", "", "").execute()
    }

    /** Row [position] as the list's own adapter creates and binds it. */
    @Suppress("UNCHECKED_CAST")
    fun RecyclerView.row(position: Int): View {
        val adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = adapter.createViewHolder(this, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** A picked photo, as the image picker hands it back. */
    fun pickedPhoto(): Intent {
        val file = java.io.File(context.cacheDir, "photo.png")
        java.io.File("src/main/res/drawable/placeholder.png").copyTo(file, true)
        return Intent().setData(android.net.Uri.fromFile(file))
    }

    /** Taps [photo] and hands back [picked] as the image picker does. */
    fun Activity.pick(photo: View, picked: Intent = pickedPhoto()) {
        photo.performClick()
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
    }

    /** The shown view under [root] whose text is [text], if any. */
    fun findText(root: View, text: String): TextView? = when {
        root is TextView && root.text.toString() == text && root.isShown -> root
        root is android.view.ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { findText(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    fun latestAlertDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    fun alertMessage(dialog: AlertDialog): String = dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()

    /** Waits for an alert dialog other than [before] and returns its message. */
    fun nextAlertMessage(before: AlertDialog?): String {
        idleUntil { latestAlertDialog().let { it != null && it !== before } }
        return alertMessage(latestAlertDialog()!!)
    }

    /** Whether [activity]'s window refuses touches, as while a request runs. */
    fun locked(activity: Activity) = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0

    /** Runs [action] and checks that it ends in the server-not-found dialog with the screen unlocked. */
    fun Activity.saysServerNotFound(action: () -> Unit) {
        val before = latestAlertDialog()
        action()
        assertEquals(getString(R.string.serverNotFoundMsg), nextAlertMessage(before))
        assertFalse(locked(this))
    }

    /** Points the app at a port of this machine where nothing listens, so its requests fail. */
    fun serverUnreachable() {
        val port = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty("talrarex.api.url", "http://127.0.0.1:$port/")
    }

    /** Points the app at a path outside the server's, where every call is answered 404. */
    fun serverAnswers404() = System.setProperty("talrarex.api.url", java.net.URL(server.baseUrl).let { "http://${it.host}:${it.port}/missing/" })

    /**
     * Runs [block] against a server of this machine that answers every call 200 with [body], but
     * only once [block] has returned, as a slow network would; then lets those replies come.
     */
    fun withHeldReplies(body: String, block: () -> Unit) {
        val release = CountDownLatch(1)
        val held = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        held.createContext("/") { exchange ->
            release.await()
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        held.start()
        System.setProperty("talrarex.api.url", "http://127.0.0.1:${held.address.port}/")
        try {
            block()
            release.countDown()
            idleWhileRepliesArrive()
        } finally {
            release.countDown()
            held.stop(0)
        }
    }
}
