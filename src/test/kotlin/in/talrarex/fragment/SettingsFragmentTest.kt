package `in`.talrarex.fragment

import android.content.DialogInterface

import `in`.talrarex.AppTest
import `in`.talrarex.R
import `in`.talrarex.activity.ChooseLanguageActivity
import `in`.talrarex.activity.MainActivity
import `in`.talrarex.activity.MobileLoginActivity

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsFragmentTest : AppTest() {

    private fun open(): MainActivity {
        val activity = launch(MainActivity::class.java)
        activity.findViewById<android.support.design.widget.BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navSettings
        idleFor(100)
        return activity
    }

    @Test
    fun logoutEndsTheSignInKeepsTheLanguageAndOpensLogin() {
        val key = signIn()
        prefs.edit().putString("isLan", "1").putString("selectedLan", "hi").commit()
        val activity = open()
        activity.findViewById<android.view.View>(R.id.clLogout).performClick()
        latestAlertDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        idleUntil { prefs.getString("authToken", "") == "" }
        assertEquals("hi", prefs.getString("selectedLan", ""))
        assertEquals(MobileLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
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
}
