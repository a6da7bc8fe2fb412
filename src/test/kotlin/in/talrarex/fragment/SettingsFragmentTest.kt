/*
 * Tests the settings tab. Logout is confirmed in a dialog; it clears the local auth token but
 * keeps the chosen language, opens login and ends the key on the server. Change language opens the
 * language choice with the "Settings" flag. Failed logouts show server-not-found or access-denied
 * and leave the screen unlocked, and a success reply held until the activity is destroyed leaves
 * the token in place.
 */
package `in`.talrarex.fragment

import android.content.DialogInterface

import `in`.talrarex.AppTest
import `in`.talrarex.R
import `in`.talrarex.activity.ChooseLanguageActivity
import `in`.talrarex.activity.MainActivity
import `in`.talrarex.activity.MobileLoginActivity

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SettingsFragmentTest : AppTest() {

    /**
     * Accepts an activity already built, so a test can keep its controller and destroy it later.
     */
    private fun open(activity: MainActivity = launch(MainActivity::class.java)): MainActivity {
        activity.findViewById<android.support.design.widget.BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navSettings
        idleFor(100)
        return activity
    }

    /** Taps Logout and confirms it. */
    private fun logout(activity: MainActivity) {
        activity.findViewById<android.view.View>(R.id.clLogout).performClick()
        // Presses the positive button of the newest alert dialog, which must be the logout
        // confirmation.
        latestAlertDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun logoutEndsTheSignInKeepsTheLanguageAndOpensLogin() {
        val key = signIn()
        prefs.edit().putString("isLan", "1").putString("selectedLan", "hi").commit()
        val activity = open()
        logout(activity)

        idleUntil { prefs.getString("authToken", "") == "" }
        assertEquals("hi", prefs.getString("selectedLan", ""))
        assertEquals(MobileLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The old key now gets status "2" from the profile call, showing the logout reached the
        // server.
        assertEquals("2", JSONObject(api.getProfile(key, "1").execute().body()!!.string()).getString("status"))
    }

    @Test
    fun changeLanguageOpensTheChoiceFromSettings() {
        signIn()
        val activity = open()
        activity.findViewById<android.view.View>(R.id.clChangeLanguage).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ChooseLanguageActivity::class.java.name, next.component!!.className)
        assertEquals("Settings", next.getStringExtra("flag"))
    }

    @Test
    fun aLogoutThatFailsUnlocksTheScreenAndSaysWhy() {
        val key = signIn()
        val activity = open()
        val cases = listOf({ serverAnswers404() } to R.string.serverNotFoundMsg, { serverUnreachable() } to R.string.serverNotFoundMsg,
            { System.setProperty("talrarex.api.url", server.baseUrl); api.logout(key, prefs.getString("customerID", "")!!).execute() } to R.string.accessDeniedMsg)
        for ((fault, message) in cases) {
            fault()
            logout(activity)
            assertEquals(activity.getString(message), nextAlertMessage(latestAlertDialog()))
            assertFalse(locked(activity))
        }
    }

    @Test
    fun aLogoutReplyAfterTheAppHasClosedIsDropped() {
        signIn()
        withHeldReplies("""{"status":"1"}""") {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            logout(open(controller.get()))
            // Runs pending work so the logout request goes out before destroy; the reply is
            // released only after the activity is gone.
            idleFor(0)
            controller.destroy()
        }
        // The token staying set shows the late success reply was dropped.
        assertEquals(false, prefs.getString("authToken", "").isNullOrEmpty())
    }
}
