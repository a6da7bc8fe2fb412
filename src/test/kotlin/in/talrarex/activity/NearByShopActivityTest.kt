/*
 * Loads NearByShopActivity against the local server in each outcome. These are a shop list from
 * the seed, status 2 after the sign-in has ended on the server, a reply other than 200, and a
 * missing or failed connection. signIn stores the key, the customer ID and lastLat/lastLng before
 * each launch.
 */
package `in`.talrarex.activity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View

import `in`.talrarex.AppTest
import `in`.talrarex.R

import kotlinx.android.synthetic.main.activity_near_by_shop.*

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

class NearByShopActivityTest : AppTest() {

    @Test
    fun listsTheShopsNearTheLastLocationNearestFirst() {
        signIn()
        val activity = launch(NearByShopActivity::class.java)
        val list = activity.rvNearByShop
        // The rows come in asynchronously; this waits until both shops from the seed are in the
        // adapter before binding them.
        idleUntil { list.adapter?.itemCount == 2 }
        assertEquals("Sharma General Store", list.row(0).text(R.id.txtShopNames))
        assertEquals("Gupta Medicals", list.row(1).text(R.id.txtShopNames))
        assertEquals("4 Tonk Road, Jaipur", list.row(1).text(R.id.txtAddress))
    }

    @Test
    fun anEndedSignInGetsAccessDeniedWhoseOkLogsOut() {
        val key = signIn()
        // Device keys are stored beside the customer's, so the logout that follows can be seen to
        // keep them.
        prefs.edit().putString("fcmToken", "token").putString("isLan", "1").putString("selectedLan", "hi").commit()
        // Ending the sign-in on the server makes the screen's call answer status 2, although the
        // app still holds the key.
        api.logout(key, prefs.getString("customerID", "")!!).execute()
        val activity = launch(NearByShopActivity::class.java)
        idleUntil { latestAlertDialog() != null }

        val dialog = latestAlertDialog()!!
        assertEquals(activity.getString(R.string.accessDeniedMsg), alertMessage(dialog))
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idleFor(100)
        // authToken is gone, while selectedLan, fcmToken and lastLat survive, just as Utils'
        // deviceKeys lists them.
        assertEquals("", prefs.getString("authToken", ""))
        assertEquals("hi", prefs.getString("selectedLan", ""))
        assertEquals("token", prefs.getString("fcmToken", ""))
        assertEquals("26.9124", prefs.getString("lastLat", ""))
        assertEquals(MobileLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aReplyOtherThan200ShowsServerNotFound() {
        signIn()
        // The base URL now points at a path the server doesn't serve, so the load gets 404 rather
        // than 200.
        serverAnswers404()
        val activity = launch(NearByShopActivity::class.java)
        idleUntil { latestAlertDialog() != null }
        assertEquals(activity.getString(R.string.serverNotFoundMsg), alertMessage(latestAlertDialog()!!))
    }

    @Test
    fun offlineShowsTheNoConnectionPanelAndTryAgainLoads() {
        signIn()
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // With no active network, the panel shows straight from onCreate, with no idling.
        connectivity.setActiveNetworkInfo(null)
        val activity = launch(NearByShopActivity::class.java)
        assertEquals(View.VISIBLE, activity.linNoConnection.visibility)

        // A connected Wi-Fi network, so the retry passes the connection check.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        activity.btnTryAgain.performClick()
        // Try again hides the panel at once, before the list reply arrives.
        assertEquals(View.GONE, activity.linNoConnection.visibility)
        idleUntil { activity.rvNearByShop.adapter?.itemCount == 2 }
        assertEquals("Sharma General Store", activity.rvNearByShop.row(0).text(R.id.txtShopNames))
    }

    @Test
    fun aFailedLoadOffersTryAgain() {
        signIn()
        // A port with no listener makes the request fail without any status, and this screen
        // answers that with the no-connection panel too.
        serverUnreachable()
        val activity = launch(NearByShopActivity::class.java)
        idleUntil { activity.linNoConnection.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.linNoConnection.visibility)
    }
}
